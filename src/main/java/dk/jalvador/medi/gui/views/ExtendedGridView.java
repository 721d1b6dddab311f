/*
 * Extends GridView with a listener that is called when the grid is attached to a window and once
 * on the first draw after notifyDataSetChanged, so rows can be adjusted after new data is laid
 * out. It also remembers the column count passed to setNumColumns.
 */
package dk.jalvador.medi.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.GridView;

public class ExtendedGridView extends GridView {

	/**
	 * Set by notifyDataSetChanged and cleared in onDraw, so the listener fires once per data
	 * change, after the new layout has been drawn.
	 */
	private boolean itemsChanged = false;
	private GridLayoutChangedListener listener;
	// No initializer: GridView's constructor already sets it through setNumColumns.
	private int numColumns;
	
	public ExtendedGridView(Context context) {
		super(context);
	}
	
	public ExtendedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExtendedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(listener != null)
			listener.onGridLayoutChanged(this);
	}
	
	/**
	 * Only an ArrayAdapter is notified; other adapter types just set the flag.
	 */
	public void notifyDataSetChanged() {
		itemsChanged = true;
		
		Adapter a = getAdapter();
		
		if(a instanceof ArrayAdapter<?>)
			((ArrayAdapter<?>)a).notifyDataSetChanged();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(itemsChanged && listener != null) {
			itemsChanged = false;
			listener.onGridLayoutChanged(this);
		}
	}
	
	public void setOnGridLayoutChangedListener(GridLayoutChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getNumColumns() {
		// Returns the last value passed to setNumColumns, not a count computed by the grid's
		// layout.
		return numColumns;
	}
	
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}
	
	public interface GridLayoutChangedListener {
		public void onGridLayoutChanged(ExtendedGridView grid);
	}
}

/*
 * Shows MediaFile items in a ListView, sorted by their natural ordering, with rows built by
 * MediaFileAdapter. setItems replaces the contents of the list shared with the adapter and then
 * notifies it.
 */
package dk.jalvador.medi.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.gui.adapters.MediaFileAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MediaFileListView extends ListView {
	private ArrayAdapter<MediaFile> adapter;
	/**
	 * The adapter reads this same instance, so setItems modifies it in place.
	 */
	private List<MediaFile> items = new ArrayList<MediaFile>();
	
	public MediaFileListView(Context context) {
		super(context);
		init(context);
	}

	public MediaFileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaFileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		adapter = new MediaFileAdapter(context, R.layout.file_item, items);
		setAdapter(adapter);
	}
	
	public List<MediaFile> getItems() {
		return items;
	}

	public void setItems(Collection<MediaFile> files) {
		items.clear();
		
		if(files != null && files.size() > 0) {
			items.addAll(files);
			// Sorting uses MediaFile's natural ordering; null or empty input leaves the list
			// empty.
			Collections.sort(items);
		}
		
		adapter.notifyDataSetChanged();
	}
}

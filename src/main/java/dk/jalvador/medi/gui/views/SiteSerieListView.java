/*
 * A ListView that shows a list of string key/value pairs, one single-choice row per pair, with the
 * row text taken from the pair's value. Each constructor calls init, which binds a private adapter
 * to the view's own items list. setItems refills that same list in place and then tells the
 * adapter, so the rows redraw. getItems returns the live backing list, so edits made through it
 * show only after the adapter is notified.
 */
package dk.jalvador.medi.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.jalvador.medi.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;

public class SiteSerieListView extends ListView {

	private ArrayAdapter<Entry<String, String>> adapter;
	private List<Entry<String, String>> items = new ArrayList<Entry<String, String>>();

	public SiteSerieListView(Context context) {
		super(context);
		init(context);
	}

	public SiteSerieListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SiteSerieListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The adapter receives the items list itself, not a copy, so the view and the adapter
		// share one list.
		adapter = new SiteSerieAdapter(context, R.layout.site_serie_item, items);
		setAdapter(adapter);
	}

	public List<Entry<String, String>> getItems() {
		return items;
	}

	public void setItems(Collection<Entry<String, String>> entries) {
		// The list is cleared and refilled rather than replaced, because the adapter still holds
		// this exact list object.
		items.clear();
		items.addAll(entries);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps its own reference to the list passed to the constructor, so getView reads the same
	 * entries that setItems fills.
	 */
	private static class SiteSerieAdapter extends ArrayAdapter<Entry<String, String>> {
		private List<Entry<String, String>> items;

		public SiteSerieAdapter(Context context, int textViewResourceId, List<Entry<String, String>> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// ListView hands back recycled rows in convertView, so a new row is inflated only when
			// nothing can be reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.simple_list_item_single_choice, null);
			}
			Entry<String, String> item = items.get(position);
			if (item != null) {
				TextView titleView = (TextView) v.findViewById(android.R.id.text1);
				if (titleView != null) {
					// Only the entry's value is shown; the key stays out of the row.
					titleView.setText(item.getValue());
				}
			}
			return v;
		}
	}
}

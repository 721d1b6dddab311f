/*
 * Lists calendar events in a ListView, one two-line row per event, with the long title above the
 * weekday and date. The view owns the backing list. setItems refills that list in place and
 * notifies the adapter, which was built over the same list instance.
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

import dk.jalvador.medi.entities.CalendarEvent;
import dk.jalvador.medi.utils.DateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Calendar events in the order they were given, each row its title and date.
 */
public class CalendarListView extends ListView {
	private ArrayAdapter<CalendarEvent> adapter;
	/**
	 * The adapter wraps this exact list, so it must be changed in place and never reassigned, or
	 * the rows stop following it.
	 */
	private List<CalendarEvent> items = new ArrayList<CalendarEvent>();

	public CalendarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new CalendarEventAdapter(context, items);
		setAdapter(adapter);
	}

	/**
	 * Returns the live list. Changes made through it reach the screen only after the adapter is
	 * notified, which only setItems does here.
	 */
	public List<CalendarEvent> getItems() {
		return items;
	}

	public void setItems(Collection<CalendarEvent> events) {
		items.clear();
		// A null collection simply leaves the list empty.
		if (events != null)
			items.addAll(events);
		adapter.notifyDataSetChanged();
	}

	private static class CalendarEventAdapter extends ArrayAdapter<CalendarEvent> {

		public CalendarEventAdapter(Context context, List<CalendarEvent> items) {
			super(context, android.R.layout.simple_list_item_2, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled: a convertView handed back by the list is reused and only its two
			// texts are set again.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.simple_list_item_2, null);
			}
			CalendarEvent item = getItem(position);
			((TextView) v.findViewById(android.R.id.text1)).setText(item.getLongTitle());
			((TextView) v.findViewById(android.R.id.text2)).setText(DateHelper.getDayOfWeek(item.getDate()) + " " + DateHelper.toDateString(item.getDate()));
			return v;
		}
	}
}

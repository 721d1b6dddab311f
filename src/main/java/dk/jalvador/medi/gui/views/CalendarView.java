/*
 * Shows one month of CalendarEvent items as a grid of day cells inside an inflated layout that
 * holds a header and an ExtendedGridView. Callers store events with setEvents and choose a month
 * with setMonth, prevMonth or nextMonth, but none of these redraw anything; refresh must be called
 * afterwards. refresh filters the events to the month, builds one cell per day plus blank padding
 * cells, and copies them into the list the adapter reads. A horizontal layout gives a seven-column
 * week grid, a vertical one a single-column list, and tapping a day opens a dialog listing its
 * events.
 */
package dk.jalvador.medi.gui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.CalendarEvent;
import dk.jalvador.medi.utils.DateHelper;
import dk.jalvador.medi.utils.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CalendarView extends LinearLayout implements ExtendedGridView.GridLayoutChangedListener, AdapterView.OnItemClickListener {

	/**
	 * The same list instance is handed to the adapter, so refresh clears and refills it in place
	 * instead of assigning a new list.
	 */
	private List<CalendarCellItem> items = new ArrayList<CalendarCellItem>();
	private ExtendedGridView grid;
	private CalendarCellAdapter adapter;
	private Collection<CalendarEvent> events;
	
	/**
	 * Zero-based month as in Calendar's JANUARY..DECEMBER constants, which also matches
	 * Date.getMonth used when filtering.
	 */
	private int month;
	private int year;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.calendar_view, this);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(new AbsListView.LayoutParams(params));

		grid = (ExtendedGridView) findViewById(R.id.grid_calendar);
		adapter = new CalendarCellAdapter(context, R.layout.calendar_cell, items);
		
		if(grid != null) {
			grid.setAdapter(adapter);
			grid.setOnGridLayoutChangedListener(this);
			grid.setOnItemClickListener(this);
			
			// Orientation comes from the layout attributes; horizontal means a Monday-first week
			// grid, and vertical means one day per row.
			if(getOrientation() == HORIZONTAL)
				grid.setNumColumns(7);
			else
				grid.setNumColumns(1);
		}
		
		// Starts on the current month, but no cells exist until refresh runs.
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
	}
	
	/**
	 * Only stores the reference; refresh reads it later, and null simply means no events are
	 * shown.
	 */
	public void setEvents(Collection<CalendarEvent> events) {
		this.events = events;
	}
	
	public void setMonth(int month, int year) {
		this.month = month;
		this.year = year;
	}
	
	public void prevMonth() {
		// Wraps across the year boundary: JANUARY of year Y becomes DECEMBER of Y-1.
		if(month <= Calendar.JANUARY) {
			month = Calendar.DECEMBER;
			year--;
		}
		else month--;
	}
	
	public void nextMonth() {
		// DECEMBER of year Y becomes JANUARY of Y+1.
		if(month >= Calendar.DECEMBER) {
			month = Calendar.JANUARY;
			year++;
		}
		else month++;
	}
	
	public void refresh() {
		TextView header = (TextView) findViewById(R.id.header);
		if(header != null)
			header.setText(DateHelper.toLongMonthYearString(new Date(year - 1900, month, 1)));
		
		Calendar today = Calendar.getInstance();
		int tday = today.get(Calendar.DAY_OF_MONTH);
		int tmonth = today.get(Calendar.MONTH);
		int tyear = today.get(Calendar.YEAR);
		
		List<CalendarEvent> monthEvents = new ArrayList<CalendarEvent>();
		
		// Events with a null date are dropped here, which lets the per-day loop below call getDate
		// without a null check.
		if(events != null) {
			int yearSince1900 = year - 1900;
			for(CalendarEvent e : events) {
				if(e.getDate() != null && e.getDate().getYear() == yearSince1900 && e.getDate().getMonth() == month)
					monthEvents.add(e);
			}
		}
		
		// Weeks start on Monday, so getColumnOf(1) is the number of blank cells placed before day
		// 1; a month starting on Wednesday gets two.
		MonthDisplayHelper helper = new MonthDisplayHelper(year, month, Calendar.MONDAY);
		int daysInMonth = helper.getNumberOfDaysInMonth();

		List<CalendarCellItem> tempItems = new ArrayList<CalendarCellItem>();
		// Each cell receives !verbose as its own verbose flag, so the vertical list shows long
		// event titles and the week grid shows short ones.
		boolean verbose = getOrientation() == HORIZONTAL;
		
		for(int i = 1; i <= daysInMonth; i++) {
			if(verbose && i == 1) {
				int column = helper.getColumnOf(i);
				
				for(int j = 0; j < column; j++)
					tempItems.add(new CalendarCellItem(null, false));
			}
			
			Date date = new Date(year - 1900, month, i);
			
			// Date.getDay returns 1 for Monday, so the vertical list puts a blank disabled cell
			// before every Monday except day 1, separating the weeks.
			if(!verbose && i != 1 && date.getDay() == 1)
				tempItems.add(new CalendarCellItem(null, false));
			
			List<CalendarEvent> dailyEvents = new ArrayList<CalendarEvent>();
			
			for(CalendarEvent e : monthEvents) {
				// monthEvents already matches year and month, so comparing the day of month is
				// enough.
				if(e.getDate().getDate() == i)
					dailyEvents.add(e);
			}
			
			CalendarCellItem cell = new CalendarCellItem(date, true, dailyEvents, !verbose);
			
			// Only the cell for today is highlighted, and only when the shown month is the current
			// one.
			if(tyear == year && tmonth == month && tday == i)
				cell.highlighted = true;
			
			tempItems.add(cell);
		}
		
		// The full list is built first and then swapped in, so the shared list is never left
		// half-built between the two calls.
		items.clear();
		items.addAll(tempItems);
		
		if(grid != null) {
			grid.notifyDataSetChanged();
			
			// Posting defers the scroll to the first cell until the grid has processed the data
			// change.
			post(new Runnable() {
				@Override
				public void run() {
					grid.setSelection(0);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same list the adapter shows; padding cells have enabled false
		// and are ignored.
		CalendarCellItem cell = items.get(position);
		
		if(cell != null && cell.enabled) {
			String titleStr = DateHelper.toDateString(cell.date);
			String eventStr;
			
			// Long titles are joined with newlines; a null or empty event list falls back to a
			// fixed message.
			if(cell.events != null && cell.events.size() > 0) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				
				for(CalendarEvent evt : cell.events) {
					if(first)
						first = false;
					else sb.append("\n");
					
					sb.append(evt.getLongTitle());
				}
				
				eventStr = sb.toString();
			}
			else eventStr = "Nothing on this day";
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			
			alert.setTitle(titleStr)
			     .setMessage(eventStr)
			     .setPositiveButton("Close", null);
			
			alert.create().show();
		}
	}

	@Override
	public void onGridLayoutChanged(ExtendedGridView grid) {
		// Reached from ExtendedGridView when the grid is attached and on the first draw after
		// notifyDataSetChanged.
		ViewHelper.setUniformHeightToRows(grid);
	}

	/**
	 * A fresh view is inflated on every getView call instead of reusing convertView, because event
	 * rows are added with addView and a reused view would still hold another day's rows.
	 */
	private static class CalendarCellAdapter extends ArrayAdapter<CalendarCellItem> {

		private List<CalendarCellItem> items; 
		
		public CalendarCellAdapter(Context context, int textViewResourceId, List<CalendarCellItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.calendar_cell, null);

			CalendarCellItem item = items.get(position);
			
			if(item != null && item.enabled) {
				final TextView headerView = (TextView) v.findViewById(R.id.header);
				
				if(headerView != null) {
					// The header is the weekday text from DateHelper, a comma and the day of
					// month, for example "<weekday>, 5".
					String headerStr = DateHelper.getDayOfWeek(item.date) + ", " + item.date.getDate();
					
					headerView.setText(headerStr);
				}
				
				final View container = v.findViewById(R.id.container);
				
				if(container != null) {
					container.setVisibility(View.VISIBLE);
					container.setBackgroundResource(item.highlighted ? R.drawable.highlighted_box_background : R.drawable.box_background);
				}

				if(item.events != null && item.events.size() > 0) {
					final LinearLayout events = (LinearLayout) v.findViewById(R.id.events);
					
					if(events != null) {
						LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						
						for(CalendarEvent event : item.events) {
							TextView eventView = new TextView(getContext());
							
							eventView.setLayoutParams(new ViewGroup.LayoutParams(params));
							// item.verbose is true only in the vertical layout, where a row has
							// room for the long title.
							eventView.setText(item.verbose ? event.getLongTitle() : event.getShortTitle());
							eventView.setSingleLine();
							events.addView(eventView);
						}
					}
				}
			}
			else {
				// Padding and separator cells hide their container, leaving an empty slot in the
				// grid.
				View container = v.findViewById(R.id.container);
				
				if(container != null)
					container.setVisibility(View.GONE);
			}
			
			return v;
		}		
	}
	
	/**
	 * A cell with a null date and enabled false is padding; day cells carry their date, that day's
	 * events and the title mode.
	 */
	private static class CalendarCellItem {
		public Date date;
		public boolean enabled;
		public List<CalendarEvent> events;
		public boolean highlighted;
		public boolean verbose;
		
		public CalendarCellItem(Date date, boolean enabled) {
			this.date = date;
			this.enabled = enabled;
		}
		
		public CalendarCellItem(Date date, boolean enabled, List<CalendarEvent> events) {
			this(date, enabled);
			this.events = events;
		}
		
		public CalendarCellItem(Date date, boolean enabled, List<CalendarEvent> events, boolean verbose) {
			this(date, enabled, events);
			this.verbose = verbose;
		}
	}
}

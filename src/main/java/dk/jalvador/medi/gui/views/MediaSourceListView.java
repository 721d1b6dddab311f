/*
 * Shows MediaSource items in a ListView, keeping the order they are given in. Each row shows the
 * source's title, its type and an icon chosen by the source's class. setItems replaces the
 * contents of the list shared with the adapter and then notifies it.
 */
package dk.jalvador.medi.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.jalvador.medi.R;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.SambaMediaSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaSourceListView extends ListView {

	private ArrayAdapter<MediaSource> adapter;
	/**
	 * The adapter reads this same instance, so setItems modifies it in place.
	 */
	private List<MediaSource> items = new ArrayList<MediaSource>();
	
	public MediaSourceListView(Context context) {
		super(context);
		init(context);
	}

	public MediaSourceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaSourceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		adapter = new MediaSourceAdapter(context, R.layout.source_item, items);
		setAdapter(adapter);
	}
	
	public List<MediaSource> getItems() {
		return items;
	}

	/**
	 * Unlike the other list views, there is no null check or sorting; the collection is copied in
	 * as given.
	 */
	public void setItems(Collection<MediaSource> sources) {
		items.clear();
		items.addAll(sources);
		adapter.notifyDataSetChanged();
	}
	
	public static class MediaSourceAdapter extends ArrayAdapter<MediaSource> {

		private List<MediaSource> items; 
		
		public MediaSourceAdapter(Context context, int textViewResourceId, List<MediaSource> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when available; each field is set again below for the new
			// item.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.source_item, null);
			}

			MediaSource item = items.get(position);
			
			if(item != null) {
				TextView title = (TextView) v.findViewById(R.id.title);
				
				if(title != null)
					title.setText(item.getTitle());
				
				TextView type = (TextView) v.findViewById(R.id.type);
				
				if(type != null)
					type.setText(item.getType());
				
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				
				if(icon != null) {
					// Local sources get the hard disk icon and Samba sources the network icon; any
					// other subclass gets no icon set here.
					if(item instanceof LocalMediaSource)
						icon.setImageResource(R.drawable.hard_disk2);
					else if(item instanceof SambaMediaSource)
						icon.setImageResource(R.drawable.network);
				}
			}

			return v;
		}		
	}
}

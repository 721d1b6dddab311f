/*
 * Shows EpisodeInfo items in a ListView, sorted by their natural ordering, with one row per
 * episode showing title, rating, episode and air date. setItems replaces the contents of a list
 * shared with the adapter and then notifies it. The nested action-mode callback offers a single
 * action that records a chosen episode as the series' watch progress.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.utils.DateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EpisodeListView extends ListView {
	private ArrayAdapter<EpisodeInfo> adapter;
	/**
	 * The adapter holds this same instance, so it is only ever modified in place.
	 */
	private List<EpisodeInfo> items = new ArrayList<EpisodeInfo>();
	
	public EpisodeListView(Context context) {
		super(context);
		init(context);
	}

	public EpisodeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EpisodeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		adapter = new EpisodeInfoAdapter(context, R.layout.file_item, items);
		setAdapter(adapter);
	}
	
	/**
	 * Returns the list the adapter reads, not a copy.
	 */
	public List<EpisodeInfo> getItems() {
		return items;
	}

	public void setItems(Collection<EpisodeInfo> episodes) {
		items.clear();
		
		if(episodes != null && episodes.size() > 0) {
			items.addAll(episodes);
			// Sorting relies on EpisodeInfo's natural ordering; null or empty input leaves the
			// list empty.
			Collections.sort(items);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private static class EpisodeInfoAdapter extends ArrayAdapter<EpisodeInfo> {

		private List<EpisodeInfo> items; 
		
		public EpisodeInfoAdapter(Context context, int textViewResourceId, List<EpisodeInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.episode_info_item, null);
			}

			EpisodeInfo item = items.get(position);
			
			if(item != null) {
				int colorPositive = getContext().getResources().getColor(R.color.positive);
				int colorNegative = getContext().getResources().getColor(R.color.negative);
				
				TextView title = (TextView) v.findViewById(R.id.title);
				
				if(title != null) {
					title.setText(item.getTitle());
				}
				
				TextView rating = (TextView) v.findViewById(R.id.rating);
				
				if(rating != null) {
					// One decimal place, for example 7.46 shows as 7.5, using the default locale's
					// decimal separator; a null rating shows as blank.
					rating.setText(item.getRating() != null ? String.format("%.1f", item.getRating()) : "");
				}
				
				TextView episode = (TextView) v.findViewById(R.id.episode);
				
				if(episode != null) {
					episode.setText(item.getEpisode().toString());
				}
				
				TextView airdate = (TextView) v.findViewById(R.id.airdate);
				
				if(airdate != null) {
					airdate.setText(item.getAirdate() != null ? DateHelper.toDateString(item.getAirdate()) : "unknown");
					
					// An episode counts as aired only if its air date is before now, so an unknown
					// date is colored as not aired.
					boolean aired = item.getAirdate() != null && item.getAirdate().before(new Date());
					
					airdate.setTextColor(aired ? colorPositive : colorNegative);
				}
			}

			return v;
		}
	}
	
	/**
	 * Action-mode callback for one selected episode of a series, with a single menu action.
	 */
	public static final class EpisodeInfoActionMode implements ActionMode.Callback {

		private MenuItem btnSetProgress;
		private SherlockFragmentActivity activity;
		
		private EpisodeInfo selectedEpisode;
		private Serie serie;

		public EpisodeInfoActionMode(EpisodeInfo selectedEpisode, Serie serie, SherlockFragmentActivity activity) {
			this.selectedEpisode = selectedEpisode;
			this.serie = serie;
			this.activity = activity;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The created item is kept so onActionItemClicked can recognise it by reference.
			btnSetProgress = menu.add("Set last watched");
			btnSetProgress.setIcon(R.drawable.progress_bar);
			btnSetProgress.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only the first track of the series is updated, and at least one track must exist.
			if(item == btnSetProgress && selectedEpisode != null && serie != null && serie.getTracks().size() > 0) {
				SerieTrack track = serie.getTracks().get(0);
				track.setEpisode(selectedEpisode.getEpisode());
				serie.notifyChanged();
				// After the series notifies its own listeners, the series change is also reported
				// through ExternalConfiguration.generalIO().
				ExternalConfiguration.generalIO().get().notifySeriesChanged();
			}

			// The mode finishes after any click, whether or not the update ran.
			mode.finish();
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
}

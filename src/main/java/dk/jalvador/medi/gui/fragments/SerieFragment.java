/*
 * Shows one TV series: its name, the last watched track, the next unaired episode, and three lists
 * of ready media files, aired episodes and unaired episodes. setSerie wraps the series in a
 * SerieListItem, subscribes to its changes, redraws the view if it exists and starts
 * EpisodeListFetchTask. That task calls init on the item in the background and redraws when it
 * finishes. onEntityChanged repeats the redraw and the fetch for the item currently shown.
 * refreshView relies on the list views and play button that onCreateView caches in fields, so
 * those parts are skipped until the view has been created.
 */
package dk.jalvador.medi.gui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.R;
import dk.jalvador.medi.entities.EntityChangedListener;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.gui.adapters.MediaFileAdapter;
import dk.jalvador.medi.gui.dialogs.EditSerieTrackDialog;
import dk.jalvador.medi.gui.views.EpisodeListView;
import dk.jalvador.medi.gui.views.MediaFileListView;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.utils.ConnectivityHelper;
import dk.jalvador.medi.utils.DateHelper;
import dk.jalvador.medi.utils.EpisodeHelper;
import dk.jalvador.medi.utils.MediaPlayerHelper;
import dk.jalvador.medi.utils.ViewHelper;

import java.util.List;

public class SerieFragment extends SherlockFragment implements EntityChangedListener<SerieListItem>
{
	public SerieFragment()
	{
		super();
	}
	
	
	
	private EpisodeListView availableView;
	private EpisodeListView notAvailableView;
	private MediaFileListView fileListView;
	private Button btnPlay;
	

	/**
	 * Set by setSerie to the first track of the series; refreshView shows it as the last watched
	 * entry only when it is non-null.
	 */
	private SerieTrack currentTrack;
	
	/**
	 * Replaces the shown series; passing null clears it and refreshView then hides the whole
	 * container.
	 */
	public void setSerie(Serie serie)
	{
		// Detach from the previous item first so it no longer reports its changes to this
		// fragment.
		if (this.serieItem != null)
			this.serieItem.removeListener(this);
		
		if (serie != null)
		{
			// A new item is built on each call, and its episode lists are filled later by
			// EpisodeListFetchTask rather than here.
			this.serieItem = new SerieListItem(serie);
			
			this.serieItem.addListener(this);
			
			List<SerieTrack> tracks = serie.getTracks();
			
			if (tracks != null)
				currentTrack = tracks.get(0);
		}
		else
			this.serieItem = null;
		
		// getView is null before onCreateView has run; that case needs no redraw here because
		// onCreateView calls refreshView itself.
		View v = this.getView();
		
		if (v != null)
		{
			this.refreshView(v);
		}
		
		if (this.serieItem != null)
		{
			new EpisodeListFetchTask().execute();
		}				
	}

	/**
	 * Null when no series is shown; every handler that uses it either checks for null or runs only
	 * once a series has been set.
	 */
	private SerieListItem serieItem;
	

	/**
	 * Pushes serieItem's state into the inflated layout; each view is looked up and null-checked,
	 * so a layout that lacks one of them still works.
	 */
	private void refreshView(View v)
	{
		View container = v.findViewById(R.id.container);

		if (this.serieItem == null)
		{
			if (container != null)
				container.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (container != null)
				container.setVisibility(View.VISIBLE);

			Serie serie = serieItem.getSerie();

			TextView viewTitle = (TextView) v.findViewById(R.id.title);

			if (viewTitle != null)
			{
				viewTitle.setText(serie.getName());
			}

			if (currentTrack != null)
			{
				TextView lastWatchedView = (TextView) v.findViewById(R.id.last_watched);

				if (lastWatchedView != null)
				{
					lastWatchedView.setText("Last watched: " + currentTrack);
				}
			}

			TextView nextView = (TextView) v.findViewById(R.id.next_aired);

			if (nextView != null)
			{
				String text = "Next aired episode: ";

				// Example: if the first unaired episode has an airdate, the text becomes "Next
				// aired episode: <short name> on <date>"; with no airdate it ends in " (unknown
				// date)"; with a null or empty list it reads "Next aired episode: N/A".
				if (serieItem.getEpisodesUnAired() != null && serieItem.getEpisodesUnAired().size() > 0)
				{
					EpisodeInfo next = serieItem.getEpisodesUnAired().get(0);

					text += next.getEpisode().toShortString();

					if (next.getAirdate() != null)
					{
						text += " on " + DateHelper.toDateString(next.getAirdate());
					}
					else
						text += " (unknown date)";
				}
				else
					text += "N/A";

				nextView.setText(text);
			}

			View readyContainer = v.findViewById(R.id.container_ready);

			// The ready list and the play button are shown together only when getEpisodesReady has
			// at least one file; otherwise both use GONE so they take no space.
			if (readyContainer != null && fileListView != null)
			{
				if (serieItem.getEpisodesReady() != null && serieItem.getEpisodesReady().size() > 0)
				{
					readyContainer.setVisibility(View.VISIBLE);
					
					if (btnPlay != null)
						btnPlay.setVisibility(View.VISIBLE);
				}
				else
				{
					readyContainer.setVisibility(View.GONE);
					
					if (btnPlay != null)
						btnPlay.setVisibility(View.GONE);
				}

				this.fileListView.setItems(serieItem.getEpisodesReady());
				ViewHelper.setListViewHeightBasedOnChildren(fileListView, true);
			}

			View availableContainer = v.findViewById(R.id.container_available);

			if (availableContainer != null && availableView != null)
			{
				// Aired and unaired sections follow the same rule: visible only when their list is
				// non-empty, and the items are set whether or not the section is shown.
				if (serieItem.getEpisodesAired() != null && serieItem.getEpisodesAired().size() > 0)
					availableContainer.setVisibility(View.VISIBLE);
				else
					availableContainer.setVisibility(View.GONE);

				availableView.setItems(serieItem.getEpisodesAired());
				ViewHelper.setListViewHeightBasedOnChildren(availableView, true);
			}

			View notAvailableContainer = v.findViewById(R.id.container_not_available);

			if (notAvailableContainer != null && notAvailableView != null)
			{
				if (serieItem.getEpisodesUnAired() != null && serieItem.getEpisodesUnAired().size() > 0)
					notAvailableContainer.setVisibility(View.VISIBLE);
				else
					notAvailableContainer.setVisibility(View.GONE);

				notAvailableView.setItems(serieItem.getEpisodesUnAired());
				ViewHelper.setListViewHeightBasedOnChildren(notAvailableView, true);
			}

		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inflates the layout, caches the list views and play button in fields for refreshView, wires
	 * the click handlers, then draws once so that a series set before the view existed is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutInflater vi = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.serie, null);

		fileListView = (MediaFileListView) v.findViewById(R.id.media_files);
		
		if (fileListView != null)
		{
			
			fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{										
					if (fileListView != null)
					{
						// The click position is used as an index into getItems, so the list's item
						// order must match its adapter positions.
						MediaFile file = fileListView.getItems().get(position);
						
						if (file != null)
						{
							MediaPlayerHelper.play(getSherlockActivity(), file);
						}						
					}
				}
				
			});
			
			// A long press opens the action mode for that file and returns true, consuming the
			// event, only when a file was found.
			fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{					
					boolean ok = false;
					
					if (fileListView != null)
					{	
						MediaFile file = fileListView.getItems().get(position);
						
						if (file != null)
						{
							getSherlockActivity().startActionMode(new MediaFileAdapter.MediaFileActionMode(file, getSherlockActivity()));	
							ok = true;
						}
					}
					
					return ok;
				}
			});
			
			
			
		}
		
		
		
		availableView = (EpisodeListView) v.findViewById(R.id.episodes_available);
		
		if (availableView != null)
		{		
			availableView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					boolean ok = false;
					
					if (availableView != null)
					{	
						EpisodeInfo episode = availableView.getItems().get(position);
						
						if (episode != null)
						{
							getSherlockActivity().startActionMode(new EpisodeListView.EpisodeInfoActionMode(episode, serieItem.getSerie(), getSherlockActivity()));	
							ok = true;
						}
					}
					
					return ok;
				}
			});			
		}
		
		notAvailableView = (EpisodeListView) v.findViewById(R.id.episodes_not_available);
		
		btnPlay = (Button) v.findViewById(R.id.btn_play);
		
		if (btnPlay != null)
		{
			btnPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Plays the first ready file; with none, a short toast is shown instead.
					List<MediaFile> files = serieItem.getEpisodesReady();
					
					if (files != null && files.size() > 0)
					{
						MediaPlayerHelper.play(getSherlockActivity(), files.get(0));
					}
					else
						Toast.makeText(getActivity(), "No episodes are available", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		
		Button btnEdit = (Button) v.findViewById(R.id.btn_edit);
		
		if (btnEdit != null)
		{
			btnEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					if (serieItem != null)
					{
						serieItem.getSerie().editNameAskUser(getActivity());
					}
				}
			});
		}
		
		Button btnProgress = (Button) v.findViewById(R.id.btn_progress);
		
		if (btnProgress != null)
		{
			btnProgress.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					
					if (serieItem != null)
					{
						// The progress dialog always edits the first track of the series.
						EditSerieTrackDialog dlg = new EditSerieTrackDialog(getActivity(), serieItem.getSerie(), serieItem.getSerie().getTracks().get(0));
						dlg.show();
					}
				}
			});
		}

		refreshView(v);
		
		return v;		
	}	

	/**
	 * onPreExecute runs on the UI thread and stores the activity so that the progress spinner
	 * turned on there can be turned off on the same activity in onPostExecute.
	 */
	private class EpisodeListFetchTask extends AsyncTask<Void, Void, Void>
	{
		private SherlockFragmentActivity activity;
		
		@Override
		protected void onPreExecute()
		{
			activity = getSherlockActivity();
			
			if (activity != null)
				activity.setSupportProgressBarIndeterminateVisibility(true);
		}
		
	    protected Void doInBackground(Void... voids)
	    {
	    	if (serieItem != null)
	    	{
				// Connectivity and preferences can only be checked with an activity; without one,
				// the code falls back to a plain init.
				if (activity != null)
				{	
					// Off a free network, only refresh when the episode list requires it
					
					boolean onlyRefreshRequired = false;
					
					if (Preferences.refreshOnlyOnFreeNetwork() && !ConnectivityHelper.isOnFreeNetwork(activity))
					{
						onlyRefreshRequired = true;
					}
					
					// Here init receives the result of mustRefreshEpisodeList; the other branches
					// call init with no argument.
					if (onlyRefreshRequired)
						serieItem.init(EpisodeHelper.mustRefreshEpisodeList(serieItem.getSerie()));
					else
						serieItem.init();
				}
				else
					serieItem.init();
	    	}	    	

	        return null;
	    }

	    protected void onPostExecute(Void result)
	    {	    
	    	// getView may have become null while the background work ran, in which case only the
	    	// spinner is reset.
	    	if (serieItem != null)
	    	{	
		        View v = getView();
		        
		        if (v != null)
		        {	        		        
		        	refreshView(v);
		        }
	    	}
	    	
	    	if (activity != null)
	    		activity.setSupportProgressBarIndeterminateVisibility(false);
	    }
	 }

	@Override
	public void onEntityChanged(SerieListItem entity)
	{
		// The identity check ignores events from an item that setSerie has since replaced.
		if (entity == this.serieItem)
		{
	        View v = this.getView();
	        
	        if (v != null)
	        {
	        	this.refreshView(v);
	        }		
			
			new EpisodeListFetchTask().execute();
		}
	}	
}

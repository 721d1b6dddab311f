/*
 * Loads the configured series as sorted list items, hands them to registered listeners, and then
 * fills in each item's episodes through a chain of three AsyncTasks: EpisodeListRefreshTask builds
 * the list, EpisodeListPreFetchTask loads cached episodes and picks the series that need a network
 * refresh, and EpisodeListFetchTask refreshes those from the network. Listeners are notified after
 * each stage. The static refreshing flag, guarded by the class lock, allows one chain at a time
 * and is cleared by whichever task ends the chain. The configuration is saved whenever a chain
 * runs past the prefetch stage.
 */
package dk.jalvador.medi.utils;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieListItem;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ConfigData;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EpisodeRefresher {

	/********************************* FIELDS *********************************/

	private static Boolean refreshing = false;	

	/**
	 * Registered listeners. notifyEpisodeListChanged calls a copy, so a listener can add or remove
	 * itself during the callback without a ConcurrentModificationException.
	 */
	private static List<EpisodeListChangedListener> listeners = new ArrayList<EpisodeListChangedListener>();

	/**
	 * Replaced as a whole when the list is rebuilt. The later tasks initialize these same item
	 * objects in place, so their notifications pass this reference.
	 */
	private static List<SerieListItem> items = new ArrayList<SerieListItem>();
	
	/**
	 * Ensures the series listener is attached to the configuration once, on the first run of the
	 * refresh task.
	 */
	private static boolean listenerAttached = false;

	/**
	 * The activity of the latest refresh call. Series changes refresh through it.
	 */
	private static SherlockFragmentActivity latestActivity;


	/********************************* METHODS **********************************/

	public static void refresh(SherlockFragmentActivity activity) {
		// Must only have one background task running at once
		synchronized(EpisodeRefresher.class) {
			// A null activity is ignored and leaves latestActivity unchanged.
			if (activity == null)
				return;
			// Stored before the refreshing check, so a call that is dropped because a chain is
			// running still sets the activity used by later series-change refreshes.
			latestActivity = activity;

			if (refreshing)
				return;
			else 
				refreshing = true;			
		}

		// Started outside the lock. AsyncTask.execute runs onPreExecute on the calling thread and
		// doInBackground on a worker thread.
		new EpisodeListRefreshTask(activity).execute();
	}

	public static List<SerieListItem> getItems() {
		return items;
	}

	public static void addListener(EpisodeListChangedListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(EpisodeListChangedListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Runs the callbacks on the caller's thread. Every caller in this class calls it from
	 * onPostExecute, which runs on the UI thread.
	 */
	private static void notifyEpisodeListChanged(Collection<SerieListItem> items) {
		List<EpisodeListChangedListener> listenersCopy;
		synchronized(listeners) {
			listenersCopy = new ArrayList<EpisodeListChangedListener>(listeners);
		}

		for (EpisodeListChangedListener l : listenersCopy)
			l.onEpisodeListChanged(items);
	}


	/********************************* CLASSES **********************************/

	public interface EpisodeListChangedListener {
		void onEpisodeListChanged(Collection<SerieListItem> items);
	}

	static class EpisodeListRefreshTask extends AsyncTask<Void, Void, List<SerieListItem>> {

		SherlockFragmentActivity activity;

		public EpisodeListRefreshTask(SherlockFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Shows the indeterminate spinner while the list is built. onPostExecute hides it.
			activity.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected List<SerieListItem> doInBackground(Void... params) {
			ConfigData config = ExternalConfiguration.generalIO().get();
			
			// The series listener is registered only once per process. Later series changes call
			// refresh with the activity of the latest refresh call.
			if (!listenerAttached) {
				// The listener captures no activity. It reads latestActivity when it fires, so it
				// always uses the latest refresh call's activity.
				config.addSeriesListener(new CollectionChangedListener<Serie>() {
					@Override
					public void onCollectionChanged(Collection<Serie> updatedItems) {
						refresh(latestActivity);
					}
				});
						
				listenerAttached = true;
			}
			
			List<Serie> series = config.getSeries();
			List<SerieListItem> items = new ArrayList<SerieListItem>();
			// One item per series. The sort then uses SerieListItem's own Comparable ordering.
			for (Serie serie : series)
				items.add(new SerieListItem(serie));

			Collections.sort(items);

			return items;
		}

		@Override
		protected void onPostExecute(List<SerieListItem> items) {
			EpisodeRefresher.items = items;
			notifyEpisodeListChanged(items);

			// Hide progress bar
			activity.setSupportProgressBarIndeterminateVisibility(false);

			// An empty list ends the chain here, so the flag is cleared. Otherwise the prefetch
			// task takes over and the flag stays set.
			if (items.size() > 0)
				new EpisodeListPreFetchTask(activity, items).execute();
			else
				synchronized(EpisodeRefresher.class) {
					refreshing = false;
				}
		}
	}

	private static class EpisodeListPreFetchTask extends AsyncTask<Void, Integer, Void> {

		private SherlockFragmentActivity activity;
		private List<SerieListItem> tempItems;
		/**
		 * Filled on the worker thread in doInBackground and read in onPostExecute to decide
		 * whether the fetch task runs.
		 */
		private List<SerieListItem> refreshItems = new ArrayList<SerieListItem>();

		public EpisodeListPreFetchTask(SherlockFragmentActivity activity, List<SerieListItem> items) {
			this.activity = activity;
			this.tempItems = items;			
		}

		private void setProgress(int value) {
			// Scale percentage to the progress bar's range
			activity.setSupportProgress(value * 100);
		}

		@Override
		protected void onPreExecute() {
			setProgress(0);
			activity.setSupportProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			int size = tempItems.size();

			// True only when the user limits refreshing to free networks and the device is not on
			// one. In that case only series that must be refreshed are queued; otherwise every
			// series that should be refreshed is queued.
			boolean onlyOnFreeNetwork = Preferences.refreshOnlyOnFreeNetwork() && 
					!ConnectivityHelper.isOnFreeNetwork(activity);

			for (SerieListItem item : tempItems) {
				if (onlyOnFreeNetwork) {
					if (EpisodeHelper.mustRefreshEpisodeList(item.getSerie()))
						refreshItems.add(item);
				} else {
					if (EpisodeHelper.shouldRefreshEpisodeList(item.getSerie()))
						refreshItems.add(item);
				}
			}

			for (int i = 0; i < size; i++) {
				SerieListItem item = tempItems.get(i);
				// Null entries are skipped and publish no progress.
				if (item != null) {					
					// Give priority to loading cached episodes before accessing the network
					item.init(false);
					// Progress is spread over the cache pass plus the network pass. For example,
					// with 4 items and 2 to refresh, item 1 reports 100/6 = 16 and item 4 reports
					// 400/6 = 66. The fetch task continues from there.
					publishProgress((i + 1) * 100 / (size + refreshItems.size()));
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			if (progress != null && progress.length > 0)
				setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Void param) {
			// Notifies after the cached episodes load, so the lists can show them before any
			// network access.
			notifyEpisodeListChanged(items);

			// Does anything need refreshing from the network?
			if (!refreshItems.isEmpty()) {
				// Proceed by refreshing episode list for items
				// that need update
				new EpisodeListFetchTask(activity, tempItems, refreshItems).execute();
			} else {
				// Just hide progress bar 
				activity.setSupportProgressBarVisibility(false);
				// No network work is left, so the chain ends here.
				synchronized(EpisodeRefresher.class) {
					refreshing = false;
				}
				
				// Also save any changes made to episode numbering
				ExternalConfiguration.generalIO().saveIfNeeded();
			}
		}
	}

	private static class EpisodeListFetchTask extends AsyncTask<Void, Integer, Void> {

		private SherlockFragmentActivity activity;
		private List<SerieListItem> tempItems;
		private List<SerieListItem> refreshItems;

		public EpisodeListFetchTask(SherlockFragmentActivity activity, List<SerieListItem> tempItems, List<SerieListItem> refreshItems) {
			this.activity = activity;
			this.tempItems = tempItems;
			this.refreshItems = refreshItems; 
		}

		private void setProgress(int value) {
			// Scale percentage to the progress bar's range
			activity.setSupportProgress(value * 100);
		}

		@Override
		protected Void doInBackground(Void... params) {
			int sizeRefresh = refreshItems.size();
			int sizeTemp = tempItems.size();
			for (int i = 0; i < sizeRefresh; i++) {
				SerieListItem item = refreshItems.get(i);
				if (item != null) {
					item.init(true);
					// Continues the shared scale. With 4 items and 2 to refresh, the first fetched
					// item reports 500/6 = 83 and the last reports 600/6 = 100.
					publishProgress((sizeTemp+i+1) * 100 / (sizeTemp + sizeRefresh));
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			if (progress != null && progress.length > 0)
				setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		/**
		 * The chain's last stage: listeners receive the fully refreshed items, the progress bar is
		 * hidden, the flag is cleared and the configuration is saved.
		 */
		protected void onPostExecute(Void param) {
			notifyEpisodeListChanged(items);
			// Hide progress bar
			activity.setSupportProgressBarVisibility(false);
			synchronized(EpisodeRefresher.class) {
				refreshing = false;
			}
			
			// Also save any changes made to episode numbering
			ExternalConfiguration.generalIO().saveIfNeeded();
		}
	}
}

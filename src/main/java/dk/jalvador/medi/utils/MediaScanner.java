/*
 * Keeps one shared, process-wide list of media files gathered from the configured media sources,
 * and tells registered listeners when a rescan finishes. notifyFilesChangedAsync starts a
 * background task unless a scan is already marked as running. The task replaces the shared list
 * with the files of every source that asks to be indexed. It then clears the running flag, calls
 * each listener with the new list and hides the activity's progress indicator. getMedia returns
 * the previous result until a scan completes.
 */
package dk.jalvador.medi.utils;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class MediaScanner {
	/**
	 * isMediaExtension compares against these case-sensitively, so "MP4" is not recognised here.
	 */
	private static final String[] mediaExtensions = new String[] { "3gp", "asf", "avi", "flv", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg",
		"mpe", "mxf", "rm", "wmv" };
		
	/**
	 * Each finished scan assigns a new list instead of changing this one, so a list obtained
	 * earlier keeps its old contents.
	 */
	private static List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
	public static List<MediaFile> getMedia() {
		return mediaFiles;
	}
	
	public static boolean isMediaExtension(String extension) {
		boolean ret = false;
		for (String curExtension : mediaExtensions) {
			if (curExtension.equals(extension)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Set when a scan starts and cleared in onPostExecute, so a call made while a scan runs is
	 * dropped rather than queued.
	 */
	private static Boolean refreshing = false;
	private static List<CollectionChangedListener<MediaFile>> filesChangedListeners = new ArrayList<CollectionChangedListener<MediaFile>>();
	public static void addListener(CollectionChangedListener<MediaFile> listener) {
		filesChangedListeners.add(listener);
	}
	public static void removeListener(CollectionChangedListener<MediaFile> listener) {
		filesChangedListeners.remove(listener);
	}
	public static void notifyFilesChangedAsync(SherlockFragmentActivity activity) {
		synchronized (refreshing) {
			if (refreshing) return;
			refreshing = true;
		}
		new MediaFileRefreshTask(activity).execute();
	}

	private static class MediaFileRefreshTask extends AsyncTask<Void, Void, Void> {
		private SherlockFragmentActivity activity;
		public MediaFileRefreshTask(SherlockFragmentActivity activity) {
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			// activity may be null; the progress indicator is then skipped both here and in
			// onPostExecute.
			if (activity != null) {
				activity.setSupportProgressBarIndeterminateVisibility(true);
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			List<MediaSource> sources = ExternalConfiguration.sourceIO().get();
			// When the source configuration returns null, the previous list stays in place, but
			// listeners are still notified afterwards.
			if (sources != null) {
			
			List<MediaFile> result = new ArrayList<MediaFile>();
						
			for (MediaSource curSource : sources) {
				if (curSource.shouldIndexFiles()) {
					result.addAll(curSource.getMediaFiles());
				}
			}
			
			mediaFiles = result;
			
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			synchronized (refreshing) {
				refreshing = false;
			}
	        // The flag is already cleared here, so a listener that calls notifyFilesChangedAsync
	        // starts a fresh scan.
	        for (CollectionChangedListener<MediaFile> listener : filesChangedListeners) {
	        	listener.onCollectionChanged(mediaFiles);
	        }
	        if (activity != null) {
	        	activity.setSupportProgressBarIndeterminateVisibility(false);
	        }
		}  
	}
}

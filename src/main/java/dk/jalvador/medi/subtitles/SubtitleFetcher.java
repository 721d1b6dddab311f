package dk.jalvador.medi.subtitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.subtitles.opensubtitles.OpenSubtitlesProvider;
import dk.jalvador.medi.subtitles.podnapisi.PodnapisiProvider;
import dk.jalvador.medi.utils.MediaScanner;
import dk.jalvador.medi.utils.PathHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SubtitleFetcher {
	/**
	 * Used both to detect existing subtitles and to filter entries when unzipping a download.
	 */
	public static final String[] subtitleExtensions = { "srt", "sub", "idx" };

	public interface SubtitlesFetchedHandler {
		public void OnSubtitlesFetched();
	}

	// Collection of subtitle providers to fetch subtitles from
	private List<SubtitlesProvider> providers;

	// Graphical activity
	private SherlockFragmentActivity activity;

	// Event handler
	private SubtitlesFetchedHandler fetchedHandler;

	public SubtitleFetcher(SherlockFragmentActivity activity) {
		this.activity = activity;

		providers = new ArrayList<SubtitlesProvider>();

		// Add all providers
		providers.add(new OpenSubtitlesProvider());
		// All results are merged and stably sorted, so on equal rank OpenSubtitles results come
		// before Podnapisi ones.
		providers.add(new PodnapisiProvider());
	}

	public void setFetchedHandler(SubtitlesFetchedHandler handler) {
		fetchedHandler = handler;
	}

	/*
	 * Async method for getting subtitles for multiple media files
	 */
	public void getForAsync(MediaFile... mediaFiles) {
		// A null array does nothing and shows no toast.
		if (mediaFiles != null) {
			// Skip files with subtitles
			List<MediaFile> mediaFilesWithoutSubtitles = new ArrayList<MediaFile>();
			for (MediaFile m : mediaFiles) {
				if (!m.hasSubtitles()) {
					mediaFilesWithoutSubtitles.add(m);
				}
			}
			
			// If every file already has subtitles, no task is started.
			if (mediaFilesWithoutSubtitles.size() > 0) {
				// Inform user
				Toast.makeText(activity, "Downloading all subtitles...", Toast.LENGTH_SHORT).show();
				
				// Start background task
				new SubtitleFetchTask(activity).execute(mediaFilesWithoutSubtitles.toArray(new MediaFile[0]));
			} else {
				// Inform user
				Toast.makeText(activity, "All your media files have subtitles already", Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void getForAsync(MediaFile mediaFile) {
		if (mediaFile != null) {
			// Skip files with subtitles
			if (mediaFile.hasSubtitles()) {
				// Inform user
				Toast.makeText(activity, "Subtitles are already available for that file", Toast.LENGTH_SHORT).show();
			} else {
				// Inform user
				Toast.makeText(activity, "Finding subtitles...", Toast.LENGTH_SHORT).show();

				// Start background task
				new SubtitleFetchTask(activity).execute(mediaFile);
			}
		}
	}

	/*
	 * Does the source have a subtitle for a media file with the sepcified name?
	 */
	public static boolean hasSubtitles(Collection<String> sourceSubtitles, String mediaFileName) {
		// Base names are compared case-insensitively, so "Movie.mkv" matches "movie.SRT", but only
		// if the extension is in subtitleExtensions.
		String videoNameWithoutExtension = PathHelper.getNameWithoutExtension(mediaFileName);
		// A media name with no base name never matches.
		if (videoNameWithoutExtension != null) {
			for (String subtitleName : sourceSubtitles) {
				String subtitleNameWithoutExtension = PathHelper.getNameWithoutExtension(subtitleName);
				if (videoNameWithoutExtension.equalsIgnoreCase(subtitleNameWithoutExtension)) {
					if (isSubtitleExtension(PathHelper.getExtension(subtitleName))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public static boolean isSubtitleExtension(String subtitleExtension) {
		return PathHelper.isExtensionIn(subtitleExtension, subtitleExtensions);
	}

	/*
	 * Search for subtitles for all videos in all sources
	 */
	public static void getAllSubtitles(final SherlockFragmentActivity activity) {
		if (activity != null) {
			final List<MediaFile> files = MediaScanner.getMedia();
			if (files != null) {
				// Confirming the tip takes the same path as skipping it.
				if (Preferences.showAutoDownloadTip()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Tip: This button may be used when you want to download subtitles for all your media files. You can long press on individual files to show a context menu allowing you to download subtitles for specific files, delete, and so on.")
							.setCancelable(true)
							.setPositiveButton("Download all subtitles now", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									new SubtitleFetcher(activity).getForAsync(files.toArray(new MediaFile[0]));
								}
							}).setNegativeButton("Don't download all subtitles now", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					new SubtitleFetcher(activity).getForAsync(files.toArray(new MediaFile[0]));
				}
			}
		}
	}

	/*
	 * Async download of subtitles for a set of media files
	 */
	private class SubtitleFetchTask extends AsyncTask<MediaFile, Integer, Void> {
		/**
		 * This holds its own activity reference, which hides the outer field.
		 */
		private SherlockFragmentActivity activity;

		public SubtitleFetchTask(SherlockFragmentActivity activity) {
			this.activity = activity;
		}

		/**
		 * Percent times 100 gives the 0-10000 range used by the window progress bar, e.g. 50
		 * becomes 5000.
		 */
		private void setProgress(int progress) {
			activity.setSupportProgress(progress * 100);
		}

		protected void onPreExecute() {
			setProgress(0);
			activity.setSupportProgressBarVisibility(true);
		}

		/**
		 * Runs off the UI thread: for each file it gathers, filters, sorts, then downloads.
		 */
		@Override
		protected Void doInBackground(MediaFile... media) {
			// Create list of subtitle results
			List<SubtitleLanguage> languages = Preferences.getSubtitleLanguages();
			HearingImpairedOptions hearingImpairedOption = Preferences.getHearingImpairedOptions();

			SubtitleResultComparer comparer = new SubtitleResultComparer(languages, hearingImpairedOption);

			// Progress is published after each file as i*100/n, e.g. 3 files give 0, 33, 66. The
			// bar is hidden in onPostExecute rather than shown at 100.
			for (int i = 0; i < media.length; i++) {
				MediaFile m = media[i];

				// Find subtitle results
				List<SubtitleResult> results = new ArrayList<SubtitleResult>();
				for (SubtitlesProvider provider : providers) {
					results.addAll(provider.getFor(m, languages));
				}

				// Filter out hearing impaired if we're not allowed / required to
				// download them
				if (hearingImpairedOption == HearingImpairedOptions.Disallow
						|| hearingImpairedOption == HearingImpairedOptions.Require) {
					// Filters into the original list, so the sort and download loop see only the
					// allowed results.
					List<SubtitleResult> copy = new ArrayList<SubtitleResult>(results);
					results.clear();

					for (SubtitleResult result : copy) {
						switch (hearingImpairedOption) {
						default:
						case Allow:
						case Prefer:
							results.add(result);
							break;

						case Disallow:
							if (!result.isHearingImpaired())
								results.add(result);
							break;

						case Require:
							if (result.isHearingImpaired())
								results.add(result);
							break;

						}

					}
				}

				// Sort results according to selected language and other
				// preferences (see comparer)
				Collections.sort(results, comparer);

				// Now try to download the best results first, then the next
				// best if we failed, and so on
				for (SubtitleResult result : results) {

					// The first successful download ends the search for this file. If all fail,
					// the file stays without subtitles and no error is shown.
					if (result.download()) {
						// Notify data set changed if subtitles were downloaded
						m.getSource().notifyChanged();

						// Stop now we got the subtitles
						break;
					}
				}

				// Update progress bar
				publishProgress(i * 100 / media.length);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progress != null && progress.length > 0) {
				setProgress(progress[0]);
			}

			super.onProgressUpdate(progress);
		}

		/**
		 * The handler is called before the rescan is requested.
		 */
		protected void onPostExecute(Void result) {
			activity.setSupportProgressBarVisibility(false);

			if (fetchedHandler != null)
				fetchedHandler.OnSubtitlesFetched();

			// Notify changes (so every view will update subtitle display)
			MediaScanner.notifyFilesChangedAsync(activity);
		}

	}

}

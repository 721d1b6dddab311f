/*
 * Opens a media file in an external video player and asks whether it was watched. play rejects
 * files that have no source or that come from a network source. Otherwise it shows the watched
 * dialog and then starts the viewer, so the dialog is waiting on this activity when the user
 * returns. Confirming the dialog can advance the series' first track to the episode, create the
 * series if needed, persist the delete choice and delete the file.
 */
package dk.jalvador.medi.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import dk.jalvador.medi.entities.Episode;
import dk.jalvador.medi.entities.EpisodeFileInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.MediaInfo;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.NetworkMediaSource;

public class MediaPlayerHelper {

	/**
	 * The checkbox state of the open watched dialog. It is shared between the checkbox listener
	 * and the confirm button, and is reset each time a dialog is built.
	 */
	private static boolean[] selectedChoicesAfterWatched;

	public static void play(SherlockFragmentActivity activity, MediaFile file) {
		if (file != null && activity != null) {
			if (file.getSource() == null || file.getSource() instanceof NetworkMediaSource)
				Toast.makeText(activity.getApplicationContext(), "Files cannot be played from this media source", 
						Toast.LENGTH_SHORT).show();
			else {
				showWatchedDialog(activity, file);
				MediaPlayerHelper.play(activity, file.getPath());
			}
		}
	}

	private static void play(Context context, String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);            
			intent.setDataAndType(Uri.parse(path), "video/*");
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			// set title and message
			alertDialogBuilder
			.setTitle("External video player needed")
			.setMessage("Medi requires an external video player app in order to open video files. " +
					"There are already some awesome video players on the market which is why Medi " +
					"doesn't try to reinvent the wheel. Here are some media players to choose from: " +
					"BSPlayer, DicePlayer, MoboPlayer, mVideoPlayer, RockPlayer, VLC, and so on.")
					.setCancelable(true)
					.setPositiveButton("Close", null);

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
	}


	private static void showWatchedDialog(final SherlockFragmentActivity activity, final MediaFile file) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// set title
		alertDialogBuilder.setTitle("Did you finish watching the media file?");

		CharSequence[] choices = new CharSequence[] {"Delete watched media file (clean up)"};
		final boolean shouldDeleteOption = Preferences.shouldDeleteMediaAfterWatching();
		// One entry, matching the single choice. It starts from the saved preference so the
		// checkbox shows the last decision.
		selectedChoicesAfterWatched = new boolean[1];
		selectedChoicesAfterWatched[0] = shouldDeleteOption;

		alertDialogBuilder.setMultiChoiceItems(choices, selectedChoicesAfterWatched,  
				new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selectedChoicesAfterWatched[which] = isChecked;
			}
		});

		alertDialogBuilder
		.setCancelable(true)
		.setNegativeButton("Don't mark as watched", null)
		.setPositiveButton("Mark as watched", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {								 
				// Sample files never change episode progress, but the delete choice below still
				// applies to them.
				if (!file.isSample()) {
					MediaInfo mediaInfo = file.getMediaInfo();
					if (mediaInfo instanceof EpisodeFileInfo) {
						EpisodeFileInfo episodeFile = (EpisodeFileInfo)mediaInfo;
						Serie serie = ExternalConfiguration.generalIO().get().getSerieByName(episodeFile.getTitle());
						boolean added = false;
						// An unknown title creates a new series with its first letters capitalized
						// and adds it to the configuration.
						if (serie == null) {
							serie = new Serie(StringHelper.capitalizeFirstLetters(episodeFile.getTitle()));
							ExternalConfiguration.generalIO().get().add(serie);						
							added = true;
						}
						SerieTrack track = serie.getTracks().get(0);
						Episode episode = episodeFile.getEpisode();
						// The track moves only forward. It is updated when it has no season or
						// episode yet, or when the watched episode comes after the current one, so
						// rewatching an older episode keeps the later position.
						if (track.getSeason() == null || 
								track.getEpisode() == null ||
								episode.compareTo(track.getSeason(), track.getEpisode()) > 0) {
							track.setEpisode(episode);

							serie.notifyChanged();
							ExternalConfiguration.generalIO().get().notifySeriesChanged();
						} else if (added)
							ExternalConfiguration.generalIO().get().notifySeriesChanged();
					}
				}

				// Remember setting for next time
				// Only change setting if it has actually changed
				if (shouldDeleteOption != selectedChoicesAfterWatched[0]) 
					Preferences.setShouldDeleteMediaAfterWatching(selectedChoicesAfterWatched[0]);

				// Deletion happens only on the confirm button. Dismissing or choosing "Don't mark
				// as watched" ignores the checkbox. After a delete, a rescan is started.
				if (selectedChoicesAfterWatched[0]) {
					file.getSource().delete(file.getPath());
					MediaScanner.notifyFilesChangedAsync(activity);
				}
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();	
	}

}

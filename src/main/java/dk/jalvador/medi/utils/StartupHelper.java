/*
 * Runs the app's startup and resume work for the main activity. On creation it registers the
 * activity with the external configuration. It then shows either the first-run dialog or, after an
 * upgrade, migrates stored data and shows a change log. Finally it subscribes an episode refresh
 * to media scan results. On resume it starts a media rescan, whose completion then triggers that
 * subscribed refresh.
 */
package dk.jalvador.medi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import dk.jalvador.medi.MainActivity;
import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.EpisodeDataIO;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.LocalMediaSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StartupHelper {
	public static void notifyAppCreated(final MainActivity activity) {
		ExternalConfiguration.registerListener(activity);
		
		Integer previousVersion = Preferences.getPreviousVersion(activity);
		// Either version may be null; the upgrade path runs only when both are known and the
		// current one is higher.
		Integer actualVersion = Preferences.getVersionCode(activity);
		
		// A first start takes precedence, so upgrade migration does not run on that launch even if
		// the versions differ.
		if (Preferences.isFirstStartup()) {
			showFirstTimeDialog(activity);
		} else if (previousVersion != null && actualVersion != null && actualVersion > previousVersion) {
			update(previousVersion, actualVersion);
			showChangeLog(activity, previousVersion, actualVersion);
		}
		
		// Runs after every completed scan, including the scans started by notifyAppResumed.
		MediaScanner.addListener(new CollectionChangedListener<MediaFile>() {		
			
			@Override
			public void onCollectionChanged(Collection<MediaFile> collection) {
				// Refresh serie information whenever the media files change
				EpisodeRefresher.refresh(activity);
			}
		});
	}

	/**
	 * The checks test the old version cumulatively. Upgrading from 20 therefore clears episode
	 * data in the first block, skips the store clear, and then migrates folders.
	 */
	private static void update(int previousVersion, int actualVersion) {
		if (previousVersion < 22) {
				ExternalConfiguration.clearEpisodeData();
		}
  		if (previousVersion < 23) {
  			// Only previous versions 21 and 22 reach this store clear.
  			if (previousVersion > 20) {
  				EpisodeDataIO.clearDataInStore(Preferences.getDefaultStore());
  			}
  			
  			// Migrate the configured media folders to a local media source
  			String[] folders = Preferences.getMediaFolders();
  			// An empty or missing folder list adds no source; otherwise each folder becomes one
  			// path of a single new local source.
  			if (folders != null && folders.length > 0) {
  				LocalMediaSource source = new LocalMediaSource();
  				List<String> paths = new ArrayList<String>();
  				for (String folder : folders) {
  					paths.add(folder);
  				}
  				source.setPaths(paths);
  				
  				// Appends to the configured source list and then persists it with save.
  				ExternalConfiguration.sourceIO().get().add(source);
  				ExternalConfiguration.sourceIO().save();
  			}
  		}
	}

	private static void showChangeLog(final Context context, int previousVersion, int actualVersion) {
		if (previousVersion < actualVersion) {
			StringBuilder sb = new StringBuilder();
			ChangeLogHelper.ChangeSet curChangeSet = ChangeLogHelper.getChanges(actualVersion);
			// The welcome line uses only the newest version's change set, which is skipped when it
			// is missing or empty.
			if (curChangeSet != null && curChangeSet.hasChanges()) {
				sb.append("Welcome to version ").append(curChangeSet.getVersionName()).append(" of Medi!\n");
			}
			boolean hasRated = Preferences.hasRated();
			if (!hasRated) {
				sb.append("\nIf you like my work, then please consider rating the app in Google Play. "
						+ "Medi is developed in my spare time and your feedback helps motivate me to keep adding new features!\n");
			}
	        // Walks from the newest version down to the one after previousVersion, so an upgrade
	        // from 20 to 22 lists 22 and then 21. Versions without changes are left out.
	        for (int version = actualVersion; version > previousVersion; version--) {
	        	ChangeLogHelper.ChangeSet changeSet = ChangeLogHelper.getChanges(version);
	        	if (changeSet != null && changeSet.hasChanges()) {
	        		// Uses the version number when there is no name.
	        		sb.append("\nChanges in ").append((changeSet.getVersionName() != null) ? changeSet.getVersionName() : changeSet.getVersion()).append(":\n");
	        		for (String change : changeSet.getChanges()) {
		        		sb.append(" * ").append(change).append("\n");
	        		}
	        	}
	        }  
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage(sb.toString())
	        .setPositiveButton("Close", null)        
	        .setNegativeButton("Feedback", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FeedbackHelper.sendFeedback(context);
				}
	        });
	        
        	// The Rate button shows only when the rating request text was also added above.
        	if (!hasRated) {
        		builder.setNeutralButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FeedbackHelper.rate(context);
					}
        		});
        	}	  
        	
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	}

	private static void showFirstTimeDialog(final MainActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("As this is the first time you're running Medi, you have to specify the folders in which Medi should look for media files. Do you want to do this now?")
			.setCancelable(true)
			.setPositiveButton("Yes, open sources", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					// Only this button and "Don't remind me" clear the first-time preference;
					// "Later" and cancelling leave it unchanged.
					Preferences.setIsFirstTime(false);
					// Navigation item of the sources settings
					activity.getSupportActionBar().setSelectedNavigationItem(4);
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setNegativeButton("Don't remind me", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
					Preferences.setIsFirstTime(false);
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void notifyAppResumed(MainActivity activity) {
	    // Each resume requests a rescan; MediaScanner ignores the request while a scan is still
	    // running.
	    MediaScanner.notifyFilesChangedAsync(activity);
	}
}

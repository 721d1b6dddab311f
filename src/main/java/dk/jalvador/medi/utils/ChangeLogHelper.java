/*
 * Supplies release notes for each app version code. getChanges builds a ChangeSet the first time a
 * code is asked for and caches it in a static map, so later calls return the same instance. Known
 * codes map to a display name and a list of change lines. Code 14 and any unlisted code give a set
 * with no name and no changes, which hasChanges reports as false.
 */
package dk.jalvador.medi.utils;

import java.util.HashMap;
import java.util.Map;

public class ChangeLogHelper {
	/**
	 * Cache keyed by version code. Entries are only ever added, and a cached set is returned as it
	 * is.
	 */
	private static Map<Integer, ChangeSet> map = new HashMap<Integer, ChangeSet>();
	
	public static ChangeSet getChanges(int version) {
		// Example: the first getChanges(12) builds a set named "1.2.1" with one line and stores
		// it. A second call finds it here and skips the switch.
		ChangeSet changeSet = map.get(version);
		
		if (changeSet == null) {
			// Each case pairs an integer version code with its display name. The codes run
			// consecutively from 11 to 26, so a range of codes can be looked up one by one.
			switch (version) {
			case 11:
				changeSet = new ChangeSet(version, "1.2.0",
						"Added functionality for managing TV-shows.",
						"Medi remembers which episodes you've watched and shows when new episodes become available.",
						"View title, rating and air date of released and upcomming episodes.",
						"Added support for a lot more video formats.",
						"Added support for folders in /mnt/ and ignored some system folders.",
						"Several bug fixes and performance improvements.");
				break;
			case 12:
				changeSet = new ChangeSet(version, "1.2.1",
						"Fixed some bugs on Android 2.x");
				break;
			case 13:
				// These lines carry a leading " * " of their own, unlike the other versions, and
				// are stored exactly as given.
				changeSet = new ChangeSet(version, "1.3.0",
						" * Added simple calendar with episode air dates.",
						" * TV-shows are now sorted based on how well they match the show title when searching.",
						" * Vastly improved the engine for recognizing TV-show files. Medi should now be much better at pairing files with already added TV-shows.",
						" * Added automatic (anonymous) error reporting.",
						" * Fixed an issue with duplicate entries for individual episodes.",
						" * Fixed a bug when searching for TV-shows on certain devices.");
				break;
			case 14:
				// Code 14 has no notes. The one-argument constructor gives a null name and an
				// empty change array, so hasChanges is false.
				changeSet = new ChangeSet(version);
				break;
			case 15:
				changeSet = new ChangeSet(version, "1.3.1",
						"Fixed some issues on Android 2.3 and earlier.");
				break;
			case 16:
				changeSet = new ChangeSet(version, "1.3.2",
						"Fixed an issue where the progress bar would stay visible.",
						"Improved the load time of the app (start-up should be much faster now).");
				break;
			case 17:
				changeSet = new ChangeSet(version, "1.3.3",
						"Fixed bug when adding new TV-shows.");
				break;
			case 18:
				changeSet = new ChangeSet(version, "1.3.4",
						"Improved searching for TV-shows",
						"Change-log now only shows changes since your previously installed version."); 
				break;
			case 19:
				changeSet = new ChangeSet(version, "1.3.5",
						"The dialog for adding/editing TV-shows now uses a list for matches and should be much easier to use.",
						"Fixed crash on some HTC devices",
						"Many improvements to app data handling (save and load).",
						"Scroll position in the TV-show list is now remembered when returning from the details page.",
						"Auto-scroll to the top when changing month in the calendar.",
						"Improved the dialog for setting progress of TV-shows (fixed invisible text and layout problems).",
						"Fixed an issue making some TV-shows impossible to add",
						"Performance improvements and reduced app size."); 
				break;
			case 20:
				changeSet = new ChangeSet(version, "1.3.6",
						"Fixed a configuration load issue (Thanks, Kim R.)",
						"Configuration data is now stored internally if external storage is unavailable (this is mostly useful for users without an SD-card).",
						"Sample media files are now properly identified in the file list and will not be included in TV-show listings.");
				break;
			case 21:
				changeSet = new ChangeSet(version, "1.3.7",
						"Episode lists and the calendar now work without an internet connection.",
						"Fixed an issue where duplicate episodes could appear in the calendar and tv-show listings.",
						"Improved the speed of refreshing episodes, opening tv-show details, and closing the app.",
						"Some minor bugs fixed");
				break;
			case 22:
				changeSet = new ChangeSet(version, "1.3.8",
						"Greatly improved the local storage of episode data. TV-shows and the calender should load much more quickly and generally be more stable (please note that episode data is re-downloaded the first time you use Medi after this update so loading may take a few seconds).",
						"On phones: pressing back after viewing TV-show details is much faster now.",
						"A progress indicator is shown (at the very top of the app) when loading TV-shows.",
						"The software keyboard is now automatically shown in the dialog when adding TV-shows.");
				break;
			case 23:
				changeSet = new ChangeSet(version, "1.4.0",
						"Added support for external media sources (Windows shared folders, Samba, etc.).",
						"Files can be moved and copied between sources over the network (note that streaming from external sources is not currently supported).",
						"Subtitles can be downloaded to network folders.",
						"Added a new 'Home' tab. This tab is meant to provide an overview of available and upcoming episodes.",
						"It is now possible to set tv-show progress by long-pressing episodes in the tv-show episode lists.",
						"Added support for double-episodes.",
						"Much faster start-up.",
						"Various visual improvements.",
						"Fixed an issue where episode lists were being fetched more often than intended.",
						"Fixed several minor bugs.");
				break;
			case 24:
				changeSet = new ChangeSet(version, "1.4.1",
						"Cached tv-show data is now used while up-to-date data is being fetched (you don't have to wait for tv-show data to be downloaded anymore).",
						"Fixed an issue where the list of tv-shows was not shown.",
						"Fixed a crash when opening the calendar.",
						"Fixed a rare crash after editing sources.");
				break;
			case 25:
				changeSet = new ChangeSet(version, "1.4.2",
						"Added an option to specify whether Medi should update tv-show data on mobile networks or if a WiFi connection is required.",
						"Fixed a crash sometimes occuring when browsing network sources.",
						"Fixed several bugs.");
				break;
			case 26:
				changeSet = new ChangeSet(version, "1.4.3",
						"Added buttons to send feedback in this dialog and in preferences.",
						"Styled the popup shown when transferring files.",
						"The calendar now correctly uses the \"Update only on WiFi\" setting (the calendar should load faster now as well).",
						"Fixed a few possible crashes when loading the calendar.",
						"Fixed some issues with Network Folder sources.",
						"Fixed a rare crash when editing tv-shows or sources.",
						"Fixed an issue where data was not shown after re-opening Medi.",
						"Various other minor improvements and bug fixes.");
				break;
			default:
				// Unknown codes, such as 10 or 27, also get an empty set, and it is cached like
				// the others.
				changeSet = new ChangeSet(version);
			}
			
			// Stores every result, including empty sets, so the switch runs only once per code.
			map.put(version, changeSet);
		}
		
		return changeSet;
	}
	
	/**
	 * Holds one version's notes: the code, an optional display name and the change lines. Its
	 * fields are set only in the constructors.
	 */
	public static class ChangeSet {
		private int version;
		private String versionName;
		private String[] changes;
		
		public ChangeSet(int version) {
			// Passing null as versionName with no varargs makes changes an empty array rather than
			// null.
			this(version, null);
		}
		
		public ChangeSet(int version, String versionName, String... changes) {
			this.version = version;
			this.versionName = versionName;
			// The varargs array is kept as given rather than copied.
			this.changes = changes;
		}
		
		public int getVersion() {
			return this.version;
		}
		
		public String getVersionName() {
			return this.versionName;
		}
		
		/**
		 * Returns false for both a null and an empty array, so callers need only this one check.
		 */
		public boolean hasChanges() {
			return changes != null && changes.length > 0;
		}
		
		/**
		 * Returns the stored array itself. Because sets are cached, a caller's change to it is
		 * seen by later lookups of the same code.
		 */
		public String[] getChanges() {
			return this.changes;
		}
	}
}

/*
 * Static access to the app's stored settings, through two PreferenceStore wrappers: the default
 * shared preferences and a private "episode_data" file. init must run before any accessor, since
 * each one dereferences the static stores. The getters supply defaults when a value is missing. A
 * few of them also write: showAutoDownloadTip clears itself, and getPreviousVersion records the
 * installed version code.
 */
package dk.jalvador.medi.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import dk.jalvador.medi.subtitles.HearingImpairedOptions;
import dk.jalvador.medi.subtitles.SubtitleLanguage;
import dk.jalvador.medi.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class Preferences {

	private static final String deleteMediaFilesAfterWatching = "delete_media_files_after_watching";
	private static final String isFirstStartup = "is_first_startup";
	private static final String refreshOnlyOnFreeNetwork = "refresh_only_on_free_network";
	private static final String primarySubtitleLanguage = "primary_subtitle_language";
	private static final String secondarySubtitleLanguage = "secondary_subtitle_language";
	private static final String mediaFolders = "media_folders";
	private static final String hasRated = "has_rated";
	private static final String showAutoDownloadTip = "show_auto_download_tip";
	private static final String hearingImpairedOptions = "hearing_impaired_options";
	private static final String useExternalStorage = "use_external_storage";
	private static final String currentVersion = "current_version";

	/**
	 * These are null until init runs, and are shared by the whole process.
	 */
	private static PreferenceStore defaultStore;
	private static PreferenceStore episodeStore;

	/**
	 * Each store is created only once, so later calls with another context change nothing.
	 */
	public static void init(Context context) {
		if (defaultStore == null)
			defaultStore = new PreferenceStore(PreferenceManager.getDefaultSharedPreferences(context));

		if (episodeStore == null)
			episodeStore = new PreferenceStore(context.getSharedPreferences("episode_data", Context.MODE_PRIVATE));
	}

	public static PreferenceStore getDefaultStore() {
		return defaultStore;
	}

	public static PreferenceStore getEpisodeStore() {
		return episodeStore;
	}

	@Deprecated
	public static String[] getMediaFolders() {
		String result = defaultStore.getString(mediaFolders);
		// A missing or empty value gives null rather than an empty array.
		if (result != null && result.length() > 0) {
			return MediaFoldersPreference.parseStoredValue(result);
		}
		return null;
	}

	public static String getPrimarySubtitleLanguage() {
		return defaultStore.getString(primarySubtitleLanguage);
	}

	public static String getSecondarySubtitleLanguage() {
		return defaultStore.getString(secondarySubtitleLanguage);
	}

	public static boolean isFirstStartup() {
		// This reads true until setIsFirstTime(false) is stored.
		return defaultStore.getBoolean(isFirstStartup, true);
	}

	public static void setIsFirstTime(boolean value) {
		defaultStore.setBoolean(isFirstStartup, value, true);
	}

	public static boolean shouldDeleteMediaAfterWatching() {
		return defaultStore.getBoolean(deleteMediaFilesAfterWatching, false);
	}

	public static void setShouldDeleteMediaAfterWatching(boolean value) {
		defaultStore.setBoolean(deleteMediaFilesAfterWatching, value, false);
	}

	public static boolean refreshOnlyOnFreeNetwork() {
		return defaultStore.getBoolean(refreshOnlyOnFreeNetwork, false);
	}

	public static void setRefreshOnlyOnFreeNetwork(boolean value) {
		defaultStore.setBoolean(refreshOnlyOnFreeNetwork, value, false);
	}

	public static boolean hasRated() {
		return defaultStore.getBoolean(hasRated, false);
	}

	public static void setHasRated(boolean value) {
		defaultStore.setBoolean(hasRated, value, false);
	}

	/**
	 * A one-shot flag: the first call returns true and stores false, so every later call returns
	 * false.
	 */
	public static boolean showAutoDownloadTip() {
		boolean result = defaultStore.getBoolean(showAutoDownloadTip, true);
		if (result)
			defaultStore.setBoolean(showAutoDownloadTip, false, true);
		return result;
	}

	public static HearingImpairedOptions getHearingImpairedOptions() {
		Integer value = defaultStore.getInteger(hearingImpairedOptions);
		// An unset value counts as Allow.
		if (value == null)
			return HearingImpairedOptions.Allow;
		return HearingImpairedOptions.fromId(value);
	}

	/**
	 * Builds the list with the primary language first and then the secondary. None is skipped, and
	 * so is a secondary equal to the primary, so both set to one language gives a single entry.
	 */
	public static List<SubtitleLanguage> getSubtitleLanguages() {
		List<SubtitleLanguage> languages = new ArrayList<SubtitleLanguage>();

		String value = getPrimarySubtitleLanguage();
		if (value != null) {
			SubtitleLanguage language = SubtitleLanguage.fromId(value);
			if (language != SubtitleLanguage.None)
				languages.add(language);
		}

		value = getSecondarySubtitleLanguage();
		if (value != null) {
			SubtitleLanguage language = SubtitleLanguage.fromId(value);
			if (language != SubtitleLanguage.None && !languages.contains(language))
				languages.add(language);
		}

		return languages;
	}

	/**
	 * Returns the earlier version code only on an upgrade. Stored 12 with installed 14 stores 14
	 * and returns 12. Stored 14 with installed 14 returns 14. With nothing stored, it stores the
	 * installed code and returns 10 when media folders exist, otherwise the installed code. If the
	 * version code is unknown, it returns null.
	 */
	public static Integer getPreviousVersion(Context context) {
		Integer versionCode = getVersionCode(context);
		if (versionCode != null) {
			Integer previousVersion = defaultStore.getInteger(currentVersion);
			if (previousVersion != null) {
				if (versionCode.intValue() > previousVersion.intValue()) {
					defaultStore.setInteger(currentVersion, versionCode);
					return previousVersion;
				}
			} else {
				defaultStore.setInteger(currentVersion, versionCode);

				// No stored version but stored media folders: treat as an upgrade from version 10
				String storedFolders = defaultStore.getString(mediaFolders);
				if (storedFolders != null) {
					return 10;
				}
			}
		}
		return versionCode;
	}

	public static Integer getVersionCode(Context context) {
		Integer versionCode = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static Boolean useExternalStorage() {
		// Three states: null means the choice has not been made yet.
		return defaultStore.getNullableBoolean(useExternalStorage);
	}

	public static void setUseExternalStorage(Boolean value) {
		defaultStore.setNullableBoolean(useExternalStorage, value);
	}
}

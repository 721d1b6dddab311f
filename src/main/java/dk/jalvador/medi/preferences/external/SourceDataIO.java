/*
 * Does for the media source list in "sources.data" what the general store does for series. It
 * loads lazily on get, and reads and writes the external file or the default preference store. The
 * choice follows the same three-way useExternalStorage setting, which the first save settles. Any
 * change reported by the list triggers a save.
 */
package dk.jalvador.medi.preferences.external;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.MediaSourceList;
import dk.jalvador.medi.utils.PropertyBasedInterfaceMarshal;

import java.io.File;
import java.util.Collection;

public class SourceDataIO extends ExternalConfiguration<MediaSourceList> {
	private static final String FILE_NAME = "sources.data";
	private static MediaSourceList data;

	private File getSourceDataFile() {
		return getConfigurationFile(FILE_NAME);
	}

	@Override
	public synchronized void load() {
		if (data == null) {
			try {
				String text = null;
				Boolean useExternal = Preferences.useExternalStorage();

				// Undecided location: the external file is read if it can be, otherwise the
				// default store. When external storage is chosen but cannot be read, the load is
				// marked failed and the list starts empty.
				if (useExternal == null) {
					try {
						text = getConfigContent(getSourceDataFile());
					} catch (ExternalConfiguration.ConfigFailedException e) {
						text = Preferences.getDefaultStore().getFile(FILE_NAME);
					}
				} else if (useExternal) {
					try {
						text = getConfigContent(getSourceDataFile());
					} catch (ExternalConfiguration.ConfigFailedException e) {
						notifyLoadFailed();
						data = new MediaSourceList();
						return;
					}
				} else {
					text = Preferences.getDefaultStore().getFile(FILE_NAME);
				}

				// A missing file yields an empty source list rather than null.
				if (text == null) {
					data = new MediaSourceList();
				} else {
					Gson gson = buildGson();
					data = gson.fromJson(text, MediaSourceList.class);
				}

				// The listener holds this instance, so saves go through its save and its lock.
				data.addListener(new CollectionChangedListener<MediaSource>() {

					@Override
					public void onCollectionChanged(Collection<MediaSource> items) {
						// Save whenever the source collection is modified:
						save();
					}
				});
			} catch (Exception e) {
				// Catches parse errors too. After this, the shared load-failed flag blocks
				// external writes for the general store as well.
				notifyLoadFailed();
				BugSenseHandler.log("SourceDataIO", e);
				data = new MediaSourceList();
			}
		}
	}

	@Override
	public synchronized void reload() {
		data = null;
		load();
	}

	@Override
	public synchronized MediaSourceList get() {
		load();
		return data;
	}

	public boolean saveIfNeeded() {
		boolean didSave = true;
		if (data != null) {
			// Iterates the list directly. A single changed source is enough to save the whole list
			// once.
			for (MediaSource source : data) {
				if (source.hasChanges()) {
					didSave = save();
					break;
				}
			}
		}
		return didSave;
	}

	@Override
	public synchronized boolean save() {
		boolean didSave = true;
		if (data != null) {
			String text;
			try {
				Gson gson = buildGson();
				text = gson.toJson(data);
			} catch (Exception e) {
				notifySaveFailed();
				BugSenseHandler.log("SourceDataIO", e);
				return false;
			}

			Boolean useExternal = Preferences.useExternalStorage();

			// Whichever target accepts the first write becomes the stored location for both
			// sources and general data.
			if (useExternal == null) {
				try {
					writeConfigContent(getSourceDataFile(), text);
					Preferences.setUseExternalStorage(true);
				} catch (Exception e) {
					Preferences.getDefaultStore().setFile(FILE_NAME, text);
					Preferences.setUseExternalStorage(false);
				}
			} else if (useExternal) {
				try {
					writeConfigContent(getSourceDataFile(), text);
				} catch (ConfigFailedException e) {
					notifySaveFailed();
					didSave = false;
				}
			} else {
				Preferences.getDefaultStore().setFile(FILE_NAME, text);
			}
		}
		return didSave;
	}

	private static Gson buildGson() {
		GsonBuilder builder = new GsonBuilder();
		// Needed because entries are declared as the MediaSource type, so Gson uses
		// PropertyBasedInterfaceMarshal to read them back.
		builder.registerTypeAdapter(MediaSource.class, new PropertyBasedInterfaceMarshal());
		return builder.create();
	}
}

/*
 * Loads, caches and saves the general configuration (ConfigData) as JSON in "medi.data". The file
 * is kept either on external storage or in the default preference store.
 * Preferences.useExternalStorage picks the location, and the first save settles it when no choice
 * has been made. get loads lazily. The loaded data gets a listener that saves whenever its series
 * list is reported changed.
 */
package dk.jalvador.medi.preferences.external;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.jalvador.medi.entities.CollectionChangedListener;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.utils.PropertyBasedInterfaceMarshal;

import java.io.File;
import java.util.Collection;

public class GeneralDataIO extends ExternalConfiguration<ConfigData>
{
	private static final String FILE_NAME = "medi.data";
	private static ConfigData data;
	
	private File getGeneralDataFile()
	{
		return getConfigurationFile(FILE_NAME);
	}

	@Override
	public synchronized void load()
	{
		if(data == null)
		{
			try
			{
				String text = null;
				Boolean useExternal = Preferences.useExternalStorage();

				// null means no location is chosen yet, so the external file is tried first and
				// the default store is the fallback. true means external only; a failure there
				// marks the load failed and starts with empty data. false means the default store
				// only.
				if(useExternal == null)
				{
					try
					{
						text = getConfigContent(getGeneralDataFile());
					}
					catch(ExternalConfiguration.ConfigFailedException e)
					{
						text = Preferences.getDefaultStore().getFile(FILE_NAME);
					}
				}
				else if(useExternal)
				{
					try
					{
						text = getConfigContent(getGeneralDataFile());
					}
					catch(ExternalConfiguration.ConfigFailedException e)
					{
						notifyLoadFailed();
						data = new ConfigData();
						return;
					}
				}
				else
				{
					text = Preferences.getDefaultStore().getFile(FILE_NAME);
				}
				
				if(text == null)
				{
					data = new ConfigData();
				}
				else
				{
					Gson gson = buildGson();
					// Fields missing from the JSON keep the ConfigData defaults.
					data = gson.fromJson(text, ConfigData.class);
				}
				
				// Added after loading, so a save reaches the file only once data is set.
				data.addSeriesListener(new CollectionChangedListener<Serie>()
				{
					@Override
					public void onCollectionChanged(Collection<Serie> collection)
					{
						// Save whenever the serie collection is modified:
						save();
					}
				});
			}
			catch (Exception e)
			{
				// Malformed JSON ends up here and is handled like a failed external read.
				notifyLoadFailed();
				BugSenseHandler.log("GeneralDataIO", e);
				data = new ConfigData();
			}
		}
	}
	
	@Override
	public synchronized void reload()
	{
		data = null;
		load();
	}
	
	@Override
	public synchronized ConfigData get()
	{
		load();
		return data;
	}
	
	/**
	 * Saves once if any series reports changes, and returns true when there is nothing to save.
	 * This method is not synchronized, unlike save.
	 */
	public boolean saveIfNeeded()
	{
		boolean didSave = true;
		if(data != null)
		{
			for(Serie serie : data.getSeries())
			{
				if(serie.hasChanges())
				{
					didSave = save();
					break;
				}
			}
		}
		return didSave;
	}

	@Override
	public synchronized boolean save()
	{
		boolean didSave = true;
		if(data != null)
		{
			String text;
			try
			{
				Gson gson = buildGson();
				text = gson.toJson(data);
			}
			catch (Exception e)
			{
				notifySaveFailed();
				BugSenseHandler.log("GeneralDataIO", e);
				return false;
			}
			
			Boolean useExternal = Preferences.useExternalStorage();
			
			// On the first save the location is settled. A successful external write sets it to
			// external. Any failure, including a missing file path, sets it to the default store.
			if(useExternal == null)
			{
				try
				{
					writeConfigContent(getGeneralDataFile(), text);
					Preferences.setUseExternalStorage(true);
				}
				catch (Exception e)
				{
					// This branch writes directly, without going through writeConfigContent or the
					// load-failed flag.
					Preferences.getDefaultStore().setFile(FILE_NAME, text);
					Preferences.setUseExternalStorage(false);
				}
			}
			else if(useExternal)
			{
				try
				{
					writeConfigContent(getGeneralDataFile(), text);
				}
				catch (ConfigFailedException e)
				{
					notifySaveFailed();
					didSave = false;
				}
			}
			else
			{
				Preferences.getDefaultStore().setFile(FILE_NAME, text);
			}
		}
		return didSave;
	}
	
	private static Gson buildGson()
	{
		GsonBuilder builder = new GsonBuilder ();
	    // Lets Gson handle MediaSource values through PropertyBasedInterfaceMarshal.
	    builder.registerTypeAdapter (MediaSource.class, new PropertyBasedInterfaceMarshal ());
	    return builder.create ();
	}
}

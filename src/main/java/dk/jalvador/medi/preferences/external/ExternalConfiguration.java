/*
 * Base for the configuration stores. Static helpers read and write files in a ".medi" folder on
 * external storage. Lazily created single instances of the general, source and episode stores are
 * handed out. All stores share one listener and one load-failed flag. Subclasses supply load, get,
 * reload and save over their own data type.
 */
package dk.jalvador.medi.preferences.external;

import android.os.Environment;

import com.bugsense.trace.BugSenseHandler;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.utils.StreamHelper;
import dk.jalvador.medi.utils.StreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ExternalConfiguration<T>
{
	/**
	 * Only one listener is kept; registering another replaces it.
	 */
	private static ConfigEventListener loadFailedListener = null;
	private static GeneralDataIO general;
	private static SourceDataIO sources;
	private static EpisodeDataIO episodes;
	
	/**
	 * Once a load has failed, writeConfigContent skips every write, so the empty fallback data is
	 * never written over the file. Nothing here resets the flag.
	 */
	protected static boolean loadFailed = false;
	
	protected ExternalConfiguration()
	{
	}
	
	public static void registerListener(ConfigEventListener listener)
	{
		loadFailedListener = listener;
	}
	
	private static File getPath()
	{
		String state = Environment.getExternalStorageState();
        File path;
        
        // When external storage is not mounted, the path is null. Callers turn that into
        // ConfigFailedException. The result of mkdirs is not checked.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        	path = null;
        else
        {
        	File root = Environment.getExternalStorageDirectory();
            path = new File(root, ".medi");
            path.mkdirs();
        }

        return path;
	}
	
	protected static File getConfigurationFile(String fileName)
	{
		File path = getPath();
		
		return path == null ? null : new File(path, fileName);
	}
	
	protected static String getConfigContent(File file) throws ConfigFailedException
	{
		// A null file means no usable storage. A missing file instead returns null, which callers
		// treat as an empty configuration.
		if(file == null)
			throw new ConfigFailedException();
		
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			return new StreamReader().readAllAsString(is);
		}
		catch (IOException e) 
		{
			if(e instanceof FileNotFoundException)
				return null;
			
			e.printStackTrace();
			throw new ConfigFailedException(file.getAbsolutePath());
		}
		finally
		{
			StreamHelper.close(is);
		}
	}
	
	protected static void writeConfigContent(File file, String content) throws ConfigFailedException
	{
		// This returns without an exception, so callers count the save as successful even though
		// nothing was written.
		if(loadFailed)
			return;
		
		if(file == null)
			throw new ConfigFailedException();
		
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			new StreamReader().readAll(content, os);
		}
		catch (IOException e) 
		{
			// Errors whose message contains "EROFS" (read-only file system) are not reported.
			// Other errors are logged with the file path, and both cases throw.
			if(e.getMessage() != null && !e.getMessage().contains("EROFS"))
			{
				Map<String, String> payload = new HashMap<String, String>();
				payload.put("file-name", file.getAbsolutePath());
				BugSenseHandler.log("ExternalConfiguration", payload, e);
			}
			throw new ConfigFailedException();
		}
		finally
		{
			StreamHelper.close(os);
		}
	}
	
	protected static void notifyLoadFailed()
	{
		// The listener is called before the flag is set, so writes from inside the callback still
		// go through.
		if(loadFailedListener != null)
			loadFailedListener.onConfigurationLoadFailed();
		ExternalConfiguration.loadFailed = true;
	}
	
	protected static void notifySaveFailed()
	{
		if(loadFailedListener != null)
			loadFailedListener.onConfigurationSaveFailed();
	}
	
	public static interface ConfigEventListener
	{
		public abstract void onConfigurationLoadFailed();
		public abstract void onConfigurationSaveFailed();
	}
	
	public static class ConfigFailedException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public ConfigFailedException() { }
		public ConfigFailedException(String fileName) { super("Failed to load configuration for: " + fileName); }
	}

	public abstract void load();
	public abstract T get();
	public abstract void reload();
	public abstract boolean save();
	
	/**
	 * These accessors create the instance on first use without locking.
	 */
	public static GeneralDataIO generalIO()
	{
		if(general == null)
			general = new GeneralDataIO();
		return general;
	}
	
	public static EpisodeDataIO episodeIO()
	{
		if(episodes == null)
			episodes = new EpisodeDataIO();
		return episodes;
	}
	
	public static SourceDataIO sourceIO()
	{
		if(sources == null)
			sources = new SourceDataIO();
		return sources;
	}
	
	public static void clearEpisodeData()
	{
		for(Serie serie : generalIO().get().getSeries())
		{
			serie.setEpisodeListRefreshDate(null);
			// Only the cached episode lists are cleared; nothing is written to the episode store
			// here.
			episodeIO().getEpisodes(serie).clear();
		}
	}
}

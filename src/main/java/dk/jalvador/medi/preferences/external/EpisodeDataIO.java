/*
 * Caches each series' episode list in memory, keyed by series id. A list is read from the episode
 * store as JSON the first time it is asked for. Setting a list writes it straight to the store.
 * Both public accessors lock on the map.
 */
package dk.jalvador.medi.preferences.external;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;

import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpisodeDataIO 
{
	private Map<String, EpisodeList> episodeMap = new HashMap<String, EpisodeList>();
	
	public EpisodeList getEpisodes(Serie serie)
	{
		synchronized(episodeMap)
		{
			EpisodeList episodes = this.episodeMap.get(serie.getId());
			
			if(episodes == null)
			{
				// A missing or unreadable file gives an empty list. That list is cached, so the
				// store is not read again for this series.
				episodes = loadEpisodes(serie);
				if(episodes == null)
					episodes = new EpisodeList();
				this.episodeMap.put(serie.getId(), episodes);
			}

			return episodes;
		}
	}
	
	public void setEpisodes(Serie serie, EpisodeList episodes)
	{
		synchronized(episodeMap)
		{
			this.episodeMap.put(serie.getId(), episodes);
			// Runs under the lock, after the cache update. If the write fails, the error is only
			// logged and the cache still holds the new list.
			saveEpisodes(serie, episodes);
		}
	}

	private static EpisodeList loadEpisodes(Serie serie)
	{
		try
		{
			final String file = getEpisodeFile(serie);
			String text = Preferences.getEpisodeStore().getFile(file);
			
			if(text != null)
			{
				Gson gson = new Gson();
				return gson.fromJson(text, EpisodeList.class);
			}
		}
		catch(Exception e)
		{
			BugSenseHandler.log("EpisodeDataIO", e);
		}
		return null;
	}
	
	private static void saveEpisodes(Serie serie, EpisodeList episodes)
	{
		try
		{
			Gson gson = new Gson();
			String text = gson.toJson(episodes);
			
			final String file = getEpisodeFile(serie);
			Preferences.getEpisodeStore().setFile(file, text);
		}
		catch(Exception e)
		{
			BugSenseHandler.log("EpisodeDataIO", e);
		}
	}
	
	public static String getEpisodeFile(Serie serie)
	{
		// A series with id "42" maps to "serie_42_episodes".
		return String.format("serie_%s_episodes", serie.getId());
	}
	
	public static void clearDataInStore(PreferenceStore store)
	{
		List<String> files = new ArrayList<String>();
		
		// Only files of series now in the general configuration are deleted. Files of series
		// removed earlier stay, and the in-memory cache is left as it is.
		for(Serie serie : ExternalConfiguration.generalIO().get().getSeries())
			files.add(getEpisodeFile(serie));
		
		store.deleteAllFiles(files);
	}
}

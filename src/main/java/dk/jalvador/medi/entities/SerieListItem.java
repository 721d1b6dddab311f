/*
 * Wraps one Serie for list display and holds what init() derives for it: files ready to watch,
 * available episodes, the episodes after the last known one, and the full episode list. The
 * constructor subscribes to the Serie, and onEntityChanged re-sends that Serie's change events to
 * this item's own listeners, so views watching the item learn of edits to the show. Until init()
 * runs, the episode getters return null.
 */
package dk.jalvador.medi.entities;

import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.utils.EpisodeHelper;

import java.util.ArrayList;
import java.util.List;

public class SerieListItem implements Comparable<SerieListItem>, EntityChangedListener<Serie> {
	private List<MediaFile> episodesReady;
	private EpisodeList episodesAired;
	private EpisodeList episodesUnAired;
	private EpisodeList allEpisodes;
	private Serie serie;
	private transient List<EntityChangedListener<SerieListItem>> changeListeners;
	
	public SerieListItem(Serie serie) {
		this.serie = serie;
		if (this.serie != null) {
			this.serie.addListener(this);
		}
	}

    public List<MediaFile> getEpisodesReady() {
		return episodesReady;
	}
	public void setEpisodesReady(List<MediaFile> value) {
		this.episodesReady = value;
	}
	
	public EpisodeList getEpisodesAired() {
		return episodesAired;
	}
	
	public void setEpisodesAired(EpisodeList value) {
		this.episodesAired = value;
	}
	
	public EpisodeList getEpisodesUnAired() {
		return episodesUnAired;
	}

	public void setEpisodesUnAired(EpisodeList value) {
		this.episodesUnAired = value;
	}
	
	public EpisodeList getAllEpisodes() {
		return allEpisodes;
	}
	
	public void setAllEpisodes(EpisodeList value) {
		this.allEpisodes = value;
	}
	
	public Serie getSerie() {
		return serie;
	}

	/**
	 * A null argument returns -1; an item without a Serie sorts after items that have one and
	 * equals another without one; otherwise the shows' names decide.
	 */
	public int compareTo(SerieListItem anItem) {
		if (anItem == null) {
			return -1;
		}
		
		if (this.serie == null) {
			return (anItem.getSerie() == null) ? 0 : 1;
		}
		else return this.serie.compareTo(anItem.getSerie());
	}

	@Override
	public String toString() {
		return serie.toString();
	}
	
	public void addListener(EntityChangedListener<SerieListItem> listener)
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<SerieListItem>>();
		}
		changeListeners.add(listener);
	}
	public void removeListener(EntityChangedListener<SerieListItem> listener)
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<SerieListItem>>();
		}
		changeListeners.remove(listener);
	}
	public void notifyChanged()
	{
		if (this.changeListeners == null) {
			changeListeners = new ArrayList<EntityChangedListener<SerieListItem>>();
		}
		for (EntityChangedListener<SerieListItem> listener : this.changeListeners) {
			listener.onEntityChanged(this);
		}
	}
	
	public void init() {
		init(true);
	}
	/**
	 * Needs a non-null Serie. The refresh comes first so the episode list read below reflects it.
	 */
	public void init(boolean refreshIfNeeded) {
		
    	if (refreshIfNeeded) {
    		EpisodeHelper.refreshEpisodesIfNeeded(this.serie);
    	}
        
		SerieTrack track = this.serie.getTracks().get(0);
		
		EpisodeList allEpisodes = ExternalConfiguration.episodeIO().getEpisodes(this.serie);
		List<MediaFile> episodesReady = EpisodeHelper.getReadyEpisodes(serie, track, allEpisodes);
    	this.setEpisodesReady(episodesReady);
    	EpisodeList episodesAired = EpisodeHelper.getAvailableEpisodes(episodesReady, allEpisodes, track);
    	this.setEpisodesAired(episodesAired);
	    // The last episode comes from the end of the available list, else from the last ready
	    // file's episode, else the track is used. For example, with nothing available and the last
	    // ready file covering S02E03–E04, the lookup is season 2 episode 4 and the after-list is
	    // taken from that episode.
	    EpisodeInfo lastEpisode = null;

    	if (episodesAired != null && episodesAired.size() > 0) {
    		lastEpisode = episodesAired.get(episodesAired.size() - 1);
    	}
    	else if (episodesReady != null && episodesReady.size() > 0) {
    		MediaFile file = episodesReady.get(episodesReady.size() - 1);
    		MediaInfo media = file.getMediaInfo();
            if (media instanceof EpisodeFileInfo)
            {
            	EpisodeFileInfo info = (EpisodeFileInfo) media;
            	Episode episode = info.getEpisode();
            	// A multi-episode file is found by its end number, the same number
            	// SerieTrack.setEpisode stores.
            	if (episode.isMultiEpisode()) {
            		lastEpisode = allEpisodes.getEpisode(episode.getSeasonNumber(), episode.getEndEpisodeNumber());
            	}
            	else
            	{
            		lastEpisode = allEpisodes.getEpisode(episode);
            	}
            }
    	}
    	// The track is the fallback whenever no episode resolved, including when the ready file
    	// has no episode info or its episode is not in allEpisodes.
    	if (lastEpisode == null) {
    		setEpisodesUnAired(allEpisodes.getEpisodesAfter(track));
    	} else { 
    		setEpisodesUnAired(allEpisodes.getEpisodesAfter(lastEpisode));
    	}
    	
    	setAllEpisodes(allEpisodes);
	}

	/**
	 * Identity check: events from any other Serie instance, even one with the same id, are
	 * ignored.
	 */
	public void onEntityChanged(Serie entity) {
		if (entity == this.serie) {
			notifyChanged();
		}
	}
	
}

/*
 * Records how far a show has been watched as a nullable season and episode plus a last-viewed
 * date, with a text form covering the unset cases.
 */
package dk.jalvador.medi.entities;

import java.util.Date;

public class SerieTrack {
	private Integer season;
	private Integer episode;
	private Date lastViewed;

	public SerieTrack() {	
	}
		
	public SerieTrack(int season, int episode) {
		this.season = season;
    	this.episode = episode;
	}

	public Integer getSeason() {
   		return season;
    }

	public void setSeason(Integer season) {
   		this.season = season;
    }	
    
	public Integer getEpisode() {
   		return episode;
    }
    
	public void setEpisode(Integer episode) {
   		this.episode = episode;
    }
  
	/**
	 * For a multi-episode the end number is kept, so S01E05–E06 leaves the track at episode 6.
	 */
	public void setEpisode(Episode episode) {
		this.season = episode.getSeasonNumber();
		if (episode.isMultiEpisode()) {
			this.episode = episode.getEndEpisodeNumber();
		} else {
			this.episode = episode.getEpisodeNumber();
		}
	}
	
	public Date getLastViewed() {
   		return lastViewed;
    }
    
	public void setLastViewed(Date value) {
   		this.lastViewed = value;
    }        
	
	/**
	 * If season or episode is unset, returns 1 without comparing.
	 */
	public int compareTo(Episode result) {
		return season != null && episode != null 
			? new Episode(season, episode).compareTo(result) 
			: 1;
	}

	@Override
	public String toString() {
		return season == null 
			? "None watched"
			: episode == null
				? "Start of season " + season
				: String.format("Season %d - Episode %d", season, episode);
	}
}

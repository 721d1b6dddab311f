/*
 * Pairs an episode with its title, airdate and rating, ordered by the episode's own comparison.
 */
package dk.jalvador.medi.entities;

import java.util.Date;

public class EpisodeInfo implements Comparable<EpisodeInfo> {

	private Episode episode;
	private String title;
	private Date airdate;
	private Double rating;

	public EpisodeInfo(Episode episode)
	{
		this.episode = episode;
	}

	public EpisodeInfo(int seasonNumber, int episodeNumber)
	{
		this(new Episode(seasonNumber, episodeNumber));
	}

	public Episode getEpisode()
	{
		return this.episode;
	}

	public Date getAirdate()
	{
		return this.airdate;
	}

	public void setAirdate(Date airdate)
	{
		this.airdate = airdate;
	}

	public Double getRating()
	{
		return this.rating;
	}

	public void setRating(Double rating)
	{
		this.rating = rating;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return (this.episode != null ? this.episode.toString() : "");
	}

	@Override
	public int compareTo(EpisodeInfo another)
	{
		// A null other sorts after this one. This info's episode must be set, because the
		// comparison is delegated to it, so two ranges never compare as 0.
		return (another == null ? -1 : this.episode.compareTo(another.getEpisode()));
	}
}

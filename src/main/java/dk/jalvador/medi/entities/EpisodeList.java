/*
 * An episode list that finds entries by season and number, and walks forward from a tracked
 * position to build what comes next. Each step looks for the next number in the same season, then
 * for episode 1 of the next season.
 */
package dk.jalvador.medi.entities;

import java.util.ArrayList;
import java.util.List;

public class EpisodeList extends ArrayList<EpisodeInfo> {

	private static final long serialVersionUID = 1L;

	public EpisodeList()
	{
		super();
	}

	public EpisodeList(List<EpisodeInfo> episodes)
	{
		super();
		if (episodes != null)
			this.addAll(episodes);
	}

	public EpisodeList getEpisodesAfter(SerieTrack track)
	{
		EpisodeList result = null;
		if (track != null) {
			EpisodeInfo episodeInfo = this.getNextEpisode(track);
			if (episodeInfo != null) {
				result = this.getEpisodesAfter(episodeInfo);
				// The next episode itself goes in front of the ones that follow it.
				result.add(0, episodeInfo);
			}
		}
		return result;
	}

	public EpisodeList getEpisodesAfter(EpisodeInfo episode)
	{
		if (episode != null) {
			EpisodeList result = new EpisodeList();
			EpisodeInfo next = episode;
			// Stops at the first gap: with S01E01, E02 and E04 listed, the walk from E01 yields
			// only E02.
			while ((next = getNextEpisode(next)) != null) {
				result.add(next);
			}
			return result;
		}
		return null;
	}

	public EpisodeInfo getNextEpisode(final EpisodeInfo prev)
	{
		EpisodeInfo result = null;
		if (prev != null) {
			// After a range the search resumes past its end, so S01E03-04 leads to E05.
			if (prev.getEpisode().isMultiEpisode())
				result = this.getNextEpisode(prev.getEpisode().getSeasonNumber(), prev.getEpisode()
						.getEndEpisodeNumber());
			else
				result = this.getNextEpisode(prev.getEpisode().getSeasonNumber(), prev
						.getEpisode().getEpisodeNumber());
		}
		return result;
	}

	public EpisodeInfo getNextEpisode(final Integer seasonNumber, final Integer episodeNumber)
	{
		EpisodeInfo result = null;
		if (seasonNumber != null && episodeNumber != null) {
			result = this.getEpisode(seasonNumber, episodeNumber + 1);
			if (result == null)
				result = this.getEpisode(seasonNumber + 1, 1);
		} else {
			// With no season or episode given, the list starts from S1E1.
			result = this.getEpisode(1, 1);
		}
		return result;
	}

	public EpisodeInfo getNextEpisode(SerieTrack track)
	{
		EpisodeInfo result = null;
		if (track != null) {
			// A season of null or 0 means nothing is tracked, so the walk starts at S1E1; an unset
			// episode gives the first episode of that season.
			if (track.getSeason() != null && track.getSeason() != 0) {
				if (track.getEpisode() != null && track.getEpisode() != 0)
					result = this.getNextEpisode(track.getSeason(), track.getEpisode());
				else
					result = this.getEpisode(track.getSeason(), 1);
			} else {
				result = this.getEpisode(1, 1);
			}
		}
		return result;
	}

	public EpisodeInfo getEpisode(Episode episode)
	{
		return (episode != null ? getEpisode(episode.getSeasonNumber(), episode.getEpisodeNumber())
				: null);
	}

	public EpisodeInfo getEpisode(int seasonNumber, int episodeNumber)
	{
		EpisodeInfo result = null;
		for (EpisodeInfo episodeInfo : this) {
			Episode episode = episodeInfo.getEpisode();
			// compareTo never returns 0 for a range, so only single entries can be found here, and
			// the first match wins.
			if (episode != null && episode.compareTo(seasonNumber, episodeNumber) == 0) {
				result = episodeInfo;
				break;
			}
		}
		return result;
	}

}

/*
 * Decides when a show's episode list must or should be fetched, fetches it, and works out which
 * episodes are on disk and which have aired but are missing. The refresh checks read the show's
 * refresh date and the episodes stored through the external configuration. getReadyEpisodes walks
 * the list from the track's next episode for as long as matching files exist. getAvailableEpisodes
 * continues from the last ready file through episodes whose air date has passed.
 */
package dk.jalvador.medi.utils;

import dk.jalvador.medi.entities.EpisodeFileInfo;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.MediaInfo;
import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.entities.SerieTrack;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpisodeHelper {
	
	/**
	 * Five days in milliseconds: 86,400,000 ms per day times 5 is 432,000,000.
	 */
	private static final long episodeListRefreshTime = 86400000L * 5;
	
	public static boolean mustRefreshEpisodeList(Serie serie) {
		// A refresh is required when the show was never refreshed or nothing is stored for it,
		// whether the stored list is null or empty.
		boolean mustRefresh = true;
		Date d = serie.getEpisodeListRefreshDate();
		if (d != null) {
			EpisodeList episodes = ExternalConfiguration.episodeIO().getEpisodes(serie);
			if (episodes != null && episodes.size() > 0) {
				mustRefresh = false;
			}
		}
		return mustRefresh;
	}
	
	public static boolean shouldRefreshEpisodeList(Serie serie) {
		boolean shouldRefresh = true;
		if (!mustRefreshEpisodeList(serie)) {
			Date d = serie.getEpisodeListRefreshDate();
			if (d != null) {
				Date now = new Date();
				long diff = now.getTime() - d.getTime();
				// Example: a refresh six days ago gives a diff of 518,400,000, above the limit, so
				// a refresh is suggested. Four days ago gives 345,600,000, which is within the
				// limit.
				if (diff <= episodeListRefreshTime) {
					shouldRefresh = false;
				}
			}
		}
		return shouldRefresh;
	}
	
	public static void refreshEpisodesIfNeeded(Serie serie) {
		if (shouldRefreshEpisodeList(serie)) {
			// The check is repeated under a lock on the show so that concurrent callers for the
			// same show fetch only once. The first check avoids locking in the common case.
			synchronized(serie) {
				if (shouldRefreshEpisodeList(serie)) {
					EpisodeList l = TvRageClient.getEpisodes(serie);
					// An empty or failed fetch leaves the refresh date unchanged, so the next call
					// tries again.
					if (l != null && l.size() > 0) {
						serie.setEpisodeListRefreshDate(new Date());
						ExternalConfiguration.episodeIO().setEpisodes(serie, l);
					}
				}
			}
		}
	}
	
	public static List<MediaFile> getReadyEpisodes(Serie serie, SerieTrack track, EpisodeList episodes) {
		List<MediaFile> episodesFound = new ArrayList<MediaFile>();
		List<MediaFile> files = MediaScanner.getMedia();
		
		if (serie != null && track != null && files != null) {
			EpisodeInfo next = episodes.getNextEpisode(track);
			if (next != null) {
				boolean found = true;
				// Each pass looks for a non-sample file of this show that contains the wanted
				// episode, then advances to the next episode. The walk stops at the first episode
				// with no file. Example: files S01E03 and S01E04-05 with next at S01E03 give both
				// files, with the double file listed once.
				while (found) {
					found = false;
					for (MediaFile file : files) {
						if (file.isSample()) continue;
						MediaInfo mediaInfo = file.getMediaInfo();
						if (mediaInfo instanceof EpisodeFileInfo) {
							EpisodeFileInfo efi = (EpisodeFileInfo)mediaInfo;
							if (serie.getName().equalsIgnoreCase(efi.getTitle()) && efi.getEpisode().contains(next.getEpisode())) {
								found = true;
								// A double-episode file matches two consecutive episodes, and this
								// check keeps it from being listed twice.
								if (!efi.getEpisode().isMultiEpisode() || !episodesFound.contains(file)) {
									episodesFound.add(file);
								}
								break;
							}
						}
					}
					
					if (found) {
						next = episodes.getNextEpisode(next);
						if (next == null) {
							break;
						}
					}
				}
			}
		}
		
		return episodesFound;
		
	}
	
	public static EpisodeList getAvailableEpisodes(List<MediaFile> readyEpisodes, EpisodeList eList, SerieTrack track) {
		EpisodeInfo last = null;
		if (readyEpisodes != null && readyEpisodes.size() > 0) {
			MediaFile f = readyEpisodes.get(readyEpisodes.size()-1);
			MediaInfo i = f.getMediaInfo();
			if (i instanceof EpisodeFileInfo) {
				EpisodeFileInfo efi = (EpisodeFileInfo)i;
				if (efi.getEpisode().isMultiEpisode()) {
					// For a double-episode file, the walk resumes after its last episode rather
					// than its first.
					last = eList.getEpisode(efi.getEpisode().getSeasonNumber(), efi.getEpisode().getEndEpisodeNumber());
				} else {
					last = eList.getEpisode(efi.getEpisode());
				}
			}
		}
		
		EpisodeList l = new EpisodeList();
		Date now = new Date();
		
		// With no ready files, the track's next episode starts the list only if it has already
		// aired; otherwise the result is empty.
		if (last == null) {
			last = eList.getNextEpisode(track);
			if (last != null && last.getAirdate() != null) {
				if (last.getAirdate().before(now)) {
					l.add(last);
				} else {
					return l;
				}
			} else {
				return l;
			}
		}
	
		while (true) {
			last = eList.getNextEpisode(last);
			// Stops at the first episode that is missing from the list, lacks an air date, or airs
			// later than now.
			if (last == null || last.getAirdate() == null || last.getAirdate().after(now)) {
				break;
			}
			
			l.add(last);
		}
		
		return l;
	}
}

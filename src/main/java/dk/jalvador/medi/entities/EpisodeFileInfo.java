/*
 * Parses a release-style file name into a show title, episode, format and group. The result is
 * kept only when an episode marker is found and parses. Both from methods pass the bare file name
 * to fromFile, which walks the pieces returned by PathHelper.split.
 */
package dk.jalvador.medi.entities;

import dk.jalvador.medi.utils.NumberHelper;
import dk.jalvador.medi.utils.PathHelper;

import java.io.File;

public class EpisodeFileInfo extends MediaInfo {

	private Episode episode;
	
	private EpisodeFileInfo(String title, String format, Episode episode, String group)
	{
		super(title, format, group);
		this.episode = episode;
	}

	private EpisodeFileInfo(String title, String format, int seasonNumber, int episodeNumber, String group)
	{
		this(title, format, new Episode(seasonNumber, episodeNumber), group);
	}
	
	public Episode getEpisode()
	{
		return this.episode;
	}
	
	@Override
	public String toString()
	{
		return String.format("%s - %s", super.getTitle(), this.episode);
	}
	
	public static EpisodeFileInfo from(File file)
	{
		return fromFile(file.getName());
	}

	public static EpisodeFileInfo from(MediaFile file)
	{
		return fromFile(file.getName());
	}
	
	public static EpisodeFileInfo fromFile(String name)
	{
		EpisodeFileInfo info = null;
		
		if (name != null) {
			
			String[] nameSplits = PathHelper.split(name);
			
			// Fewer than three pieces give null, and the loop never examines the last piece.
			if (nameSplits != null && nameSplits.length >= 3) {
				
				String episodeNumberStr = null;
				StringBuilder titleSb = new StringBuilder();
				String format = null;
				String group = null;
				boolean finishedParsingTitle = false;
				boolean finishedParsingEpisode = false;
				
				for (int i=0; i<nameSplits.length-1; i++) {
					
					String split = nameSplits[i];

					if (!finishedParsingEpisode && Episode.isEpisodeNumber(split)) {
												
						if (NumberHelper.isYear(split)) { // a year is not taken as a season/episode number; it ends the title
							finishedParsingTitle = true;
						} else {							
							episodeNumberStr = split;
							finishedParsingTitle = true;
							finishedParsingEpisode = true;
						}
						
					} else {

						// The second-to-last piece becomes the group unless it is the episode
						// marker. For the pieces Show, Name, S01E02, 720p, GRP, mkv, this yields
						// title Show Name, episode S01E02, group GRP and no format, because pieces
						// after the marker skip title parsing.
						if (i == nameSplits.length-2) {

							group = split;
							break;
						}
						
						if (!finishedParsingTitle) {

							// A format only counts when it comes before the episode marker.
							if (MediaInfo.isFormatString(split)) {

								finishedParsingTitle = true;
								format = split.toLowerCase();

							} else {

								titleSb.append(split).append(" ");
							}
						}
					}
				}
				
				if (episodeNumberStr != null && episodeNumberStr.length() > 0) {

					Episode episode = Episode.fromString(episodeNumberStr);
					
					if (episode != null) {
					
						info = new EpisodeFileInfo(titleSb.toString().trim(), format, episode, group);
					}
				}
			}
		}
		
		return info;
	}
}

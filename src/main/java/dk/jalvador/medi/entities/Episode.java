/*
 * Models a TV season and episode, or a range of episodes, and parses it from markers found in file
 * names. fromString picks one of three text forms and splits the digits into season, start and
 * end. isEpisodeNumber tests a piece against the same forms. compareTo, equals and contains match
 * by season first and then by episode, and EpisodeList and EpisodeFileInfo build on them.
 */
package dk.jalvador.medi.entities;

import dk.jalvador.medi.utils.NumberHelper;

import java.util.regex.Pattern;

public class Episode implements Comparable<Episode> {

	/**
	 * Matches forms like s02e05 or s02e05e06, where more than one e-part marks a range.
	 */
	private static final Pattern episodeNumberPatternFull = Pattern.compile("s(\\d)+(e(\\d)+)+",Pattern.CASE_INSENSITIVE);
	private static final Pattern episodeNumberPatternMedium = Pattern.compile("(\\d)+x(\\d)+",Pattern.CASE_INSENSITIVE);
	/**
	 * Matches three or more bare digits, so four-digit years match too and callers must screen
	 * them out.
	 */
	private static final Pattern episodeNumberPatternShort = Pattern.compile("\\d\\d[\\d]+",Pattern.CASE_INSENSITIVE);
	
	private int seasonNumber;
	private int episodeNumber;
	/**
	 * Null means a single episode.
	 */
	private Integer endEpisodeNumber;

	public Episode(int seasonNumber, int episodeNumber) {
		this.seasonNumber = seasonNumber;
		this.episodeNumber = episodeNumber;
	}

	public Episode(int seasonNumber, int episodeNumber, int endEpisodeNumber)
	{
		this(seasonNumber, episodeNumber);
		this.endEpisodeNumber = endEpisodeNumber;
	}

	public int getSeasonNumber() {
		return seasonNumber;
	}

	public int getEpisodeNumber() {
		return episodeNumber;
	}

	public int getEndEpisodeNumber()
	{
		return (endEpisodeNumber != null ? endEpisodeNumber : episodeNumber);
	}

	public boolean isMultiEpisode()
	{
		// An end equal to or below the start still counts as a single episode.
		return (endEpisodeNumber != null && endEpisodeNumber > episodeNumber);
	}
	
	@Override
	public String toString()
	{
		return (isMultiEpisode() ? String.format("Season %d - Episode %d-%d", this.seasonNumber, this.episodeNumber, this.endEpisodeNumber)
				: String.format("Season %d - Episode %d", this.seasonNumber, this.episodeNumber));
	}

	public String toShortString()
	{
		return getShortSeasonString() + getShortEpisodeString();
	}
	
	public String getShortSeasonString()
	{
		return "S"+NumberHelper.prefixWithZero(seasonNumber, 2);
	}
	
	public String getShortEpisodeString()
	{
		String result = "E"+NumberHelper.prefixWithZero(episodeNumber, 2);
		if (isMultiEpisode())
			result += "-"+NumberHelper.prefixWithZero(endEpisodeNumber, 2);
		return result;
	}
	
	public static Episode fromString(String str)
	{
		// str must not be null, because lowercasing runs before the try.
		String s = str.toLowerCase();
		int episodeIndex;
		String seasonStr;
		String episodeStr;
		
		if (episodeNumberPatternFull.matcher(s).matches())
		{
			// For s02e05e06 the first e is at index 3, which gives season 02 and episode part
			// 05e06.
			episodeIndex = s.indexOf('e');
			seasonStr = s.substring(1, episodeIndex);
			episodeStr = s.substring(episodeIndex+1);
		}
		else if (episodeNumberPatternMedium.matcher(s).matches())
		{
			episodeIndex = s.indexOf('x');
			seasonStr = s.substring(0, episodeIndex);
			episodeStr = s.substring(episodeIndex+1);
		}
		else // Short variant (example: 352)
		{
			// Halves the digits, and the season takes the shorter half when the length is odd: 352
			// gives 3 and 52, and 0512 gives 05 and 12.
			episodeIndex = s.length()/2;
			seasonStr = s.substring(0,episodeIndex);
			episodeStr = s.substring(episodeIndex);
		}
		
		Episode episode = null;
		
		try {
			
			int seasonNumber = Integer.parseInt(seasonStr);
			
			if (episodeStr.contains("e")) {
				
				// For 05e06 the splits are 05 and 06; when there are more e-parts, only the first
				// and last are kept.
				String[] splits = episodeStr.split("e");
				
				if (splits.length > 1) {
					
					int startEpisodeNumber = Integer.parseInt(splits[0]);
					int endEpisodeNumber = Integer.parseInt(splits[splits.length-1]);
					
					return new Episode(seasonNumber, startEpisodeNumber, endEpisodeNumber);
				}
				
			} else if (episodeStr.length() >= 4) {
				
				// Four or more episode digits are read as two halves, so 1x0506 gives episodes 5
				// to 6.
				int splitIndex = episodeStr.length()/2;
				int startEpisodeNumber = Integer.parseInt(episodeStr.substring(0,splitIndex));
				int endEpisodeNumber = Integer.parseInt(episodeStr.substring(splitIndex));
				
				return new Episode(seasonNumber, startEpisodeNumber, endEpisodeNumber);
			}
							
			int episodeNumber = Integer.parseInt(episodeStr);
			
			episode = new Episode(seasonNumber, episodeNumber);
			
		} catch (Exception e) {}
		
		// Any number that fails to parse leaves episode null, so callers get null instead of an
		// exception.
		return episode;
	}
	
	public static boolean isEpisodeNumber(String str)
	{
		return  ( episodeNumberPatternFull.matcher(str).matches() ||
						   episodeNumberPatternMedium.matcher(str).matches() ||
						   episodeNumberPatternShort.matcher(str).matches() );
	}
	
	@Override
	public boolean equals(Object value) {
		// Two ranges are equal only with the same season, start and end.
		return	value != null && 
				value instanceof Episode && 
				(isMultiEpisode() && ((Episode)value).isMultiEpisode() ? contains((Episode)value) : this.compareTo((Episode)value)==0);
	}
	
	@Override
	public int hashCode() {
		// Only season and start, as equals may match a single episode with a range's start.
		return 31 * seasonNumber + episodeNumber;
	}
	
	@Override
	public int compareTo(Episode other) {
		
		return (other == null ? -1 : compareTo(other.getSeasonNumber(), other.getEpisodeNumber()));
	}

	/**
	 * Never returns 0 when this is a range, so only single episodes match exactly. For S02E05,
	 * (2,5) gives 0, (2,7) and (3,1) give -1, and (2,3) and (1,9) give 1.
	 */
	public int compareTo(int seasonNumber, int episodeNumber) {

		int result = 1;

		if (this.seasonNumber == seasonNumber) {

			if (isMultiEpisode()) {

				// A range compares above any episode at or before its start, and below any later
				// one.
				result = (this.episodeNumber >= episodeNumber ? 1 : -1);

			} else { // is single episode

				if (this.episodeNumber <= episodeNumber)
					result = (this.episodeNumber == episodeNumber ? 0 : -1);
			}

		} else if (this.seasonNumber <= seasonNumber)
			result = (this.seasonNumber == seasonNumber ? 0 : -1);

		return result;
	}
	
	/**
	 * Two singles must match exactly, a single must fall inside a range by season and number, and
	 * two ranges must share season, start and end.
	 */
	public boolean contains(Episode episode)
	{
		boolean result = true;
		
		boolean isMulti = this.isMultiEpisode();
		boolean isOtherMulti = episode.isMultiEpisode();
		
		if (!isMulti && !isOtherMulti)
		{
			if (this.compareTo(episode) != 0)
				result = false;
		}
		else if (isMulti && !isOtherMulti)
		{			
			result = this.contains(episode.getSeasonNumber(), episode.getEpisodeNumber());
		}
		else if (!isMulti && isOtherMulti)
		{
			result = episode.contains(this.seasonNumber, this.episodeNumber);			
		}
		else // both are multi episodes
		{
			result = (this.seasonNumber == episode.getSeasonNumber() && 
					  this.episodeNumber == episode.getEpisodeNumber() && 
					  this.endEpisodeNumber == episode.getEndEpisodeNumber());
		}
		
		return result;
	}
	
	public boolean contains(int seasonNumber, int episodeNumber)
	{
		boolean result = true;
		
		if (this.seasonNumber == seasonNumber)
		{
			if (this.isMultiEpisode())
			{
				// Both ends are inclusive, so S02E05-07 holds episodes 5, 6 and 7 of season 2.
				if (this.episodeNumber > episodeNumber || this.endEpisodeNumber < episodeNumber)
					result = false;
			}
			else // if this is not multi
			{
				if (this.episodeNumber != episodeNumber)
					result = false;
			}
		}
		else
			result = false;
		
		return result;
	}
}

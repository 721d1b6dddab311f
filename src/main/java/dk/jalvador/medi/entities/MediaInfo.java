/*
 * Base class holding a parsed title, format and group, along with the list of recognised format
 * tokens.
 */
package dk.jalvador.medi.entities;

public class MediaInfo {

	private String title;
	private String format;
	private String group;
	
	protected MediaInfo(String title, String format, String group)
	{
		super();
		this.title = title;
		this.format = format;
		this.group = group;
	}
	
	/**
	 * Tokens that mark a piece as a format; matching ignores case.
	 */
	protected static final String[] mediaFormats = new String[] { "720p", "1080p", "720i", "1080i", "hdtv", "dvdrip" };
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getFormat()
	{
		return this.format;
	}
	
	public String getGroup()
	{
		return this.group;
	}
	
	@Override
	public String toString()
	{
		return this.title;
	}
	
	/**
	 * True only for an exact match to one of the tokens, so 720P counts but 720p.x264 does not.
	 */
	protected static boolean isFormatString(String str)
	{
		boolean found = false;
		for (String f : mediaFormats) {

			if (String.CASE_INSENSITIVE_ORDER.compare(str, f) == 0) {

				found = true;
				break;
			}
		}
		
		return found;
	}
}

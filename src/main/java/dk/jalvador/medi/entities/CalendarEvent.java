/*
 * Holds a titled event with a date and an optional long title, and orders events by date so that
 * events with no date sort last.
 */
package dk.jalvador.medi.entities;

import java.util.Date;

public class CalendarEvent implements Comparable<CalendarEvent> {

	private String shortTitle;
	private String longTitle;
	private Date date;
	
	public CalendarEvent(String shortTitle, Date date)
	{
		this.shortTitle = shortTitle;
		this.date = date;
	}
	
	public CalendarEvent(String shortTitle, String longTitle, Date date)
	{
		this(shortTitle, date);
		this.longTitle = longTitle;
	}
	
	public String getShortTitle()
	{
		return this.shortTitle;
	}
	
	public String getLongTitle()
	{
		// Falls back to the short title when no long title was given.
		return (this.longTitle != null ? this.longTitle : this.shortTitle);
	}

	public Date getDate()
	{
		return this.date;
	}

	@Override
	public int compareTo(CalendarEvent other) {
		
		int result = 0;
		
		if (this != other) {
			
			// A null date sorts after any dated event, and two null dates compare as 0.
			if (this.date == null) {
				
				if (other.getDate() != null)
					result = 1;
				
			} else {
				
				if (other.getDate() == null)
					result = -1;
				else
					result = this.date.compareTo(other.getDate());
			}
		}
		
		return result;
	}
}

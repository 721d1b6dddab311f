/*
 * Formats dates for display with shared static formatters and returns "unknown" for a null date.
 * Day-of-week and month-year results pass through StringHelper.capitalizeFirstLetters, while the
 * plain date and the month alone are returned as formatted.
 */
package dk.jalvador.medi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {
	private static final String unknown = "unknown";
	/**
	 * The pattern gives a two-digit day, a short month name and a four-digit year, separated by
	 * slashes.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
	private static final SimpleDateFormat longMonthFormat = new SimpleDateFormat("MMMMM");
	private static final SimpleDateFormat longMonthYearFormat = new SimpleDateFormat("MMMMM yyyy");
	private static final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
	
	public static String toDateString(Date date) {
		return date == null ? unknown : dateFormat.format(date);
	}
	
	public static String getLongMonth(Date date) {
		return date == null ? unknown : longMonthFormat.format(date);
	}
	
	public static String getDayOfWeek(Date date) {
		return date == null ? unknown : StringHelper.capitalizeFirstLetters(dayOfWeekFormat.format(date));
	}
	
	public static String toLongMonthYearString(Date date) {
		return date == null ? unknown : StringHelper.capitalizeFirstLetters(longMonthYearFormat.format(date));
	}
}

/*
 * String helpers for recognising a year and padding numbers to a fixed width.
 */
package dk.jalvador.medi.utils;

public class NumberHelper {
	public static boolean isYear(String yearStr) {
		return (yearStr.length() == 4 && (yearStr.startsWith("19") || yearStr.startsWith("20")));
	}
	
	/**
	 * Example: (7, 3) gives "007", while (1234, 2) keeps dividing by ten until "12" remains, so
	 * extra digits are cut from the right.
	 */
	public static String prefixWithZero(int input, int length) {
		String ret = input + "";
		if (ret.length() > length) {
			ret = prefixWithZero(input / 10, length);
		} else if (ret.length() < length) {
			ret = "0" + prefixWithZero(input, length - 1);
		} 
		return ret;
	}
}

/*
 * Small string utilities that let null pass through, for shortening, prefix removal, blank checks
 * and title case.
 */
package dk.jalvador.medi.utils;

public class StringHelper {
	/**
	 * Texts longer than max are cut and end in "...", so the result is never longer than max.
	 */
	public static String shorten(String text, int max) {
		if (text == null || text.length() <= max)
			return text;
		// With max 10, "Hello wonderful" keeps 7 characters, "Hello w", trims and adds "...",
		// giving 10 characters. Trimming can make the result shorter still.
		return text.substring(0, Math.max(0, max - 3)).trim() + "...";
	}

	public static String stripPrefix(String text, String prefix) {
		// Only one leading occurrence is removed, and text without the prefix comes back
		// unchanged.
		if (text != null && prefix != null && text.startsWith(prefix))
			return text.substring(prefix.length());
		return text;
	}

	/**
	 * Null for null and for text that is only white space.
	 */
	public static String nullIfEmpty(String text) {
		return text == null || text.trim().length() == 0 ? null : text;
	}

	/**
	 * "the office" gives "The Office"; the other letters are kept as they are.
	 */
	public static String capitalizeFirstLetters(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		boolean wordStart = true;
		for (char c : text.toCharArray()) {
			sb.append(wordStart ? Character.toUpperCase(c) : c);
			// Only whitespace starts a new word, so letters after hyphens or dots keep their case.
			wordStart = Character.isWhitespace(c);
		}
		return sb.toString();
	}
}

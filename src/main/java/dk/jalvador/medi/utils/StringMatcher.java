/*
 * Scores text similarity as the Dice coefficient of letter pairs: twice the shared pairs divided
 * by the total number of pairs. Texts are upper-cased and split into words first, and each pair of
 * the second text can be matched once.
 */
package dk.jalvador.medi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Similarity of two texts from 0 (nothing shared) to 1 (the same), counted on the adjacent letter
 * pairs of their words, ignoring case.
 */
public class StringMatcher {

	public static double compare(String a, String b) {
		if (a == null || b == null)
			return 0;
		List<String> pairsA = letterPairs(a);
		List<String> pairsB = letterPairs(b);
		int union = pairsA.size() + pairsB.size();
		// When neither text has a word of two letters or more, trimmed equality that ignores case
		// decides between 1 and 0.
		if (union == 0)
			return a.trim().equalsIgnoreCase(b.trim()) ? 1 : 0;

		int shared = 0;
		for (String pair : pairsA) {
			// Each pair of b is matched once at most.
			if (pairsB.remove(pair))
				shared++;
		}
		// FRANCE has FR RA AN NC CE and FRENCH has FR RE EN NC CH. They share FR and NC, so the
		// score is 2*2/10 = 0.4.
		return 2.0 * shared / union;
	}

	private static List<String> letterPairs(String text) {
		List<String> pairs = new ArrayList<String>();
		// Words split on whitespace; pairs never span two words, and one-letter words add none.
		for (String word : text.toUpperCase().split("\\s+")) {
			for (int i = 0; i < word.length() - 1; i++)
				pairs.add(word.substring(i, i + 2));
		}
		return pairs;
	}
}

/*
 * Orders subtitle results best first for SubtitleFetcher's sort: nulls go last, then perfect
 * matches lead, then results follow the position of their language in the preferred list, then the
 * hearing-impaired policy decides.
 */
package dk.jalvador.medi.subtitles;

import java.util.Comparator;
import java.util.List;

public class SubtitleResultComparer implements Comparator<SubtitleResult> {
	private List<SubtitleLanguage> languages;
	private HearingImpairedOptions options;
	
	public SubtitleResultComparer(List<SubtitleLanguage> languages, HearingImpairedOptions options) {
		this.languages = languages;
		this.options = options;
	}
	
	@Override
	public int compare(SubtitleResult lhs, SubtitleResult rhs) {
		// Treat null values as largest (at end of list)
		if (lhs == null && rhs == null) return 0;
		if (lhs == null) return 1;
		if (rhs == null) return -1;
		
		// Perfect match wins
		int cmp = compare(lhs.isPerfectMatch(), rhs.isPerfectMatch());
		if (cmp != 0) return cmp;
		
		// Sort by selected language
		for (SubtitleLanguage language : languages) {
			if (language == lhs.getLanguage() && language == rhs.getLanguage())
				break;
			if (language == lhs.getLanguage())
				return -1;
			if (language == rhs.getLanguage())
				return 1;
		}	
		
		// Prefer / disallow hearing impaired (or not)
		switch (options) {
			case Allow:
				// Allow puts non-hearing-impaired results first; Prefer puts them last.
				cmp = -compare(lhs.isHearingImpaired(), rhs.isHearingImpaired());
				break;
				
			case Prefer:
				cmp = compare(lhs.isHearingImpaired(), rhs.isHearingImpaired());
				break;
				
			// Falls through to no preference, since SubtitleFetcher has already removed the
			// unwanted kind for these options.
			case Disallow:
			case Require:
		
			default:
				// No preference
				cmp = 0;
		}
		
		return cmp;
	}
	
	/**
	 * Returns -1 when only lhs is true, so true sorts first.
	 */
	private int compare(boolean lhs, boolean rhs) {
		if (lhs) {
			if (!rhs)
				return -1;
		} else {
			if (rhs)
				return 1;}
		
		return 0;
	}

}

/*
 * Scans an HTML string by plain substring search and does not build a tree. Positions of tag
 * starts ("<tag") are found from a start index, optionally bounded by an end index and required to
 * contain a given text before the tag's first '>'. Attribute values and element content are then
 * read from such a position. All positions are character indices into the string, and -1 or null
 * means not found.
 */
package dk.jalvador.medi.utils;

import java.util.ArrayList;
import java.util.List;

public class HtmlParser {
	
	private String html;

	public HtmlParser(String html) {
		this.html = html;
	}
	
	/**
	 * Returns the text between the first attr=" at or after startIndex and the next quote. Returns
	 * null when there is no '>' after startIndex, no such attribute, or no closing quote. The tag
	 * argument is not used.
	 */
	public String getTagAttribute(String tag, String attr, int startIndex) {
		String result = null;
		
		int indexEnd = html.indexOf(">", startIndex);
		if (indexEnd >= 0) {
			String attrStart = attr + "=\"";
			int index = html.indexOf(attrStart, startIndex); 
			if (index >= 0) {
				int indexEndQuote = html.indexOf("\"", index + attrStart.length());
				if (indexEndQuote >= 0)
					result = html.substring(index + attrStart.length(), indexEndQuote);
			}
		}
		
		return result;
	}
	
	public String getContent(String tag, int startIndex) {
		String result = null;
		
		int indexA = html.indexOf("/>", startIndex);
		int indexB = html.indexOf(">", startIndex);
		// A self-closing tag has no content
		if (indexA < 0 || indexA > indexB) {
			int indexEnd = indexB; 
			
			if (indexEnd >= 0) {			
				// The content runs up to the first matching close tag, so a nested element with
				// the same name ends it early.
				int indexCloseTag = html.indexOf("</"+tag+">", indexEnd);
				if (indexCloseTag >= 0) {				
					result = html.substring(indexEnd + 1, indexCloseTag);
				}
			}
		}
		return result;
	}

	public int getTagIndex(String tag, String attr, String val) {
		return getTagIndex(tag, attr, val, 0);
	}
	
	public int getTagIndex(String tag, String attr, String val, int startIndex) {
		return getTagIndex(tag, attr, val, startIndex, null);
	}
	
	public int getTagIndex(String tag, String attr, String val, int startIndex, Integer endIndex) {
		String searchFor = attr + "=\"" + val + "\"";
		return getTagIndex(tag, searchFor, startIndex, endIndex);
	}

	public int getTagIndex(String tag, String searchFor, int startIndex) {
		return getTagIndex(tag, searchFor, startIndex, null);
	}
	
	public int getTagIndex(String tag, String searchFor, int startIndex, Integer endIndex) {
		
		String searchTag = "<" + tag;
		// A null or negative endIndex means no bound. Otherwise a tag must start before it, and
		// its searchFor text and '>' must also lie before it.
		boolean smallerThanEndIndex = endIndex != null && endIndex >= 0;
		int endIndexTag = smallerThanEndIndex ? endIndex : -1;
		int index = -1;

		while ((index = html.indexOf(searchTag, startIndex)) >= 0) { 
			if (smallerThanEndIndex && endIndexTag <= index)
				return -1;
			else {
				if (searchFor != null) {
					// If searchFor is absent from the rest of the string, no later tag can match,
					// so the search gives up at once.
					int nextStart = html.indexOf(searchFor, index);
					if (nextStart >= 0 && (!smallerThanEndIndex || endIndexTag > nextStart)) {
						// Make sure we don't jump to another html tag - meaning we didn't find the right match
						int nextEnd = html.indexOf(">", index);
						if (nextEnd >= 0 && (!smallerThanEndIndex || endIndexTag > nextEnd)) {
							// A match counts only inside this tag. For example, with <a
							// id="x">...<a href="/title/..."> and searchFor href="/title/, the
							// text lies past the first tag's '>', so the search resumes there and
							// returns the second tag's position.
							if (nextStart < nextEnd)
								return index;
						} else
							return -1;
						
						index = nextEnd;
					} else
						return -1;	
				} else {
					// Make sure we don't jump to another html tag - meaning we didn't find the right match
					int nextEnd = html.indexOf(">", index);
					if (nextEnd >= 0 && (!smallerThanEndIndex || endIndexTag > nextEnd)) {
						// Always true when a '>' was found, so without searchFor the first tag
						// start in range is returned.
						if (index < nextEnd)
							return index;
					} else
						return -1;
					
					index = nextEnd;
				}
				
				startIndex = index;
			}
		}
		
		return -1;
	}
	
	
	public int getTagIndex(String tag, int startIndex, Integer endIndex) {
		return getTagIndex(tag, null, startIndex, endIndex);
	}

	public int getLastTagIndex(String tag, int startIndex, Integer endIndex) {
		List<Integer> allIndices = getTagIndices(tag, startIndex, endIndex);
		Integer lastIndex = allIndices.size() > 0 ? allIndices.get(allIndices.size() - 1) : null;
		return lastIndex != null ? lastIndex : -1;
	}

	public List<Integer> getTagIndices(String tag, int startIndex) {
		return getTagIndices(tag, startIndex, null);
	}

	public List<Integer> getTagIndices(String tag, int startIndex, Integer endIndex) {
		return getTagIndices(tag, null, startIndex, endIndex);	
	}
	
	public List<Integer> getTagIndices(String tag, String searchFor, int startIndex) {
		return getTagIndices(tag, searchFor, startIndex, null);
	}

	public List<Integer> getTagIndices(String tag, String searchFor, int startIndex, Integer endIndex) {
		List<Integer> result = new ArrayList<Integer>();
		int index = getTagIndex(tag, searchFor, startIndex, endIndex);
		while (index >= 0) {
			result.add(index);
			// Each search resumes one character past the last match, so positions come back in
			// ascending order and none repeats.
			index = getTagIndex(tag, searchFor, index + 1, endIndex);
			if (index < 0)
				break;
		}
		return result;
	}
}

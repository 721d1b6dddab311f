/*
 * Looks up TV series on the TVRage website by scraping its HTML search and episode-list pages.
 * search collects show ids and titles from the result page, and getId picks the entry whose title
 * matches. getEpisodes uses the stored or looked-up id to fetch the episode list. It turns each
 * table row into an EpisodeInfo with number, title, air date and rating. Fetching goes through
 * WebClient and parsing through HtmlParser, both called synchronously.
 */
package dk.jalvador.medi.utils;

import android.util.Log;

import dk.jalvador.medi.entities.Episode;
import dk.jalvador.medi.entities.EpisodeInfo;
import dk.jalvador.medi.entities.EpisodeList;
import dk.jalvador.medi.entities.Serie;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TvRageClient {
	/**
	 * Expects the day/month-abbreviation/year form with English month names, whatever the device
	 * locale.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH);
	
	public static String getId(String title) {
		// The results keep page order, so the first matching entry wins.
		Map<String, String> results = search(title);
		if (results != null) {
			// Return the TVRage identifier when the title matches
			for (Map.Entry<String, String> entry : results.entrySet()) {
				String id = entry.getKey();
				String aTitle = entry.getValue();
				if (aTitle != null) {
					if (aTitle.equalsIgnoreCase(title)) {
						return id;
					}
					// Also match titles that end with a (year)
					int start = aTitle.lastIndexOf('(');
					int end =  aTitle.lastIndexOf(')');
					if (start >= 0 && end >= 0 && end > start) {
						// A title such as "Name (YYYY)" with a 19xx or 20xx year matches a search
						// for "name" once the year is dropped.
						String yearStr = aTitle.substring(start + 1, end);
						if (NumberHelper.isYear(yearStr)) {
							
							String fullWithoutYear = aTitle.substring(0, start).trim();
							if (fullWithoutYear.equalsIgnoreCase(title)) {
								return id;
							}
						}
					}
				}
			}	
		}
		return null;
	}
	
	public static Map<String, String> search(String title) {
		Map<String, String> results = new LinkedHashMap<String, String>();
		
		String url;
		try {
			url = "http://www.tvrage.com/search.php?jumpMenu=All&searchin=2&button=Go&search=" + URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return results;
		}
		String html = WebClient.getAsString(url);
		HtmlParser parser = new HtmlParser(html);
		// Each div with id show_search is one result. The anchor is searched only up to the next
		// such div, so it cannot come from a later result.
		int containerIndex = parser.getTagIndex("div", "id='show_search'", 0);
		while (containerIndex >= 0) {
			int nextContainerIndex = parser.getTagIndex("div", "id='show_search'", containerIndex + 1);
			int anchorIndex = parser.getTagIndex("a", containerIndex, nextContainerIndex);
			if (anchorIndex >= 0) {
				String link = parser.getTagAttribute("a", "href", anchorIndex);
				if (link != null && link.length() > 0) {
					String content = parser.getContent("a", anchorIndex);
					if (content != null) {
						// Keys are ids derived from the link. A repeated id replaces the earlier
						// title but keeps its original position.
						results.put(prepareTvRageIdFromLink(link), content);
					}
				}
			}
			containerIndex = nextContainerIndex;
		}
		return results;
	}
	
	/**
	 * Lower-cases the link and drops a leading slash. Links under shows/ are kept whole, and
	 * others are cut at the first '/'. For example, "/Some_Show/extra" becomes "some_show" and
	 * "/shows/x" stays "shows/x".
	 */
	private static String prepareTvRageIdFromLink(String link) {
		String id = link.toLowerCase();
		if (id.startsWith("/")) {
			id = id.substring(1, id.length());
		}
		if (!id.startsWith("shows/")) {
			int endIndex = id.indexOf('/');
			if (endIndex >= 0) {
				id = id.substring(0, endIndex);
			}
		}
		return id;
	}
	
	public static EpisodeList getEpisodes(Serie serie) {
		EpisodeList episodes = new EpisodeList();
		
		String id =  serie.getTvRageId();
		// The looked-up id is stored on the serie so later calls skip the search; an unknown
		// series gives an empty list.
		if (id == null || id.length() <= 0) {
			id = getId(serie.getName());
			if(id == null || id.length() <= 0) {
				return episodes;
			}
			serie.setTvRageId(id);
		}
		String html = WebClient.getAsString("http://www.tvrage.com/" + id + "/episode_list/all");
		HtmlParser parser = new HtmlParser(html);
		List<Integer> rows = parser.getTagIndices("tr", "id=\"brow\"", 0);
		for (int i = 0; i < rows.size(); i++) {
			int row = rows.get(i);
			// The next row's index bounds the column lookups; null is passed for the last row.
			Integer nextRow = (i < rows.size() - 1) ? rows.get(i + 1) : null;
			
			String episodeStr = null;
			String airdateStr = null;
			String titleStr = null;
			String ratingStr = null;
			
			// Parse the columns
			List<Integer> columns = parser.getTagIndices("td", row, nextRow);
			for (int j = 0; j < columns.size(); j++) {
				int column = columns.get(j);
				Integer colnEnd = (j < columns.size() - 1) ? columns.get(j + 1) : nextRow;
				
				// Columns are taken by position: 1 is the number, 2 the air date, 3 the title, and
				// the rating is 5, or 4 when the row has exactly five columns.
				switch (j) {
				case 1: // Number
					int episodeIndex = parser.getTagIndex("a", column, colnEnd);
					if (episodeIndex >= 0) {
						episodeStr = parser.getContent("a", episodeIndex);
						// Strips a closing italics tag left in the link text before the number is
						// parsed.
						episodeStr = episodeStr.replace("</i>", "");
					}
					break;
				case 2: // Date
					airdateStr = parser.getContent("td", column);
					break;
				case 3: // Title
					int titleIndex = parser.getLastTagIndex("a", column, colnEnd);
					if (titleIndex >= 0) {
						titleStr = parser.getContent("a", titleIndex);
					}
					break;
				case 5: // Rating
				case 4: // Rating only when the row has five columns
					if (j == 4 && columns.size() != 5) {
						break;
					}
					ratingStr = parser.getContent("td", column);
					break;
				}
			}
			
			// The end?
			if (episodeStr == null) {
				// A row without an episode link ends parsing, so any rows after it are not read.
				break;
			}
			
			Episode episode = Episode.fromString(episodeStr);
			// An unparsable number skips only this row.
			if (episode == null) {
				Log.d("TvRageClient", "Parsing episode number failed for serie " + serie.getName() + " with string: " + episodeStr);
				continue;
			}
			
			EpisodeInfo episodeInfo = new EpisodeInfo(episode);
			episodeInfo.setTitle(titleStr);
			try {
				// A date that does not parse leaves the air date unset, and nothing is logged.
				episodeInfo.setAirdate(dateFormatter.parse(airdateStr));
			} catch (ParseException e) {}
			// A missing rating column leaves ratingStr null; an unparsable rating also leaves the
			// rating unset.
			if (ratingStr != null) {
				try {
					episodeInfo.setRating(Double.parseDouble(ratingStr));
				} catch (NumberFormatException e) {}
			}
		    episodes.add(episodeInfo);
		}
		
		return episodes;
	}
}

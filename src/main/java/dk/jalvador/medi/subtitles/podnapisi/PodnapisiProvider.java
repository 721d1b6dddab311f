/*
 * Finds Podnapisi subtitles by scraping the site's search and details pages. getFor builds a
 * search URL from the file's parsed media info, fetches one result page per language, and turns
 * each listed subtitle into a PodnapisiSubtitleResult. That result later calls
 * downloadFromDetailsPage, which finds the download button's link and fetches the archive bytes.
 */
package dk.jalvador.medi.subtitles.podnapisi;

import android.net.Uri;

import dk.jalvador.medi.entities.EpisodeFileInfo;
import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.entities.MediaInfo;
import dk.jalvador.medi.subtitles.SubtitleLanguage;
import dk.jalvador.medi.subtitles.SubtitleResult;
import dk.jalvador.medi.subtitles.SubtitlesProvider;
import dk.jalvador.medi.utils.HtmlParser;
import dk.jalvador.medi.utils.WebClient;

import java.util.ArrayList;
import java.util.List;

public class PodnapisiProvider implements SubtitlesProvider {
	@Override
	public List<SubtitleResult> getFor(MediaFile file, List<SubtitleLanguage> languages) {
		List<SubtitleResult> results = new ArrayList<SubtitleResult>();
		// A null file, or one that already has subtitles, gets an empty list without any request.
		// A file without media info also ends early, further down.
		if (file == null || file.hasSubtitles()) return results;
		
		String link = "http://www.podnapisi.net/en/ppodnapisi/search?asdp=0&sM=0&sY=&sAKA2=1";
		MediaInfo info = file.getMediaInfo();
		// Episodes add season and episode numbers to the query. Anything else is searched by title
		// only, plus the release group when one is known.
		if (info instanceof EpisodeFileInfo) {
			EpisodeFileInfo epi = (EpisodeFileInfo)info;
			link += "&tbsl=3&sT=1";
			link += "&sTS=" + epi.getEpisode().getSeasonNumber();
			link += "&sTE=" + epi.getEpisode().getEpisodeNumber();
		} else {
			link += "&tbsl=1";
		}
		
		if (info != null) {
			link += "&sK=" + Uri.encode(info.getTitle());
			if (info.getGroup() != null) {
				link += "&sR=" + Uri.encode(info.getGroup());
			}
		} else return results;
		
		// Sends one request per language, and skips languages with no Podnapisi id. Each parsed
		// result is tagged with the language that was queried.
		for (SubtitleLanguage lang : languages) {
			Integer langId = lang.getPodnapisiId();
			if (langId != null) {
				String content = WebClient.getAsString(link + "&sJ=" + langId);
				if (content != null) {
					List<SubtitleResult> resultList = parseIndexPage(content, file);
					if (results != null) {
						for (SubtitleResult r : resultList) {
							r.setLanguage(lang);
							results.add(r);
						}
					}
				}
			}
		}
		return results;
	}
	
	public byte[] downloadFromDetailsPage(String link, MediaFile file) {

		String content = WebClient.getAsString(link);
		HtmlParser parser = new HtmlParser(content);
		if (content != null) {
			// The details page's anchor with class "button big download" carries the archive link.
			// A missing anchor or href yields null.
			int idx = parser.getTagIndex("a", "class", "button big download");
			if (idx >= 0) {
				String href = parser.getTagAttribute("a", "href", idx);
				if (href != null) {
					return download(prepareLink(href), file);
				}
			}
		}
		return null;
	}
	
	public byte[] download(String link, MediaFile file) {
		return WebClient.getAsBinary(link);
	}
	
	/**
	 * Relative hrefs starting with "/" get the site's host prefixed, and absolute ones pass
	 * through unchanged.
	 */
	private String prepareLink(String href) {
		return href.startsWith("/") ? "http://www.podnapisi.net" + href : href;
	}
	
	private List<SubtitleResult> parseIndexPage(String content, MediaFile mediaFile) {
		List<SubtitleResult> results = new ArrayList<SubtitleResult>();
		HtmlParser parser = new HtmlParser(content);
		int blockTagStart, blockTagEnd;
		// Each list_div2 div starts one result block that runs to the next list_div2. The loop
		// ends when no later block is found, because that end index becomes the next start.
		blockTagStart = parser.getTagIndex("div", "class", "list_div2");
		while (blockTagStart >= 0) {
			blockTagEnd = parser.getTagIndex("div", "class", "list_div2", blockTagStart+1);
			int idx = parser.getTagIndex("a", "class", "subtitle_page_link", blockTagStart, blockTagEnd);
			if (idx >= 0) {
				String link = parser.getTagAttribute("a", "href", idx);
				if (link != null && link.length() > 0) {
					// A result counts as hearing-impaired when a "subtitles_flag n" div is present
					// inside the same block.
					idx = parser.getTagIndex("div", "class", "subtitles_flag n", blockTagStart, blockTagEnd);
					SubtitleResult result = new PodnapisiSubtitleResult(this, prepareLink(link), mediaFile);
					result.setHearingImpaired(idx >= 0);
					results.add(result);
					
				} else {
					// Parsing stops at the first block without a usable link, so any blocks after
					// it are ignored.
					break;
				}
			} else {
				break;
			}
			blockTagStart = blockTagEnd;
		}
		//<div class="list_div2">...<a class="subtitle_page_link"...
		return results;
	}
}

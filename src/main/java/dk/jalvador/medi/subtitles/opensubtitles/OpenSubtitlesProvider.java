/*
 * Searches OpenSubtitles for subtitles matching a local media file and fetches subtitle bytes by
 * id. getFor logs in lazily and turns each search result map into an OpenSubtitlesResult that
 * points back to this provider. Each result later calls download with its own id. Both paths share
 * one session token, which is obtained on the first call to either.
 */
package dk.jalvador.medi.subtitles.opensubtitles;

import android.util.Log;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.sources.entities.LocalMediaSource;
import dk.jalvador.medi.subtitles.SubtitleFetcher;
import dk.jalvador.medi.subtitles.SubtitleLanguage;
import dk.jalvador.medi.subtitles.SubtitleResult;
import dk.jalvador.medi.subtitles.SubtitlesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenSubtitlesProvider implements SubtitlesProvider {
	private OpenSubtitlesAPI client;
	private String token;
	
	public OpenSubtitlesProvider() {
		client = new OpenSubtitlesAPI();
	}
	
	/**
	 * Logs in anonymously only while no token is held. If login fails, the token stays null and
	 * the caller carries on with it, so the next call tries to log in again.
	 */
	private void ensureLoggedIn() {
		if (token == null) {
			try {
				token = client.loginAnonymous();
			} catch (OpenSubtitlesException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<SubtitleResult> getFor(MediaFile mediaFile, List<SubtitleLanguage> languages) {
		ensureLoggedIn();
		List<SubtitleResult> results = new ArrayList<SubtitleResult>();
		// Only local sources are searched, because the client is given a java.io.File built from
		// the media path. Any other source gets an empty list.
		if (mediaFile.getSource() instanceof LocalMediaSource) {
			try {
				List<Map<String, Object>> searchResults = client.search(token, new File(mediaFile.getPath()), languages.toArray(new SubtitleLanguage[0]));
				for (Map<String, Object> f : searchResults) {
					// Entries without a numeric IDSubtitleFile are skipped, since the id is what
					// the result needs to download the subtitle later.
					if (f.containsKey("IDSubtitleFile")) {
						int id;
						try {
							id = Integer.parseInt((String)f.get("IDSubtitleFile"));
						} catch (NumberFormatException ex) {
							Log.d("OpenSubtitlesProvider", "Parsing of subtitle id failed");
							continue;
						}
						OpenSubtitlesResult r = new OpenSubtitlesResult(this, id, mediaFile);
						if (f.containsKey("SubHearingImpaired")) {
							try {
								r.setHearingImpaired(Integer.parseInt((String)f.get("SubHearingImpaired")) == 1);
							} catch (NumberFormatException ex) {
								Log.d("OpenSubtitlesProvider", "Parsing of SubHearingImpaired failed");
							}
						}
						if (f.containsKey("SubFormat")) {
							String extension = (String)f.get("SubFormat");
							// SubFormat is matched case-insensitively, and the spelling from the
							// known extension list is stored. A format not in that list leaves the
							// extension unset.
							for (String e : SubtitleFetcher.subtitleExtensions) {
								if (String.CASE_INSENSITIVE_ORDER.compare(e, extension) == 0) {
									r.setExtension(e);
									break;
								}
							}
						}
						if (f.containsKey("SubLanguageID")) {
							r.setLanguage(SubtitleLanguage.fromId((String)f.get("SubLanguageID")));
						}
						// Every result that reaches this point is marked a perfect match.
						r.setPerfectMatch(true);
						results.add(r);
					} else {
						Log.d("OpenSubtitlesProvider", "No id for subtitle in search results");
					}
				}
			} catch (OpenSubtitlesException e) {
				e.printStackTrace();
			}
		}
		return results;
	}
	
	public byte[] download(int subtitleId) {
		ensureLoggedIn();
		try {
			// Returns the bytes keyed by the requested id, or null when the response lacks that id
			// or the request fails.
			Map<Integer, byte[]> data = client.download(token, subtitleId);
			if (data.containsKey(subtitleId)) {
				return data.get(subtitleId);
			}
		} catch (OpenSubtitlesException e) {
			e.printStackTrace();
		}
		return null;
	}
}

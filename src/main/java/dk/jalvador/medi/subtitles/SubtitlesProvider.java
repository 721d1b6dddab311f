/*
 * A subtitle source: returns candidate results for a media file in the given languages.
 */
package dk.jalvador.medi.subtitles;

import dk.jalvador.medi.entities.MediaFile;

import java.util.List;

public interface SubtitlesProvider {
	List<SubtitleResult> getFor(MediaFile m, List<SubtitleLanguage> languages);
}

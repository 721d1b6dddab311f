/*
 * Base for one candidate subtitle that a provider found for a media file. Providers fill in the
 * language, extension, hearing-impaired and perfect-match flags. SubtitleFetcher filters and sorts
 * results by these, then calls download on each in turn until one returns true.
 */
package dk.jalvador.medi.subtitles;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.utils.PathHelper;
import dk.jalvador.medi.utils.ZipHelper;

public abstract class SubtitleResult {
	private MediaFile mediaFile;
	private SubtitleLanguage language;
	private boolean isHearingImpaired;
	private String extension;
	private boolean isPerfectMatch;

	protected SubtitleResult(MediaFile mediaFile) {
		this.mediaFile = mediaFile;
	}

	/**
	 * Helper for subclasses: hands the zipped bytes, the media file's source, the video path
	 * without its extension and the allowed subtitle extensions to ZipHelper.
	 */
	protected void unzip(byte[] data) {
		ZipHelper.unzipWithName(data, mediaFile.getSource(), PathHelper.getNameWithoutExtension(mediaFile.getPath()),
				SubtitleFetcher.subtitleExtensions);
	}
	
	protected MediaFile getMediaFile() {
		return mediaFile;
	}
	
	public boolean isHearingImpaired() {
		return isHearingImpaired;
	}
	
	public void setHearingImpaired(boolean isHearingImpaired) {
		this.isHearingImpaired = isHearingImpaired;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public boolean isPerfectMatch() {
		return isPerfectMatch;
	}
	
	public void setPerfectMatch(boolean value) {
		isPerfectMatch = value;
	}
	
	public SubtitleLanguage getLanguage() {
		return language;
	}
	
	public void setLanguage(SubtitleLanguage language) {
		this.language = language;
	}
	
	/**
	 * A true result makes SubtitleFetcher stop; false makes it try the next-ranked result.
	 */
	public abstract boolean download();
}

/*
 * Represents a subtitle found on Podnapisi, remembered by its details page link. download fetches
 * the archive through the provider and hands it to the inherited unzip.
 */
package dk.jalvador.medi.subtitles.podnapisi;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.subtitles.SubtitleResult;

public class PodnapisiSubtitleResult extends SubtitleResult {
	private PodnapisiProvider provider;
	private String detailsPageLink;
	private MediaFile file;
	
	public PodnapisiSubtitleResult(PodnapisiProvider provider, String detailsPageLink, MediaFile file) {
		super(file);
		this.provider = provider;
		this.detailsPageLink = detailsPageLink;
		this.file = file;
	}

	@Override
	public boolean download() {
		byte[] data = provider.downloadFromDetailsPage(detailsPageLink, file);
		if (data != null) {
			unzip(data);
			// Reports success once bytes arrive; what unzip does with them does not change the
			// result.
			return true;
		}
		
		return false;
	}
}

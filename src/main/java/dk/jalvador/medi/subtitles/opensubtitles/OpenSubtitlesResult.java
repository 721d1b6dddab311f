/*
 * Saves an OpenSubtitles subtitle next to its media file. download asks the provider for the bytes
 * by id, then writes them through the media file's source under the file's base name plus the
 * subtitle extension.
 */
package dk.jalvador.medi.subtitles.opensubtitles;

import dk.jalvador.medi.entities.MediaFile;
import dk.jalvador.medi.subtitles.SubtitleResult;
import dk.jalvador.medi.utils.PathHelper;
import dk.jalvador.medi.utils.StreamHelper;
import dk.jalvador.medi.utils.StreamReader;

import java.io.IOException;
import java.io.OutputStream;

public class OpenSubtitlesResult extends SubtitleResult {
	private OpenSubtitlesProvider provider;
	private int id;
	
	public OpenSubtitlesResult(OpenSubtitlesProvider provider, int id, MediaFile mediaFile) {
		super(mediaFile);
		this.provider = provider;
		this.id = id;
	}

	@Override
	public boolean download() {
		boolean downloaded = false;
		byte[] data = provider.download(id);
		if (data != null) {
			String extension = getExtension();
			// Falls back to srt when the search gave no recognised format, so the file is written
			// as the base name plus ".srt".
			if (extension == null) {
				extension = "srt";
			}
			MediaFile file =  getMediaFile();
			String fileNoExtension = PathHelper.getNameWithoutExtension(file.getPath());
			OutputStream os = null;
			try {
				os = file.getSource().getOutputStream(fileNoExtension + "." + extension);
				// A source that returns no stream counts as a failed download. The stream is
				// closed in finally whether or not writing succeeds.
				if (os != null) {
					new StreamReader().readAll(data, os);
					downloaded = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					StreamHelper.close(os);
				}
			}
		}
		return downloaded;
	}
}

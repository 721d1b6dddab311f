/*
 * A checked exception for every failure of the OpenSubtitlesAPI calls. It keeps the underlying
 * error as its cause when there is one.
 */
package dk.jalvador.medi.subtitles.opensubtitles;

public class OpenSubtitlesException extends Exception {
	private static final long serialVersionUID = 1L;

	public OpenSubtitlesException(String message) {
		super(message);
	}

	public OpenSubtitlesException(String message, Throwable cause) {
		super(message, cause);
	}
}

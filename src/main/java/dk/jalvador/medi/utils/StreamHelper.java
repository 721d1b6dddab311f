/*
 * Closes streams from finally blocks without throwing, so a close error cannot replace an
 * exception already under way.
 */
package dk.jalvador.medi.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamHelper {
	/**
	 * Null-safe; errors on close are ignored.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}

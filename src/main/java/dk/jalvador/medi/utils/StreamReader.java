/*
 * Copies bytes from an input stream to an output stream in fixed-size chunks. Overloads accept
 * byte arrays or strings, or collect the result into a byte array or string. Every overload ends
 * in the four-argument readAll. That method reports the running byte count to an optional listener
 * after each chunk and stops when cancel is called on the same instance.
 */
package dk.jalvador.medi.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamReader {
	public static final int SmallBuffer = 4096;
	/**
	 * 1024 × 1024 bytes, compared with 4096 for SmallBuffer.
	 */
	public static final int LargeBuffer = 1048576;
	
	private boolean isActive;
	public void cancel() {
		isActive = false;
	}

	public void readAll(InputStream input, OutputStream output) throws IOException {
		readAll(input, output, SmallBuffer);
	}

	public void readAll(InputStream input, OutputStream output, int bufferSize) throws IOException {
		readAll(input, output, bufferSize, null);
	}

	public void readAll(InputStream input, OutputStream output, int bufferSize, StreamingListener listener) throws IOException {
		// Reset at the start of every copy, so a cancel made before the call has no effect. A
		// later cancel takes hold only after the current chunk is written, and throws
		// StreamCancelException with the partial data already in output.
		isActive = true;
		byte[] buffer = new byte[bufferSize];
		int len;
		int total = 0;
		while ((len = input.read(buffer)) >= 0) {
			output.write(buffer, 0, len);
			if (listener != null) {
				// The total is counted only when a listener is given.
				total += len;
				listener.onStreamProgressChanged(total);
			}
			if (!isActive) throw new StreamCancelException();
		}
		// Flush is skipped when the copy is cancelled or a read or write throws.
		output.flush();
	}

	public void readAll(byte[] content, OutputStream output) throws IOException {
		readAll(new ByteArrayInputStream(content), output);
	}

	public void readAll(String content, OutputStream output) throws IOException {
	    if (content != null) {
	    	// A null string writes nothing. getBytes uses the platform default charset.
	    	readAll(content.getBytes(), output);
	    }
    }

	public byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		readAll(input, output);
		return output.toByteArray();
	}

	public String readAllAsString(InputStream input) throws IOException {
		byte[] bytes = readAll(input);
		// Decodes with the platform default charset, the same one readAll(String, …) encodes with.
		return new String(bytes, 0, bytes.length);
	}

	public interface StreamingListener {
		void onStreamProgressChanged(int bytesTransferred);
	}

	/**
	 * A non-static inner class, so it can only be created with an enclosing StreamReader instance,
	 * as readAll does.
	 */
	public class StreamCancelException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}

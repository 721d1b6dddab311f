/*
 * Talks to the OpenSubtitles XML-RPC service. loginAnonymous returns the token that search and
 * download need. search sends a hash and byte size computed locally from the file, and download
 * fetches subtitle files by id. Every request goes through call, which turns transport errors and
 * non-map replies into OpenSubtitlesException. Downloaded data is decoded from base64 and then
 * unpacked from gzip.
 */
package dk.jalvador.medi.subtitles.opensubtitles;

import android.util.Base64;

import dk.jalvador.medi.subtitles.SubtitleLanguage;
import dk.jalvador.medi.utils.StreamHelper;
import dk.jalvador.medi.utils.StreamReader;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Client of the OpenSubtitles XML-RPC API.
 */
public class OpenSubtitlesAPI {
	private static final String url = "http://api.opensubtitles.org/xml-rpc";
	private static final String userAgent = "Medi";
	/**
	 * 64 KiB: both the length of each hashed chunk and how far from the end the second chunk
	 * starts.
	 */
	private static final int hashChunkSize = 65536;

	/**
	 * Configured once in the constructor with the server URL. This class adds no locking around
	 * it.
	 */
	private XmlRpcClient client;

	public OpenSubtitlesAPI() {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			// The URL is a constant, so a malformed one is a programming error and is raised
			// unchecked.
			throw new IllegalStateException(e);
		}
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	/**
	 * Logs in without a user and returns the session token.
	 */
	public String loginAnonymous() throws OpenSubtitlesException {
		// An empty user name and password ask for an anonymous session. The token field of the
		// reply is returned as it is, null if absent.
		Map<?, ?> response = call("LogIn", "", "", "en", userAgent);
		return (String) response.get("token");
	}

	/**
	 * Searches by the file's hash and size in the given languages; each result is a map of the
	 * API's fields.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> search(String token, File file, SubtitleLanguage[] languages) throws OpenSubtitlesException {
		// Language ids are joined with commas: ids dan and eng give dan,eng. An empty array sends
		// an empty string.
		StringBuilder languageIds = new StringBuilder();
		for (SubtitleLanguage language : languages) {
			if (languageIds.length() > 0)
				languageIds.append(',');
			languageIds.append(language.getId());
		}

		Map<String, Object> query = new HashMap<String, Object>();
		query.put("sublanguageid", languageIds.toString());
		try {
			query.put("moviehash", computeHash(file));
		} catch (IOException e) {
			throw new OpenSubtitlesException("Could not hash " + file, e);
		}
		// The size goes as a string, like the hash.
		query.put("moviebytesize", String.valueOf(file.length()));

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// The query map is the single element of the parameter array that follows the token.
		Object data = call("SearchSubtitles", token, new Object[] { query }).get("data");
		// The API answers false instead of an empty array.
		if (data instanceof Object[]) {
			for (Object entry : (Object[]) data)
				results.add((Map<String, Object>) entry);
		}
		return results;
	}

	/**
	 * The subtitles' contents by id, decoded from base64 and gzip.
	 */
	public Map<Integer, byte[]> download(String token, int id) throws OpenSubtitlesException {
		Map<Integer, byte[]> result = new HashMap<Integer, byte[]>();
		Object data = call("DownloadSubtitles", token, new Object[] { String.valueOf(id) }).get("data");
		if (data instanceof Object[]) {
			for (Object entry : (Object[]) data) {
				Map<?, ?> file = (Map<?, ?>) entry;
				// Each entry carries its own base64 field, and the decoded bytes are a gzip stream
				// read whole into memory.
				byte[] gzipped = Base64.decode((String) file.get("data"), Base64.DEFAULT);
				GZIPInputStream input = null;
				try {
					input = new GZIPInputStream(new ByteArrayInputStream(gzipped));
					// Keyed by idsubtitlefile, which arrives as a string and is parsed. A repeated
					// id keeps the last file.
					result.put(Integer.parseInt((String) file.get("idsubtitlefile")), new StreamReader().readAll(input));
				} catch (IOException e) {
					// One bad entry aborts the whole download, and files already unpacked are lost
					// with the map.
					throw new OpenSubtitlesException("Could not unpack subtitle " + file.get("idsubtitlefile"), e);
				} finally {
					// Runs even when the GZIPInputStream constructor failed, in which case input
					// is still null.
					StreamHelper.close(input);
				}
			}
		}
		return result;
	}

	/**
	 * The OpenSubtitles hash: the file size plus the 64-bit little-endian words of its first and
	 * last 64 KiB, as 16 hex digits.
	 */
	public static String computeHash(File file) throws IOException {
		long size = file.length();
		// Files shorter than 64 KiB hash their whole content twice, as head and as tail, because
		// the tail offset clamps to 0.
		long chunk = Math.min(hashChunkSize, size);
		RandomAccessFile input = new RandomAccessFile(file, "r");
		try {
			// For a 100000-byte file the head is bytes 0 to 65535 and the tail starts at 100000 -
			// 65536 = 34464. The hash is 100000 plus both word sums, wrapping modulo 2^64 in the
			// long.
			long hash = size + sumWords(input, 0, chunk) + sumWords(input, Math.max(0, size - hashChunkSize), chunk);
			// %016x prints the long as two's-complement hex padded with zeros, so a sum that
			// wrapped negative still gives 16 digits.
			return String.format("%016x", hash);
		} finally {
			input.close();
		}
	}

	private static long sumWords(RandomAccessFile input, long offset, long length) throws IOException {
		// length is at most 65536 here, so the int cast keeps it whole.
		byte[] buffer = new byte[(int) length];
		input.seek(offset);
		input.readFully(buffer);
		long sum = 0;
		// Words are little-endian: byte b is shifted left by 8*b bits, so bytes 01 02 add 0x0201.
		// A tail of fewer than 8 bytes adds nothing.
		for (int i = 0; i + 8 <= buffer.length; i += 8) {
			for (int b = 0; b < 8; b++)
				sum += (buffer[i + b] & 0xffL) << (8 * b);
		}
		return sum;
	}

	private Map<?, ?> call(String method, Object... params) throws OpenSubtitlesException {
		try {
			Object response = client.execute(method, params);
			// Server faults surface as XmlRpcException. A reply of any type other than a struct is
			// also treated as failure.
			if (!(response instanceof Map))
				throw new OpenSubtitlesException(method + " gave no answer");
			return (Map<?, ?>) response;
		} catch (XmlRpcException e) {
			throw new OpenSubtitlesException(method + " failed", e);
		}
	}
}

/*
 * Encrypts and decrypts text with AES-CBC under a key hashed from a seed, and writes the result as
 * lowercase hex. encrypt draws a fresh random IV every time, so the same text gives different
 * outputs, and puts it in front. decrypt splits the first 16 bytes off as the IV. Both derive the
 * key through getKey, so the same seed must be used for both.
 */
package dk.jalvador.medi.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the seed. The cipher text is hex: a random IV followed by the
 * encrypted UTF-8 text.
 */
public class SimpleCrypto {
	private static final String transformation = "AES/CBC/PKCS5Padding";
	private static final int ivLength = 16;

	public static String encrypt(String seed, String text) throws Exception {
		byte[] iv = new byte[ivLength];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

		// A 5-byte text pads to one 16-byte block, so the result is 16 + 16 = 32 bytes, or 64 hex
		// digits.
		byte[] result = new byte[ivLength + encrypted.length];
		System.arraycopy(iv, 0, result, 0, ivLength);
		System.arraycopy(encrypted, 0, result, ivLength, encrypted.length);
		return toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = fromHex(encrypted);
		Cipher cipher = Cipher.getInstance(transformation);
		// The IV comes from the first 16 decoded bytes, and only the bytes after it are decrypted.
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, ivLength));
		return new String(cipher.doFinal(data, ivLength, data.length - ivLength), "UTF-8");
	}

	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// The first 16 bytes of the SHA-256 digest form an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}
}

/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns 40 uppercase hex digits. If the
 * algorithm or encoding is unavailable, the result is an empty string. A null argument throws.
 */
package org.op.tools.misc;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class StringHashTools {
	public static String hash(String content) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(content.getBytes("UTF-8"));
			byte[] bytes = crypt.digest();

			Formatter formatter = new Formatter();
			for (byte b : bytes) {
				// Formatter treats negative bytes as unsigned for %x, so every byte yields exactly
				// two digits.
				formatter.format("%02x", b);
			}
			sha1 = formatter.toString();
			formatter.close();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1.toUpperCase();
	}
}

/*
 * String helpers around jasypt password-based encryption, plus a routine that derives a password
 * string from text.
 */
package org.op.tools.cr;

import java.io.UnsupportedEncodingException;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class CryptTools {

	public static String toAscii(String str) {
		byte[] bytes = new byte[0];
		try {
			// Characters outside ASCII become '?', and the result is rebuilt with the platform
			// charset.
			bytes = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(bytes);
	}

	// derives a password string from the given text
	public static String cpfs(String s) {
		String str = toAscii(s.toLowerCase());
		StringBuffer sb = new StringBuffer(str);
		String rev = sb.reverse().toString();
		// The prefix is the class name of a String, so input "Ab" gives "java.lang.Stringba".
		String salt = rev.getClass().getName() + rev;
		return toAscii(salt);
	}

	public static String d(String encrypted, String key) {
		// Must use the same key as e; with a wrong key or damaged input, decrypt throws.
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(key);
		return encryptor.decrypt(encrypted);
	}

	public static String e(String plain, String key) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(key);
		return encryptor.encrypt(plain);
	}
}

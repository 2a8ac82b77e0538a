/*
 * Computes a file's MD5 as 32 lowercase hex digits by streaming the file through MessageDigest in
 * 8 KB chunks. Returns null when MD5 is unavailable or the file cannot be opened, and throws
 * RuntimeException on read or close errors.
 */
package org.op.tools.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String getMD5(String file) {
		File fileInput = new File(file);
		byte[] buffer = new byte[8192];
		int count;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e1) {
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream(fileInput);
		}
		catch (FileNotFoundException e1) {
			return null;
		}

		try {
			// Stops at -1; a read into a non-empty buffer only returns 0 when no bytes were
			// requested.
			while ((count = is.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
			}

			byte[] digest2 = digest.digest();

			BigInteger bi = new BigInteger(1, digest2);
			String hex = bi.toString(16);
			// BigInteger drops leading zeros, so a digest starting with byte 0x0f gives 31 digits
			// and is padded to 32 with a leading "0".
			hex = String.format("%32s", hex).replace(' ', '0');
			return hex;
		}
		catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
				throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
			}
		}
	}

}

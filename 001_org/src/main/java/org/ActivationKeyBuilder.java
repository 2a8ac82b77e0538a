/*
 * Derives an activation key by joining the user, the device id, the app name with version and a
 * hash of a fixed salt, with "#" separators, and then hashing the result with SHA-1. The key is 40
 * uppercase hex characters, or empty if hashing fails. A null argument throws at toUpperCase.
 */
package org;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.op.tools.app.JavaApplication;

public final class ActivationKeyBuilder
{
	public static String buildKey(String regusr, String deviceId, String appNameAndVers)
	{
		String sep = "#";
		// Every part is uppercased before hashing, so "ab" and "AB" give the same key.
		String rawKey = 
				regusr.toUpperCase() + sep  
				+ deviceId.toUpperCase() + sep 
				+ appNameAndVers.toUpperCase() + sep 
				+ ActivationKeyBuilder.sha1Hex("KEY_SALT_PLACEHOLDER").toUpperCase();
		return ActivationKeyBuilder.sha1Hex(rawKey).toUpperCase();
    }

	/**
	 * Calculates the SHA-1 hash
	 * @return String hash as upper case hex, empty on failure
	 */
	private static String sha1Hex (String input)
	{
		String hashtext = "";
		try 
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			byte[] buffer = input.getBytes("UTF-8");
			md.update(buffer);
			byte[] digest = md.digest();
            Formatter formatter = new Formatter();
            
            // Formatter prints a negative byte as unsigned, and %02x keeps the leading zero, so
            // 0x0A becomes "0a" and -1 becomes "ff". The 20 digest bytes give 40 characters.
            for (byte b : digest) 
                formatter.format("%02x", b);
            
			String formatted = formatter.toString();
			formatter.close();
			hashtext = formatted;
		}
        catch (NoSuchAlgorithmException ex) 
		{
            JavaApplication.log(ex);
		}
		catch (UnsupportedEncodingException ex) 
		{
			JavaApplication.log(ex);
		}
		
		return hashtext.toUpperCase();
	}
}

/*
 * Text and number helpers: time spans, counts, list comparison, parsing, joining and padding, all
 * as stateless static methods. Each method works alone; the only links between them are small
 * delegations. toString(double, int) uses the Number formatter, and getStackTrace uses
 * toStringWithStackTrace. getStringsInL1AndNotInL2 chains the private lowercaseAll, trimAll and
 * removeDuplicates to normalise both lists before comparing them.
 */
package org.op.tools.misc;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.op.tools.logging.Logger;

public class StringTools {

	public static final String HTMLBR = "<br/>";
	/**
	 * Platform line separator, so text built with it matches the running OS.
	 */
	public static final String BR = System.getProperty("line.separator");
	
	/**
	 * Encodes as UTF-8, so readers must decode with the same charset to get the text back.
	 */
	public static InputStream getInputStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Splits off whole hours, then minutes, then seconds, with the remainder as millis. For
	 * example, 3723004 gives "01:02:03.004". Hours are padded to two digits but are never capped,
	 * so 100 hours shows as "100".
	 */
	public static String getMsToTimeString(long deltaMs) {

		long hours = deltaMs / (60 * 60 * 1000);
		deltaMs = deltaMs - (hours * 60 * 60 * 1000);
		
		long minutes = deltaMs / (60 * 1000);
		deltaMs = deltaMs - (minutes * (60 * 1000));
		
		long seconds = deltaMs / (1000);
		deltaMs = deltaMs - (seconds * (1000));
		
		long millis = deltaMs;

		String result = toString(hours, 2) + ":" + toString(minutes,  2) + ":" +
				toString(seconds, 2) + "." + toString(millis, 3);
		return result;
	}
	
	/**
	 * Leading units that are zero are dropped, and the first unit shown is not padded. For
	 * example, 65004 gives "1m:05s.004ms" and 4 gives "0s.004ms".
	 */
	public static String getMsToTimeStringReadable(int ms) {

		int hours = ms / (60 * 60 * 1000);
		ms = ms - (hours * 60 * 60 * 1000);
		
		int minutes = ms / (60 * 1000);
		ms = ms - (minutes * (60 * 1000));
		
		int seconds = ms / (1000);
		ms = ms - (seconds * (1000));
		
		int millis = ms;

		if (hours > 0)
			return toString(hours) + "h:" + toString(minutes, 2) + "m:" +
				toString(seconds, 2) + "s." + toString(millis, 3) + "ms";

		if (minutes > 0)
			return toString(minutes) + "m:" +
					toString(seconds, 2) + "s." + toString(millis, 3) + "ms";
				
		return toString(seconds) + "s." + toString(millis, 3) + "ms";
	}
	
	
	/**
	 * Counts non-overlapping matches because the search resumes after each match, so "aa" in
	 * "aaaa" counts 2. Any exception is logged and yields 0.
	 */
	public static int getOccurences(String str, String probe) {
		int lastIndex = 0;
		int count = 0;
		try {
			while(lastIndex != -1){

			    lastIndex = str.indexOf(probe, lastIndex);

			    if (lastIndex != -1) {
			        count++;
			        lastIndex += probe.length();
			    }
			}
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
			return 0;
		}
		return count;
	}

	/**
	 * 3725 gives "1h:02m:05s". Below one minute the seconds are still padded, so 7 gives "07s".
	 */
	public static String getSecToTimeString(int seconds) {
		int hours = seconds / (60 * 60);
		seconds = seconds - (hours * 60 * 60);
		int minutes = seconds / 60;
		seconds = seconds - (minutes * (60));
		
		if (hours > 0)
			return toString(hours) + "h:" + toString(minutes, 2) + "m:" +
				toString(seconds, 2) + "s";

		if (minutes > 0)
			return toString(minutes) + "m:" +
					toString(seconds, 2) + "s";
				
		return toString(seconds, 2) + "s";
	}

	public static String getStackTrace(int maxLength) {
		String stackTrace = toStringWithStackTrace(new Exception("dummy exception for stack trace"));
		if (stackTrace.length() > maxLength)
			stackTrace = stackTrace.substring(0, maxLength-1);
		return stackTrace;
	}

	/**
	 * Get the string portion of a byte array.
	 */
	public static String getString(byte[] bytes) {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < bytes.length && (char)bytes[i] != '\0'; i++)
			chars.append((char)bytes[i]);
		return chars.toString();
	}

	/**
	 * Lines are appended without separators, so line breaks are lost. On IOException the exception
	 * message is returned in place of content, so callers cannot tell the two apart by type. The
	 * reader uses the platform default charset.
	 */
	public static String getStringFromUrl(URL url) {
		try {
			InputStream stream = (InputStream)url.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			return response.toString();
		} catch (IOException ex) {
			Logger.getLogger().log(ex);
			return ex.getMessage();
		}
	}

	/**
	 * Compares case-insensitively after trimming, and returns the normalised values, not the
	 * originals. For example, [" A","b"] minus ["a"] gives ["b"]. If either list is null, the
	 * result is an empty list.
	 */
	public static List<String> getStringsInL1AndNotInL2(List<String> l1, List<String> l2) {
		if (l1 == null && l2 == null)
			return new ArrayList<String>();
		if (l1 == null || l2 == null)
			return new ArrayList<String>();
		List<String> l3 = new ArrayList<String>();
		l1 = removeDuplicates(trimAll(lowercaseAll(l1)));
		l2 = removeDuplicates(trimAll(lowercaseAll(l2)));
		for (String item : l1)
			if (!l2.contains(item))
				l3.add(item);
		return l3;
	}

	/**
	 * True also when every entry is null or "". A blank " " counts as content.
	 */
	public static boolean isEmpty(List<String> items) {
		if (items == null || items.size() == 0)
			return true;

		for (String item : items)
			if (item != null && item.length() > 0)
				return false;
		return true;
	}

	/**
	 * remove all other characters
	 */
	public static String keepNumbers(String name) {
		return name.replaceAll("[^0-9]+", "");
	}

    /**
     * US locale, so "1,234.5" parses as 1234.5. NumberFormat parses from the start and ignores
     * trailing text. It throws ParseException only if no number begins the string.
     */
    public static double parseDouble(String txt) throws ParseException {
        return NumberFormat.getInstance(Locale.US).parse(txt).doubleValue();
    }

	/**
	 * Returns -1 on any failure, which cannot be told apart from a parsed "-1".
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Expects "x,y,width,height", the format written by toString(Rectangle). Fewer than four parts
	 * or a non-integer gives null, and extra parts are ignored.
	 */
	public static Rectangle parseRectangle(String s) {
		try {
			String[] sa = s.split(",");
			Rectangle rect = new Rectangle(Integer.parseInt(sa[0]),
					Integer.parseInt(sa[1]),
					Integer.parseInt(sa[2]),
					Integer.parseInt(sa[3]));
			return rect;
		} catch (Exception ex) {
			return null;
		}
	}

	public static String removeLineBreaks(String text) {
		text = text.replaceAll("\n", "");
		text = text.replaceAll("\r", "");
		return text;
	}

	/**
	 * If search is absent, lastIndexOf returns -1, the replace throws, and the text comes back
	 * unchanged. For example, "a.b.c" with "." replaced by "-" gives "a.b-c".
	 */
	public static String replaceLast(String text, String search, String by) {
		try {
			StringBuilder sb = new StringBuilder(text);
			sb.replace(text.lastIndexOf(search), text.lastIndexOf(search)+search.length(), by);
			return sb.toString();
		} catch (Exception ex) {
			return text;
		}
	}

	/**
	 * Sorts a copy case-insensitively and leaves the argument untouched. The result comes from
	 * Arrays.asList, so it is fixed-size and cannot be added to.
	 */
	public static List<String> sort(List<String> list) {

		String[] sa = new String[list.size()];
		for (int i = 0; i < sa.length; i++)
			sa[i] = list.get(i);
		Arrays.sort(sa, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				String s1 = (String)o1;
				String s2 = (String)o2;
				if (s1 == null)
					return 0;
				if (s2 == null)
					return 0;
				return s1.toLowerCase().compareTo(s2.toLowerCase());
			}});
		list = Arrays.asList(sa);

		return list;
	}

	/**
	 * Only ASCII 0-9 count. Null or empty input ends in the catch and gives false.
	 */
	public static boolean startsWithNumber(String name) {
		try {
			String firstLetter = name.substring(0, 1);
			for (int i = 0; i <= 9; i++)
				if (firstLetter.equals(String.valueOf(i)))
					return true;
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	private static List<String> lowercaseAll(List<String> items) {
		List<String> lowercased = new ArrayList<String>();
		for (Object item : items)
			lowercased.add(String.valueOf(item).toLowerCase());
		return lowercased;
	}

	public static String toSizeString(double width, double height) {
		return toSizeString((int) width, (int) height);
	}
	
	public static String toSizeString(int width, int height) {
		return width + "x" + height;
	}

	public static String toString(byte[] bytes) {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < bytes.length && (char)bytes[i] != '\0'; i++)
			chars.append((char)bytes[i]);
		return chars.toString();
	}
	
	/**
	 * Joins with the separator and strips the trailing one. For example, ["a","b"] with ", " gives
	 * "a, b", and an empty collection gives "".
	 */
	public static String toString(Collection<String> cc, String separator) {
		String result = "";
		for (String s : cc)
			result = result + s + separator;
		if (result.length() > separator.length())
			result = result.substring(0, result.length() -separator.length()); 
		return result;
	}
	
	public static String toString(Date date) {
		if (date != null)
			return DateTools.getDefaultSdf().format(date);
		return "";
	}

	/**
	 * The same value serves as minimum and maximum, so 1234.5 with 2 gives "1234.50".
	 */
	public static String toString(double d, int decimalsMin) {
		return toString(d, decimalsMin, decimalsMin);
	}

	public static String toString(int i) {
		return String.valueOf(i);
	}
	
	/**
	 * Zero-pads to at least numDigits and never truncates: 5 with width 2 gives "05", 123 with
	 * width 2 gives "123".
	 */
	public static String toString(int value, int numDigits) {
		return String.format("%0"+numDigits+"d", value);
	}

	public static String toString(long value, int numDigits) {
		return String.format("%0"+numDigits+"d", value);
	}

	public static String toString(Number n, int decimalsMin, int decimalsMax) {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.US);
		df.setMinimumFractionDigits(decimalsMin);
		df.setMaximumFractionDigits(decimalsMax);
		// The US formatter inserts grouping commas, which are removed here so the output stays
		// machine-parsable.
		return df.format(n).replace(",", "");
	}
	
	/**
	 * Keeps a trailing comma, so {1,2} gives "1,2,".
	 */
	public static String toString(Object[] oo) {
		String result = "";
		for (Object o : oo)
			result = result + String.valueOf(o) + ",";
		return result;
	}

	public static String toString(Rectangle rect) {
		if (rect != null)
			return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
		return null;
	}

	public static String toString(String[] array) {
		String s = "";
		if (array != null)
			for (String item : array)
				s = s + item + " ";
		return s;
	}

	/**
	 * A file whose canonical path fails is listed as "!!! " plus the error message, so a single
	 * bad file does not abort the list.
	 */
	public static String toStringFilesList(Collection<File> files, String separator) {
		String result = "";
		for (File file : files)
			try {
				result = result + file.getCanonicalPath() + separator;
			} catch (IOException ex) {
				result = result + "!!! " + ex.getMessage() + separator;
			}
		if (result.length() > separator.length())
			result = result.substring(0, result.length() -separator.length()); 
		return result;
	}

	public static String toStringWithStackTrace(Throwable t) {
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}
		return "[null]";
	}

	private static List<String> trimAll(List<String> items) {
		List<String> trimmed = new ArrayList<String>();
		for (Object item : items)
			trimmed.add(String.valueOf(item).trim());
		return trimmed;
	}

	/**
	 * Returns at most maxLength characters.
	 */
	public static String truncate(String s, int maxLength) {
		if (s.length() < maxLength)
			return s;
		s = s.substring(0, maxLength);
		return s;
	}

	/**
	 * Keeps the first occurrence of each item in its original order.
	 */
	private static List<String> removeDuplicates(List<String> items) {
		List<String> nodups = new ArrayList<>();
		for (String item : items)
			if (!nodups.contains(item))
				nodups.add(item);
		return nodups;
	}
}

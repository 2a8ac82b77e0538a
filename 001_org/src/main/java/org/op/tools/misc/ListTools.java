package org.op.tools.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListTools {

	/**
	 * Returns a list of unique values (without repetitions) from a list of strings.
	 * 
	 * @param list
	 *            List containing repeating elements.
	 * @return List with the first occurrence of each element left, in original order.
	 */
	public static List<String> getUniqueValues(List<String> list) {
		// contains is linear, so this is quadratic in the list size. null is kept once, like any
		// other value.
		List<String> outList = new ArrayList<String>();
		for (String nextStr : list) {
			if (!outList.contains(nextStr)) {
				outList.add(nextStr);
			}
		}
		return outList;
	}
	
	@SuppressWarnings("unchecked")
	public static void sort(List<String> strings) {
		// Compares lowercased strings using the default locale. A null element throws.
		Collections.sort(strings, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
	            String s1 = (String) o1;
	            String s2 = (String) o2;
	            
	            return s1.toLowerCase().compareTo(s2.toLowerCase());
			}});
	}
	
	@SuppressWarnings("unchecked")
	public static void sortByFirstChar(List<String> strings) {
		// Only the lowercased first character is compared. Collections.sort is stable, so strings
		// that share an initial keep their order. An empty string sorts before a non-empty one.
		Collections.sort(strings, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
	            String s1 = (String) o1;
	            String s2 = (String) o2;
	            
	            if (s1.length() == 0 || s2.length() == 0) {
	            	return s1.toLowerCase().compareTo(s2.toLowerCase());
	            } else {
		            String s3 = s1.toLowerCase().substring(0, 1);
		            String s4 = s2.toLowerCase().substring(0, 1);
		            
		            return s3.compareTo(s4);
	            }
			}});
	}
}

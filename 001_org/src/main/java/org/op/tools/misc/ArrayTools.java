/*
 * Linear search and maximum helpers over plain arrays; contains simply checks whether getIndex
 * found a position.
 */
package org.op.tools.misc;

/**
 * Utilities for arrays
 * 
 */
public class ArrayTools {
	public static boolean contains(Object[] arr, Object obj){
		if (getIndex(arr, obj) >= 0) return true;
		return false;
	}	
	
	public static int getIndex(Object[] arr, Object obj){
		// A null array counts as not found rather than failing.
		if (arr == null) return -1;
		for (int i = 0; i < arr.length; i++) {
			// Elements must be non-null, because equals is called on each element, not on obj.
			if (arr[i].equals(obj)) return i;
		}
		
		return -1;
	}
	
	public static long getMax(long[] longs) {
		// An empty array leaves this start value, so the result is Long.MIN_VALUE.
		long max = Long.MIN_VALUE;
		for (int i = 0; i < longs.length; i++) {
			if (longs[i] > max){
				max = longs[i];
			}
		}
		return max;
	}
}

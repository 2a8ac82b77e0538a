/*
 * Snaps a width to the nearest entry of a fixed, descending table of common video widths.
 */
package org.op.video.tools;

public class CommonVideoRes {

	public static int getClosestCommonWidth(int width) {
		int res = 100000;
		int index = -1;
		for (int i = 0; i < commonWidths.length; i++) {
			int temp;
			// Strict comparison keeps the earlier, larger width on ties: 1860 is 60 from both 1920
			// and 1800, so it returns 1920.
			if ((temp = Math.abs(width - commonWidths[i])) < res) {
				res = temp;
				index = i;
			}
		}

		// If no difference is below 100000, index stays -1 and the failing lookup returns width
		// unchanged.
		try {
			return commonWidths[index];
		} catch (Exception e) {
			return width;
		}

	}

	private static final int[] commonWidths = new int[] { 8192, 7680, 6400, 5120, 4096, 3840, 3440, 3200, 3000, 2800,
			2732, 2560, 2160, 2048, 1920, 1800, 1680, 1600, 1440, 1280, 1080, 1024, 960, 800, 720, 640, 600, 512, 480,
			400, 320, 256, 160, 128, 96, 64, 32 };
}

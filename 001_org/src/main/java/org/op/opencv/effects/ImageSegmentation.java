/*
 * Produces per-pixel weights in 0–1 from the integer mean of three 8-bit channels. Shadow weights
 * fall off quadratically as pixels brighten toward the threshold, and highlight weights fall off
 * as pixels darken toward it.
 */
package org.op.opencv.effects;

import org.opencv.core.Mat;

public class ImageSegmentation {

	// --- Highlights mask
	
	public float[] getHighlightsMask(Mat img, int threshold) {
		
		float[] mask = new float[(int) img.total()];
		
		int range = 255 - threshold;
		// Distance from white is squared and compared against range squared. For example,
		// threshold 120 gives 18225, and a mean of 200 gives 3025, for a weight of about 0.83.
		float threshold2 = range * range;
		
		// Get container for MAT pixels.
		
		int maxLength = (int) (img.total() * img.channels());
		byte[] imgPixels = new byte[maxLength]; 
		img.get(0, 0, imgPixels);
		
		for (int i = 0; i < imgPixels.length; i += 3) {
			int val = 0;
			val += imgPixels[i + 0] & 0xFF;
			val += imgPixels[i + 1] & 0xFF;
			val += imgPixels[i + 2] & 0xFF;
			val = val / 3;
			val = 255 - val;
			val = val * val;
			if (val < threshold2) {
				mask[i / 3] = (threshold2 - val) / threshold2;
			} else {
				mask[i / 3] = 0;
			}
		}
		
		return mask;
	}

	// --- Shadows mask
	
	public float[] getShadowsMask(Mat img, int threshold) {
		
		float[] mask = new float[(int) img.total()];
		
		// A mean of 0 gives weight 1; any mean at or above the threshold gives 0.
		float threshold2 = threshold * threshold;
		
		// Get containers for MAT pixels.
		
		byte[] srcPixels = new byte[(int) (img.total() * img.channels())]; 
		img.get(0, 0, srcPixels);
		
		for (int i = 0; i < srcPixels.length; i += 3) {
			int val = 0;
			val += srcPixels[i + 0] & 0xFF;
			val += srcPixels[i + 1] & 0xFF;
			val += srcPixels[i + 2] & 0xFF;
			val = val / 3;
			val = val * val;
			if (val < threshold2) {
				mask[i / 3] = (threshold2 - val) / threshold2;
			} else {
				mask[i / 3] = 0;
			}
		}
		
		return mask;
	}
	
}

package org.op.opencv.effects;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class HistogramStretchComp {
	
	/**
	 * Stretches pixel values between min and max to 0-255, moving the mid
	 * value to the center of that range.
	 * 
	 * @param mat
	 *            the image, modified in place
	 * @param min
	 *            lower bound
	 * @param mid
	 *            value mapped to the middle of min and max
	 * @param max
	 *            upper bound
	 */
	public void adjustLevels(Mat mat, float min, float mid, float max) {
		
		// Requires min < mid < max, or the coefficients divide by zero. Example: min 10, mid 128,
		// max 255 gives center 132.5, scale ~1.041, lowCoe ~1.038, highCoe ~0.965, so mid maps to
		// 127.5.
		float center = (max + min) / 2.0f;
        float scale = (float) (255.0 / (max - min));
        float lowCoe = (center - min) / (mid - min);
        float highCoe = (max - center) / (max - mid);
        
        // Converted to float so get() can fill a float array; every channel is mapped the same
        // way.
        mat.convertTo(mat, CvType.CV_32F);         
        float[] origData = new float[(int) (mat.total())];
        mat.get(0, 0, origData);
        
        int amount = origData.length;
        for (int i = 0; i < amount; ++i) {  
            float v = origData[i];
        	if (v <= min) {
        		v = min;
        	} else if (v >= max) {
        		v = max;
        	} else if (v <= mid) {
        		v = min + (v - min) * lowCoe;
        	} else if (v > mid) {
        		v = max - (max - v) * highCoe;
        	}
        	origData[i] = (v - min) * scale;
        }
        
        // put the new pixel value.  
        mat.put(0, 0, origData);
        // Conversion back to 8-bit rounds and saturates to 0..255.
        mat.convertTo(mat, CvType.CV_8U);
	}

	
}

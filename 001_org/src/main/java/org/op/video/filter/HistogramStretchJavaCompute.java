/*
 * Implements the levels adjustment by passing the frame and all three points to a new
 * HistogramStretchComp instance.
 */
package org.op.video.filter;

import org.op.opencv.effects.HistogramStretchComp;
import org.opencv.core.Mat;

public class HistogramStretchJavaCompute extends HistogramStretch {
	@Override
	public void adjustLevels(Mat mat, float black, float mid, float white) {
		new HistogramStretchComp().adjustLevels(mat,  black,  mid, white);
	}
}

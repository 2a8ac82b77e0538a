/*
 * Implements the levels adjustment with OpenCV core calls. Pixels are clamped into the
 * black-to-white range, then min-max normalized to 0–255, and the elapsed milliseconds are printed
 * to standard output.
 */
package org.op.video.filter;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class HistogramStretchCvCoreCompute extends HistogramStretch {

	@Override
	public void adjustLevels(Mat mat, float black, float mid,float white) {
		long t = System.currentTimeMillis();
		Core.max(mat, Scalar.all(black), mat);
		Core.min(mat, Scalar.all(white), mat);
		Core.normalize(mat, mat, 0, 255, Core.NORM_MINMAX);
		long tAll = System.currentTimeMillis();
		System.out.println("core: "+(tAll-t)+"ms");			
	}

}

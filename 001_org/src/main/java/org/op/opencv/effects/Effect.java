package org.op.opencv.effects;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Generic base for an Effect object, which use several efficient, OpenCV-based
 * image processing filters to do specific small steps of image edition, to result in a
 * more central, earth-shattering purpose. 
 */
public abstract class Effect {
	
	protected CvImageAdjustments cvImgAdj = new CvImageAdjustments();
	protected ImageBlending imgBlend = new ImageBlending();
	protected CvImageBlending cvImgBlend = new CvImageBlending();
	protected ImageSegmentation imgSeg = new ImageSegmentation();

	protected void blur(Mat src) {
		int kernelSize = 1 + 2 * ((Math.max(src.height(), src.width()) / 125) / 2);
		// Blurs in place, with the same kernel size rule as kernelSize.
		Imgproc.blur(src, src, new Size(kernelSize, kernelSize));
	}
	
	public abstract void filter(Mat img);
	
	protected void gaussianBlur(Mat img) {
		int kernelSize = kernelSize(img);
		Imgproc.GaussianBlur(img, img, new Size(kernelSize, kernelSize), 1, 0, org.opencv.core.Core.BORDER_REPLICATE);
	}
	
	private static int kernelSize(Mat img) {
		// Always odd and at least 1; e.g. 640 x 480 gives 640 / 125 = 5, 5 / 2 = 2, so the size is
		// 5.
		return 1 + 2 * ((Math.max(img.height(), img.width()) / 125) / 2);
	}
	
	public String getName() {
		// e.g. EffectDesert becomes "Desert"; underscores become spaces.
		String n = getClass().getName();
		n = n.substring(n.lastIndexOf('.') + 1);
		n = n.replace("Effect", "");
		n = n.replace("_", " ");
		return n;
	}

}

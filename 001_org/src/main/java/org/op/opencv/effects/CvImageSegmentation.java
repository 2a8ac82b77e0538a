package org.op.opencv.effects;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Masks are new 32FC1 Mats in 0..1. The input is not changed, and the caller releases the result.
 */
public class CvImageSegmentation {
	/*
	 * Since the approach for processing and extracting spatial and statistical data of a BW image also
	 * applied to create alpha mattes to use along channel blending or layer op, this "domain specific 
	 * domain" got its one class.
	 * 
	 */
	
	/**
	 * Performs a thresholding using a decent tricky part of image maths on a 32FC1 Mat, thus the Mat 
	 * WILL be modified! Processing will build up on internal Mat instance. 
	 * In the end, all of the manipulations will be released. The result of this "private" processing is a 
	 * matte image with values in 0..1, to be used as mask.
	 * 
	 * @param image
	 * @param thresh
	 */
	private static void threshold(Mat image, int thresh) {
		/*
		 * Build up a threshold matrix with the threshold on all channels and "end-place it" back 
		 * to masterpiece. Result's supposed to be the "alpha channel" representing opacity of shadow.
		 */
		// thresh^2 because we're working with X^2 mats), 32C1 depth this time
		int threshSq = thresh * thresh;
		// Computes max(0, (t^2 - v^2) / t^2). With t 120: v 60 gives 0.75, v 0 gives 1, and v of
		// 120 or more gives 0.
		Mat thresholdMat = new Mat(image.size(), CvType.CV_32FC1);
		Scalar threshldScalar = new Scalar(threshSq, threshSq, threshSq);
		thresholdMat.setTo(threshldScalar);
		
		// Square masterpiece's pixels
		Core.multiply(image, image, image);
		
		// Subtract each masterpiece pixel from the threshold-mat
		Core.subtract(thresholdMat, image, image);
		
		// Normalize by the squared threshold
		Core.divide(image, threshldScalar, image);
		
		// Cut off the negative values
		Imgproc.threshold(image, image, 0, 1.0, Imgproc.THRESH_TOZERO);
		
		// Release
		thresholdMat.release();
	}
	
	/**
	 * Creates an image specific matte according to a luminosity range condition, defined
	 * by providing a threshold value.
	 * 
	 * @param img
	 * @param threshold
	 * @return luminosity mask as CV_32FC1 Mat
	 */
	public Mat getHighlightsMask(Mat img, int threshold) {
		Mat hightlightMat = new Mat();
		// Converts the image to 32-bit float
		img.convertTo(hightlightMat, CvType.CV_32FC1);
		// "Invert" image mask
		Core.absdiff(hightlightMat, new Scalar(255), hightlightMat);
		// Inverting first makes bright pixels small. A threshold of 180 becomes 75, so gray 255
		// maps to 1 and gray 180 or below maps to 0.
		threshold(hightlightMat, Math.abs(255 - threshold));
		return hightlightMat;
	}
	
	/**
	 * Creates an image specific matte according to a luminosity range condition, defined
	 * by providing a threshold value.
	 * 
	 * @param img
	 * @param threshold
	 * @return luminosity mask as CV_32FC1 Mat
	 */
	public Mat getShadowsMask(Mat img, int threshold) {
		Mat shadowMat = new Mat();
		// Converts the image to 32-bit float
		img.convertTo(shadowMat, CvType.CV_32FC1);
		// Dark pixels score high: with 120, gray 0 gives 1.
		threshold(shadowMat, threshold);
		return shadowMat;
	}

}

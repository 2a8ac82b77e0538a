package org.op.opencv.effects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CvImageTools {

	/**
	 * Multiplies every value of the scalar in place.
	 * 
	 * @param s
	 * @param value
	 */
	public static void multiplyScalar(Scalar s, double value) {
		// Changes s itself; nothing is returned.
		for (int i = 0; i < s.val.length; i++) {
			s.val[i] *= value;
		}
	}
	
	/**
	 * Mixes blend into img in place: img = img * (1 - a) + blend * a, where a is opacity, or mask
	 * * opacity. A given mask is scaled, expanded, converted and released here, so it cannot be
	 * reused.
	 */
	public void addWeighted(Mat img, Mat blend, double opacity, Mat mask) {
		if (mask == null) {
			boolean convertedSrc = false;
			boolean convertedOver = false;
			
			// With equal types the mix runs in that type directly. Otherwise both go to 32FC3, and
			// only the ones converted here are restored to 8UC3.
			if (img.type() != blend.type()) {
				convertedSrc = ensure32FC3(img);
				convertedOver = ensure32FC3(blend);
			}
			
			Core.addWeighted(img, 1 - opacity, blend, opacity, 0, img);
			
			if (convertedSrc) ensure8UC3(img);
			if (convertedOver) ensure8UC3(blend);
			
			return;
		}
		
		// Multiply the given alpha mask by the opacity
		Core.multiply(mask, new Scalar(opacity), mask);
			
		// Expand the mask to three channels
		tripleChannel(mask);
		mask.convertTo(mask, CvType.CV_32FC3);
		
		// Prepare the channels to the operation
		boolean convertedSrc = ensure32FC3(img);
		boolean convertedOver = ensure32FC3(blend);
		// Multiply "over" with the alpha channel we talked about few lines above
		Mat modOver = blend.clone();
		Core.multiply(blend, mask, modOver);
		
		// Invert the given mask ("holes") before multiplying
		Core.subtract(createOnesMat(img.size()), mask, mask);
		Core.multiply(img, mask, img);
		
		// Add the masked "over" layer
		Core.add(img, modOver, img);
		
		// Release the resources, if strictly necessary
		mask.release(); mask = null;
		modOver.release(); modOver = null;
		
		// Re-cast if necessary
		if (convertedSrc) ensure8UC3(img);
		if (convertedOver) ensure8UC3(blend);
	}
	
	/**
	 * Returns 32FC3 values in 0..1 in BGR order, matching normalized images.
	 */
	public Mat createColorMat(Size size, Color color) {
		Mat colorImg = new Mat(size, CvType.CV_32FC3);
		Scalar bgr = getScalarBgr(color);
		for (int i=0; i<3; i++) {
			bgr.val[i] /= 255.0;
		}
		colorImg.setTo(bgr);
		return colorImg;
	}
	
	/**
	 * Contructs a two-dimensional array of "One in every slots".
	 * 
	 * @param size
	 * @return
	 */
	public Mat createOnesMat(Size size) {
		Mat onesMat = new Mat(size, CvType.CV_32FC3);
		onesMat.setTo(new Scalar(1, 1, 1));
		return onesMat;
	}
	
	/**
	 * Only 8UC3 is converted; the return value tells callers whether to restore with ensure8UC3.
	 */
	public boolean ensure32FC3(Mat img) {
		if (img.type() == CvType.CV_8UC3) {
			img.convertTo(img, CvType.CV_32FC3);
			Core.divide(img, new Scalar(255, 255, 255), img);
			return true;
		}
		
		return false;
	}
	
	public boolean ensure8UC3(Mat img) {
		if (img.type() == CvType.CV_32FC3) {
			Core.multiply(img, new Scalar(255, 255, 255), img);
			img.convertTo(img, CvType.CV_8UC3);
			return true;
		}
		
		return false;
	}
	
	public Scalar getScalarBgr(Color color) {
		// Uses OpenCV's BGR channel order; alpha is dropped.
		return new Scalar(color.getBlue(), color.getGreen(), color.getRed());
	}

	public Scalar getScalarHsv(Scalar scalar) {
		// A one-pixel 8-bit image, so the input must hold 0..255 values, and the hue comes out on
		// OpenCV's 0..179 scale.
		Mat m = new Mat(1, 1, CvType.CV_8UC3);
		m.setTo(scalar);
		m = CvTools.convertColorMode(m, Imgproc.COLOR_BGR2HSV);
		double[] d = m.get(0, 0);
		return new Scalar(d);
	}
	
	/**
	 * Requires to have a single-channel Mat segment to span
	 * its values over 3 channels in a RGB structure
	 * 
	 * @param mat one-channel Mat
	 */
	public void tripleChannel(Mat mat) {
		// mat must be single-channel. It is replaced in place by three copies of itself, keeping
		// its depth.
		List<Mat> channels = new ArrayList<Mat>();
		// Same channel three times
		channels.add(mat);
		channels.add(mat);
		channels.add(mat);
		// Combine into grey-"RGB" Mat, which can be used at further processing
		Core.merge(channels, mat);
	}
	
}

package org.op.opencv.effects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * All Mat-based modes change img in place. It must enter as 8UC3, is processed as 32FC3 in 0..1,
 * and leaves as 8UC3. An 8UC3 blend Mat is converted to 32FC3 in place and stays that way
 * afterwards.
 */
public class CvImageBlending {
	/*
	 * Yet Another Opacity
	 * 
	 * Supported blend modes:
	 * - Normal
	 * - Multiply
	 * - Color Burn
	 * - Overlay
	 * - Screen
	 * - Hard Light
	 * - Soft Light
	 * - Hue
	 * 
	 */
	
	private CvImageTools tools = new CvImageTools();
	
	/**
	 * Blends an image using a "color burn" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize the image from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = 1 - (1 - img) / blend, at least 0
	 * 3 - Do the actual blending
	 * 
	 * 
	 * @param img
	 * @param color
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void colorBurn(Mat img, Color color, double opacity, Mat mask) {
		// Create an image "filled" with the given color
		Mat colorImg = tools.createColorMat(img.size(), color);
		
		// Apply color using the previous color image
		colorBurn(img, colorImg, opacity, mask);
		
		colorImg.release();
	}
	
	/**
	 * Blends two images using a "color burn" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize both images from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = 1 - (1 - img) / blend, at least 0
	 * 3 - Do the actual blending
	 * 
	 * Note that if both Mat objects are the same, blend Mat will be cloned for blending calculation, 
	 * but DON'T (!) forget to release the Mat!
	 * 
	 * Mask op values (0..1) have to be stored in a 8C1 Mat and must be of the same size as img.
	 * 
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void colorBurn(Mat img, Mat blend, double opacity, Mat mask) {
		boolean cloned = false;
		
		// img is converted and overwritten in place below, so a shared blend gets its own copy.
		// Only a copy made here is released at the end.
		if (img == blend) {
			blend = img.clone();
			// Set cloned flag
			cloned = true;
		}
		
		// Normalize light image
		img.convertTo(img, CvType.CV_32FC3);
		// The formulas assume 0..1, e.g. 204 becomes 0.8.
		Core.divide(img, new Scalar(255, 255, 255), img);
		
		// Normalize blend image, if necessary
		tools.ensure32FC3(blend);
		
		// Filled with ONEs
		Mat onesMat = tools.createOnesMat(img.size());
		
		// Temp. Mat
		Mat temp = new Mat(img.size(), CvType.CV_32FC3);
		
		Core.subtract(onesMat, img, temp);
		// a blend channel of 0 burns to 0, a white img channel stays 1
		Mat divisor = new Mat();
		// Dividing by at least 1e-6 keeps a zero blend channel from producing an infinity. The
		// huge negative value it gives instead is cut to 0 below.
		Core.max(blend, new Scalar(1e-6, 1e-6, 1e-6), divisor);
		Core.divide(temp, divisor, temp);
		// Worked: img 0.8 and blend 0.5 give 1 - 0.2 / 0.5 = 0.6.
		Core.subtract(onesMat, temp, temp);
		// Only the lower bound is needed: the quotient is never negative, so the result never
		// exceeds 1.
		Core.max(temp, new Scalar(0, 0, 0), temp);
		
		// Without a mask the opacity applies uniformly; with one it is scaled per pixel.
		tools.addWeighted(img,  temp, opacity, mask);
		
		// Un-normalize to use the 8C3 version of the image for final blending
		Core.multiply(img, new Scalar(255, 255, 255), img);
		// Re-cast src image to 8-bit 3-channel
		img.convertTo(img, CvType.CV_8UC3);
		
		temp.release();
		divisor.release();
		onesMat.release();
		if (cloned) blend.release();
	}
	
	/**
	 * The quick (and dirty) version of hard light.
	 * Blends an image using a "hard light" composition mode. Respectively, it's
	 * that simple as to calling overlay with inverted parameters.
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void hardLight(Mat img, Mat blend, double opacity, Mat mask) {
		// overlay with swapped layers, computed on copies, then mixed into img
		Mat result = blend.clone();
		// overlay converts its second argument in place, so a copy of img is passed to keep img
		// 8UC3 until the final mix.
		Mat base = img.clone();
		// The roles are swapped: the layer is the base and img is the layer, at full strength.
		// overlay treats its first argument as 0..255 values.
		overlay(result, base, 1, null);
		// Opacity and mask apply only here, mixing the overlay result into img.
		normal(img, result, opacity, mask);
		result.release();
		base.release();
	}
	
	/**
	 * Replaces the hue of img with that of color, keeping saturation and value, then mixes the
	 * result into img by opacity and mask.
	 */
	public void hue(Mat img, Color color, double opacity, Mat mask) {
		Scalar bgrScalar = tools.getScalarBgr(color);
		// The hue comes from an 8-bit pixel, so it is on OpenCV's 0..179 scale; img must be 8UC3
		// for it to match.
		Scalar hsvScalar = tools.getScalarHsv(bgrScalar);
		
		// 1) Replace the hue channel with the hue of the given color
		Mat temp = new Mat(img.size(), img.type());
		// temp as HSV
		temp = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2HSV);
		
		List<Mat> tmppl = new ArrayList<Mat>();
		Core.split(temp, tmppl);
		// Channel 0 of the HSV split is hue; every pixel gets the same hue.
		tmppl.get(0).setTo(new Scalar(hsvScalar.val[0]));
		
		// 2 - merge the pixel-lists back to the image
		Core.merge(tmppl, temp);
		Mat bgrTemp = CvTools.convertColorMode(temp, Imgproc.COLOR_HSV2BGR);
		
		// Both Mats are 8UC3 here, so without a mask the mix is done in 8 bits.
		tools.addWeighted(img, bgrTemp, opacity, mask);
		
		bgrTemp.release();
		temp.release();
		for (Mat m : tmppl) {
			m.release();
		}
		
	}
	
	/**
	 * Blends an image using a "multiply" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize the image from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = img * blend
	 * 3 - Do the actual blending
	 * 
	 * Note that if the image and the blend Mat objects are the same, blend Mat will be cloned for blending calculation, 
	 * but DON'T (!) forget to release the Mat!
	 * 
	 * Mask op values (0..1) have to be stored in a 8C1 Mat and must be of the same size as img.
	 * 
	 * @param img
	 * @param color
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void multiply(Mat img, Color color, double opacity, Mat mask) {
		// Create an image "filled" with the given color
		Mat colorImg = tools.createColorMat(img.size(), color);
		
		// Apply color using the previous color image
		multiply(img, colorImg, opacity, mask);
		
		colorImg.release();
	}
	
	/**
	 * Blends two images using a "multiply" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize both images from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = img * blend
	 * 3 - Do the actual blending
	 * 
	 * Note that if both Mat objects are the same, blend Mat will be cloned for blending calculation, 
	 * but DON'T (!) forget to release the Mat!
	 * 
	 * Mask op values (0..1) have to be stored in a 8C1 Mat and must be of the same size as img.
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void multiply(Mat img, Mat blend, double opacity, Mat mask) {
		boolean cloned = false;
		
		// Same copy rule as colorBurn: img is overwritten in place, and only a copy made here is
		// released.
		if (img == blend) {
			blend = img.clone();
			// Set cloned flag
			cloned = true;
		}
		
		// Normalize light image
		img.convertTo(img, CvType.CV_32FC3);
		Core.divide(img, new Scalar(255, 255, 255), img);
		
		// Normalize blend image, if necessary
		tools.ensure32FC3(blend);
		
		// Multiply the two images
		Mat temp = new Mat(img.size(), CvType.CV_32FC3);
		// Both inputs are in 0..1, so the product never brightens, e.g. 0.8 * 0.5 = 0.4.
		Core.multiply(img, blend, temp);
		tools.addWeighted(img,  temp, opacity, mask);
		temp.release();
		
		// Un-normalize to use the 8C3 version of the image for final blending
		Core.multiply(img, new Scalar(255, 255, 255), img);
		// Re-cast src image to 8-bit 3-channel
		img.convertTo(img, CvType.CV_8UC3);
		
		if (cloned) {
			blend.release();
		}
	}
	
	/**
	 * Performs a plain, unaffected image blending (normal mode).
	 * Opacity will be used as ratio and mask as matte during calculation:
	 * img <- (1 - opacity) * img + opacity * blend, if mask is null
	 * opacity <- mask * opacity && img <- (1 - opacity) * img + opacity * blend, 
	 * if it's a matte Mat
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void normal(Mat img, Color blend, double opacity, Mat mask) {
		// Create an image "filled" with the given color
		Mat blendImg = tools.createColorMat(img.size(), blend);
		
		// Apply normal blending using the previous color image
		normal(img, blendImg, opacity, mask);
		
		blendImg.release(); blendImg = null;
	}
	
	// TODO make "opacity as opacity, not as percentage"
	/**
	 * Performs a plain, unaffected image blending (normal mode).
	 * Opacity will be used as percentage and mask as matte during calculation:
	 * img <- (1 - opacity) * img + opacity * blend, if mask is null
	 * opacity <- mask * opacity && img <- (1 - opacity) * img + opacity * blend, 
	 * if it's a matte Mat
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void normal(Mat img, Mat blend, double opacity, Mat mask) {
		tools.addWeighted(img, blend, opacity, mask);
	}
	
	/**
	 * Blends an image using a "overlay" composition mode.
	 * 
	 * @param img
	 * @param color
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void overlay(Mat img, Color color, double opacity, Mat mask) {
		Mat colorImg = tools.createColorMat(img.size(), color);
		
		overlay(img, colorImg, opacity, mask);
		
		colorImg.release();
	}
	
	/**
	 * Blends an image using a "overlay" composition mode.
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void overlay(Mat img, Mat blend, double opacity, Mat mask) {
		boolean cloned = false;
		
		// Same copy rule as colorBurn.
		if (img == blend) {
			blend = img.clone();
			// Set cloned flag
			cloned = true;
		}
		
		Mat temp;
		Mat temp1;
		
		// Mask applied in CV_8UC1
		Mat bwMat = CvTools.convertColorMode(img, Imgproc.COLOR_RGB2GRAY);
		bwMat.convertTo(bwMat, CvType.CV_8UC1);
		
		// Create the "mask" (O) of the image
		Mat over = new Mat(img.size(), CvType.CV_32FC1);
		// TOZERO_INV keeps gray values up to 127 and zeroes the rest.
		Imgproc.threshold(bwMat, over, 128 - 1, 1, Imgproc.THRESH_TOZERO_INV);
		// Dividing by itself turns every kept value into 1. Gray 0 gives 0/0, which OpenCV returns
		// as 0, so black pixels fall in neither mask; the dark-side formula would give 0 there
		// anyway.
		Core.divide(over, over, over);
		tools.tripleChannel(over);
		// The 0/1 values stay 8-bit until here; converting makes them usable as 32FC3 factors.
		over.convertTo(over, CvType.CV_32FC3);
		
		// Create the "mask" (1) of the image
		Mat under = new Mat(img.size(), CvType.CV_32FC1);
		// The complementary mask: 1 where gray is above 127, 0 elsewhere.
		Imgproc.threshold(bwMat, under, 128 - 1, 1, Imgproc.THRESH_TOZERO);
		Core.divide(under, under, under);
		tools.tripleChannel(under);
		under.convertTo(under, CvType.CV_32FC3);
		
		// Normalize light image
		img.convertTo(img, CvType.CV_32FC3);
		Core.divide(img, new Scalar(255, 255, 255), img);
		
		// Normalize blend image, if necessary
		tools.ensure32FC3(blend);
		
		Mat onesMat = tools.createOnesMat(img.size());
		
		Mat res0 = new Mat(img.size(), CvType.CV_32FC3);
		Mat res1 = new Mat(img.size(), CvType.CV_32FC3);
		Mat resF = new Mat(img.size(), CvType.CV_32FC3);
		
		{
			// 1 - blend = 2
			Core.multiply(blend, img, res0);
			// Dark side: 2 * img * blend, e.g. img 0.25 and blend 0.5 give 0.25.
			Core.multiply(res0, new Scalar(2, 2, 2), res0);
			// 2 - blend = 1
			temp = new Mat(img.size(), CvType.CV_32FC3);
			Core.subtract(onesMat, img, temp);
			temp1 = new Mat(img.size(), CvType.CV_32FC3);
			Core.subtract(onesMat, blend, temp1);
			Core.multiply(temp, temp1, res1);
			Core.multiply(res1, new Scalar(2, 2, 2), res1);
			// Light side: 1 - 2 * (1 - img) * (1 - blend), e.g. img 0.75 and blend 0.5 give 0.75.
			Core.subtract(onesMat, res1, res1);
			// 3 - Combine the stuff
			Core.multiply(res0, over, res0);
			Core.multiply(res1, under, res1);
			
			// The two masks never overlap, so no pixel takes both results.
			Core.add(res0, res1, resF);
		}

		
		tools.addWeighted(img,  resF, opacity, mask);
		
		bwMat.release();
		res0.release();
		temp.release();
		temp1.release();
		resF.release();
		onesMat.release();
		
		Core.multiply(img, new Scalar(255, 255, 255), img);
		// Re-cast src image to 8-bit 3-channel
		img.convertTo(img, CvType.CV_8UC3);
		
		if (cloned) {
			blend.release();
		}
	}
	
	/**
	 * Blends an image using a "screen" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize both images from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = 1 - (1 - img) * (1 - blend)
	 * 3 - Do the actual blending
	 * 
	 * Note that if both Mat objects are the same, blend Mat will be cloned for blending calculation, 
	 * but DON'T (!) forget to release the Mat!
	 * 
	 * Mask op values (0..1) have to be stored in a 8C1 Mat and must be of the same size as img.
	 * 
	 * @param img
	 * @param color
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void screen(Mat img, Color color, double opacity, Mat mask) {
		// Create an image "filled" with the given color
		Mat colorImg = tools.createColorMat(img.size(), color);
				
		// Apply color using the previous color image
		screen(img, colorImg, opacity, mask);
				
		colorImg.release();
	}
	
	/**
	 * Blends two images using a "screen" composition mode.
	 * 
	 * Processing pipeline:
	 * 1 - Normalize both images from 8-bit mode (0..255) to 32-f bit mode (0..1)
	 * 2 - Calculate: result = 1 - (1 - img) * (1 - blend)
	 * 3 - Do the actual blending
	 * 
	 * Note that if both Mat objects are the same, blend Mat will be cloned for blending calculation, 
	 * but DON'T (!) forget to release the Mat!
	 * 
	 * Mask op values (0..1) have to be stored in a 8C1 Mat and must be of the same size as img.
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void screen(Mat img, Mat blend, double opacity, Mat mask) {
		boolean cloned = false;
		
		// Same copy rule as colorBurn.
		if (img == blend) {
			blend = img.clone();
			// Set cloned flag
			cloned = true;
		}
		
		// Normalize light image
		img.convertTo(img, CvType.CV_32FC3);
		Core.divide(img, new Scalar(255, 255, 255), img);
		
		// Normalize blend image, if necessary
		tools.ensure32FC3(blend);
		
		Mat onesMat = tools.createOnesMat(img.size());
		
		Mat temp = new Mat(img.size(), CvType.CV_32FC3);
		Core.subtract(onesMat, img, temp);
		Mat temp1 = new Mat(img.size(), CvType.CV_32FC3);
		Core.subtract(onesMat, blend, temp1);
		Core.multiply(temp, temp1, temp);
		// result = 1 - (1 - img) * (1 - blend). It never darkens, e.g. 0.5 and 0.5 give 0.75.
		Core.subtract(onesMat, temp, temp);
		
		tools.addWeighted(img,  temp, opacity, mask);
		
		temp.release();
		temp1.release();
		onesMat.release();
		
		Core.multiply(img, new Scalar(255, 255, 255), img);
		// Re-cast src image to 8-bit 3-channel
		img.convertTo(img, CvType.CV_8UC3);
				
		if (cloned) {
			blend.release();
		}
	}
	
	// TODO move color part to an external "colorMat" instance which will be referenced for blending
	/**
	 * Blends an image using a "soft light" composition mode.
	 * 
	 * @param img
	 * @param color
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void softLight(Mat img, Color color, double opacity, Mat mask) {
		Mat colorImg = tools.createColorMat(img.size(), color);
		
		softLight(img, colorImg, opacity, mask);
		
		colorImg.release();
	}
	
	/**
	 * Blends an image using a "soft light" composition mode.
	 * 
	 * @param img
	 * @param blend
	 * @param opacity
	 * @param mask
	 * @deprecated
	 */
	@Deprecated
	public void softLight(Mat img, Mat blend, double opacity, Mat mask) {
		boolean cloned = false;
		
		// Same copy rule as colorBurn.
		if (img == blend) {
			blend = img.clone();
			// Set cloned flag
			cloned = true;
		}
		
		// Normalize light image
		img.convertTo(img, CvType.CV_32FC3);
		Core.divide(img, new Scalar(255, 255, 255), img);
		
		// Normalize blend image, if necessary
		tools.ensure32FC3(blend);
		
		Mat onesMat = tools.createOnesMat(img.size());
		
		Mat temp = new Mat(img.size(), CvType.CV_32FC3);
		Core.multiply(blend, new Scalar(2, 2, 2), temp);
		Core.subtract(onesMat, temp, temp);
		// temp = 1.0f - (2.0f * blend)
		
		Mat temp1 = new Mat(img.size(), CvType.CV_32FC3);
		Core.multiply(img, img, temp1);
		
		Mat temp2 = new Mat(img.size(), CvType.CV_32FC3);
		Core.multiply(img, blend, temp2);
		Core.multiply(temp2, new Scalar(2, 2, 2), temp2);
		// The copy holds 2 * img * blend before temp2 is reused for the second term.
		Mat temp3 = temp2.clone();
		Core.multiply(temp, temp1, temp2);
		// result = 2 * img * blend + img^2 * (1 - 2 * blend). With img 0.5, blend 0.5 gives 0.5,
		// blend 1 gives 0.75 and blend 0 gives 0.25.
		Core.add(temp3, temp2, temp3);
		
		tools.addWeighted(img,  temp3, opacity, mask);
		
		temp3.release();
		
		// Un-normalize to use the 8C3 version of the image for final blending
		Core.multiply(img, new Scalar(255, 255, 255), img);
		// Re-cast src image to 8-bit 3-channel
		img.convertTo(img, CvType.CV_8UC3);
		
		temp.release();
		temp1.release();
		temp2.release();
		onesMat.release();
		
		if (cloned) blend.release();
	}
	
}

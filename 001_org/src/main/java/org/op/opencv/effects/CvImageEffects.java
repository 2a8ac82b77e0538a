package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * CvImageEffects are "glued" OpenCV-based filter stacks
 */
public class CvImageEffects {
	
	private CvImageAdjustments adjustments = new CvImageAdjustments();
	private CvImageBlending blending = new CvImageBlending();
	private CvImageSegmentation segmentation = new CvImageSegmentation();

	// TODO re-evaluate name and design
	public void bw2(Mat img) {
		adjustments.channelMixBw(img, 0.8, 0.8, -0.6);
		// Vignette
		adjustments.vignette(img, 0.2);
	}
	
	// TODO [TBF] name
	public void desert(Mat img) {
		// Vignette
		adjustments.vignette(img, 0.4);
		// Colored overlay
		blending.colorBurn(img, Color.decode("#ff7c00"), 0.12, null);
	}
	
	// TODO [TBF] name
	public void fairy(Mat img) {
		// img serves as both base and layer; screen copies it first, so the image is screened with
		// its own original.
		blending.screen(img, img, 0.65, null);
		blending.softLight(img, Color.decode("#78fdff"), 0.4, null);
	}
	
	// TODO [TBF] name
	public void fog(Mat img) {
		// Brightness / Contrast
		adjustments.brightnessContrast(img, 0, 1.2);
		blending.hue(img, Color.decode("#3886a7"), 0.4, null);
		// Output levels
		adjustments.outLevels(img, 25, 220);
		// Saturation
		adjustments.saturation(img, -10);
		// Vignette
		adjustments.vignette(img, 0.3);
		// Color fill
		blending.normal(img, Color.decode("#b4cad4"), 0.3, null);
		// Brightness
		adjustments.brightnessContrast(img, 0, 1.05);
	}
	
	protected Mat gaussianBlur(Mat src) {
		// Always odd and at least 1, as GaussianBlur needs. Worked: 1000 x 800 gives 1000 / 125 =
		// 8, 8 / 2 = 4, 1 + 2 * 4 = 9. Under 250 px the kernel is 1.
		int kernelSize = 1 + 2 * ((Math.max(src.height(), src.width()) / 125) / 2);
		// src is left unchanged; the caller owns and releases the returned Mat.
		Mat masterpiece = new Mat(src.size(), src.type());
		Imgproc.GaussianBlur(src, masterpiece, new Size(kernelSize, kernelSize), 1, 0, Core.BORDER_REPLICATE);
		return masterpiece;
	}
	
	public void glow(Mat img) {
		// Soft light of the image over itself; softLight copies it first.
		blending.softLight(img, img, 0.8, null);
	}
	
	public void infrared(Mat img) {
		adjustments.channelMixBw(img, 0.3, 1.2, -0.5);
	}
	
	// TODO optimize
	// TODO [TBF] name
	public void insta1977(Mat img) {
		Mat masterpiece = new Mat(img.size(), img.type());
		// Split the image
		List<Mat> splitted = CvTools.getChannels(img);
		adjustments.outLevels(splitted.get(2), 90, 255);
		adjustments.outLevels(splitted.get(0), 45, 255);
		// The channels are merged into masterpiece, and img changes only when the result is copied
		// back below.
		Core.merge(splitted, masterpiece);
		CvTools.release(splitted);
		
		// Exposure - 25%
		adjustments.exposure(masterpiece, -0.25);
		
		// Light leak - red hue
		blending.hue(masterpiece, Color.decode("#FF0000"), 0.4, null);
		
		// Brightness +15 / Contrast +10
		adjustments.brightnessContrast(masterpiece, 15, 1.1);
		
		// Color balance...
		adjustments.colorBalance(masterpiece, 10, 0, -10);
		
		masterpiece.copyTo(img);
		masterpiece.release();
	}
	
	// TODO [TBF] name
	public void instaAmaro(Mat img) {
		// Brightness / Contrast - 20
		adjustments.brightnessContrast(img, 20, 1.1);
		// Normal leak (multiply) - honey
		blending.multiply(img, Color.decode("#f4eabd"), 0.7, null);
		// Special tone
		adjustments.outLevels(img, 90, 255);
		
		// Color balance...
		adjustments.colorBalance(img, 2, 3, -1);
		// Vignette
		adjustments.vignette(img, 0.5);
	}
	
	// TODO [TBF] name
	public void instaBrennan(Mat img) {
		// Brightness / Contrast - 25
		adjustments.brightnessContrast(img, 5, 1.25);
		// High light tone
		adjustments.levels(img, 7.0F, 110.0F, 250.0F);
		// Blend in
		blending.multiply(img, Color.decode("#eddd9e"), 0.5, null);
		
		// Tone
		adjustments.levels(img, 10.0F, 150.0F, 255.0F);
		
		// Vignette
		adjustments.vignette(img, 0.5);
		
		// Saturation
		adjustments.saturation(img, -8);
	}
	
	// TODO optimize
	// TODO [TBF] name
	public void instaHudson(Mat img) {
		Mat masterpiece = new Mat(img.size(), img.type());
		List<Mat> splitted = CvTools.getChannels(img);
		
		// Adjust blue levels
		adjustments.outLevels(splitted.get(0), 60, 255);
		adjustments.levels(splitted.get(0), 10.0F, 128.0F, 255.0F);
		Core.merge(splitted, masterpiece);
		CvTools.release(splitted);
		
		// Light leak - blue hue
		blending.hue(masterpiece, Color.decode("#0000BB"), 0.1, null);
		
		// Brightness / Contrast - 10
		adjustments.brightnessContrast(masterpiece, 0, 1.1);
		
		// Color Balance
		adjustments.colorBalance(masterpiece, 0, 5, 3);
		
		// Vignette
		adjustments.vignette(masterpiece, 0.4);
		
		masterpiece.copyTo(img);
		masterpiece.release();
	}
	
	// TODO optimize
	// TODO [TBF] name
	public void instaNashville(Mat img) {
		Mat masterpiece = new Mat(img.size(), img.type());
		List<Mat> splitted = CvTools.getChannels(img);
		
		// Adjust blue levels
		adjustments.outLevels(splitted.get(0), 80, 255);
		// Merge back to masterpiece
		Core.merge(splitted, masterpiece);
		CvTools.release(splitted);
		
		// Light leak - "mellow yellow"
		blending.multiply(masterpiece, Color.decode("#f6ddad"), 0.33, null);

		// Brightness +20 / Contrast -10
		adjustments.brightnessContrast(masterpiece, 20, 0.9);
		
		// Hue shift
		adjustments.hue(masterpiece, 8);
		
		// Color balance...
		adjustments.colorBalance(masterpiece, 3, 0, -3);
		
		masterpiece.copyTo(img);
		masterpiece.release();
	}
	
	// TODO [TBF] name
	public void steel(Mat img) {
		adjustments.channelMixBw(img, 0.8, 0.8, -0.6);
	
		Mat bwMat = CvTools.convertColorMode(img, Imgproc.COLOR_RGB2GRAY);
		// Gray at or above 120 gets no shadow mask and gray at or below 180 no highlight mask, so
		// mid-tones between them keep only the channel mix.
		Mat shadowMask = segmentation.getShadowsMask(bwMat, 120);
		Mat highlightMask = segmentation.getHighlightsMask(bwMat, 180);
		bwMat.release();
		
		// addWeighted scales, expands and releases the mask it receives, so each mask can serve
		// only one blend call.
		blending.overlay(img, Color.decode("#1d36d0"), 0.8, shadowMask);
		blending.overlay(img, Color.decode("#ffdb6e"), 0.7, highlightMask);
		
		shadowMask.release();
		highlightMask.release();
		
		adjustments.vignette(img, 0.2);
	}

	// TODO [TBF] name
	public void velvet(Mat img) {
		Mat bwMat = CvTools.convertColorMode(img, Imgproc.COLOR_RGB2GRAY);
		// Both masks split at 150, so each pixel is tinted by at most one of the two overlays.
		Mat shadowMask = segmentation.getShadowsMask(bwMat, 150);
		Mat highlightMask = segmentation.getHighlightsMask(bwMat, 150);
		bwMat.release();
		
		blending.overlay(img, Color.decode("#1d36d0"), 0.6, shadowMask);
		blending.overlay(img, Color.decode("#ff8a00"), 0.6, highlightMask);
		
		adjustments.colorTemp(img, 2, 1);
		
		shadowMask.release();
		highlightMask.release();
	}
}

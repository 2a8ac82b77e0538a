/*
 * Builds a fog look by stacking tonal and color adjustments on the image in place, then soft-light
 * blending a blurred copy taken before any adjustment.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectFog extends Effect {
	
	private static final Color fogColor = Color.decode("#b4cad4");
	private static final Color tintColor = Color.decode("#3886a7");

	@Override
	public void filter(Mat img) {
		// Cloned first so the soft-light layer keeps the original, unadjusted tones.
		Mat blurred = img.clone();
		blur(blurred);
		cvImgAdj.brightnessContrast(img, 0, 1.2);
		cvImgBlend.hue(img, tintColor, 0.4, null);
		cvImgAdj.outLevels(img, 25, 220);
		cvImgAdj.saturation(img, -10);
		cvImgAdj.vignette(img, 0.3);
		imgBlend.normal(img, fogColor, null, 0.3f, null);
        cvImgAdj.brightnessContrast(img, 0, 1.05);
		imgBlend.softLight(img, null, blurred, 0.4f, null);
		blurred.release();
	}

}

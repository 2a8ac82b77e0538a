/*
 * Brightens and adds contrast, then multiplies a fixed tint at 0.7 opacity. It lifts the output
 * floor to 70, nudges color balance and vignettes.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectSummer extends Effect {
	
	private static final Color summerColor = Color.decode("#f4eabd");

	@Override
	public void filter(Mat img) {
		cvImgAdj.brightnessContrast(img, 20, 1.1);
		imgBlend.multiply(img, summerColor, null, 0.7f, null);
		cvImgAdj.outLevels(img, 70, 255);
		cvImgAdj.colorBalance(img, 2, 3, -1);
        cvImgAdj.vignette(img, 0.5);
	}

	
}

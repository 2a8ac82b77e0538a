/*
 * Boosts contrast and remaps levels, then multiplies a fixed tint at half opacity. It remaps
 * levels a second time on the tinted result, then vignettes and slightly desaturates.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectSandblasted extends Effect {
	
	private static final Color sandColor = Color.decode("#eddd9e");

	@Override
	public void filter(Mat img) {
        cvImgAdj.brightnessContrast(img, 5, 1.25);
        cvImgAdj.levels(img, 7f, 110f, 250f);
        imgBlend.multiply(img, sandColor, null, 0.5f, null);
        cvImgAdj.levels(img, 10f, 150f, 255f);
        cvImgAdj.vignette(img, 0.5);
        cvImgAdj.saturation(img, -8);
	}

	
}

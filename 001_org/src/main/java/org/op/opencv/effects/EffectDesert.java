/*
 * Applies a 0.4 vignette in place, then color-burns the fixed orange over the whole image at 0.12
 * opacity.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectDesert extends Effect {

	private static final Color color = Color.decode("#ff7c00");
	
	@Override
	public void filter(Mat img) {
		// Vignette
		cvImgAdj.vignette(img, 0.4);
		// Colored overlay
		imgBlend.colorBurn(img, color, null, 0.12F, null);
	}

}

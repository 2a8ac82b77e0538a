/*
 * Overlays one tint through a shadow mask and another through a highlight mask, then adjusts color
 * temperature.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectVelvet extends Effect {

	private static final Color warmColor = Color.decode("#ff8a00");
	private static final Color coolColor = Color.decode("#1d36d0");

	@Override
	public void filter(Mat img) {
		// Both masks are measured on the untouched input, before either overlay changes it.
		float shadows[] = imgSeg.getShadowsMask(img, 90);
		float highlights[] = imgSeg.getHighlightsMask(img, 100);
		imgBlend.overlay(img, coolColor, null, 0.5f, shadows);
		imgBlend.overlay(img, warmColor, null, 0.4f, highlights);
		cvImgAdj.colorTemp(img, 2, 1);
	}

}

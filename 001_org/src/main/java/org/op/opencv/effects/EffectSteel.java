/*
 * Channel-mixes the image, then overlays one tint through a shadow mask (threshold 120) and
 * another through a highlight mask (threshold 180), ending with a light vignette.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectSteel extends Effect {

	private static final Color warmTone = Color.decode("#ffdb6e");
	private static final Color coolTone = Color.decode("#1d36d0");

	@Override
	public void filter(Mat img) {
        cvImgAdj.channelMixBw(img, 0.8, 0.8, -0.6);
		// Masks are taken after the channel mix so they follow its tones.
		float shadows[] = imgSeg.getShadowsMask(img, 120);
		float highlights[] = imgSeg.getHighlightsMask(img, 180);
		imgBlend.overlay(img, coolTone, null, 0.8f, shadows);
		imgBlend.overlay(img, warmTone, null, 0.7f, highlights);
        cvImgAdj.vignette(img, 0.2);
	}

}

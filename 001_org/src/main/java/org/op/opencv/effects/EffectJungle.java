/*
 * Darkens the edges, then overlays one tint weighted toward shadows and another toward highlights,
 * and finishes with temperature and saturation changes.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectJungle extends Effect {
	
	private static final Color highlightTint = Color.decode("#ffb400");
	private static final Color shadowTint = Color.decode("#0b9d27");

	@Override
	public void filter(Mat img) {

        cvImgAdj.vignette(img, 0.6);
			
		// Both masks come from the vignetted image before either overlay, so the second tint's
		// mask ignores the first tint.
		float shadows[] = imgSeg.getShadowsMask(img, 120);
		float highlights[] = imgSeg.getHighlightsMask(img, 120);

		imgBlend.overlay(img, shadowTint, null, 0.8f, shadows);
		imgBlend.overlay(img, highlightTint, null, 0.4f, highlights);

		cvImgAdj.colorTemp(img, 4, -1);
		cvImgAdj.saturation(img, 10);
		
	}

}

/*
 * Screens the image onto itself at 0.65 opacity, then soft-lights the fixed color over that
 * screened result at 0.4.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.opencv.core.Mat;

public class EffectFairy extends Effect {

	private static final Color color = Color.decode("#78fdff");
	
	@Override
	public void filter(Mat img) {
		imgBlend.screen(img, null, img, 0.65F, null);
		imgBlend.softLight(img, color, null, 0.4F, null);
	}

}

/*
 * Soft-light blends the image onto itself at 0.8 opacity, in place.
 */
package org.op.opencv.effects;

import org.opencv.core.Mat;

public class EffectGlow extends Effect {

	@Override
	public void filter(Mat img) {
		imgBlend.softLight(img, null, img, 0.8f, null);
	}

}

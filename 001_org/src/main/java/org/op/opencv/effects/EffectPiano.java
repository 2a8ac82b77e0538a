/*
 * Channel-mixes the image, then overlays a copy taken beforehand at 0.4 opacity, so the pre-mix
 * pixels show through.
 */
package org.op.opencv.effects;

import org.opencv.core.Mat;

public class EffectPiano extends Effect {

	@Override
	public void filter(Mat img) {

		Mat src = img.clone();
		cvImgAdj.channelMixBw(img, -0.3, 1.7, -0.3);
		imgBlend.overlay(img, null, src, 0.4f, null);
		src.release();
		
	}

}

/*
 * Applies a single channel mix with weights 0.3, 0.9 and -0.2, in place.
 */
package org.op.opencv.effects;

import org.opencv.core.Mat;

public class EffectMono1 extends Effect {

	@Override
	public void filter(Mat img) {

		cvImgAdj.channelMixBw(img, 0.3, 0.9, -0.2);
		
	}
	
}

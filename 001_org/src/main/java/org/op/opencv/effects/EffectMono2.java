/*
 * Channel-mixes with weights 0.3, -0.7 and 1.5, lifts output levels from 25, then vignettes
 * lightly.
 */
package org.op.opencv.effects;

import org.opencv.core.Mat;

public class EffectMono2 extends Effect {

	@Override
	public void filter(Mat img) {

		cvImgAdj.channelMixBw(img, 0.3, -0.7, 1.5);
		cvImgAdj.outLevels(img, 25, 255);
		cvImgAdj.vignette(img, 0.2);
		
	}
	
}

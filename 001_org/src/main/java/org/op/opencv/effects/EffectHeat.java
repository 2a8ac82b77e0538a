/*
 * Lifts the floor of channels 2 and 0 separately, then recombines them into a new Mat. That result
 * is toned and copied back over the input.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class EffectHeat extends Effect {

	private static final Color heatColor = Color.decode("#FF0000");

	@Override
	public void filter(Mat img) {
		Mat dst = new Mat(img.size(), img.type());
		List<Mat> channels = CvTools.getChannels(img);
		cvImgAdj.outLevels(channels.get(2), 90, 255);
		cvImgAdj.outLevels(channels.get(0), 45, 255);
		Core.merge(channels, dst);
		// The channel Mats hold native memory and are not read again once merged.
		CvTools.release(channels);
		cvImgAdj.exposure(dst, -0.25);
		cvImgBlend.hue(dst, heatColor, 0.4, null);
		cvImgAdj.brightnessContrast(dst, 15, 1.1);
        cvImgAdj.colorBalance(dst, 10 , 0, -10);
		// Copying into img leaves the result in the caller's own Mat.
		dst.copyTo(img);
		dst.release();
	}

}

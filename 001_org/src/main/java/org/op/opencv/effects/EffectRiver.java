/*
 * Reshapes channel 0 with output levels and then input levels, and recombines the channels into a
 * new Mat. Tint, contrast, balance and vignette are applied there, and the result is copied back.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class EffectRiver extends Effect {
	
	private static final Color riverColor = Color.decode("#0000BB");

	@Override
	public void filter(Mat img) {
		Mat dst = new Mat(img.size(), img.type());
		List<Mat> channels = CvTools.getChannels(img);
		cvImgAdj.outLevels(channels.get(0), 60, 255);
		cvImgAdj.levels(channels.get(0), 10f, 128f, 255f);
		Core.merge(channels, dst);
		CvTools.release(channels);
		cvImgBlend.hue(dst, riverColor, 0.1, null);
		cvImgAdj.brightnessContrast(dst, 0, 1.1);
		cvImgAdj.colorBalance(dst, 0, 5, 3);
		cvImgAdj.vignette(dst, 0.4);
		// Copying into img leaves the result in the caller's own Mat.
		dst.copyTo(img);
		dst.release();
	}

}

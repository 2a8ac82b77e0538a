package org.op.opencv.effects;

import java.awt.Color;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class EffectDust extends Effect {

	private static final Color color = Color.decode("#f6ddad");
	
	@Override
	public void filter(Mat img) {
		// TODO optimize
		Mat masterpiece = new Mat(img.size(), img.type());
		
		// Adjust blue levels
		List<Mat> splitted = CvTools.getChannels(img);
		// Channel 0 is blue in OpenCV's BGR order.
		cvImgAdj.outLevels(splitted.get(0), 80, 255);
		// Merge back to masterpiece
		Core.merge(splitted, masterpiece);
		CvTools.release(splitted);
		// Light leak - "mellow yellow"
		imgBlend.multiply(masterpiece, color, null, 0.33F, null);
		
		// Brightness +20 / Contrast -10
		cvImgAdj.brightnessContrast(masterpiece, 20, 0.9);
		// Hue shift
		cvImgAdj.hue(masterpiece, 8);
		// Color balance...
		cvImgAdj.colorBalance(masterpiece, 3, 0, -3);
		// Only here does img receive the result; masterpiece is released afterwards.
		masterpiece.copyTo(img);
		masterpiece.release();
	}

}

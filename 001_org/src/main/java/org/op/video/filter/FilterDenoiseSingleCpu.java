/*
 * Denoises a single frame on the CPU. The frame is converted to Lab, a bilateral filter is run on
 * the L channel only, and the result is converted back to BGR. The radius comes from the strength,
 * is scaled to the frame width, and sets both the filter diameter and its sigmas. The two-argument
 * method returns a new mat and releases the mat it is given.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * FilterDenoiseSingleCpu - bilateral filter on the lightness channel of a single frame
 */
public class FilterDenoiseSingleCpu extends FilterDenoise{
	private int radius;
	/**
	 * @param strength
	 */
	public FilterDenoiseSingleCpu(final double strength) {
		// The radius is always odd: strength 1.5 gives 9, then 9/2 = 4, 4<<1 = 8, plus 1 = 9.
		radius = ((int)(strength*6.0)/2<<1)+1;
	}	
	@Override
	public void denoise(final Image2Process pipe) {
		if (!pipe.getJobParts().jpNoise.isEnabled()) {
			return;
		}
		long totalTime = System.currentTimeMillis();
		pipe.setMat(denoise(pipe.getMat(), pipe));
		totalTime = System.currentTimeMillis() - totalTime;
		pipe.setComputingTime(COMPUTINGTIME, totalTime);
	}
	
	public Mat denoise(final Mat mat, final Image2Process pipe) {
		int radiusS = getScaledRadius(radius,pipe);
		mat.clone();

		// Radius, odd, between 1 and 100
		int r = (radiusS/2<<1)+1;
		r = Math.max(1, r);
		r = Math.min(100, r);

		Mat img = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2Lab);
		// The input mat is released here, so callers must not use it after this call.
		mat.release();
		
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(img, channels);
		Mat sChannel = channels.get(0);
		Mat dst = new Mat();
		// Both sigmas are half the radius with a floor of 3; r = 9 gives max(3, 4) = 4.
		int colorValue = Math.max(3,r/2);
		// The filter diameter is capped at 21 regardless of the radius.
		Imgproc.bilateralFilter(sChannel, dst, Math.min(r, 21), colorValue,colorValue);
		channels.remove(sChannel);
		channels.add(0, dst);
		Core.merge(channels, img);
		Mat out = CvTools.convertColorMode(img, Imgproc.COLOR_Lab2BGR);
		// release memory
		img.release();
		sChannel.release();
		dst.release();
		return out;
	}
	@Override
	public boolean isAsync() {
		return false;
	}
	@Override
	public void setStrength(final double noiseStrength) {
		radius = ((int)(noiseStrength*6.0)/2<<1)+1;
	}
}

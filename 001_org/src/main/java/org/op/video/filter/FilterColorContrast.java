/*
 * Adjusts a frame's color when the color job part is enabled. Temperature and tint are applied
 * first. Exposure, saturation and levels then run in HSV space: the S channel is scaled, the V
 * channel's histogram is stretched, and the merged image is converted back to BGR and stored on
 * the frame. Any exception is logged, and the frame keeps the mat it held when the exception was
 * thrown.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterColorContrast implements IFilter {
	/**
	 * Holds the per-channel saturation scaling and levels stretch used in the HSV pass.
	 */
	private HistogramStretch histogramStretch = new HistogramStretchJavaCompute();
	private CvImageAdjustments adjustments = new CvImageAdjustments(); 
			
	/**
	 * The label is looked up once, when the class loads, and is shared by all instances.
	 */
	private static final String computingTimeLabel = JavaApplication
			.getLabel("ctcolor");

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	/* (non-Javadoc)
	 * @see org.op.video.filter.IFilter#process(org.op.video.processor.Image2Process)
	 */
	@Override
	public void process(Image2Process image2Process) {
		if (!image2Process.getJobParts().jpColor.isEnabled()) {
			return;
		}
		try {
			JobPartColor jp = image2Process.getJobParts().jpColor;
			// Only the case where both are zero is skipped; if either one is nonzero, colorTemp
			// runs with both values.
			if(!(jp.getTemp() == 0 && jp.getTint() == 0)){
				int tint = jp.getTint();
				int temp = jp.getTemp();
				Mat mat = image2Process.getMat();
				adjustments.colorTemp(mat, temp, tint);
				image2Process.setMat(mat);
			}
			RandomError.exception(0);
			Image2Process image2 = (Image2Process) RandomError.makeNull(image2Process, 0);
			jp = image2.getJobParts().jpColor;
			// These are the values that leave the image unchanged: saturation 1, levels 0, 0.5 and
			// 1.0, and exposure 0. Any other value runs the whole pass below, including exposure.
			if (jp.getSaturation() != 1 || jp.getLevelsLow() != 0
					|| jp.getLevelsMid() != 0.5 || jp.getLevelsHigh() != 1.0
					|| jp.getExposure() != 0) {
				Mat mat = image2.getMat();
				adjustments.exposure(mat, jp.getExposure());
				Mat image = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2HSV);
				List<Mat> channels = new ArrayList<Mat>();
				// After a BGR to HSV conversion, OpenCV's channel order is H, S, V, so index 1 is
				// saturation and index 2 is value.
				Core.split(image, channels);
				Mat sChannel = channels.get(1);
				histogramStretch.multiply(sChannel,jp.getSaturation() );

				Mat vChannel = channels.get(2);
				histogramStretch.stretchHistogram(vChannel, image2.getJob(), jp);

				Core.merge(channels, image);

				Mat img = CvTools.convertColorMode(image, Imgproc.COLOR_HSV2BGR);
				// The HSV image and its split channels are intermediates; only the converted BGR
				// result is kept on the frame.
				image.release();
				sChannel.release();
				vChannel.release();
				image2.setMat(img);
			}
		} catch (Exception exc) {
			JavaApplication.log(exc);
		}
	}

	@Override
	public void setJob(Job job) {
	}

}

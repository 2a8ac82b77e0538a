/*
 * Reduces brightness flicker in one frame by comparing its luma image with the luma images of
 * neighbouring frames, all taken from the per-instance exposure array that setJob replaces.
 * Neighbour pixels within the threshold of the current frame are averaged per pixel. The current
 * frame's deviation from that average is treated as noise, stretched to the frame size, blurred,
 * and subtracted from the value channel of an HSV copy, which is then written back as BGR.
 * Exceptions are logged, not rethrown.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.analyzer.ExposureDifference;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@Deprecated
public class FilterFlicker implements IFilter {
	public final static String	COMPUTINGTIME			= JavaApplication.getLabel("ctflicker");				//$NON-NLS-1$
	/**
	 * Indexed by frame index: process reads entry imgNr and its window neighbours.
	 */
	private ExposureDifference[] exposureDifferences	= new ExposureDifference[0];
	
	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}
	
	@Override
	public void process(Image2Process img) {
		if ( !img.getJobParts().jpFlicker.isEnabled() ) return;
		int imgNr = img.getIndex();
		Mat mat = img.getMat();
		Job job = img.getJob();
		try {
			JobPartFlicker jobFlickerPart = job.getJobParts().jpFlicker;
			
			int flickerWindow = jobFlickerPart.getWindow();
			
			int threshold = jobFlickerPart.getThreshold();
			
			// Cloned because the in-place float conversion below would otherwise change the stored
			// luma image.
			Mat gray0 = exposureDifferences[imgNr].getLumaImg().clone();
			
			Mat f_gray0 = gray0;
			gray0.convertTo(f_gray0, CvType.CV_32FC1);
			
			Mat mask_accu = new Mat(gray0.size(), CvType.CV_32FC1); // Contains the mask covering the actual gray with the multi-frame averaged in max (255). mask[0..255 0..1]//
			mask_accu.setTo(new Scalar(0));
			
			Mat avg_frame_high = new Mat(gray0.size(), CvType.CV_32FC1); // Contains the average gray over multiple frames 0..255//
			avg_frame_high.setTo(new Scalar(0)); // reset all entries //
			
			FilterFlickerMultiFramesSync flickerSync = new FilterFlickerMultiFramesSync(null);
			
			// The window is clipped at 0 here and at the array end by the break, so with window 2
			// and imgNr 1 it visits frames 0 to 3. The current frame lies in that range and always
			// matches itself, so for a non-negative threshold every count is at least 1 before the
			// division.
			for ( int frame = Math.max(0, imgNr - flickerWindow); frame <= imgNr + flickerWindow; frame++ ) {
				if ( frame >= exposureDifferences.length ) {
					break;
				}
				// Cloned because countThreshold zeroes the non-matching pixels of the Mat it is
				// given.
				Mat gray1 = exposureDifferences[frame].getLumaImg().clone();
				Mat f_gray1 = gray1;
				gray1.convertTo(f_gray1, CvType.CV_32FC1);
				
				flickerSync.countThreshold(f_gray1, gray0, threshold, mask_accu); // update mask (counts how often a pixel fits onto gray) //
				Core.add(avg_frame_high, f_gray1, avg_frame_high); // pixel whise sum //
				f_gray1.release();
			}
			
			// Pixels zeroed by countThreshold add nothing to the sum, so this is the mean over
			// only the frames that matched.
			Core.divide(avg_frame_high, mask_accu, avg_frame_high); // Pixel whise average //
			Mat f_noise = new Mat(gray0.size(), CvType.CV_32FC1);
			Core.subtract(gray0, avg_frame_high, f_noise); // Residdual Noise //
			Core.divide(mask_accu, mask_accu, mask_accu); // now it contains the weighting function so that a poorly covered superpixel (counts smaller) has less weight, is this required ?//
			Core.multiply(f_noise, mask_accu, f_noise);
			
			// Nearest-neighbour stretching of the noise map to the frame's size leaves blocky
			// edges, which the 9x9 box blur then smooths.
			Imgproc.resize(f_noise, f_noise, mat.size(), 0, 0, Imgproc.INTER_NEAREST);
			
			Imgproc.blur(f_noise, f_noise, new Size(9, 9));
			
			Mat mat_yuv = new Mat(); // 8 bit ! //
			mat_yuv = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2HSV);
			List<Mat> mats_yuv = new ArrayList<Mat>();
			Core.split(mat_yuv, mats_yuv);
			// Channel 2 of HSV is the value (brightness) channel, the only one corrected.
			Mat y = mats_yuv.get(2);
			// f_y is the same object as the list entry, so the conversions and subtraction below
			// change the channel that merge reads back.
			Mat f_y = y;
			y.convertTo(f_y, CvType.CV_32FC1);
			
			Core.subtract(f_y, f_noise, f_y);
			f_y.convertTo(f_y, CvType.CV_8UC1);
			Core.merge(mats_yuv, mat_yuv);
			Mat dsFrameBGR = CvTools.convertColorMode(mat_yuv, Imgproc.COLOR_HSV2BGR);
			
			dsFrameBGR.copyTo(mat);
			dsFrameBGR.release();
			mat_yuv.release();
			avg_frame_high.release();
			f_noise.release();
			gray0.release();
			mask_accu.release();
			for ( Mat res : mats_yuv )
				res.release();
		} catch ( Exception ex ) {
			JavaApplication.log(ex);
		}
	}
	
	@Override
	public void setJob(Job job) {
		try {
			List<ExposureDifference> ldiffs;
			ldiffs = new ArrayList<ExposureDifference>();
			int size = ldiffs.size();
			exposureDifferences = new ExposureDifference[size];
			ldiffs.toArray(exposureDifferences);
		} catch ( Exception ex ) {
			exposureDifferences = new ExposureDifference[0];
		}
	}
}

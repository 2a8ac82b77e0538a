/*
 * Denoises a frame's lightness on the CPU using neighbouring frames. Each incoming frame's L
 * channel (from Lab) goes into a shared queue. From the fourth frame on, and while input is still
 * arriving, a batch job on the single batch thread waits for seven queued channels and denoises
 * with OpenCV's multi-frame non-local means. It then writes the result back as the frame's L
 * channel, hands the frame to the out queue and drops the oldest channel. The caller is held back
 * while more than seven channels are queued.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.opencv.CvTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class FilterDenoiseMultiCpu extends FilterDenoise {
	/**
	 * Sliding window of L channels shared by the caller thread and the batch thread.
	 */
	private ConcurrentLinkedQueue<Mat> frameQueue = new ConcurrentLinkedQueue<Mat>();
	private final FilterNoiseMultiFrames noiseFrames;
	private int radius;
	
	/**
	 * @param strength
	 * @param noiseFrames FilterNoiseMultiFrames
	 */
	public FilterDenoiseMultiCpu(final double strength, final FilterNoiseMultiFrames noiseFrames) {
		super();
		// The radius is always odd: strength 2.5 gives (int)7.5 = 7, then 7/2 = 3, 3<<1 = 6, plus
		// 1 = 7.
		radius = ((int) (strength * 3.0) / 2 << 1) + 1;
		this.noiseFrames = noiseFrames;
	}

	@Override
	public void denoise(final Image2Process image2Process) {
		
		// With noise disabled, the frame still has to reach the out queue or it would be lost from
		// the stream.
		if (!image2Process.getJobParts().jpNoise.isEnabled()) {
			noiseFrames.addToOutQueue(image2Process);
			return;
		}
		
		Mat img = image2Process.getMat();
		img = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2Lab);
		
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(img, channels);
		Mat sChannel = channels.get(0);
		frameQueue.add(sChannel);
		
		// the first frames and frames after the input queue is done are passed on unchanged
		if(image2Process.getIndex()<3 || noiseFrames.isInQueueProcessed()){
			noiseFrames.addToOutQueue(image2Process);
		}else{
			getBatchExecutor().execute(new Runnable() {
				public void run() {
					processBatch(image2Process);
				};
			});			
		}
		// backpressure - wait until the queue drains
		while(frameQueue.size()>7){
			ThreadTools.sleep();
		}
	}

	/**
	 * Synchronized, so batches run one at a time even if more than one thread calls in.
	 */
	private synchronized void processBatch(Image2Process image2Process) {
		if (noiseFrames.isCancelled()) {
			return;
		}
		// Waits for a full window of seven, but gives up on cancel or once the input queue is
		// processed.
		while(frameQueue.size()<7 && !noiseFrames.isCancelled() && !noiseFrames.isInQueueProcessed()){
			ThreadTools.sleep();
		}
		// A short window at the end of the input passes the frame on undenoised.
		if (frameQueue.size()<7) {
			noiseFrames.addToOutQueue(image2Process);
			return;
		}
		List<Mat> frames = new ArrayList<Mat>();
		frames.addAll(frameQueue);
		List<Mat> mats = new ArrayList<Mat>();
		for(int i = 0; i<7;i++){
			mats.add(frames.get(i));
		}
		Mat img = image2Process.getMat();
		Mat dst = new Mat();
		// The scaled radius is clamped to 3..13 and used as the search window size.
		int radiusS = Math.min(13, Math.max(3, getScaledRadius(radius,image2Process)));
		
		// Denoises frame index 3, the middle of the seven, with template window 7 and filter
		// strength 200.
		Photo.fastNlMeansDenoisingMulti(mats, dst, 3, mats.size(), 200, 7, radiusS);
		
		Mat lab = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2Lab);
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(lab, channels);
		// Swaps the original L channel for the denoised one and keeps a and b from this frame.
		channels.remove(0);
		channels.add(0, dst);
		Core.merge(channels, lab);
		img = CvTools.convertColorMode(lab, Imgproc.COLOR_Lab2BGR);
		
		// release memory
		lab.release();
		dst.release();
		
		image2Process.setMat(img);
		noiseFrames.addToOutQueue(image2Process);
		// Removing the head advances the window by one frame per processed frame.
		frameQueue.poll();
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public void setStrength(final double noiseStrength) {
		radius = ((int) (noiseStrength * 3.0) / 2 << 1) + 1;
	}
}

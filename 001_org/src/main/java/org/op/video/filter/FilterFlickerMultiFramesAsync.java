/*
 * Pipeline stage that removes flicker using a sliding window of 2*window+1 reduced gray frames.
 * process runs on the stage thread: it appends a gray copy of each enabled frame to frameQueue,
 * passes early frames straight on, and hands later frames to a single-thread inner executor.
 * There, filterQueuedFrame waits for a full window, corrects the frame and emits it. Each emitted
 * frame polls and releases the oldest gray copy, so frameQueue slides forward. finishedAdding
 * drains the inner executor before the base class finishes.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.opencv.CvTools;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterFlickerMultiFramesAsync extends QueueProcessor {
	/**
	 * Shared by both threads: process appends to the tail while the inner task reads the queue and
	 * removes the head.
	 */
	private ConcurrentLinkedQueue<Mat>	frameQueue	= new ConcurrentLinkedQueue<Mat>();
	/**
	 * Set only by the first frame, so later changes to the window setting are ignored.
	 */
	private int							window		= -1;
	
	public FilterFlickerMultiFramesAsync(OrderedQueue myQueue) {
		super(myQueue);
	}
	
	/**
	 * Counts, per pixel, the frames within threshold of weightMat, and zeroes the other pixels of
	 * values in place. The inverted threshold maps a difference at or below threshold to 255 and a
	 * larger one to 0. Dividing the mask by itself gives 1 or 0, because OpenCV yields 0 on
	 * division by zero. For example, with threshold 10 and reference 105, a value of 100
	 * (difference 5) adds 1 and is kept, while a value of 140 adds nothing and becomes 0.
	 */
	public void countThreshold(Mat values, Mat weightMat, int threshold, Mat counts) {
		Mat dif = new Mat(values.size(), CvType.CV_8UC1);
		Mat msk = new Mat(values.size(), CvType.CV_8UC1);
		Core.absdiff(values, weightMat, dif);
		dif.convertTo(dif, CvType.CV_8UC1);
		Imgproc.threshold(dif, msk, threshold, 255.0, Imgproc.THRESH_BINARY_INV); // top pixel threshold (255) pos/neg //
		Core.divide(msk, msk, msk);
		msk.convertTo(msk, CvType.CV_32FC1);
		Core.add(msk, counts, counts);
		Core.multiply(msk, values, values);
		msk.release();
		dif.release();
	}
	
	@Override
	protected void finishProcessing() {
	}

	@Override
	public void finishedAdding() {
		// let the frames still waiting in the inner executor reach the out queue first
		try {
			// An empty task is submitted under the executor name used in process and waited for,
			// so that queued filter tasks ahead of it finish first.
			NpThreadPool.getInstance().getExecutor(this.getClass().getName() + "_innerprocess_" + this.hashCode(), 1).submit(() -> {}).get(); //$NON-NLS-1$
		} catch (Exception e) {
			// interrupted: the pipeline is cancelled
		}
		super.finishedAdding();
	}
	
	@Override
	protected int getNrOfThreads() {
		return 1;
	}
	
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	
	/**
	 * synchronized, so only one frame is filtered at a time. The wait ends on a full window, on
	 * cancellation, once all input is processed, or when ThreadTools.sleep returns false.
	 */
	final synchronized void filterQueuedFrame(Image2Process img) {
		if ( isCancelled() ) return;
		
		while ( // Wait till queue is filled //
		frameQueue.size() < 2 * window + 1 && !isCancelled() && !isInQueueProcessed() && ThreadTools.sleep() ) {
		}
		long startProc = System.currentTimeMillis();
		
		// Fewer than a full window can remain only when the wait ended for another reason. In that
		// case the frame goes out unfiltered and one gray copy is dropped.
		if ( frameQueue.size() < 2 * window + 1 ) {
			if ( frameQueue.size() > 0 ) {
				frameQueue.poll().release(); // releases memmory //
				addToOutQueue(img); // No filtering for the first few images //
			}
		} else {
			JobPartFlicker jpFlicker = img.getJobParts().jpFlicker;
			
			List<Mat> synchFrames = new ArrayList<Mat>();
			synchFrames.addAll(frameQueue);
			// min keeps sync at the oldest 2*window+1 copies even if process queued more. With
			// window 2, sync[2] is the centre of five copies and serves as the reference.
			Mat[] sync = new Mat[Math.min(2 * window + 1, frameQueue.size())];
			for ( int i = 0; i < sync.length; i++ ) {
				sync[i] = synchFrames.get(i);
			}
			
			int threshold = jpFlicker.getThreshold();
			Mat f_gray0 = sync[window].clone();
			Mat mask_accu = new Mat(f_gray0.size(), CvType.CV_32FC1);
			mask_accu.setTo(new Scalar(0));
			Mat avg_frame_high = new Mat(f_gray0.size(), CvType.CV_32FC1);
			avg_frame_high.setTo(new Scalar(0)); // reset all entries //
			
			for ( int frame = 0; frame < sync.length; frame++ ) {
				// Cloned because countThreshold zeroes the non-matching pixels of its input. The
				// queued copies are already float, from process.
				Mat f_gray1 = sync[frame].clone();
				countThreshold(f_gray1, f_gray0, threshold, mask_accu); // update mask (counts how often a pixel fits onto gray) //
				Core.add(avg_frame_high, f_gray1, avg_frame_high); // pixel whise sum //
				f_gray1.release();
			}
			Core.divide(avg_frame_high, mask_accu, avg_frame_high); // Pixel whise average //
			Mat f_noise = new Mat(f_gray0.size(), CvType.CV_32FC1);
			Core.subtract(f_gray0, avg_frame_high, f_noise); // Residdual Noise //
			Core.divide(mask_accu, mask_accu, mask_accu); // now it contains the weighting function so that a poorly covered superpixel (counts smaller) has less weight, is this required ?//
			Core.multiply(f_noise, mask_accu, f_noise);
			
			Imgproc.resize(f_noise, f_noise, img.getMat().size(), 0, 0, Imgproc.INTER_NEAREST);
			
			Imgproc.blur(f_noise, f_noise, new Size(9, 9));
			
			Mat mat_yuv = new Mat(); // 8 bit ! //
			mat_yuv = CvTools.convertColorMode(img.getMat(), Imgproc.COLOR_BGR2HSV);
			List<Mat> mats_yuv = new ArrayList<Mat>();
			Core.split(mat_yuv, mats_yuv);
			Mat y = mats_yuv.get(2);
			Mat f_y = y;
			y.convertTo(f_y, CvType.CV_32FC1);
			
			Core.subtract(f_y, f_noise, f_y);
			f_y.convertTo(f_y, CvType.CV_8UC1);
			Core.merge(mats_yuv, mat_yuv);
			Mat dsFrameBGR = CvTools.convertColorMode(mat_yuv, Imgproc.COLOR_HSV2BGR);
			
			dsFrameBGR.copyTo(img.getMat());
			dsFrameBGR.release();
			mat_yuv.release();
			avg_frame_high.release();
			f_noise.release();
			f_gray0.release();
			mask_accu.release();
			for ( Mat res : mats_yuv )
				res.release();
			// Dropping the oldest copy moves the window on by one frame for the next call.
			frameQueue.poll().release();
			addToOutQueue(img);
		}
		long endProc = System.currentTimeMillis();
		img.setComputingTime(FilterFlicker.COMPUTINGTIME, endProc - startProc);
		
	}
	
	public boolean isInQueueProcessed() {
		return isInQueueProcessed;
	}
	
	@Override
	protected boolean process(QueueElement element) {
		Image2Process img = (Image2Process) element;
		
		int newWindow = img.getJobParts().jpFlicker.getWindow();
		if ( window < 0 ) {
			this.window = newWindow;
		}
		
		if ( !img.getJobParts().jpFlicker.isEnabled() ) {
			addToOutQueue(img);
			return true;
		}
		int win = 1 + 2 * this.window;
		final Image2Process fimg = img;
		
		Mat mat = img.getMat();
		Mat orig = mat;
		// The gray copy keeps a quarter of the width and height, so a 1920x1080 frame yields
		// 480x270.
		mat = CvTools.convertColorMode(mat, Imgproc.COLOR_RGB2GRAY);
		int width = orig.width();
		int height = orig.height();
		mat = CvTools.resize(mat, new Size(width / 4, height / 4));
		Size gaussSize = new Size(7, 7);
		// The blur kernel grows with source width: 3x3 up to 640, 5x5 up to 1920, 7x7 above that.
		if ( width <= 1920 ) gaussSize = new Size(5, 5);
		if ( width <= 640 ) gaussSize = new Size(3, 3);
		Imgproc.GaussianBlur(mat, mat, gaussSize, 1.0);
		mat.convertTo(mat, CvType.CV_32FC1);
		frameQueue.add(mat);
													
		// Frames before index window cannot be centred yet and go straight out. Once all input has
		// been processed, frames are also passed on instead of being scheduled.
		if ( img.getIndex() >= this.window && !isInQueueProcessed() ) {
			NpThreadPool.getInstance().getExecutor(this.getClass().getName() + "_innerprocess_" + this.hashCode(), 1) //$NON-NLS-1$
					.execute(new Runnable() {
						@Override
						public final void run() {
							filterQueuedFrame(fimg);
						}
					});
		} else {
			addToOutQueue(img);
		}
		// Wait a bounded time while more frames are queued than the window holds //
		int waitsLeft = 100;
		// Bounded to 100 sleeps so a slow inner task cannot hold this thread indefinitely.
		while ( frameQueue.size() > win && waitsLeft > 0 ) {
			ThreadTools.sleep();
			waitsLeft--;
		}
		waitTillCanAdd();
		return true;
	}
}

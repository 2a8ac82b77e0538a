/*
 * Older flicker-removal stage that delays frames on its own thread instead of using a second one.
 * process keeps the last 2*window+1 frames in pendingFrames, each carrying a quarter-size gray
 * copy as metadata. When the list is full, process filters the centre frame with filterFrame and
 * drops the oldest, so filtered frames leave window frames late. isFiltering, skipFrames and
 * lastOutIndex follow the flicker setting being switched on and off. When it is switched off, and
 * at the end of a filtering run, flushQueue sends the held frames that have not gone out yet,
 * unfiltered.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.opencv.CvTools;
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

@Deprecated
public class FilterFlickerMultiFramesSync extends QueueProcessor {
	/**
	 * Held frames in arrival order, at most 2*window+1 of them after each process call.
	 */
	private CopyOnWriteArrayList<Image2Process>	pendingFrames		= new CopyOnWriteArrayList<Image2Process>();
	protected int								window				= -1;
	protected boolean							isUpdateJpsEveryTime= false;
	protected boolean							isFiltering			= false;
	private int									skipFrames			= 0;
	/**
	 * Index of the last frame handed on; flushQueue sends only frames after it.
	 */
	private volatile int						lastOutIndex		= -1;
												
	public FilterFlickerMultiFramesSync(OrderedQueue myQueue) {
		super(myQueue);
	}
	
	@Override
	public boolean addToOutQueue(QueueElement queueElement) {
		lastOutIndex = queueElement.getIndex();
		return super.addToOutQueue(queueElement);
	}
	
	@Override
	public void cancel(Exception e) {
		// Drops the held frames so none is sent after cancellation.
		pendingFrames.clear();
		super.cancel(e);
	}
	
	/**
	 * Per pixel, adds 1 to counts where |values - weightMat| is at or below threshold, and zeroes
	 * values elsewhere. The mask is 255 or 0, and dividing it by itself gives 1 or 0.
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
		// the frames still waiting for their filtering go out unfiltered
		if ( isFiltering ) flushQueue();
		super.finishedAdding();
	}
	
	private void flushQueue() {
		System.out.print("flush: "); //$NON-NLS-1$
		// the frames not sent yet go out; all stay as the window of the filtering that may follow //
		for ( Image2Process img : pendingFrames ) {
			// With window 2 and last frame 20, the list holds 17 to 20 and 18 was sent last, so
			// only 19 and 20 go out here.
			if ( img.getIndex() <= lastOutIndex ) continue;
			System.out.print(" " + img.getIndex()); //$NON-NLS-1$
			addToOutQueue(img);
		}
		System.out.println();
	}
	
	@Override
	protected int getNrOfThreads() {
		return 1;
	}
	
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	
	private synchronized void filterFrame(Image2Process img) {
		
		if ( !isFiltering ) {
			addToOutQueue(img);
			return;
		}
		
		long startProc = System.currentTimeMillis();
		System.out.print("++");//$NON-NLS-1$
		pendingFrames.size();
		// Reads the first 2*window+1 held frames, which process ensures are present. The centre
		// one, sync[window], belongs to the frame being filtered.
		Mat[] sync = new Mat[2 * window + 1];
		for ( int i = 0; i < sync.length; i++ ) {
			sync[i] = (Mat) pendingFrames.get(i).getMeta("flickergray"); //$NON-NLS-1$
		}
		
		JobPartFlicker jpFlicker = img.getJobParts().jpFlicker;
		
		int threshold = jpFlicker.getThreshold();
		Mat f_gray0 = sync[window].clone();
		// The gray copies stored by process are not float, so the reference and each neighbour are
		// converted here before the arithmetic.
		f_gray0.convertTo(f_gray0, CvType.CV_32FC1);
		Mat mask_accu = new Mat(f_gray0.size(), CvType.CV_32FC1);
		mask_accu.setTo(new Scalar(0));
		Mat avg_frame_high = new Mat(f_gray0.size(), CvType.CV_32FC1);
		avg_frame_high.setTo(new Scalar(0)); // reset all entries //
		
		for ( int frame = 0; frame < sync.length; frame++ ) {
			// Cloned so countThreshold's zeroing does not touch the stored metadata copy. The
			// reference is among the neighbours, so for a non-negative threshold no count stays 0.
			Mat f_gray1 = sync[frame].clone();
			f_gray1.convertTo(f_gray1, CvType.CV_32FC1);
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
		addToOutQueue(img);
		
		long endProc = System.currentTimeMillis();
		img.setComputingTime(FilterFlicker.COMPUTINGTIME, endProc - startProc);
		
	}
	
	public boolean isInQueueProcessed() {
		return isInQueueProcessed;
	}
	
	private Image2Process pollFrame() {
		if ( pendingFrames.size() > 0 ) {
			return pendingFrames.remove(0);
		} else
			return null;
	}
	
	@Override
	protected boolean process(QueueElement element) {
		Image2Process img = (Image2Process) element;
		
		// Only the first frame sets window.
		int newWindow = img.getJobParts().jpFlicker.getWindow();
		if ( window < 0 ) {
			this.window = newWindow;
		}
		
		pendingFrames.add(img);
		
		Mat mat = img.getMat();
		Mat orig = mat;
		mat = CvTools.convertColorMode(mat, Imgproc.COLOR_RGB2GRAY);
		int width = orig.width();
		int height = orig.height();
		mat = CvTools.resize(mat, new Size(width / 4, height / 4));
		// Stored on the frame so filterFrame can read each neighbour's gray copy without
		// recomputing it.
		img.setMeta("flickergray", mat); //$NON-NLS-1$
		
		// Limit queue to the window size //
		if ( pendingFrames.size() > 2 * window + 1 ) {
			pollFrame();
		}
		if ( isUpdateJpsEveryTime ) {
			img.setCutSectionFromJob();
		}
		// Switching on at index window or later sets skipFrames, which holds the next window
		// frames (this one included) unsent until the list around them is full. With window 2,
		// enabling at frame 10 holds 10 and 11, and then frame 12 completes the list 8 to 12 and
		// filters 10.
		if ( !isFiltering && img.getJobParts().jpFlicker.isEnabled() && img.getIndex() >= window ) {
			skipFrames = window;
		} else if ( isFiltering && !img.getJobParts().jpFlicker.isEnabled() ) {
			// Switching off mid-run sends every held frame not yet sent, unfiltered. That includes
			// this one, since it was added above.
			flushQueue();
			isFiltering = false;
			skipFrames = 0;
			return true;
		}
		isFiltering = img.getJobParts().jpFlicker.isEnabled();
		if ( skipFrames > 0 ) {
			skipFrames--;
			return true;
		}
		// Also covers the first window frames of a run that starts enabled: they go out unfiltered
		// because they have no earlier neighbours.
		if ( !isFiltering || img.getIndex() < window ) {
			System.out.print("--2");
			addToOutQueue(img);
			return true;
		}
		// With window 2 and filtering from the start, frames 0 and 1 go out directly and 2 and 3
		// wait. Frame 4 fills the list 0 to 4, so frame 2 is filtered and frame 0 is dropped.
		if ( isFiltering && pendingFrames.size() >= 2 * window + 1 ) {
			int pos = window;
			Image2Process itImg = pendingFrames.get(pos);
			filterFrame(itImg);
			pollFrame();
		}
		return true;
	}
	
	/**
	 * When set, process calls setCutSectionFromJob on every frame before reading the flicker
	 * setting.
	 */
	public void setUpdateJpsEveryTime(boolean isUpdateJpsEveryTime) {
		this.isUpdateJpsEveryTime = isUpdateJpsEveryTime;
	}
}

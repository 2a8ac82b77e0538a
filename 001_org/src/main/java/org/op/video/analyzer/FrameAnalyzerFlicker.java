/*
 * Deprecated single-threaded analyser that measures the mean luminance of each frame into a list
 * of ExposureDifference objects and keeps the previous frame between calls. putResults writes
 * nothing, so the collected list is never handed to the job.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.Mat;

@Deprecated
public class FrameAnalyzerFlicker extends FrameAnalyzer {

	private Mat currentFrame = null;
	private Mat previousFrame = null;
	private final List<ExposureDifference> exposureDifferences = new ArrayList<>();

	public FrameAnalyzerFlicker(FrameAnalyzers allAnalyzers) {
		super(allAnalyzers);
	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}
	

	/**
	 * Takes the mean of channel 0 of the frame and stores a downsized copy of it; on any failure
	 * it returns an ExposureDifference whose values are all zero.
	 */
	private static ExposureDifference computeExposure(Mat image) {
		try {
			ExposureDifference exposureDifference = new ExposureDifference();
			exposureDifference.setLumaImg(image);
			exposureDifference.setMeanLuminance(Core.mean(image).val[0] );
			return exposureDifference;
			
		} catch (Exception e) {
			return new ExposureDifference();
		} 
	}


	@Override
	protected int getNrOfThreads() {
		// process keeps the previous frame between calls, so frames must be handled one at a time
		// and in order.
		return 1;
	}
	
	@Override
	protected void finishProcessing() {
	}
	
	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected boolean process(QueueElement element) {

		try {
			ExposureDifference diff= new ExposureDifference();
			{
				QueueElement e = (QueueElement) RandomError.makeNull(element, 0.0);
				currentFrame = (Mat) e.getElement();
				if( previousFrame==null) previousFrame=currentFrame;
				Mat currentLuma = currentFrame;
				diff = computeExposure(currentLuma);
				exposureDifferences.add(diff);
				// The previous frame is released only when frames are not forwarded, since a
				// forwarded frame is still used downstream; the identity check keeps the first
				// frame, which is its own previous frame, from being released.
				if (previousFrame != currentFrame && !isAddToOut()) previousFrame.release();
					previousFrame=currentFrame;
				if( isAddToOut()) addToOutQueue(e);
				return true;
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			pipeline.cancel(e);
		}
		
		return false;
		
	}
	

	@Override
	public void putResults(Job job) {
	}

}

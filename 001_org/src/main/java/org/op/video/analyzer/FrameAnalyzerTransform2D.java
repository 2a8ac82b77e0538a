/*
 * Estimates a 2D transform between each grayscale frame and the one before it, and collects the
 * transforms in order. The x and y shift are rescaled from the analysed frame's width to the given
 * scale, which FrameAnalyzers sets to the job's original width. putResults hands the list to the
 * job, or null if the pipeline was cancelled.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DCalc;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class FrameAnalyzerTransform2D extends FrameAnalyzer {

	private Mat currentFrame = null;
	private Mat previousFrame = null;
	private final List<Trans2D> transforms = new ArrayList<>();
	private final double scale;
	
	public FrameAnalyzerTransform2D(double scale, FrameAnalyzers allAnalyzers ) {
		super(allAnalyzers);
		this.scale = scale;
	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}
	
	@Override
	protected int getNrOfThreads() {
		// Each call pairs the frame with the previous one held in a field, so a single thread
		// keeps the pairs in frame order.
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
			RandomError.exception(0.0);
			QueueElement e = (QueueElement) RandomError.makeNull(element, 0.0);
				currentFrame = (Mat) e.getElement();
				// The first frame is paired with itself.
				if (previousFrame == null) {
					previousFrame = currentFrame;
				}
				// scale the shift to the original frame width
				double diffScale =scale/ currentFrame.width();
				Trans2D trans = Trans2DCalc.getTrans(currentFrame,previousFrame);
				trans = new Trans2D(diffScale*trans.getX(),diffScale*trans.getY(),trans.getA());
				transforms.add(trans);
				// The older frame is released only when frames are not forwarded; when this
				// analyser is last in the chain, this is where each frame is freed.
				if (previousFrame != currentFrame && !isAddToOut()) {
						previousFrame.release();
				}
				previousFrame = currentFrame;
				if( isAddToOut()) addToOutQueue(e);
				return true;
		} catch (Exception e) {
			JavaApplication.log(e);
			pipeline.cancel(e);
		}
		return false;
		
	}
	

	@Override
	public void putResults(Job job) {
		if( pipeline.isCancelled() ) {
			job.getAnalysisData().setFrameTransList(null);
			return;
		}
		job.getAnalysisData().setFrameTransList(transforms);
	}

}

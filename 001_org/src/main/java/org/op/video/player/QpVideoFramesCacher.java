/*
 * Last pipeline stage. It takes each decoded frame from the queue on one thread and runs the job's
 * filters on a clone. It then stores the original and filtered mats in the buffer's frame cache
 * under the offset frame index. Cancelling the stage also stops the owning buffer.
 */
package org.op.video.player;

import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageReader;
import org.op.video.processor.image.QpImageFilterer;
import org.opencv.core.Mat;

public class QpVideoFramesCacher extends QueueProcessor {
	private VideoFramesBuffer buffer;
	private Job job=null;
	private int frameIndexOffset=-1;
	public QpVideoFramesCacher(Job job,OrderedQueue inQueue,VideoFramesBuffer buffer,int frameIndexOffset,int vidWidth) {
		super(inQueue);
		this.buffer = buffer;
		this.frameIndexOffset = frameIndexOffset;
		this.job = job;
	}
	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected boolean process(QueueElement qe) {
		Image2Process nextframe = (Image2Process)qe;
		if(nextframe!=null && nextframe.getMat()!=null) {			
			Mat original=nextframe.getMat();
			Mat filtered=original;
			try {
				// Filtering works on a clone so the decoded mat stays untouched as the original;
				// if filtering throws, the unfiltered clone is stored as the filtered frame.
				filtered = nextframe.getMat().clone();
				if(job==null) {
					filtered=null;
				}
				else {
					
    				List filters = job.getFilters(true);
					// The frame to filter carries the absolute index (offset plus reader index),
					// crop size, camera calibration and cut section taken from the job.
					Image2Process frame = new Image2Process(0, frameIndexOffset+nextframe.getFrameIndex(),nextframe.getMat(),job);
			    	frame.setMeta(Image2Process.CROPSIZE, ImageReader.getCropSize(job,nextframe.getMat()));
			    	Camera cam = job.getJobParts().jpFisheye.getCamera();
			    	if(cam!=null)
			    		frame.setMeta(Image2Process.CALIBDATA, cam.getCalibData());
			    	frame.setCutSectionFromJob();
			    	QpImageFilterer filterer = new QpImageFilterer(null,1,filters);
			    	filterer.filter(frame);
			    	filtered = frame.getMat();
			    		
				}
			}
			catch(Exception e) {
				JavaApplication.log(e);
			}
			// When the reader kept the unfiltered source in the metadata, that mat becomes the
			// original instead.
			if(nextframe.getMeta(Image2Process.ORIGINALFRAME)!=null) {
				try {
					original=(Mat)nextframe.getMeta(Image2Process.ORIGINALFRAME);
				}
				catch(Exception e) {/*no error*/}
			}
			int frameIndex = frameIndexOffset+nextframe.getFrameIndex();
			CachedFrame cf = new CachedFrame(frameIndex, original, filtered);
			// addFrame returns false only once the cache is cancelled, and that false is handed
			// back to the queue processor.
			if(!buffer.getFramesCache().addFrame(cf))
				return false;
		}
		return true;
	}


	@Override
	protected String  getThreadPoolName() {
		return getClass().getName();
	}
	@Override
	public void cancel(Exception e) {
		if(canceled) return;
		super.cancel(e);
		buffer.stop();
	}
	@Override
	protected void finishProcessing() {
	}	
}

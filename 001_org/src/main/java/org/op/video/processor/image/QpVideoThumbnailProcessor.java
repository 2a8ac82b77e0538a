/*
 * Hands each processed frame to a single job as a video thumbnail. It runs on one thread, so calls
 * into that job are serialized.
 */
package org.op.video.processor.image;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class QpVideoThumbnailProcessor extends QueueProcessor {

	private Job job;

	public QpVideoThumbnailProcessor(OrderedQueue queue, Job job) {
		super(queue);
		this.job = job;
	}

	@Override
	protected void finishProcessing() {
		isInQueueProcessed = true;
	}

	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	@Override
	protected boolean process(QueueElement wo) {
		try {
			Image2Process i2p = (Image2Process) wo;
			Mat mat = i2p.getMat();
			job.addVideoThumbnail(mat);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return true;
	}

}

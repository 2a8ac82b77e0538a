/*
 * Saves each processed frame as a numbered JPEG in a fixed directory and passes nothing on to an
 * output queue.
 */
package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.processor.Image2Process;

/**
 * This class implements the consumer for processed frames to store JPG images
 * for debugging purposes.
 */
public class QpConsumeDebug extends QueueProcessor {

	static private int fileIndex = 0;

	public QpConsumeDebug(OrderedQueue outQueue) {
		super(outQueue);
	}

	@Override
	protected void finishProcessing() {
		isInQueueProcessed = true;
	}

	@Override
	protected int getNrOfThreads() {
		// A single worker keeps the unsynchronized static counter from being incremented
		// concurrently within one instance. The counter is shared by all instances and is never
		// reset.
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected boolean process(QueueElement wo) {
		Image2Process i2p = (Image2Process) wo;
		CvTools.saveImg(i2p.getMat(), "e:/temp/img" + fileIndex + ".jpg");
		fileIndex++;
		return true;
	}

}

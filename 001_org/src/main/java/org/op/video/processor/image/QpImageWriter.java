/*
 * Writes each filtered image to its job's output file on two threads and forwards nothing further.
 */
package org.op.video.processor.image;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.processor.Image2Process;

public class QpImageWriter extends QueueProcessor {

	public QpImageWriter(OrderedQueue queue) {
		super(queue);
	}

	@Override
	protected void finishProcessing() {
		isInQueueProcessed = true;
	}

	@Override
	protected int getNrOfThreads() {
		return 2;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName(); 
	}

	@Override
	protected boolean process(QueueElement wo) {
		Image2Process i2p = (Image2Process) wo;
		// A fresh writer per call keeps the two threads from sharing one metadata writer.
		new ImageWriter().write(i2p);
		return true;
	}

}

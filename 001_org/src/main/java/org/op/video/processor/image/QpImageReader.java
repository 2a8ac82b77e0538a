/*
 * Reads each job's image file on two threads and gives the resulting images consecutive indices in
 * the order their reads finish.
 */
package org.op.video.processor.image;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

public class QpImageReader extends QueueProcessor {
	
	public static final int NR_THREADS = 2;
	private volatile static int nextIndex = 0;
	
	public QpImageReader(OrderedQueue queue) {
		super(queue);
		// Resetting the static counter here makes each newly built reader start numbering at 0.
		nextIndex = 0;
	}

	@Override
	protected void finishProcessing() {
		isInQueueProcessed = true;
	}

	@Override
	protected int getNrOfThreads() {
		return NR_THREADS;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	
	/**
	 * Synchronized on this instance, so the read and the increment stay paired across both worker
	 * threads of one reader.
	 */
	private synchronized void assignIndex(Image2Process i2p) {
		i2p.setIndex(nextIndex);
		nextIndex++;
	}

	@Override
	protected boolean process(QueueElement wo) {
		Job job = (Job) wo.getElement();
		Image2Process i2p = new ImageReader().read(job);
		assignIndex(i2p);
		addToOutQueue(i2p);
		return true;
	}

}

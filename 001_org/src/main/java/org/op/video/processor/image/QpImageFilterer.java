/*
 * Runs one shared filter chain over each image on a configurable number of threads and forwards
 * the image afterwards. A failing filter cancels the whole pipeline.
 */
package org.op.video.processor.image;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.IFilter;
import org.op.video.processor.Image2Process;

public class QpImageFilterer extends QueueProcessor {

	private ImageFilterer imageFilterer;
	private int threadCount;

	public QpImageFilterer(OrderedQueue queue, int threadCount,
			List<IFilter> filters) {
		super(queue);
		this.imageFilterer = new ImageFilterer(filters);
		this.threadCount = threadCount;
		// threadCount must be assigned before this line, since the semaphore's permit count comes
		// from getNrOfThreads.
		this.sema = new Semaphore(getNrOfThreads());
	}

	public void filter(Image2Process i2p) {
		try {
			imageFilterer.filter(i2p);
		} catch (Exception e) {
			JavaApplication.log(e);
			// If no pipeline is attached, the exception is only logged. Either way, process still
			// forwards the image.
			if (pipeline != null) {
				pipeline.cancel(e);
			}
		}
	}

	@Override
	protected void finishProcessing() {
	}

	@Override
	protected int getNrOfThreads() {
		return threadCount;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected boolean process(QueueElement qe) {
		Image2Process wo = (Image2Process) qe;
		filter(wo);
		return addToOutQueue(wo);
	}
}

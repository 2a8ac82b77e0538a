/*
 * Converts each raw frame to the configured color mode and can shrink it to a maximum width while
 * keeping the aspect ratio. It then forwards the frame under the same index and releases the input
 * frame.
 */
package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class QpFormatConverter extends QueueProcessor {

	private final int colorMode;
	/**
	 * The default of -1 keeps frames at their width unless setDownsizeWidth gives a positive value
	 * smaller than the frame.
	 */
	private int downsizeWidth = -1;

	public QpFormatConverter(OrderedQueue queue, int colorMode) {
		super(queue);
		this.colorMode = colorMode;
	}

	@Override
	protected void finishProcessing() {
	}

	@Override
	protected int getNrOfThreads() {
		int nr = 2;
		return nr;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	@Override
	protected boolean process(QueueElement qe) {
		Mat m = (Mat) qe.getElement();
		Mat n = CvTools.convertColorMode(m, colorMode);
		if (downsizeWidth > 0 && downsizeWidth < n.width()) {
			// Example: a downsize width of 640 on a 1920x1080 frame gives 640/1920*1080 = 360.
			final int newHeight = (int) (downsizeWidth / (float) n.width() * n
					.height());
			Mat tmp = CvTools.resize(n, new Size(downsizeWidth, newHeight));
			n.release();
			n = tmp;
		}
		addToOutQueue(new QueueElement(qe.getIndex(), n));
		m.release();
		return true;
	}

	public void setDownsizeWidth(int downsizeWidth) {
		this.downsizeWidth = downsizeWidth;
	}

}

/*
 * Provides a filter slot that reports the duplicate computing-time label but leaves each frame as
 * it is.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/**
 * Frame duplication filter; frames currently pass through unchanged.
 */
public class FilterDuplicate  implements IFilter{
	
	private volatile int duplicateCount = 0;
	/**
	 * The label is looked up once, when the class loads, and is returned for computing-time
	 * reporting.
	 */
	private static final String computingTimeLabel = JavaApplication
			.getLabel("ctdupilcate");

	public FilterDuplicate(final int duplicate) {

	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {

	}

	@Override
	public void setJob(Job job) {
	}
}

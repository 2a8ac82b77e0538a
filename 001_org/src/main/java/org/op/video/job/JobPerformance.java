/*
 * Wraps an Image2Process so performance observers can read its computing times, which are fetched
 * from the processor on every call.
 */
package org.op.video.job;

import java.util.List;

import org.op.video.processor.ComputingTime;
import org.op.video.processor.Image2Process;

public class JobPerformance
{
	public interface JobPerformanceObserver
	{
		void invoke(JobPerformance evt);
	}

	private final Image2Process processor;

	public JobPerformance(Image2Process processor)
	{
		super();
		this.processor = processor;
	}

	public List<ComputingTime> getComputingTimes()
	{
		return processor.getComputingTimes();
	}
}

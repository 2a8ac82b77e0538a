/*
 * Builds a Job from the string form of each item given to doProcess and keeps every job read
 * without error. Failures are logged and reported as false. reset empties the kept list along with
 * the superclass state.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadedProcessor;

@Deprecated
public class JobCreatorTp extends ThreadedProcessor
{
	private List<Job> readJobs = new ArrayList<>();

	@Override
	protected boolean doProcess(Object itemObj)
	{
		String fileName = String.valueOf(itemObj);
		try
		{
			Job job = Job.getJob(fileName);
			readJobs.add(job);
			return true;
		}
		catch (JobCreateException e)
		{
			JavaApplication.log(e);
			return false;
		}
	}

	public List<Job> getReadJobs()
	{
		return readJobs;
	}

	@Override
	protected String getThreadPoolName()
	{
		return this.getClass().getName();
	}
	
	@Override
	protected int getThreadPoolSize()
	{
		return 1;
	}

	@Override
	public void reset()
	{
		super.reset();
		// The list is cleared after super.reset, so jobs from an earlier run don't carry over.
		readJobs.clear();
	}
}

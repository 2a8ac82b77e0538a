/*
 * Splits a job list into image jobs or video jobs by Job.isImage. The result is always a new list
 * in input order, and the input is left unchanged.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

/** Filters lists of jobs by type (image or video) */
public class JobList
{
	public static List<Job> getImageJobs(List<Job> jobs)
	{
		return filterJobs(jobs, true);
	}

	private static List<Job> filterJobs(List<Job> jobs, boolean images)
	{
		List<Job> filtered = new ArrayList<>();
		for (Job job : jobs)
		{
			if (job.isImage() == images)
				filtered.add(job);
		}

		return filtered;
	}

	public static List<Job> getVideoJobs(List<Job> jobs)
	{
		return filterJobs(jobs, false);
	}
}

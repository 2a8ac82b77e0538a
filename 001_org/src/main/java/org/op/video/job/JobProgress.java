package org.op.video.job;

import org.op.tools.app.JavaApplication;

/** Information about the progress of the job processing */
public class JobProgress
{
	/** Observer notified about job progress */
	public interface JobProgressObserver
	{
		void invoke(JobProgress evt);
	}

	/** Descriptive text what is being done / processing phase (can be null) */
	public final String description;
	/** current frame that is being processed */
	public final int frameNumber;
	/** progress of the job */
	public final double progress;
	/** message for exception - only set if this info means an exception happened (if not null) */
	public final String localizedExceptionMessage;

	public JobProgress(String description, int frameNumber, double progress)
	{
		super();
		this.description = description;
		this.frameNumber = frameNumber;
		this.progress = progress;
		localizedExceptionMessage = null;
	}

	/**
	 * Marks an error: description is null, and frame number and progress are zero.
	 */
	public JobProgress(Exception e)
	{
		super();
		description = null;
		frameNumber = 0;
		progress = 0;
		// A JobProcessException message is a label key, shown translated after the class name;
		// other exceptions keep their raw message, which may be null.
		if (e instanceof JobProcessException)
			localizedExceptionMessage = e.getClass().getName() + " " + JavaApplication.getLabel(e.getMessage());
		else
			localizedExceptionMessage = e.getMessage();
	}
}

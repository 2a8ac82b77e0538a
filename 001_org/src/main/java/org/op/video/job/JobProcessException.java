/*
 * Checked failure whose message is a resource name used for label lookup.
 */
package org.op.video.job;

public class JobProcessException extends Exception
{
	private static final long serialVersionUID = 4835023140114612346L;

	public JobProcessException(String resourceName)
	{
		super(resourceName);
	}
}

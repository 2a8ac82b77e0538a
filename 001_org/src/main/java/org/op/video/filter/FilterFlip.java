/*
 * Mirrors each frame in place with OpenCV's flip, in the direction fixed at construction, and only
 * when the job's matching flip setting is enabled.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;

public class FilterFlip implements IFilter {
	
	public final static int			FLIP_V				= 0;
	public final static int			FLIP_H				= 1;
	
	private int						flipCode;
	private final static String		computingTimeLabel	= JavaApplication.getLabel("ctflip");						//$NON-NLS-1$
	
	public FilterFlip(int flipCode) {
		this.flipCode = flipCode;
	}
	
	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}
	
	@Override
	public void process(Image2Process img) {
		JobParts jp = img.getJobParts();
		// FLIP_H checks the horizontal setting; any other code, FLIP_V included, checks the
		// vertical one.
		if (!(flipCode == FLIP_H ? jp.jpFlipH : jp.jpFlipV).isEnabled()) return;
		Core.flip(img.getMat(), img.getMat(), flipCode); // 0 => vertical, 1 => horizontal, -1 both//
	}
	
	@Override
	public void setJob(Job job) {
	}
	
}

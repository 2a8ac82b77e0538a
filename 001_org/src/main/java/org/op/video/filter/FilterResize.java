/*
 * Scales each frame to the fixed width and height given at construction, replacing the frame's Mat
 * with the resized one.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterResize implements IFilter {
	
	private final int	width;
	private final int	height;
	public static final String COMPUTINGTIME	= JavaApplication.getLabel("ctresize");							//$NON-NLS-1$
	
	public FilterResize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String getComputingTimeProcess() {
		return COMPUTINGTIME;
	}
	
	@Override
	public void process(Image2Process img) {
		RandomError.exception();
		img = (Image2Process) RandomError.makeNull(img);
		// A zero or negative dimension disables resizing, so the frame keeps its size.
		if ( width > 0 && height > 0 ) {
			img.setMat(CvTools.resize(img.getMat(), new Size(width, height)));
		}
	}
	
	@Override
	public void setJob(Job job) {
	}
	
}

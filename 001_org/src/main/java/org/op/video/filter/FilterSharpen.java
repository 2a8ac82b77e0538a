/*
 * Applies unsharp-mask sharpening from the sharpen job part to each frame, with the strength
 * adjusted to the frame's current width relative to the original.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class FilterSharpen implements IFilter {
    private static final String label = JavaApplication.getLabel("ctsharpen");

    @Override
    public String getComputingTimeProcess() {
        return label;
    }

	public void process(Image2Process process) {
        if (!process.getJobParts().jpSharpen.isEnabled()) return;

        RandomError.exception(0.0);
        Image2Process frame = (Image2Process) RandomError.makeNull(process,0.0);
		
		Mat source = frame.getMat();
		//strength is scaled by the current width relative to the original width
		frame.setMat(CvTools.sharpenUSM(source,1 + (frame.getJobParts().jpSharpen.getStrength() - 1) * frame.getMat().width() /
				frame.getJob().getOriginalSize().width) );
	}
	
	public void setJob(Job job) {}
}

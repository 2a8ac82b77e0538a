/*
 * Restores each frame to the size recorded on the job, so later stages see the original dimensions
 * again. setJob must run first, because until it stores a size, process leaves frames unchanged.
 * When the output settings switch width and height, the target size is transposed before resizing.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FilterResizeToOriginal implements IFilter {
    private Size originalSize = null;

    public String getComputingTimeProcess() {
        return FilterResize.COMPUTINGTIME;
    }

    @Override
    public void process(Image2Process process) {
        RandomError.exception();
        Image2Process frame = (Image2Process) RandomError.makeNull(process);

        Mat mat;

        if (originalSize != null) {
        	mat = frame.getMat();
            // A frame already at the stored size returns early, with no resize call.
            if (mat.size().width==originalSize.width && mat.size().height==originalSize.height) return;
            
            Size size = originalSize;
            if (frame.getJob().getOutputSettings().isSwitchWidthAndHeight()) size = new Size(originalSize.height, originalSize.width); 
            
            frame.setMat(CvTools.resize(mat, size));
        }
    }
    
    @Override
    public void setJob(Job job) {
    	// A null size on the job leaves any size stored earlier in place.
    	if (job.getOriginalSize()!=null) originalSize=job.getOriginalSize();
    }

}

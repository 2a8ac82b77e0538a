package org.op.video.filter;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/**
 * Represents a filter that can convert an Image2Process by using OpenCV.
 */
public interface IFilter
{
    /**
     * Applies this filter to the image, using the job passed to setJob.
     */
    void process(Image2Process image);

    String getComputingTimeProcess();

    void setJob(Job job);
}

package org.op.video.filter;

import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.analyzer.MinMax;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Base for level adjustment; subclasses supply adjustLevels, and this class adds auto levels for
 * images plus simple add and multiply helpers.
 */
public abstract class HistogramStretch {
    
    /**
     * Adjusts the levels of the frame to the given black, mid and white points (0-255 scale).
     *
     * @param frame the frame to process
     * @param low the black point
     * @param mid the mid point
     * @param high the white point
     */
    public abstract void adjustLevels(Mat frame,final float low, final float mid, final float high);

    /**
     * Compute histogram levels for an image if no histogram data and no levels adjustment exist yet.
     *
     * @param frame the frame to process
     * @param job the job currently active
     */
    protected void computeHistogramIfNecessary(Mat frame, Job job) {
        // Auto levels run only for images that have neither a stored histogram min/max nor user
        // levels, so videos and user settings are never overwritten here.
        if (job.getAnalysisData().getHistogramMinMax() == null && !job.getJobParts().jpColor.hasLevelsAdjustment() && job.isImage()) {
            // analyze image to get histogram
			FrameAnalyzerHistogram fah = new FrameAnalyzerHistogram(FrameAnalyzerHistogram.DEFAULT_THRESHOLD, null);
            long[] hist = fah.getHistogram(frame);
            // The crop count is the threshold fraction times the pixel count, truncated to int; a
            // 1000x1000 frame gives one million times the threshold.
            MinMax newMinMax = fah.getHistogramCrop(hist, (int) (FrameAnalyzerHistogram.DEFAULT_THRESHOLD * frame.width() * frame.height()));
            job.getJobParts().jpColor.setLevels(newMinMax);
        }
    }

    /**
     * Increments src by value at all pixels.
     *
     * @param frame the Mat to process
     * @param value the amount to change level
     */
    public void increment(Mat frame, int value) {
        // Zero is skipped to avoid a full-frame pass; Core.add saturates on 8-bit Mats, so values
        // stay within 0-255.
        if (value != 0) {
            Core.add(frame, Scalar.all(value), frame);
        }
    }

    
    /**
     * Multiply src by factor at all pixels.
     *
     * @param frame the Mat to process
     * @param factor the factor to multiply
     */
    public void multiply(Mat frame, double factor) {
        // A factor of exactly 1 changes nothing, so the pass is skipped.
        if (factor != 1) {
            Core.multiply(frame, Scalar.all(factor), frame);
        }    	
    }

    /**
     * Stretch histogram of the frame if needed, if values are available in the Job.
     *
     * @param frame the frame to process
     * @param job the job currently active
     * @param jpColor the color settings providing the levels
     */
    public void stretchHistogram(Mat frame, Job job, JobPartColor jpColor) {
        computeHistogramIfNecessary(frame, job);
        if (jpColor.hasLevelsAdjustment()) {
            // Stored levels are fractions scaled here to 0-255; a low level of 0.1 becomes 25.5.
            adjustLevels(frame, (float)(255*jpColor.getLevelsLow()), (float)(255*jpColor.getLevelsMid()), (float)(255*jpColor.getLevelsHigh()));
        }
    }
}

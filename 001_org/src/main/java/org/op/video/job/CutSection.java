/*
 * Describes one frame range of a job to be rendered, with an enabled flag and its own JobParts.
 * Start and end frames are turned into milliseconds using the video frame rate. Each setter calls
 * the owning job's changed(false), so a persistor saves the edit. getJobParts copies the job-wide
 * fisheye camera, noise and flicker settings into the section's parts before returning them, so
 * those values always follow the job's.
 */
package org.op.video.job;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.job.jobparts.JobParts;

public class CutSection {
    private Job job;
    private int startFrame = 0;
    private int endFrame = 0;
    private boolean enabled = true;

    /** is cutSection jobParts independent from jobs jobparts */
    private boolean overrideJobParts = false;
    private final JobParts jobParts;

    public CutSection(Job job) {
        this.job = job;
        jobParts = new JobParts(this.job, false);
        startFrame = 0;
        // A new section spans the job's whole frame count, ignoring any other sections.
        endFrame = job.getFramesCount(); 
    }
    public int getDurationFrames() {
        return getEndFrame() - getStartFrame();
    }

    public long getDurationMs() {
        return getEndMs() - getStartMs();
    }

    public int getEndFrame() {
        return endFrame;
    }

    public long getEndMs() {
        // Frames are converted to ms and capped at the container duration, truncating fractions;
        // for example, frame 300 at 25 fps gives 12000 ms.
        return Math.min((int) (endFrame * (double) 1000 / job.getVideoInfo().getVideo().getFrameRate()), job.getVideoInfo().getDuration());
    }

    public Job getJob() {
        return job;
    }  

    public JobParts getJobParts() {
        // Each copy sits in its own try block, so a failure in one part is logged and the
        // remaining parts are still synchronized.
        try { jobParts.jpFisheye.setCamera(job.getJobParts().jpFisheye.getCamera(),false); } catch (Exception e) {JavaApplication.log(e); }
        try {
            JobPartNoise jpNoise = jobParts.jpNoise;
            JobPartNoise jobNoise = job.getJobParts().jpNoise;
            jpNoise.setDenoiseDevice(jobNoise.getDenoiseDevice(),false); 
            jpNoise.setEnabled(jobNoise.isEnabled());
            jpNoise.setStrength(jobNoise.getStrength());
        } catch (Exception e) {JavaApplication.log(e); }
        try {
            JobPartFlicker jpFlicker = jobParts.jpFlicker;
            JobPartFlicker jobFlicker = job.getJobParts().jpFlicker;
            jpFlicker.setEnabled(jobFlicker.isEnabled());
            jpFlicker.setWindow(jobFlicker.getWindow());
            jpFlicker.setThreshold(jobFlicker.getThreshold());
		} catch (Exception e) {JavaApplication.log(e);
        }
        return jobParts;
    }
    public int getStartFrame() {
        return startFrame;
    }

    public long getStartMs() {
        // This uses the same frame-to-ms conversion as getEndMs, with a floor of zero instead of a
        // cap.
        return Math.max((int)(this.startFrame * (double) 1000 / job.getVideoInfo().getVideo().getFrameRate()), 0L);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOverrideJobParts() {
        return overrideJobParts;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        job.changed(false);
    }

    public void setEndFrame(int endFrame) {
        // The end frame is clamped to the job's uncut frame count; it is not compared with
        // startFrame.
        this.endFrame = Math.min(endFrame, job.getFramesCount());
        job.changed(false);
    }

    public void setJob(Job job) {
        // The parts are rebound as well, so they refer to the same job as this section.
        this.job = job;
        this.jobParts.setJob(job);
    }

    public void setOverrideJobParts(boolean overrideJobParts) {
        this.overrideJobParts = overrideJobParts;
        job.changed(false);
    }

    public void setStartFrame(int startFrame) {
        // Negative start frames become 0.
        this.startFrame = Math.max(startFrame, 0);
        job.changed(false);
    }
}

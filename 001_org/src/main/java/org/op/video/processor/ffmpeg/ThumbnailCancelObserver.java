package org.op.video.processor.ffmpeg;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

/**
 * Marks the video thumbnails of the job as not finished when the extraction is cancelled.
 */
final class ThumbnailCancelObserver implements Delegs.ExceptionObserver {
    private Job job;

    ThumbnailCancelObserver(Job job) {
        this.job = job;
    }

    @Override
    public final void invoke(Exception e) {
        job.setFinishedVideoThumbnails(false);
    }
}

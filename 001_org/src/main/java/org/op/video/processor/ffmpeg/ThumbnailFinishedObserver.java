package org.op.video.processor.ffmpeg;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;

/**
 * Called when the thumbnail extraction of the video was finished. Marks the thumbnails of the job as finished
 * unless the extraction was cancelled.
 */
final class ThumbnailFinishedObserver implements Delegs.VoidObserver {
    private final Job job;
    private final QueueProcessor processor;

    ThumbnailFinishedObserver(Job job, QueueProcessor processor) {
        this.job = job;
        this.processor = processor;
    }

    @Override
    public final void invoke() {
        if (!processor.isCancelled()) {
            job.setFinishedVideoThumbnails(true);
        }
    }
}

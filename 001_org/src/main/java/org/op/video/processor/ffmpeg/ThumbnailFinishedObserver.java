package org.op.video.processor.ffmpeg;

import org.op.tools.observers.Delegs;

/**
 * Called when the thumbnail extraction of the video was finished. Does nothing.
 */
final class ThumbnailFinishedObserver implements Delegs.VoidObserver {
    @Override
    public final void invoke() {
    }
}

package org.op.video.processor.ffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.job.Job;
import org.op.video.processor.image.QpVideoThumbnailProcessor;

/**
 * Class help to get thumbnails from selected video file. It uses ffmpeg for getting frames.
 *
 */
public class VideoThumbnailExtractor {

    private static VideoThumbnailExtractor instance = null;

    /**
     * Gives an instance of the thumbnail extractor. If there is an old extractor running, this one is cancelled before.
     * There is only one active extractor at the same time.
     *
     * @return the new extractor
     */
    public static VideoThumbnailExtractor getExtractor() {
        if (instance != null) {
            instance.cancel();
        }
        instance = new VideoThumbnailExtractor();
        return instance;
    }

    private PipelineProcessor pipeline = new PipelineProcessor();

    private VideoThumbnailExtractor() {
    }

    /**
     * Starts the extraction of the video thumbnails. <b>This request only starts a parallel job for extraction and
     * returns immediately.</b>
     * <p>
     * The {@link QpVideoFramesReader} reads the frames with ffmpeg and the {@link QpVideoThumbnailProcessor} receives
     * them through its queue.
     *
     * @param job
     */
    public void beginExtractThumbnails(Job job) {
        if (!job.isThumbnailVideoRequired()) {
            return;
        }
        try {
            // calculate new size
            int width = 164;
            int height = (int) (width / (job.getOriginalSize().width / job.getOriginalSize().height));
            height = (height / 2) << 1; // force even height
            // extract thumbnails with low resolution
            QpVideoFramesReader reader = QpVideoFramesReader.getReader(job, new String[] { "-ss", job.getThumbnailVideoSeek() },
                    new String[] { "-r", job.getThumbnailVideoFps(), "-s", StringTools.toSizeString(width, height) }, "thumbnails");
            QpVideoThumbnailProcessor processor = new QpVideoThumbnailProcessor(reader.getOutQueue(), job);
            processor.observersFinished.add(new ThumbnailFinishedObserver(job, processor));
            pipeline.observersCancelCause.add(new ThumbnailCancelObserver(job));
            List processors = new ArrayList<>();
            processors.add(reader);
            processors.add(processor);
            pipeline.setProcessors(processors);
            pipeline.begin();
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }

    /**
     * Cancels Thumbnails extraction. Extraction should allways be cancelled before a new one will be triggered.
     */
    public void cancel() {
        try {
            pipeline.cancel();
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }
}

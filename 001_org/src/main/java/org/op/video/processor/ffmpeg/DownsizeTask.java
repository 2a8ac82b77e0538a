/*
 * Encodes one video to a smaller H.264 mp4 in a temporary file and passes the output path to the
 * observer. Before starting, it destroys the executor stored in the shared static
 * VideoDownsizer.executor and publishes its own, so a later task can stop this one. The path is
 * reported only if ffmpeg finishes within 120 seconds and the file holds more than 10 bytes;
 * otherwise the file is deleted. The finally block destroys this task's executor once it has been
 * created.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Runs the ffmpeg downsizing in a background thread.
 */
final class DownsizeTask implements Runnable {

    private String inputPath;
    private int width;
    private int height;
    private Delegs.StringObserver observer;

    DownsizeTask(String inputPath, int width, int height, Delegs.StringObserver observer) {
        this.inputPath = inputPath;
        this.width = width;
        this.height = height;
        this.observer = observer;
    }

    @Override
    public void run() {
        // this task's own ffmpeg: a newer task replaces VideoDownsizer.executor, which this one must leave alone
        FfMpegExecutor executor = null;
        try {
            try {
                // Stopping the previous task's ffmpeg keeps only one downsize running. A failure
                // here is only logged, so the new encode still starts.
                if (VideoDownsizer.executor != null) {
                    VideoDownsizer.executor.destroy();
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
            executor = FfMpegExecutor.create();
            VideoDownsizer.executor = executor;
            executor.addArgument("-i");
            executor.addArgument(inputPath);
            executor.addArgument("-s");
            executor.addArgument(StringTools.toSizeString(width, height));
            executor.addArgument("-c:v");
            executor.addArgument("libx264");
            executor.addArgument("-pix_fmt");
            executor.addArgument("yuv420p");
            // Drops the audio track. The next arguments fix the video bitrate at 1000k.
            executor.addArgument("-an");
            executor.addArgument("-b:v");
            executor.addArgument("1000k");
            File output = FileTools.createTempFile("mp4");
            // An existing file would make ffmpeg ask before overwriting, because no -y flag is
            // passed.
            if (output.exists()) {
                output.delete();
            }
            executor.addArgument(output.getAbsolutePath());
            executor.execute(true, "DOWNSIZE");
            if (executor.waitFor(120, TimeUnit.SECONDS)) {
                // finished in time
                if (output.exists() && output.length() > 10) {
                    observer.invoke(output.getAbsolutePath());
                } else {
                    // something went wrong, delete file
                    output.delete();
                }
            } else {
                // something went wrong, delete file
                output.delete();
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the observer, is only logged.
            JavaApplication.log(e);
        } finally {
            try {
                if (executor != null) {
                    executor.destroy();
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }
}

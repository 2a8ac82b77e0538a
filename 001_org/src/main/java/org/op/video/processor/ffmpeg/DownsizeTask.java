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
        try {
            try {
                if (VideoDownsizer.executor != null) {
                    VideoDownsizer.executor.destroy();
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
            VideoDownsizer.executor = FfMpegExecutor.create();
            VideoDownsizer.executor.addArgument("-i");
            VideoDownsizer.executor.addArgument(inputPath);
            VideoDownsizer.executor.addArgument("-s");
            VideoDownsizer.executor.addArgument(StringTools.toSizeString(width, height));
            VideoDownsizer.executor.addArgument("-c:v");
            VideoDownsizer.executor.addArgument("libx264");
            VideoDownsizer.executor.addArgument("-pix_fmt");
            VideoDownsizer.executor.addArgument("yuv420p");
            VideoDownsizer.executor.addArgument("-an");
            VideoDownsizer.executor.addArgument("-b:v");
            VideoDownsizer.executor.addArgument("1000k");
            File output = FileTools.createTempFile("mp4");
            if (output.exists()) {
                output.delete();
            }
            VideoDownsizer.executor.addArgument(output.getAbsolutePath());
            VideoDownsizer.executor.execute(true, "DOWNSIZE");
            if (VideoDownsizer.executor.waitFor(120, TimeUnit.SECONDS)) {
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
            JavaApplication.log(e);
        } finally {
            try {
                if (VideoDownsizer.executor != null) {
                    VideoDownsizer.executor.destroy();
                }
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }
}

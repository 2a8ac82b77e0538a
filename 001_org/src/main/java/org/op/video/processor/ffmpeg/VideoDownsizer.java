package org.op.video.processor.ffmpeg;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

@Deprecated
public class VideoDownsizer {

    static FfMpegExecutor executor = null;

    /**
     * Downsizes the video to (width x height) into a temporary "*.mp4" file and passes its path to the callback.
     * <p>
     * This function start a new Thread every time when it is called!
     *
     * @param inputFileName
     * @param newWidth
     * @param newHeight
     * @param callBackOutputFile
     */
    public void beginDownsizeVideo(String inputFileName, int newWidth, int newHeight, Delegs.StringObserver callBackOutputFile) {
        ThreadTools.runInThread(new DownsizeTask(inputFileName, newWidth, newHeight, callBackOutputFile));
    }
}

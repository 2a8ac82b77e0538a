package org.op.video.processor.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Extracts audio from main input video and saves it as wave file.
 *
 */
public class AudioExtractor {

  /**
   * Observers get the absolute path of the wave file, or null when the extraction threw.
   */
  public final List<Delegs.StringObserver> obsExtractFinished = new ArrayList<Delegs.StringObserver>();

  private volatile boolean aborted = false;

  public void abort() {
    aborted = true;
  }

  /**
   * Starts extracting the audio of the given input into a temporary wave file in the background.
   * The observers get the path of the wave file, or null if the extraction failed.
   */
  public void startExtractAudioWav(final String inputPath) {
    NpThreadPool tp = NpThreadPool.getInstance();
    // The executor is looked up by this class name, so every AudioExtractor instance uses the same
    // pool.
    tp.getExecutor(this.getClass().getName(), 1, true).execute(new Runnable() {
      @Override
      public void run() {
        FfMpegExecutor ffe=null;
        try {

          ffe = FfMpegExecutor.create();

          ffe.addArgument("-i");
          ffe.addArgument(inputPath);

          ffe.addArgument("-ac");
          ffe.addArgument("2");

          ffe.addArgument("-ar");
          // -ac and -ar are ffmpeg's channel count and sample rate (Hz) for the output.
          ffe.addArgument("12800");

          ffe.addArgument("-vn");

          File wavfile = FileTools.createTempFile("wav");
          // ffmpeg asks before overwriting an existing output file when -y is not given, so the
          // fresh temp file is removed first.
          if (wavfile.exists())
            wavfile.delete();

          ffe.addArgument(wavfile.getAbsolutePath());

          long st = System.currentTimeMillis();
          ffe.execute(true, "WAV");

          // Observers are only notified after the process has ended, once the wave file is
          // complete.
          while (ffe.isAlive()) {
            ThreadTools.sleep(500);
          }

          notifyExtractFinished(wavfile.getAbsolutePath());
        }
        catch (Exception e) {
          JavaApplication.log(e);
          notifyExtractFinished(null);
        }
        finally {
          // Runs on success and failure, so the ffmpeg process never outlives this task.
          if (ffe != null)
            ffe.destroy();
        }
      }
    });

  }

  /**
   * Trigger listener.
   */
  private void notifyExtractFinished(String result) {
    // Once abort() was called, observers get no result, not even null. The running extraction
    // itself is not stopped.
    if (aborted)
      return;

    for (Delegs.StringObserver o : obsExtractFinished)
      o.invoke(result);
  }
}

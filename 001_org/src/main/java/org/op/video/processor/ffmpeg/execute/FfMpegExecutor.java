package org.op.video.processor.ffmpeg.execute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.general.StreamProcessorError;
import org.op.tools.threading.ProcessTools;
import org.op.video.processor.ffmpeg.FfMpegDownload;

/**
 * Runs the ffmpeg program with the added arguments. Its error stream is drained by a {@link StreamProcessorError}.
 */
public class FfMpegExecutor {

  /** time ffmpeg gets to finish its output after its input was closed, before it is killed */
  private static final int FINISH_TIMEOUT_SECONDS = 60;

  private final List<String> arguments = new ArrayList<String>();
  private Process process = null;
  private StreamProcessorError errorProcessor = null;

  /**
   * An executor whose argument list starts with the ffmpeg executable.
   */
  public static FfMpegExecutor create() {
    FfMpegExecutor ffe = new FfMpegExecutor();
    // Must be the first argument, since ProcessBuilder runs the first entry of the list.
    ffe.addArgument(getExecutable());
    return ffe;
  }

  /**
   * The downloaded ffmpeg next to the app's database if it exists, else ffmpeg from the PATH.
   */
  public static String getExecutable() {
    if (JavaApplication.getApp() != null) {
      String location = FfMpegDownload.getSaveLocation();
      // Checked on every call, so a download that finishes later is picked up.
      if (new File(location).isFile() && new File(location).canExecute())
        return location;
    }
    // A bare name, found on the PATH when the process starts.
    return OsTools.isOsWindows() ? FfMpegDownload.APPNAME_WIN : FfMpegDownload.APPNAME_MAC;
  }

  public void addArgument(String argument) {
    arguments.add(argument);
  }

  /**
   * Starts ffmpeg; returns at once if async, else when ffmpeg ended.
   */
  public void execute(boolean async, String tag) throws IOException {
    // A null process means the start failed, which is turned into an IOException here.
    process = ProcessTools.start(new ProcessBuilder(arguments));
    if (process == null)
      throw new IOException("could not start " + arguments);
    // Started right away, because ffmpeg writes its progress to the error stream and can block if
    // nobody reads it.
    errorProcessor = new StreamProcessorError(process.getErrorStream(), tag);
    errorProcessor.start();
    if (!async) {
      try {
        process.waitFor();
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag. execute then returns while ffmpeg may still be running.
        Thread.currentThread().interrupt();
      }
    }
  }

  public StreamProcessorError getErrorProcessor() {
    return errorProcessor;
  }

  /** ffmpeg's standard output */
  public InputStream getInputStream() {
    // Only valid after execute, since process is null before it.
    return process.getInputStream();
  }

  /** ffmpeg's standard input */
  public OutputStream getOutputStream() {
    return process.getOutputStream();
  }

  public boolean isAlive() {
    return process != null && process.isAlive();
  }

  public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
    return process.waitFor(timeout, unit);
  }

  /**
   * Closes ffmpeg's input and lets it finish its output, then kills it. Killing at once truncates the written file.
   */
  public void destroy() {
    if (process == null)
      return;
    try {
      // Closing stdin signals the end of piped input, so ffmpeg can finish and close its output
      // file.
      process.getOutputStream().close();
      process.waitFor(FINISH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
    catch (IOException | InterruptedException e) {
      // killed below
    }
    // Also runs after a normal exit, where it has no effect.
    process.destroyForcibly();
  }
}

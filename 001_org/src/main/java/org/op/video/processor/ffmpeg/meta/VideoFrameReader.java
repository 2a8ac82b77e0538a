package org.op.video.processor.ffmpeg.meta;

import java.io.InputStream;

import javax.imageio.ImageIO;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

/**
 * Reads a single frame of the job's video with ffmpeg.
 */
public class VideoFrameReader {
  private final Job job;

  public VideoFrameReader(Job job) {
    this.job = job;
  }

  /**
   * The frame at the ffmpeg time seekTime (e.g. "0" or "00:00:01.500") as BGR Mat, null on failure.
   */
  public Mat getFrame(String seekTime) {
    FfMpegExecutor ffe = FfMpegExecutor.create();
    // Putting -ss before -i seeks in the input instead of decoding everything up to that time.
    ffe.addArgument("-ss");
    ffe.addArgument(seekTime);
    ffe.addArgument("-i");
    ffe.addArgument(job.getFileName());
    ffe.addArgument("-frames:v");
    ffe.addArgument("1");
    ffe.addArgument("-f");
    ffe.addArgument("image2pipe");
    ffe.addArgument("-vcodec");
    ffe.addArgument("bmp");
    // "-" sends the BMP to standard output, which is read below.
    ffe.addArgument("-");
    try {
      // Async, so the frame is read while ffmpeg writes it. Waiting for the exit first could block
      // on a full pipe.
      ffe.execute(true, "FRAME");
      try (InputStream in = ffe.getInputStream()) {
        return CvTools.getMat(ImageIO.read(in));
      }
    }
    catch (Exception e) {
      JavaApplication.log(e);
      return null;
    }
    finally {
      // Also runs on success, so ffmpeg is ended once the one frame has been read.
      ffe.destroy();
    }
  }
}

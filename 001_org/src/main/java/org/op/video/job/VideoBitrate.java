package org.op.video.job;

import org.opencv.core.Size;

/**
 * The video bitrate of an export: passed to ffmpeg as -b:v and used for the expected output size.
 */
public class VideoBitrate {

  /** bits per pixel of an H.264 video at quality 100 */
  private static final double BITS_PER_PIXEL_H264 = 0.2;

  /** msmpeg4 (WMV) needs about twice the rate of H.264 for the same picture */
  private static final double FACTOR_WMV = 2.0;

  /**
   * The bitrate in kbit/s: proportional to quality (1..100), width x height and fps; at least 1.
   */
  public static int kbps(String format, int quality, Size size, double fps) {
    double bitsPerPixel = BITS_PER_PIXEL_H264 * quality / 100d;
    if (OutputSettings.OUT_FORMAT_WMV.equals(format))
      bitsPerPixel *= FACTOR_WMV;
    // At 1920x1080, 25 fps, quality 100 with H.264: 2073600*25*0.2/1000 = 10368 kbit/s. WMV
    // doubles this to 20736.
    return Math.max(1, (int) Math.round(size.width * size.height * fps * bitsPerPixel / 1000d));
  }
}

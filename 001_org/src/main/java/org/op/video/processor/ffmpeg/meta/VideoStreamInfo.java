/*
 * Holds a video stream's pixel size and frame rate; the rate can be changed after construction,
 * the size cannot.
 */
package org.op.video.processor.ffmpeg.meta;

import org.opencv.core.Size;

/**
 * Size and frame rate of a video stream.
 */
public class VideoStreamInfo {
  private final Size size;
  /**
   * Not final so setFrameRate can replace it; VideoMetaReader stores -1 when no rate was found.
   */
  private float frameRate;

  VideoStreamInfo(Size size, float frameRate) {
    this.size = size;
    this.frameRate = frameRate;
  }

  public float getFrameRate() {
    return frameRate;
  }

  public void setFrameRate(float frameRate) {
    this.frameRate = frameRate;
  }

  public Size getSize() {
    return size;
  }

  @Override
  public String toString() {
    // The casts drop the fractional part of the double Size fields, e.g. 1920x1080, 25.0 fps.
    return (int) size.width + "x" + (int) size.height + ", " + frameRate + " fps";
  }
}

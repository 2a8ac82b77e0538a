package org.op.video.processor.ffmpeg.meta;

import org.op.tools.misc.StringTools;

/**
 * Duration and streams of a video file, as read by {@link VideoMetaReader}.
 */
public class VideoInfo {
  private final long duration;
  private final VideoStreamInfo video;
  private final AudioStreamInfo audio;

  /**
   * duration is 0 when ffmpeg printed no Duration line.
   */
  VideoInfo(long duration, VideoStreamInfo video, AudioStreamInfo audio) {
    this.duration = duration;
    this.video = video;
    this.audio = audio;
  }

  /** null if the file has no video stream */
  public VideoStreamInfo getVideo() {
    return video;
  }

  /** null if the file has no audio stream */
  public AudioStreamInfo getAudio() {
    return audio;
  }

  /** in ms */
  public long getDuration() {
    return duration;
  }

  /** short text for the UI: frame rate and duration */
  public String getMetaString() {
    // Without a video stream, only the duration is shown.
    String fps = video != null ? StringTools.toString(video.getFrameRate(), 0, 2) + " fps, " : "";
    return fps + StringTools.getMsToTimeString(duration);
  }

  @Override
  public String toString() {
    return "duration " + duration + " ms, video: " + video + ", audio: " + audio;
  }
}

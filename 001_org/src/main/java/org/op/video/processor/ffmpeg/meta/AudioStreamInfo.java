package org.op.video.processor.ffmpeg.meta;

/**
 * Codec, sampling rate and channels of an audio stream.
 */
public class AudioStreamInfo {
  private final String decoder;
  private final int samplingRate;
  private final int channels;

  /**
   * Built within this package by VideoMetaReader from an ffmpeg stream line.
   */
  AudioStreamInfo(String decoder, int samplingRate, int channels) {
    this.decoder = decoder;
    this.samplingRate = samplingRate;
    this.channels = channels;
  }

  public int getChannels() {
    return channels;
  }

  /** in Hz */
  public int getSamplingRate() {
    return samplingRate;
  }

  /** the codec name, e.g. aac or pcm_u8 */
  public String getDecoder() {
    return decoder;
  }

  @Override
  public String toString() {
    // For example, "aac, 44100 Hz, 2 ch".
    return decoder + ", " + samplingRate + " Hz, " + channels + " ch";
  }
}

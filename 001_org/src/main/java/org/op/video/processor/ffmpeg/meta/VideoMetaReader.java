package org.op.video.processor.ffmpeg.meta;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ProcessTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Size;

/**
 * Reads duration and stream infos of a video from the output of "ffmpeg -i file".
 */
public class VideoMetaReader {

  /**
   * Hours, minutes and seconds with an optional fraction, e.g. "Duration: 00:01:05.50".
   */
  private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
  private static final Pattern SIZE = Pattern.compile(", (\\d+)x(\\d+)");
  private static final Pattern FPS = Pattern.compile(", ([\\d.]+)(k?) fps");
  private static final Pattern TBR = Pattern.compile(", ([\\d.]+)(k?) tbr");
  private static final Pattern AUDIO = Pattern.compile("Audio: (\\w+).*?, (\\d+) Hz, ([^,]+)");
  /**
   * Matches either "N channels" or a layout like 5.1, which counts as 5+1.
   */
  private static final Pattern CHANNELS = Pattern.compile("(\\d+) channels|(\\d)\\.(\\d)");

  /**
   * The infos of the file; null if ffmpeg cannot be run, no video stream if the file cannot be read.
   */
  public VideoInfo getInfoSilent(String fileName) {
    try {
      ProcessBuilder pb = new ProcessBuilder(FfMpegExecutor.getExecutable(), "-hide_banner", "-i", fileName);
      // ffmpeg prints these infos on its error stream. Merging it lets one reader get them, so
      // neither pipe fills up.
      pb.redirectErrorStream(true);
      Process p = ProcessTools.start(pb);
      if (p == null)
        return null;
      long duration = 0;
      VideoStreamInfo video = null;
      AudioStreamInfo audio = null;
      // without an output file ffmpeg ends with exit code 1 after printing the infos
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        // Only the first video stream with a size and the first audio stream are kept; the null
        // checks skip later ones.
        while ((line = r.readLine()) != null) {
          Matcher m;
          // "00:01:05.50" gives (0*3600 + 1*60 + 5.5) * 1000 = 65500 ms.
          if ((m = DURATION.matcher(line)).find())
            duration = Math.round((Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3))) * 1000);
          else if (line.contains("Stream #") && line.contains("Video:") && video == null && (m = SIZE.matcher(line)).find())
            video = new VideoStreamInfo(new Size(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), parseFrameRate(line));
          else if (line.contains("Stream #") && audio == null && (m = AUDIO.matcher(line)).find())
            audio = new AudioStreamInfo(m.group(1), Integer.parseInt(m.group(2)), parseChannels(m.group(3).trim()));
        }
      }
      // Called only after the output was read to the end, so it cannot block on a full pipe. The
      // exit code is ignored.
      p.waitFor();
      return new VideoInfo(duration, video, audio);
    }
    catch (Exception e) {
      JavaApplication.log(e);
      return null;
    }
  }

  /** "fps" of the stream line, else "tbr"; -1 if none */
  private static float parseFrameRate(String line) {
    Matcher m = FPS.matcher(line);
    if (!m.find()) {
      m = TBR.matcher(line);
      if (!m.find())
        return -1;
    }
    float fps = Float.parseFloat(m.group(1));
    // A "k" suffix means thousands, so "1k tbr" gives 1000.
    return m.group(2).isEmpty() ? fps : fps * 1000;
  }

  /** mono, stereo, "5.1(side)", "6 channels"...; unknown layouts count as stereo */
  private static int parseChannels(String layout) {
    // Exact names come first, because "mono" and "quad" contain no digits.
    if (layout.equals("mono"))
      return 1;
    if (layout.equals("quad"))
      return 4;
    Matcher m = CHANNELS.matcher(layout);
    // "5.1(side)" gives 5+1 = 6, and "6 channels" gives 6.
    if (m.find())
      return m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3));
    // Stereo and any unmatched layout both give 2.
    return 2;
  }
}

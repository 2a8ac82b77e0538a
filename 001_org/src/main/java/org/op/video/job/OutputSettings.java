/*
 * Holds the export choices for one Job (format, quality, output folder or explicit file, output
 * size, speed, audio removal, per-section export) and derives from them the output path, the
 * encode size, the bitrate and an estimated file size. Each setter stores its value and then calls
 * job.changed, mostly with false, while reset passes true. The output size lives in one mutable
 * Size that getOutWidth, getOutHeight and setOutSize fill and rescale in place against the job's
 * original size. The size estimate and the bitrate both fit getResizeSize into the original
 * through CvTools.fitIn, so they see the same dimensions.
 */
package org.op.video.job;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.ArrayTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Size;

public class OutputSettings {
  /**
   * Pixel bounds for each side of the output size; setOutSize rejects a side below MINSIZE rather
   * than clamping it.
   */
  public static final int MINSIZE = 1;
  public static final int MAXSIZE = 10000;

  public static final String OUT_FORMAT_JPG = "JPG";
  public static final String OUT_FORMAT_PNG = "PNG";
  public static final String OUT_FORMAT_MP4 = "MP4 (H.264)";
  public static final String OUT_FORMAT_MOV = "MOV (H.264)";
  public static final String OUT_FORMAT_WMV = "WMV";
  public static final String OUT_FORMAT_AVI = "AVI (" + JavaApplication.getLabel("cquncomp") + ")";

  public final static String[] OUT_FORMATS_IMG = {OUT_FORMAT_JPG, OUT_FORMAT_PNG};
  /**
   * Allowed formats for each kind of job, checked by setFormat; OUT_FORMAT_MOV is not listed here,
   * so setFormat treats it like any unknown format.
   */
  public final static String[] OUT_FORMATS_VID = {OUT_FORMAT_MP4, OUT_FORMAT_WMV, OUT_FORMAT_AVI};
  
  private String outputFolder = "/";
  private String format = "";
  private int quality = 85;

  private final Job job;
  private String explicitOutputFile = null;
  private boolean removeAudio = false;
  private boolean exportSectionsIndividually = true;
  /**
   * The value -1 marks a side as unset, and the width and height getters fill any side at or below
   * 0 from the original size. getOutSize returns this same object, so changing it changes these
   * settings.
   */
  private final Size outSize = new Size(-1,-1);
  private double outSpeed = 1.0d;
  private boolean changeSpeed = false;

  public OutputSettings(Job job) {
    this.job = job;
    resetFormatAndQuality();
  }

  /**
   * Returns an estimate in kilobytes, or 0 for images; when resizing, the target is first fitted
   * into the original's proportions.
   */
  public long getExpectedOutputSize() {
    if (job.isImage()) return 0l;

    int out_width = (int) job.getOriginalSize().width;
    int out_height = (int) job.getOriginalSize().height;
    if (isResize()) {
      Size outterSize = getResizeSize();
      out_width = (int) (outterSize = CvTools.fitIn(job.getOriginalSize().width, job.getOriginalSize().height, outterSize.width, outterSize.height)).width;
      out_height = (int) outterSize.height;
    }
    // Uncompressed AVI counts 1.5 bytes per pixel per frame: 100 frames at 640x480 give
    // 100*640*480*3/2/1024 = 45000 KB.
    if (format.equals(OUT_FORMAT_AVI)) {
      return ((long)job.getFramesCount(true) * (long)out_width * (long)out_height * 3l / 2l) / 1024l;
    }
    VideoInfo info = job.getVideoInfo();
    // A speed change raises the frame rate and shortens the duration: at speed 2, 60000 ms counts
    // as 30 s. Kbps times seconds gives kilobits, and dividing by 8 gives kilobytes, so 2000 kbps
    // over 30 s gives 7500.
    float frameRate = (float) (changeSpeed ? (outSpeed * info.getVideo().getFrameRate()) : info.getVideo().getFrameRate());
    long duration = job.getDurationMs(true);
    double outDuration = (changeSpeed ? duration / outSpeed : duration);
    return (long) (VideoBitrate.kbps(format, quality, new Size(out_width, out_height), frameRate) * (outDuration / 1000d)) / 8l;
  }

  public String getExplicitOutputFile() {
    return explicitOutputFile;
  }

  public String getFormat() {
    return format;
  }

  public String getInputFile() {
    return job.getFileName();
  }

  /**
   * An unset or oversized height is refilled from the original and passed back through setOutSize;
   * any exception is ignored and the stored height is returned.
   */
  public int getOutHeight() {
    int outH = (int) outSize.height;
    if (outH <= 0 || outH > MAXSIZE) {
      try {
        outSize.height = (int) Math.round(job.getOriginalSize().height);
        setOutSize(new Size(getOutWidth(), (int) outSize.height));
      } catch (Exception e) {
      }
    }
    outH = (int) outSize.height;
    return outH;
  }

  /**
   * An explicit file is returned unchanged. Otherwise " videotool" goes before the last dot of the
   * input name, the extension is set from the format, and any extra naming info is appended. The
   * folder is the configured one, or the input's folder when the configured one is missing or not
   * a directory.
   */
  public String getOutputFile(boolean correctOverwriteProblem) {
    if (explicitOutputFile != null) return explicitOutputFile;
    String fName = new File(job.getFileName()).getName();
    fName = StringTools.replaceLast(fName, ".", " videotool.");
    if (getFormat().equals(OUT_FORMAT_JPG)) fName = FileTools.replaceExtension(fName, "jpg");
    else if (getFormat().equals(OUT_FORMAT_PNG)) fName = FileTools.replaceExtension(fName, "png");
    else if (getFormat().equals(OUT_FORMAT_MP4)) fName = FileTools.replaceExtension(fName, "mp4");
    else if (getFormat().equals(OUT_FORMAT_MOV)) fName = FileTools.replaceExtension(fName, "mov");
    else if (getFormat().equals(OUT_FORMAT_AVI)) fName = FileTools.replaceExtension(fName, "avi");
    else if (getFormat().equals(OUT_FORMAT_WMV)) fName = FileTools.replaceExtension(fName, "wmv");
    if (job.getAdditionalNamingInfo().length() > 0) fName = FileTools.appendToName(fName, " " + job.getAdditionalNamingInfo());
    String path = outputFolder;
    if (!new File(path).exists() || !(new File(path).isDirectory())) path = FileTools.getPath(job.getFileName());
    String outFilePath = new File(path, fName).getAbsolutePath();
    if (correctOverwriteProblem ) outFilePath = FileTools.makeSureDoesNotExist(outFilePath);
    return outFilePath;
  }

  public String getOutputFolder() {
    return outputFolder;
  }

  public Size getOutSize() {
    return outSize;
  }

  public double getOutSpeed() {
    return outSpeed;
  }

  /**
   * Works like getOutHeight and calls it during the repair, so an unset width also checks the
   * height.
   */
  public int getOutWidth() {
    int outW = (int) outSize.width;
    if (outW <= 0 || outW > MAXSIZE) {
      try {
        outSize.width = (int) Math.round(job.getOriginalSize().width);
        setOutSize(new Size((int) outSize.width, getOutHeight()));
      } catch (Exception e) {
      }
    }
    outW = (int) outSize.width;
    return outW;
  }

  public int getQuality() {
    return quality;
  }

  /**
   * Returns the VideoBitrate kbps for the format, the quality and the effective size. Videos pass
   * their frame rate times the output speed when a speed change is on; images pass 0.
   */
  public int getQualityValue() {
    Size outSize = job.getOriginalSize();
    if (isResize()) {
      outSize = getResizeSize();
      outSize = CvTools.fitIn(job.getOriginalSize().width, job.getOriginalSize().height, outSize.width, outSize.height);
    }
    if (!job.isImage()) {
      double frameRate = job.getVideoInfo().getVideo().getFrameRate();
      double speedFactor = 1.0d;
      if (isChangeSpeed()) speedFactor = getOutSpeed();
      return VideoBitrate.kbps(getFormat(), getQuality(), outSize, frameRate * speedFactor);
    }
    return VideoBitrate.kbps(getFormat(), getQuality(), outSize, 0);
  }

  /**
   * For videos the size is first swapped when a rotation turns a vertical clip by 90 degrees, then
   * aligned. For example, 1917x1079 becomes 1912x1080, and a width below 8 becomes 8. Images get
   * the stored size.
   */
  public Size getResizeSize() {
    int outW = (int) outSize.width;
    int outH = (int) outSize.height;
    Size outterSize = new Size(outW, outH);
    if (!job.isImage()) {
      if (isSwitchWidthAndHeight()) {
        outW = (int) outSize.height;
        outH = (int) outSize.width;
        outterSize = new Size(outW, outH);
      }
      // width must be a multiple of 8, height a multiple of 2
      if ((outW / 8) << 3 != outW) {
        outterSize.width = (outW / 8) << 3;
        outterSize.width = Math.max(8, outterSize.width);
      }
      if ((outH / 2) << 1 != outH) {
        outterSize.height = outterSize.height + 1;
        outterSize.height = Math.max(2, outterSize.height);
      }
    }
    return outterSize;
  }

  public boolean isChangeSpeed() {
    return changeSpeed;
  }

  public boolean isExportSectionsIndividually() {
    return exportSectionsIndividually;
  }

  public boolean isRemoveAudio() {
    return removeAudio;
  }

  /**
   * A resize counts only when a positive side differs from the original, so an unset -1 size never
   * counts.
   */
  public boolean isResize() {
    int outW = (int) outSize.width;
    int outH = (int) outSize.height;
    int oldW = (int) job.getOriginalSize().width;
    int oldH = (int) job.getOriginalSize().height;
    if (((outW > 0) && (outW != oldW)) || ((outH > 0) && (outH != oldH))) return true;
    return false;
  }

  /**
   * True only for a vertical video whose rotate part is enabled at 90 degrees; getResizeSize swaps
   * the sides in exactly this case.
   */
  public boolean isSwitchWidthAndHeight() {
    JobPartRotate jpRotate = job.getJobParts().jpRotate;
    if (!job.isImage() && job.isVertical() && jpRotate.isEnabled() && jpRotate.is90()) {
      return true;
    }
    return false;
  }

  /**
   * Restores the format, quality, audio, speed and size. It keeps the folder, the explicit file
   * and the per-section flag.
   */
  public void reset() {
    resetFormatAndQuality();
    removeAudio = false;
    setChangeSpeed(false);
    setOutSpeed(1d);
    setOutSize(job.getOriginalSize());
    job.changed(true);
  }

  /**
   * Images get JPG and videos get MP4, both at quality 85; the constructor calls this, so the job
   * must already report whether it is an image.
   */
  protected void resetFormatAndQuality() {
    if (job.isImage()) format = OUT_FORMAT_JPG;
    else format = OUT_FORMAT_MP4;
    quality = 85;
  }

  public void setChangeSpeed(boolean changeSpeed) {
    this.changeSpeed = changeSpeed;
    job.changed(false);
  }

  public void setCutSectionsExportIndividually(boolean exportIndividually) {
    exportSectionsIndividually = exportIndividually;
    job.changed(false);
  }

  public void setExplicitOutputFile(String explicitOutputFile) {
    this.explicitOutputFile = explicitOutputFile;
  }

  /**
   * While the current format is valid for the job's kind, an invalid request is ignored; otherwise
   * an invalid request falls back to JPG or MP4.
   */
  public void setFormat(String format) {
    if (job.isImage()) {
      if (ArrayTools.contains(OUT_FORMATS_IMG, this.format)) {
        if (ArrayTools.contains(OUT_FORMATS_IMG, format)) {
          this.format = format;
        }
      } else {
        if (ArrayTools.contains(OUT_FORMATS_IMG, format)) {
          this.format = format;
        } else {
          this.format = OUT_FORMAT_JPG;
        }
      }
    } else if (!job.isImage()) {
      if (ArrayTools.contains(OUT_FORMATS_VID, this.format)) {
        if (ArrayTools.contains(OUT_FORMATS_VID, format)) {
          this.format = format;
        }
      } else {
        if (ArrayTools.contains(OUT_FORMATS_VID, format)) {
          this.format = format;
        } else {
          this.format = OUT_FORMAT_MP4;
        }
      }
    }
    job.changed(false);
  }

  public void setOutputFolder(String outputFolder) {
    this.outputFolder = outputFolder;
    job.changed(false);
  }

  public void setOutSize(int width, int height) {
    setOutSize(new Size(width, height));
  }

  /**
   * A side under MINSIZE is printed with a stack trace and the call returns. Otherwise the
   * original proportions are kept and a changed width wins: from 1920x1080, a width of 1280 gives
   * a height of 1280/1920*1080 = 720. Without an original size, the values are used as given.
   */
  public void setOutSize(Size size) {
    if (size.width < MINSIZE || size.height < MINSIZE) {
      System.out.println((int) size.width + "x" + (int) size.height);
      System.out.println(StringTools.getStackTrace(2000));
      return;
    }
    Size oldSize;
    if (((oldSize = job.getOriginalSize()) != null)) {
      if ((int)outSize.width != (int)size.width) {
        outSize.width = (int) size.width;
        outSize.height = (int) ((outSize.width / oldSize.width) * oldSize.height);
      } else if ((int)outSize.height != (int)size.height) {
        outSize.height = (int) size.height;
        outSize.width = (int) ((outSize.height / oldSize.height) * oldSize.width);
      }
    } else {
      outSize.width = (int) size.width;
      outSize.height = (int) size.height;
    }
    // The clamp runs after rescaling, so at the limits the proportions can drift.
    outSize.width = MathTools.clamp(outSize.width, MINSIZE, MAXSIZE);
    outSize.height = MathTools.clamp(outSize.height, MINSIZE, MAXSIZE);
    job.changed(false);
  }

  public void setOutSpeed(double outSpeed) {
    this.outSpeed = outSpeed;
    job.changed(false);
  }

  public void setQuality(int quality) {
    this.quality = MathTools.clamp(quality, 1, 100);
    job.changed(false);
  }

  public void setRemoveAudio(boolean removeAudio) {
    this.removeAudio = removeAudio;
    job.changed(false);
  }

  @Override
  public String toString() {
    return getOutputFile(false) + ", q=" + getQuality();
  }

}

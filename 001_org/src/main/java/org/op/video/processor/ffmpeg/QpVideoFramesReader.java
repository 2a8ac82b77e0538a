/*
 * Decodes the job's video frame by frame through an FFmpeg process that writes BMP images to its
 * standard output, and puts each frame on the out queue as an OpenCV Mat wrapped in an
 * Image2Process. getReader keeps one reader per pool suffix and cancels the previous one before
 * replacing it. Each process call starts a new FFmpeg run, trimmed to the section when the element
 * is a CutSection. The executor and stream fields hold the current run until release closes the
 * stream and destroys the process; cancel and finishProcessing both call release.
 */
package org.op.video.processor.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Reads the frames of the job's video from an FFmpeg image pipe and adds them as Image2Process elements to the out queue.
 * Use parameters like -s 480x320 to directly scale input images in FFmpeg.
 * 
 */
public class QpVideoFramesReader extends QueueProcessor {
  /**
   * Synchronized so that two callers with the same suffix cannot both replace the map entry. A
   * reader that is still producing gets one second before it is cancelled; a finished or cancelled
   * one is cancelled at once, which releases its stream and process.
   */
  public synchronized static QpVideoFramesReader getReader(Job job, String[] inputArgs, String[] outputArgs, String poolSuffix) throws Exception {
    ImageIO.setUseCache(false);
    QpVideoFramesReader reader = null;
    if ((reader = readers.get(poolSuffix)) != null) {
      if (!reader.getOutQueue().isFinished() && !reader.getOutQueue().isCancelled())
        ThreadTools.sleep(1000);
      reader.cancel();
    }
    reader = new QpVideoFramesReader(job, inputArgs, outputArgs, poolSuffix);
    readers.put(poolSuffix, reader);
    return reader;
  }

  private boolean saveOriginalFrame = false;

  public static final int DEFAULT_GC_INTERVAL_FRAMES = 75;

  /**
   * Holds one live reader per pool suffix; entries are replaced but never removed.
   */
  private static HashMap<String, QpVideoFramesReader> readers = new HashMap<String, QpVideoFramesReader>();

  public static final int JPEG_FILE_EOF_PRE_LAST = 0xff;
  public static final int JPEG_FILE_EOF_LAST = 0xd9;

  private Job job;
  private BufferedInputStream bis;

  /**
   * Counts frames over the reader's whole life, across sections; readFramesLimit is checked
   * against this count.
   */
  private volatile int frameCount = 0;

  /**
   * Keeps track of the current frame of the section.
   */
  private volatile int sectionFrame = 0;

  /**
   * Use x.width and x.height to get the size.
   */
  private volatile Size cropSize = null;

  private FfMpegExecutor executor;

  /**
   * Any value at or below zero, including the default -1, means no limit.
   */
  private int readFramesLimit = -1;

  private String poolSuffix = "";

  private boolean shouldAddToOutQueue = true;

  private String[] inputArgs = null;
  private String[] outputArgs = null;

  private QpVideoFramesReader(Job job, String[] inputArgs, String[] outputArgs, String poolSuffix) throws Exception {
    super(null);
    this.job = job;
    this.poolSuffix = poolSuffix;
    this.inputArgs = inputArgs;
    this.outputArgs = outputArgs;
  }

  @Override
  public void begin() {
    super.begin();
  }

  @Override
  public void cancel(Exception e) {
    super.cancel(e);
    release();
  }

  private void closeStream() {
    if (bis != null)
      try {
        bis.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
  }

  private static final String computingTimeLabel = JavaApplication.getLabel("ctread");

  private void release() {
    closeStream();
    if (executor != null) {
      executor.destroy();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    release();
  }

  @Override
  protected void finishProcessing() {
    finishedAdding();
    this.isInQueueProcessed = true;
    release();
  }

  @Override
  protected int getNrOfThreads() {
    return 1;
  }

  @Override
  protected String getThreadPoolName() {
    // The suffix gives each reader its own pool, so readers with different suffixes run side by
    // side.
    return this.getClass().getName() + this.poolSuffix;
  }

  /**
   * You may have to call destroy().
   */
  private FfMpegExecutor buildExecutor(List<String> inputArgs, List<String> outputArgs) {
    // Options before -i apply to the input, such as a seek, and options after it apply to the
    // output. The trailing "-" sends the BMP stream to standard output, which process reads.
    FfMpegExecutor ffe = FfMpegExecutor.create();

    for (String s : inputArgs)
      ffe.addArgument(s);

    ffe.addArgument("-i");
    ffe.addArgument(job.getFileName());

    for (String s : outputArgs)
      ffe.addArgument(s);

    ffe.addArgument("-f");
    ffe.addArgument("image2pipe");

    ffe.addArgument("-vcodec");
    ffe.addArgument("bmp");

    // quality
    ffe.addArgument("-q:v");
    ffe.addArgument("2");

    ffe.addArgument("-");
    return ffe;
  }

  /**
   * Reads one BMP of the pipe by the size in its header: ImageIO leaves the padding of the last row unread.
   */
  private static BufferedImage readBmp(BufferedInputStream in) throws IOException {
    // The mark lets the six peeked bytes be read again, so the whole image, header included, goes
    // to ImageIO. Bytes 2 to 5 hold the total file size, little-endian: bytes 36 00 0C 00 give
    // 0x000C0036 = 786486. Exactly that many bytes are taken, which leaves the stream at the start
    // of the next image.
    in.mark(6);
    byte[] header = in.readNBytes(6);
    in.reset();
    // Fewer than six bytes means the pipe has ended; the null return stops the read loop.
    if (header.length < 6)
      return null;
    int size = (header[2] & 0xff) | (header[3] & 0xff) << 8 | (header[4] & 0xff) << 16 | (header[5] & 0xff) << 24;
    return ImageIO.read(new ByteArrayInputStream(in.readNBytes(size)));
  }

  public boolean isSaveOriginalFrameToI2pMeta() {
    return saveOriginalFrame;
  }

  @Override
  protected boolean process(QueueElement in) {
    CutSection section = null;

    // Only a CutSection element trims the run; any other element, or null, reads the whole video.
    if (in != null && in.getElement() instanceof CutSection) {
      this.sectionFrame = 0;
      section = (CutSection) in.getElement();
    }

    List<String> inputList = new ArrayList<String>();
    if (this.inputArgs != null)
      inputList.addAll(Arrays.asList(this.inputArgs));
    if (section != null)
      addTrimArgs(section, inputList);

    // The deinterlace filter is placed before the caller's output arguments.
    List<String> outputList = addDeinterlace(job, new ArrayList<String>());
    if (this.outputArgs != null)
      outputList.addAll(Arrays.asList(this.outputArgs));

    executor = buildExecutor(inputList, outputList);

    try {
      executor.execute(true, "R");
      bis = (BufferedInputStream) executor.getInputStream();
    }
    catch (IOException e1) {
      JavaApplication.log(e1);
    }

    int minFrame = 10;

    int gcPersistance = 0;

    int startFrame = 0;

    // frame numbers of a section continue from its start frame
    if (section != null)
      startFrame = section.getStartFrame();

    try {
      // read until either ffmpeg gives us a EOF exception if stdin was closed
      // OR if the process itself shuts the pipe and their is nothing left to read
      while (true) {
        if (this.isCancelled())
          break;
        long t = System.currentTimeMillis();

        BufferedImage bi = readBmp(bis);

        RandomError.exception(0.0);
        bi = (BufferedImage) RandomError.makeNull(bi, 0.0);

        if (!shouldAddToOutQueue)
          break;
        if (bi == null)
          break;

        Mat mat = CvTools.getMat(bi);
        // help gc
        bi.flush();

        mat = (Mat) RandomError.makeNull(mat, 0.0);
        // A frame that gives no usable Mat cancels the attached pipeline, or only this reader if
        // there is none, and process returns false.
        if (mat == null || mat.width() == 0 || mat.height() == 0) {
          JavaApplication.log("Error: QPR got null or empty Mat, cancelling reader");
          if (pipeline != null)
            pipeline.cancel();
          else
            this.cancel();

          return false;
        }

        // The crop size is computed once, from the first frame, and reused for every later frame
        // and section.
        if (this.cropSize == null)
          this.cropSize = ImageReader.getCropSize(this.job, mat);

        // For example, in a section starting at frame 250, the section's third frame gets frame
        // number 252 (sectionFrame 2 plus 250). The first argument counts every frame read so far.
        Image2Process i2p = new Image2Process(this.frameCount, this.sectionFrame + startFrame, mat, job, section);
        i2p.setMeta(Image2Process.CROPSIZE, cropSize);

        if (saveOriginalFrame && i2p.getMat() != null)
          i2p.setMeta(Image2Process.ORIGINALFRAME, i2p.getMat().clone());

        long time = System.currentTimeMillis();

        i2p.setComputingTime(computingTimeLabel, time - t);

        // If the out queue refuses the frame, the reader is cancelled; the isCancelled check at
        // the top of the loop then ends reading.
        if (!addToOutQueue(i2p)) {
          cancel();
        }

        this.frameCount++;
        this.sectionFrame++;

        if (this.readFramesLimit > 0 && this.frameCount >= this.readFramesLimit)
          break;

        // gc
        gcPersistance++;
        // The counter restarts with each process call. Because minFrame (10) is below the interval
        // (75), the collector runs after frames 75, 150, 225 and so on of each run.
        if (gcPersistance > minFrame && gcPersistance % DEFAULT_GC_INTERVAL_FRAMES == 0) {
          System.gc();
        }

      }
    }
    catch (Exception e) {
      // reading ends when the pipe fails or is closed
    }
    finally {
      // Runs on every exit from the loop, including the early return after an empty Mat.
      closeStream();
    }
    return true;
  }

  public void setAddToOutQueue(boolean add) {
    this.shouldAddToOutQueue = add;
  }

  public void setReadFramesLimit(int limit) {
    this.readFramesLimit = limit;
  }

  public void setSaveOriginalFrameToI2pMeta(boolean saveOriginalFrame) {
    this.saveOriginalFrame = saveOriginalFrame;
  }

  /********************************* stream changing section **********************************/

  /**
   * Adds a deinterlace filter if the job's video is interlaced.
   */
  private static List<String> addDeinterlace(Job job, List<String> args) {
    if (job.isInterlaced()) {
      args.add("-vf");
      // Applies FFmpeg's yadif deinterlacer.
      args.add("yadif=0:-1:0");
    }
    return args;
  }

  /**
   * Removes the first "-ss" argument with its value and adds the start and duration of the section.
   */
  private static List<String> addTrimArgs(CutSection section, List<String> args) {
    // Only the first "-ss" and the value after it are removed, by removing twice at the same
    // index. For example, ["-ss","00:00:05","-r","25"] becomes
    // ["-r","25","-ss",start,"-t",duration]. These arguments are placed before -i, so the
    // section's start replaces any seek the caller set, and -t limits the run to the section's
    // duration.
    int ssIndex = -1;
    for (int i = 0; i < args.size(); i++)
      if (args.get(i).equals("-ss")) {
        ssIndex = i;
        break;
      }

    if (ssIndex >= 0) {
      args.remove(ssIndex);
      args.remove(ssIndex);
    }

    args.add("-ss");
    args.add(StringTools.getMsToTimeString(section.getStartMs()));

    args.add("-t");
    args.add(StringTools.getMsToTimeString(section.getDurationMs()));

    return args;
  }
}

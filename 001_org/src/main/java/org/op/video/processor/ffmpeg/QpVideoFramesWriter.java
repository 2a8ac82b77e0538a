package org.op.video.processor.ffmpeg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobProcessException;
import org.op.video.job.OutputSettings;
import org.op.video.processor.Image2Process;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * PROCESSOR for processing (in queue) of video modification based on ffmpeg. This processor encodes the frames as JPEG
 * and pipes them to ffmpeg, which writes the output video file.
 *
 */
public class QpVideoFramesWriter extends QueueProcessor {

    private String fileName;
    private String outputFile;
    private VideoInfo videoInfo;
    private BufferedOutputStream outputStream;
    private volatile int frameCount = 0;
    /** the length of the sections that are written */
    private long sectionsMs = 0;
    private FfMpegExecutor ffmpeg;
    private int tolerance = 75;

    public final ArrayList<Delegs.ObjectObserver> observersPerformance = new ArrayList<>();

    private static final String computingTimeLabel = JavaApplication.getLabel("ctwrite");

    public QpVideoFramesWriter(OrderedQueue queue, Job job) {
        super(queue);
        fileName = job.getFileName();
        OutputSettings out = job.getOutputSettings();
        outputFile = out.getOutputFile(true);
        videoInfo = job.getVideoInfo();
        double totalSpeed = getSpeedFactor(job);
        String frameRate = StringTools.toString(totalSpeed * videoInfo.getVideo().getFrameRate(), 2);
        ffmpeg = FfMpegExecutor.create();
        int nrInputs = addInputs(job);

        // Input from stdIn
        ffmpeg.addArgument("-f"); // forcing a certain file type
        ffmpeg.addArgument("image2pipe");
        ffmpeg.addArgument("-codec");
        ffmpeg.addArgument("mjpeg");
        ffmpeg.addArgument("-r");
        ffmpeg.addArgument(frameRate);
        ffmpeg.addArgument("-i");
        ffmpeg.addArgument("pipe:0");

        addAudioConcatFilter(job, nrInputs, job.getVideoInfo().getAudio());

        // Video
        if (out.getFormat().equals("MP4 (H.264)") ||
                out.getFormat().equals("MOV (H.264)")) {
            ffmpeg.addArgument("-c:v");
            ffmpeg.addArgument("libx264");
            ffmpeg.addArgument("-pix_fmt");
            ffmpeg.addArgument("yuv420p");
            ffmpeg.addArgument("-b:v");
            String qualityArg = out.getQualityValue() + "k";
            ffmpeg.addArgument(qualityArg);
        } else if (out.getFormat().equals("WMV")) {
            ffmpeg.addArgument("-c:v");
            ffmpeg.addArgument("msmpeg4");
            ffmpeg.addArgument("-b:v");
            String qualityArg = out.getQualityValue() + "k";
            ffmpeg.addArgument(qualityArg);
        } else if (out.getFormat().equals(OutputSettings.OUT_FORMAT_AVI)) {
            ffmpeg.addArgument("-c:v");
            ffmpeg.addArgument("rawvideo");
            ffmpeg.addArgument("-pix_fmt");
            ffmpeg.addArgument("yuv420p");
        }

        // Audio
        AudioStreamInfo audioInfo = job.getVideoInfo().getAudio();
        double audioSpeedFactor = getSpeedFactor(job);
        if (!out.isRemoveAudio() && audioInfo != null) {
            ffmpeg.addArgument("-c:a");
            if (out.getFormat().equals("MP4 (H.264)") ||
                    out.getFormat().equals("MOV (H.264)")) {
                ffmpeg.addArgument("aac");
                ffmpeg.addArgument("-b:a");
                int kb = 32 * audioInfo.getChannels();
                if (audioInfo.getSamplingRate() >= 16000) {
                    kb = kb << 1;
                }
                String decoder = audioInfo.getDecoder().toLowerCase();
                if (!decoder.contains("u8") && !decoder.contains("s8")) {
                    kb = kb << 1;
                }
                ffmpeg.addArgument(kb + "k"); // 32kbit per Channel
                ffmpeg.addArgument("-strict");
                ffmpeg.addArgument("experimental");
            } else if (out.getFormat().equals("WMV")) {
                ffmpeg.addArgument("wmav2");
                ffmpeg.addArgument("-b:a");
                ffmpeg.addArgument("384k");
            } else if (out.getFormat().equals(OutputSettings.OUT_FORMAT_AVI)) {
                ffmpeg.addArgument("pcm_s32le");
            }
            if (nrInputs == 1) {
                ffmpeg.addArgument("-filter:a");
                String atempo = buildTempoFilter(audioSpeedFactor);
                ffmpeg.addArgument(atempo);
                ffmpeg.addArgument("-map");
                ffmpeg.addArgument("0:a:0");
            } else {
                ffmpeg.addArgument("-map");
                ffmpeg.addArgument("[a]");

            }
        }
        ffmpeg.addArgument("-map");
        ffmpeg.addArgument(nrInputs + ":v:0"); // force video stream which is located after the audio streams (= (#streams)

        ffmpeg.addArgument("-y"); // -y = overwrite
        ffmpeg.addArgument("-r");
        ffmpeg.addArgument(frameRate);
        ffmpeg.addArgument("-t");
        double duration;
        if (job.getCutSections().size() == 0) {
            duration = videoInfo.getDuration();
        } else {
            duration = sectionsMs;
        }
        String durationArg = StringTools.toString(duration / getSpeedFactor(job) / 1000.0, 4);
        ffmpeg.addArgument(durationArg);
        ffmpeg.addArgument(outputFile);

        try {
            ffmpeg.execute(true, "W");
            ffmpeg.getErrorProcessor().observerErrors.add(new Delegs.StringObserver() {
                @Override
                public void invoke(String message) {
                    triggerException(new JobProcessException(message));
                }
            });
            outputStream = (BufferedOutputStream) ffmpeg.getOutputStream();
        } catch (IOException e) {
            // Error could not start process ffmpeg, file not accessible, permissions...
            throw new IllegalStateException(e);
        }
    }

    private void addAudioConcatFilter(Job job, int nrInputs, AudioStreamInfo audioInfo) {
        // prepare audio concat filter
        if (nrInputs > 1 && !job.getOutputSettings().isRemoveAudio() && audioInfo != null) {
            double audioSpeedFactor = getSpeedFactor(job);
            ffmpeg.addArgument("-filter_complex");
            String atempo = "";
            String atempoCommon = buildTempoFilter(audioSpeedFactor);
            // per input change speed - ffmpeg's atempo is limited to 0.5 <= tempo <= 2.0
            for (int i = 0; i < nrInputs; i++) {
                atempo += "[" + i + ":a] " + atempoCommon + " [a" + i + "]; ";
            }
            // define inputs for concatenation
            for (int i = 0; i < nrInputs; i++) {
                atempo += "[a" + i + "] ";
            }
            atempo += "concat=n=" + nrInputs + ":v=0:a=1 [a]"; // concat only audio streams
            ffmpeg.addArgument(atempo);
        }
    }

    /**
     * Adds -i "filename" to ffmpeg call fetching cut sections from {@link Job}. If no cut sections are available the
     * #fileName of job is used as input for ffmpeg.
     *
     * @param job
     * @return the number of inputs added
     */
    private int addInputs(Job job) {
        int nrInputs = 0;
        // no cutting required
        if (job.getCutSections().size() == 0) {
            ffmpeg.addArgument("-i");
            ffmpeg.addArgument(fileName);
            nrInputs = 1;
        }
        // cutting and cat audio if needed
        else {
            for (CutSection cutSection : job.getCutSections().getList()) {
                if (cutSection.isEnabled() && cutSection.getDurationFrames() > VideoProcessor.MINIMUM_FRAMES) {
                    ffmpeg.addArgument("-ss");
                    ffmpeg.addArgument(StringTools.getMsToTimeString(cutSection.getStartMs()));
                    ffmpeg.addArgument("-t");
                    ffmpeg.addArgument(StringTools.getMsToTimeString(cutSection.getDurationMs()));
                    ffmpeg.addArgument("-i");
                    ffmpeg.addArgument(fileName);
                    nrInputs++;
                    sectionsMs += cutSection.getDurationMs();
                }
            }
        }
        return nrInputs;
    }

    @Override
    public void cancel(Exception e) {
        super.cancel(e);
        ffmpeg.destroy();
        // If canceled while writing is ongoing, the output file on hard disk is incomplete, delete it
        if (tolerance > 0) {
            new File(outputFile).delete();
        }
    }

    @Override
    protected void finishProcessing() {
        isInQueueProcessed = true;
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            JavaApplication.log(e);
        }
        ffmpeg.destroy();
        JavaApplication.log("finished video export");
        AppOptionsStore.getInstance().incrementIntOption(AppOptionsStore.OPT_JOBS_COUNT_V, 1);
    }

    private String buildTempoFilter(double audioSpeedFactor) {
        if (audioSpeedFactor < 0.5) {
            return "atempo=0.5, " + buildTempoFilter(audioSpeedFactor * 2.0);
        } else if (audioSpeedFactor > 2.0) {
            return "atempo=2.0, " + buildTempoFilter(audioSpeedFactor / 2.0);
        } else {
            return "atempo=" + audioSpeedFactor;
        }
    }

    @Override
    protected boolean isThrowExceptionOnFaultyProcess() {
        // no exception for videos with the special frame rate 33.33
        return 33.33f != videoInfo.getVideo().getFrameRate();
    }

    @Override
    protected int getNrOfThreads() {
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected boolean process(QueueElement qe) {
        try {
            long st = System.currentTimeMillis();
            Image2Process p = ((Image2Process) qe);
            Job job = p.getJob();
            OutputSettings out = job.getOutputSettings();
            Mat image = p.getMat();
            if (out.isResize()) {
                Size s = out.getResizeSize();
                Size newSize;
                if (!out.isSwitchWidthAndHeight()) {
                    // do not switch width and height of output image
                    newSize = CvTools.fitIn(job.getOriginalSize().width, job.getOriginalSize().height, s.width,
                            s.height);
                } else {
                    // switch width and height of output image
                    newSize = CvTools.fitIn(job.getOriginalSize().height, job.getOriginalSize().width, s.width,
                            s.height);
                }
                Mat m2 = CvTools.resize(image, newSize);
                image.release();
                image = m2;
            }
            boolean nrEvenHeight = image.height() / 2 * 2 != image.height();
            boolean nrEvenWidth = image.width() / 2 * 2 != image.width();
            if (nrEvenWidth && nrEvenHeight) {
                Core.copyMakeBorder(image, image, 0, 1, 0, 1, Core.BORDER_REPLICATE);
            } else if (nrEvenWidth) {
                Core.copyMakeBorder(image, image, 0, 0, 0, 1, Core.BORDER_REPLICATE);
            } else if (nrEvenHeight) {
                Core.copyMakeBorder(image, image, 0, 1, 0, 0, Core.BORDER_REPLICATE);
            }
            // write to outputstream for ffmpeg
            MatOfByte buf = new MatOfByte();
            int quality = job.getOutputSettings().getQuality();
            quality = MathTools.clamp(quality, 50, 100); // limit quality between 50 and 100
            Imgcodecs.imencode(".jpg", image, buf, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
            outputStream.write(buf.toArray());
            image.release();
            buf.release();
            long et = System.currentTimeMillis();
            p.setComputingTime(computingTimeLabel, et - st);
            notifyObservers(p);
            frameCount++;
        } catch (Exception e) {
            JavaApplication.log("ERROR writing frame " + frameCount + ": " + e.getMessage() + ", tolerate=" + tolerance);
            tolerance--;
            return (tolerance > 0);
        }
        return true;
    }

    private void notifyObservers(Image2Process p) {
        for (Delegs.ObjectObserver o : observersPerformance) {
            o.invoke(p);
        }
    }

    @Override
    protected void triggerProgress() {
        if (progressCounter % 75 == 0) {
            System.gc();
        }
        super.triggerProgress();
    }

    /**
     * Gets the output speed factor of the job, 1.0 if the speed is not changed.
     *
     * @param job
     * @return the speed factor
     */
    private static double getSpeedFactor(Job job) {
        double factor = 1.0;
        if (job.getOutputSettings().isChangeSpeed()) {
            factor = job.getOutputSettings().getOutSpeed();
        }
        return factor;
    }
}

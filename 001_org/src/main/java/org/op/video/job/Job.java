/*
 * Holds everything known about one imported image or video file: size and metadata, thumbnails,
 * analysis data, cut sections, job-wide filter settings and output settings. getJob checks the
 * file, reads its metadata and then either loads persisted settings or applies defaults. Most
 * changes end in changed(). With immediately set to true, it drops the cached filtered preview and
 * notifies thumbnail observers. It saves through the persistor only when one exists and
 * persistence is enabled. Observer lists let other code react to data resets, thumbnail resets and
 * finished audio extraction.
 */
package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.IFilter;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.ExifReader;
import org.op.video.meta.FileMetaReader;
import org.op.video.processor.ffmpeg.AudioExtractor;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class Job {
    public static final int THUMB_WIDTH = 200;
    public static final int THUMB_WIDTH_VIDEO_PREVIEW_THUMBS = 164;

    /**
     * This starts as true until setIsImage changes it. Many getters branch on it; for example, an
     * image reports 1 frame and 0 ms duration.
     */
    private boolean image = true;

    public final ArrayList<Delegs.VoidObserver> observersDataReset = new ArrayList<>();
    public final ArrayList<Delegs.VoidObserver> observersThumbnailReset = new ArrayList<>();
    public final ArrayList<Delegs.VoidObserver> observersGotAudioFile = new ArrayList<>();

    private final IJobPersistor persistor;
    private final String fileName;
    private final String fileSize;

    /** stores information which processed job variant is rendered, e.g. the cut section label */
    String additionalNamingInfo = "";

    /**
     * The clone shares this object with the original, and it stays bound to the job that created
     * it.
     */
    private JobAnalysisData analysisData = new JobAnalysisData(this);

    private VideoInfo videoInfo = null;

    private Size originalSize = null;

    private ExifReader exifReader=null;

    private File audioFile=null;
    private boolean audioExtracted=false;
    
    private final CutSections cutSections = new CutSections(this);
    /** jobParts jobWide settings */
    private JobParts jobParts = new JobParts(this, true);
    private OutputSettings outputSettings = new OutputSettings(this);
    /**
     * This stays off until getJob has finished setting up, so changed() calls made while loading
     * do not save.
     */
    private boolean persistenceEnabled = false;

    private boolean interlaced = false;

    private Mat thumbnail = null;
    private final ArrayList<Mat> videoThumbnails = new ArrayList<>();
    // thumbnail with all filters applied
    private Mat thumbnailFiltered = null;

    private Camera camera = null;

    private boolean finishedVideoThumbnails = false;

    private int playerCurrentFrame=0;
    private final List<String> savedSettingsXml = new ArrayList<>();

    /**
     * This is passed to the persistor on every save so it can treat undo or redo changes
     * differently.
     */
    private boolean undoingOrRedoing = false;

    /** cache for effect preview images */
    private final HashMap<String, Mat> thumbnailEffects = new HashMap<>();

    public static Job getJob(String fileName) throws JobCreateException {
        return getJob(fileName, null);
    }

    public static Job getJob(String fileName, IJobPersistor jobPersistor) throws JobCreateException {
        // Only URL-encoded spaces are decoded; other escapes are left as they are.
        fileName = fileName.replace("%20", " ");
        JavaApplication.log("\nImporting file: " + fileName);

        // Verify that the file is a video that we can read
        final String extension = String.valueOf(FileTools.getExtension(fileName)).toLowerCase().trim();
        // MPEG-2 extensions are rejected before any file reading, with a localized message.
        final boolean invalidFile =
                extension.equals("mp2") ||
                        extension.equals("mpeg2") ||
                        extension.equals("mp2v");
        if (invalidFile) {
            throw new JobCreateException(fileName + " - "+ JavaApplication.getLabel("mp2notsup") );
        }
        Job j = new Job(fileName, jobPersistor);
        new FileMetaReader().readMeta(j);
        j.initNoiseMode();

        // error handling for wrong formatted files:
        if (j.getThumbnail() == null || j.getThumbnail().height() <= 0 || j.getThumbnail().width() <= 0 || j.getOriginalSize() == null
                || j.getOriginalSize().height<1 || j.getOriginalSize().width < 1) {

            throw new JobCreateException(fileName);
        }
        // Videos also need stream info and a frame rate that is not negative; a frame rate of 0
        // passes this check.
        if (!j.isImage() && (j.getVideoInfo() == null || j.getVideoInfo().getVideo() == null || j.getVideoInfo().getVideo().getFrameRate() < 0)) {

            throw new JobCreateException(fileName);
        }
        // A video without sections gets one covering all frames. Images get none.
        if (j.cutSections.size() == 0 && !j.image) {
            j.cutSections.add(new CutSection(j));
        }
        // now persistor load settings may trigger changed()
        j.persistenceEnabled = true;
        
        if (jobPersistor != null) {
            // When settings were loaded, they take priority and the defaults below are skipped.
            if (jobPersistor.loadSettings(j)) {
                return j;
            }
        }

        // no persisted settings loaded, so apply defaults, saved at once
        j.persistenceEnabled = false;
        // Persistence is turned off while defaults are applied, so the setters do not each save. A
        // single changed(false) then saves them together.
        j.jobParts.disableAll();
        j.getOutputSettings().setQuality(85);
        if (j.isImage()) {
            j.getOutputSettings().setFormat(OutputSettings.OUT_FORMAT_JPG);
        } else {
            j.getOutputSettings().setFormat(OutputSettings.OUT_FORMAT_MP4);
        }
        j.persistenceEnabled = true;
        j.changed(false);
        return j;
    }

    public static Job getJobDummy() {
        return new Job();
    }

    /**
     * Blank job with no file and no persistor; changed() never saves for it.
     */
    private Job() {
        this.fileName = "";
        this.fileSize = "0";
        this.persistor = null;
    }

    private Job(String fileName, IJobPersistor jobPersistor) {
        this.fileName = fileName;
        this.fileSize = FileTools.getFileSizeMb(fileName);
        this.persistor = jobPersistor;
        // Registers on the OpenCL processor singleton, so disabling OpenCL resets the denoise
        // device. clone() uses this constructor, so clones register too.
        LwjglClProcessor.getInstance().observersOpenClUserDisabled.add(new Delegs.VoidObserver() {
            @Override
            public void invoke() {
                initNoiseMode();
            }
        });
    }

    public void addVideoThumbnail(Mat thumb) {
        this.videoThumbnails.add(thumb);
    }

    /**
     * Pass true for changes that alter the preview. false only persists.
     */
    public void changed(boolean immediately) {
        if (immediately) {
            thumbnailFiltered = null;
            for (final Delegs.VoidObserver o : this.observersThumbnailReset) {
                o.invoke();
            }
        }
        if (this.persistor != null && persistenceEnabled) {
            // persist settings
            this.persistor.saveSettings(this, this.undoingOrRedoing);
        }
    }

    @Override
    protected Object clone() {
        // The clone has no persistor, so its changes are never saved. analysisData, videoInfo,
        // originalSize and the exif reader are shared, not copied. jobParts is rebuilt through the
        // JobParts constructor that takes another instance.
        Job clone = new Job(this.fileName, null);
        clone.image = this.image;
        clone.interlaced = this.interlaced;
        clone.analysisData = this.analysisData;
        clone.videoInfo = this.videoInfo;
        clone.originalSize = this.originalSize;
        clone.exifReader = this.exifReader;
        clone.jobParts = new JobParts(this.jobParts);

        // The CutSection objects are shared and still point at this job, not the clone.
        clone.cutSections.addAll(cutSections);
        // Output settings are copied one by one into a fresh instance bound to the clone. Any new
        // output setting has to be added to this list to survive cloning.
        clone.outputSettings = new OutputSettings(clone);
        clone.outputSettings.setCutSectionsExportIndividually(this.outputSettings.isExportSectionsIndividually());
        clone.outputSettings.setOutputFolder(this.outputSettings.getOutputFolder());
        clone.outputSettings.setExplicitOutputFile(this.outputSettings.getExplicitOutputFile());
        clone.outputSettings.setQuality(this.outputSettings.getQuality());
        clone.outputSettings.setFormat(this.outputSettings.getFormat());
        clone.outputSettings.setRemoveAudio(this.outputSettings.isRemoveAudio());
        clone.outputSettings.setOutSize(this.outputSettings.getOutSize());
        clone.outputSettings.setChangeSpeed(this.outputSettings.isChangeSpeed());
        clone.outputSettings.setOutSpeed(this.outputSettings.getOutSpeed());

        // The thumbnail Mats are shared by reference, not cloned.
        clone.thumbnail = thumbnail;
        clone.thumbnailFiltered = thumbnailFiltered;
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Job) {
            // Equality uses the file name plus naming info, so the cut-section clones of one file
            // are not equal to each other.
            if (this.fileName.equals(((Job)obj).getFileName()) 
                    && this.getAdditionalNamingInfo().equals(((Job)obj).getAdditionalNamingInfo()) ) {
                return true;
            }   			
        }
        return false;
    }

    public String getAdditionalNamingInfo() {
        return additionalNamingInfo;
    }

    public JobAnalysisData getAnalysisData() {
        return analysisData;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public Camera getCamera() {
        return camera;
    }

    public CutSections getCutSections() {
        return cutSections;
    }

    public long getDurationMs(boolean respectCuts){
        // Images always return 0. Videos return either the full container duration or the sum of
        // enabled cut sections.
        if (this.image) {
            return 0;
        }
        if (!respectCuts) {
            return getVideoInfo().getDuration();
        } else {
            return this.cutSections.getDurationMs();
        }
    }

    public ExifReader getExifReader() {
        return exifReader;
    }

    public String getFileName() { return this.fileName;}

    public List<IFilter> getFilters(boolean crop) {
        return this.jobParts.getFilters(crop);
    }

    public int getFramesCount() {
        return getFramesCount(false);
    }

    public int getFramesCount(boolean respectCuts) {
        if (this.image) {
            return 1;
        }
        if (!respectCuts) {
            // The count is duration in ms times fps divided by 1000, rounded down; for example,
            // 10000 ms at 29.97 fps gives 299 frames.
            return (int) Math.floor((getVideoInfo().getDuration() * getVideoInfo().getVideo().getFrameRate()) / 1000);
        }
        return this.cutSections.getFramesCount();
    }

    public JobParts getJobParts() {
        return jobParts;
    }

    public String getMetaInfo() {
        // Requires originalSize to be set. The result is the size, then the exif or video meta
        // string if it is not empty, then the file size, separated by commas.
        String metaInfo = originalSize.toString();
        String metaInfoExtra = "";
        if (this.isImage() && getExifReader() != null) {
            metaInfoExtra = getExifReader().getMetaString();
        } else if (!this.isImage()) {
            metaInfoExtra = this.getVideoInfo().getMetaString();
        }
        if (metaInfoExtra.length() > 0) {
            metaInfoExtra = ", " + metaInfoExtra;
        }
        metaInfoExtra += ", " + fileSize;
        metaInfo += metaInfoExtra;
        return metaInfo;
    }

    public double getOriginalAspectRatio() {
        // Size width and height are doubles, so 1920×1080 gives about 1.778. An unknown size gives
        // 1.
        return (originalSize != null ? originalSize.width/originalSize.height : 1) ;
    }

    public Size getOriginalSize() {
        return originalSize;
    }

    public OutputSettings getOutputSettings() {
        return outputSettings;
    }

    public int getPlayerCurrentFrame() {
        return this.playerCurrentFrame;
    }

    public List<QueueProcessor> getQueueFilters() {
        return this.jobParts.getQueueFilters();
    }

    public List<String> getSavedSettingsXml() {
        return this.savedSettingsXml;
    }

    public Mat getThumbnail() {
        return thumbnail;
    }

    public Mat getThumbnailEffect(String effectName) {
        try {
            // Results are cached per effect name. The effect runs on a clone of the thumbnail, so
            // the plain thumbnail is not changed.
            if (thumbnailEffects.get(effectName) == null) {
                Mat tempEffect = this.getThumbnail().clone();
                EffectsLibrary el = new EffectsLibrary();
                el.getEffect(effectName).filter(tempEffect);
                thumbnailEffects.put(effectName, tempEffect);
            }
            return thumbnailEffects.get(effectName);
        } catch (Exception e) {
            JavaApplication.log(e);
            return this.getThumbnail();
        }
    }

    /**
     * Returns the preview image with filters applied, computed on first access.
     */
    public Mat getThumbnailFiltered() {
        // Built on first use. changed(true) and setThumbnail set this back to null to force a
        // rebuild.
        if (this.thumbnailFiltered == null) {
            JobProcessor p = new JobProcessor(null);
            this.thumbnailFiltered = p.processThumbnail(this);
        }

        return this.thumbnailFiltered;
    }

    public String getThumbnailVideoFps() {
        return StringTools.toString(getVideoFrameFactor(), 3);
    }

    private double getVideoFrameFactor() {
        // The rate at which 250 thumbnails cover the whole video; for example, 100000 ms gives 2.5
        // thumbnails per second.
        return 250000d / this.getVideoInfo().getDuration();
    }

    public String getThumbnailVideoSeek() {
        // Gives the seek time for the next thumbnail as index divided by rate. Once any thumbnail
        // exists, the index is raised by one; for example, 3 stored thumbnails at rate 2.5 give 4
        // / 2.5 s, which is 1600 ms.
        int thumbIdx = videoThumbnails.size();
        if (thumbIdx>0) thumbIdx++;
        return StringTools.getMsToTimeString((long) (thumbIdx / getVideoFrameFactor() * 1000));
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public Mat getVideoThumbnail(long seekMs) {
        long durationMs = videoInfo.getDuration();
        int thumbnailCount = 250;
        // Maps the seek position to one of 250 thumbnail slots, clamped to 0..249; for example,
        // 30000 ms of 120000 ms gives 62.5, truncated to slot 62.
        int frame = MathTools.clamp((int)(long)((seekMs * 1d / durationMs) * thumbnailCount), 0, thumbnailCount-1);
        // return null in case thumbnails not loaded yet for this frame
        if (videoThumbnails.size() > frame) {
            return videoThumbnails.get(frame);
        }
        return null;
    }


    protected void initNoiseMode() {
        // check OpenCl capability & set default mode
        LwjglClProcessor clProc = LwjglClProcessor.getInstance();
        // Uses the first OpenCL device when the denoise kernel is supported and a device exists.
        // Otherwise it falls back to CPU denoising.
        if (clProc.isOclCapable("/org/op/ocl/kernels/denoise.cl") && clProc.getDeviceNames().size()>0) {
            final String device = clProc.getDeviceNames().get(0);
            jobParts.jpNoise.setDenoiseDevice(device);
        } else {
            jobParts.jpNoise.setDenoiseDevice(JobPartNoise.CPU_DENOISE);
        }
    }

    public boolean isImage() {
        return this.image;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public boolean isThumbnailVideoRequired() {
        // Video thumbnails are still needed until 250 are stored or extraction is marked finished.
        return !image && !finishedVideoThumbnails && videoThumbnails.size() < 250;
    }

    public boolean isVertical() {
        if (originalSize == null) {
            return false;
        }
        return (originalSize.width < originalSize.height ? true : false);
    }

    public boolean isVideoAndLargerThanHd() {
        // For videos, originalSize must be set before this is called.
        return !image && (originalSize.width > 1920 || originalSize.height > 1080 ? true : false);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setEnablePersistance(boolean b) {
        this.persistenceEnabled = b;
    }

    public void setExifReader(ExifReader exifReader) {
        this.exifReader = exifReader;
    }

    public void setFinishedVideoThumbnails(boolean b) {
        this.finishedVideoThumbnails  = b;
    }

    public void setInterlaced(boolean interlaced) {
        this.interlaced = interlaced;
        changed(true);
    }

    public void setIsImage(boolean b) {
        this.image = b;
    }

    public void setOriginalSize(Size size) {
        // Only the first size is kept. Later calls only log the attempt.
        if (this.originalSize == null) {
            this.originalSize = size;
            return;
        }
        // The try keeps a null size from throwing out of the log message.
        try {
            JavaApplication.log("try to set setOriginalSize() "+StringTools.toSizeString(size.width,size.height)+" but was already set to "+StringTools.toSizeString(this.originalSize.width,this.originalSize.height));
        } catch (Exception e) {
            ;
        }
    }

    public void setPlayerCurrentFrame(int playerCurrentFrame) {
        this.playerCurrentFrame = playerCurrentFrame;
    }

    public void setThumbnail(Mat thumb) {
        // The old thumbnail, the filtered preview and all cached effect images are released before
        // replacement. The new thumbnail is a clone, so the caller keeps its own Mat.
        CvTools.release(thumbnail);
        CvTools.release(thumbnailFiltered);
        CvTools.release(thumbnailEffects.values());
        thumbnail = null;
        if (thumb != null) {
            this.thumbnail = thumb.clone();
        }
        this.thumbnailFiltered  = null;
        thumbnailEffects.clear();
    }

    public void setUndoingOrRedoing(boolean r) {
        this.undoingOrRedoing  = r;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public AudioExtractor startExtractAudioFile() {
        // Returns null once an earlier extraction has completed. The flag is set only in the
        // completion callback.
        if (audioExtracted) {
            return null;
        }

        AudioExtractor audioExtractor = new AudioExtractor();
        audioExtractor.obsExtractFinished.add(new Delegs.StringObserver() {
            @Override
            public void invoke(String extractedAudio) {
                // audioFile is set only if the reported path exists on disk. Observers are
                // notified either way, so they must handle a null audioFile.
                audioExtracted = true;
                audioFile = null;
                if (extractedAudio != null) {
                    File f = new File(extractedAudio);
                    if (f.exists()) {
                        audioFile = f;
                    }
                }
                triggerGotAudioFile();
            }
        });
        audioExtractor.startExtractAudioWav(getFileName());
        return audioExtractor;
    }

    public void triggerDataReset() {
        for (Delegs.VoidObserver o : this.observersDataReset) {
            o.invoke();
        }
    }

    public void triggerGotAudioFile() {
        for (final Delegs.VoidObserver o : this.observersGotAudioFile) {
            o.invoke();
        }
    }
}

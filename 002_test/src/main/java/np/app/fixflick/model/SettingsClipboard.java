/*
 * Acts as a single clipboard for job settings. copySettings takes a snapshot of the chosen groups:
 * the choice flags, the filter settings held in a JobParts of a dummy job, and the output values.
 * pasteSettings writes the chosen groups onto another job through its setters, with persistence
 * switched off, then marks the job changed once. The groups only videos have, shake, flicker,
 * speed and audio removal, are skipped only when the copy came from an image and the target is a
 * video.
 */
package np.app.fixflick.model;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;

/** copies the chosen settings of a job and pastes them onto others through their setters;
 * settings only videos have are not pasted from an image onto a video */
public class SettingsClipboard {
    private static final SettingsClipboard INSTANCE = new SettingsClipboard();

    /**
     * The flags are copied one by one, so changing the caller's choice object afterwards does not
     * change what is pasted.
     */
    private final SettingsCopyChoice choice = new SettingsCopyChoice();
    private JobParts parts;
    private boolean fromImage;
    private boolean changeSpeed;
    private boolean removeAudio;
    private double outSpeed;
    private Size outSize;
    private int quality;
    private String format;

    public static SettingsClipboard getInstance() {
        return INSTANCE;
    }

    public void copySettings(Job job, SettingsCopyChoice c) {
        choice.color = c.color;
        choice.fisheye = c.fisheye;
        choice.noise = c.noise;
        choice.rotate = c.rotate;
        choice.flip = c.flip;
        choice.shake = c.shake;
        choice.sharpen = c.sharpen;
        choice.effect = c.effect;
        choice.flicker = c.flicker;
        choice.outSize = c.outSize;
        choice.quality = c.quality;
        choice.format = c.format;
        choice.speed = c.speed;
        choice.removeAudio = c.removeAudio;
        // The snapshot belongs to a dummy job rather than the source, so later edits of the source
        // job do not reach what is pasted.
        parts = new JobParts(Job.getJobDummy(), false);
        // Every chosen group goes into the snapshot; whether the groups only videos have are left
        // out is decided at paste time.
        copyParts(job.getJobParts(), parts, true);
        fromImage = job.isImage();
        OutputSettings os = job.getOutputSettings();
        changeSpeed = os.isChangeSpeed();
        outSpeed = os.getOutSpeed();
        removeAudio = os.isRemoveAudio();
        outSize = new Size(os.getOutWidth(), os.getOutHeight());
        quality = os.getQuality();
        format = os.getFormat();
    }

    /** pastes as one change of the job */
    public void pasteSettings(Job job) {
        // Nothing has been copied yet, so pasting does nothing.
        if (parts == null) {
            return;
        }
        // From an image onto a video this is false; from an image onto an image, or from a video
        // onto either kind, it is true.
        boolean video = !fromImage || job.isImage();
        // Persistence stays off while the setters run and is switched back on before
        // changed(true); that order lets the paste count as one change.
        job.setEnablePersistance(false);
        copyParts(parts, job.getJobParts(), video);
        OutputSettings os = job.getOutputSettings();
        if (choice.speed && video) {
            os.setChangeSpeed(changeSpeed);
            os.setOutSpeed(outSpeed);
        }
        if (choice.removeAudio && video) {
            os.setRemoveAudio(removeAudio);
        }
        // Size, quality and format are pasted whatever the kinds of source and target.
        if (choice.outSize) {
            os.setOutSize(outSize);
        }
        if (choice.quality) {
            os.setQuality(quality);
        }
        if (choice.format) {
            os.setFormat(format);
        }
        job.setEnablePersistance(true);
        job.changed(true);
    }

    /** @param video also the settings only videos have */
    private void copyParts(JobParts from, JobParts to, boolean video) {
        if (choice.color) {
            to.jpColor.setEnabled(from.jpColor.isEnabled());
            to.jpColor.setSaturation(from.jpColor.getSaturation());
            to.jpColor.setExposure(from.jpColor.getExposure());
            to.jpColor.setTemp(from.jpColor.getTemp());
            to.jpColor.setTint(from.jpColor.getTint());
            // The three levels are set together as low, mid and high.
            to.jpColor.setLevels(from.jpColor.getLevelsLow(), from.jpColor.getLevelsMid(), from.jpColor.getLevelsHigh());
        }
        if (choice.fisheye) {
            to.jpFisheye.setEnabled(from.jpFisheye.isEnabled());
            to.jpFisheye.setStrength(from.jpFisheye.getStrength());
        }
        if (choice.noise) {
            to.jpNoise.setEnabled(from.jpNoise.isEnabled());
            to.jpNoise.setStrength(from.jpNoise.getStrength());
        }
        if (choice.rotate) {
            to.jpRotate.setEnabled(from.jpRotate.isEnabled());
            to.jpRotate.setAngle(from.jpRotate.getAngle());
            Rectangle4d r = from.jpRotate.getCropRect();
            // A new rectangle, so that the two jobs never share one crop object.
            to.jpRotate.setCropRect(new Rectangle4d(r.x, r.y, r.w, r.h));
        }
        if (choice.flip) {
            to.jpFlipH.setEnabled(from.jpFlipH.isEnabled());
            to.jpFlipV.setEnabled(from.jpFlipV.isEnabled());
        }
        if (choice.sharpen) {
            to.jpSharpen.setEnabled(from.jpSharpen.isEnabled());
            to.jpSharpen.setStrength(from.jpSharpen.getStrength());
        }
        if (choice.effect) {
            to.jpEffect.setEnabled(from.jpEffect.isEnabled());
            to.jpEffect.setEffectName(from.jpEffect.getEffectName());
        }
        // Shake and flicker need video to be true, as speed and audio removal do in pasteSettings.
        if (choice.shake && video) {
            to.jpShake.setEnabled(from.jpShake.isEnabled());
            to.jpShake.setSensitivity(from.jpShake.getSensitivity());
            to.jpShake.setSmoothNrFrames(from.jpShake.getSmoothNrFrames());
        }
        if (choice.flicker && video) {
            to.jpFlicker.setEnabled(from.jpFlicker.isEnabled());
            to.jpFlicker.setWindow(from.jpFlicker.getWindow());
            to.jpFlicker.setThreshold(from.jpFlicker.getThreshold());
        }
    }
}

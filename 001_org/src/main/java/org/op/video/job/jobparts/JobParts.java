/*
 * Creates one instance of each job part for a job and fixes the order in which their filters run,
 * from flicker first to rotate last. getFilters walks the parts in that order and then appends
 * every part's post filters. For non-preview video, noise is left out of the chain because
 * getQueueFilters supplies it as a multi-frame queue processor. The bulk operations loop over the
 * same array and then notify the job once.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.filter.FilterNoiseMultiFrames;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobParts {
	public final JobPartColor   jpColor;
	public final JobPartEffect   jpEffect;
	public final JobPartFisheye jpFisheye;
	public final JobPartFlicker jpFlicker;
	public final JobPartRotate  jpRotate;
	public final JobPartFlipH   jpFlipH;
	public final JobPartFlipV   jpFlipV;
	public final JobPartNoise   jpNoise;
	public final JobPartShake   jpShake;
	public final JobPartSharpen jpSharpen;
	public final JobPart        jobParts[];
	public Job                  job;
	private boolean             updateOnChange;

	/**
	 * Every part shares this job and updateOnChange flag; the jobParts array below lists all ten
	 * and its order drives every loop in this class.
	 */
	public JobParts(Job job, boolean updateOnChange) {
		this.job = job;
		this.updateOnChange = updateOnChange;
		this.jpEffect = new JobPartEffect(job, updateOnChange);
		this.jpColor = new JobPartColor(job, updateOnChange);
		this.jpFisheye = new JobPartFisheye(job, updateOnChange);
		this.jpRotate = new JobPartRotate(job, updateOnChange);
		this.jpFlipH = new JobPartFlipH(job, updateOnChange);
		this.jpFlipV = new JobPartFlipV(job, updateOnChange);
		this.jpNoise = new JobPartNoise(job, updateOnChange);
		this.jpShake = new JobPartShake(job, updateOnChange);
		this.jpSharpen = new JobPartSharpen(job, updateOnChange);
		this.jpFlicker = new JobPartFlicker(job, updateOnChange);
		// filter order
		jobParts = new JobPart[] {
				jpFlicker,
				jpNoise,
				jpSharpen,
				jpShake,
				jpFisheye,
				jpColor,
				jpEffect,
				jpFlipV,
				jpFlipH,
				jpRotate,
		};
	}

	/**
	 * Shares the same part instances rather than copying them, so a change made through either
	 * object affects both. updateOnChange is not copied and stays false here.
	 */
	public JobParts(JobParts jobParts) {
		this.job = jobParts.job;
		this.jpColor = jobParts.jpColor;
		this.jpFlicker = jobParts.jpFlicker;
		this.jpFisheye = jobParts.jpFisheye;
		this.jpRotate = jobParts.jpRotate;
		this.jpFlipH = jobParts.jpFlipH;
		this.jpFlipV = jobParts.jpFlipV;
		this.jpNoise = jobParts.jpNoise;
		this.jpShake = jobParts.jpShake;
		this.jpSharpen = jobParts.jpSharpen;
		this.jpEffect = jobParts.jpEffect;
		// filter order
		this.jobParts = new JobPart[] {
				jpFlicker,
				jpNoise,
				jpSharpen,
				jpShake,
				jpFisheye,
				jpColor,
				jpEffect,
				jpFlipV,
				jpFlipH,
				jpRotate,
		};
	}

	public void disableAll() {
		for (JobPart jobPart : jobParts) {
			jobPart.setEnabled(false);
		}
		// One notification after all parts are disabled, using the flag given at construction.
		job.changed(updateOnChange);
	}

	/**
	 * filter in chain filter
	 */
	public List<IFilter> getFilters(boolean isPreview) {
		List<IFilter> list = new ArrayList<>();
		for (JobPart part : jobParts) {
			// Noise for final video output is run by FilterNoiseMultiFrames from getQueueFilters
			// instead; previews and images still take JobPartNoise's own filters.
			if (part instanceof JobPartNoise && !isPreview && !job.isImage()) {
				// queue processor filter
			} else {
				list.addAll(part.getFilters(isPreview));
			}
		}
		// Post filters go after every main filter, in the same part order, so shake's
		// FilterResizeToOriginal runs after rotation.
		for (JobPart part : jobParts) {
			list.addAll(part.getPostFilters(isPreview));
		}
		return list;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * All queue processor filters in order
	 */
	public List<QueueProcessor> getQueueFilters() {
		List<QueueProcessor> list = new ArrayList<>();
		// Queue processors exist only for video, with noise before flicker; noise strength is
		// passed as the spatial resolution together with the chosen denoise device.
		if (!job.isImage()) {
			if (jpNoise.isEnabled()) {
				double spatialResolution = jpNoise.getStrength();
				list.add(new FilterNoiseMultiFrames(null, spatialResolution, jpNoise.getDenoiseDevice()));
			}

			if (jpFlicker.isEnabled()) {
				list.add(new FilterFlickerMultiFramesAsync(null));
			}
		}
		return list;
	}

	public boolean needsAnalysis() {
		for (JobPart part : jobParts) {
			// Disabled parts are skipped, so a part that lacks data but is switched off does not
			// trigger analysis.
			if (part.isEnabled() && part.needsAnalysis()) {
				return true;
			}
		}
		return false;
	}

	public void reset() {
		for (JobPart part : jobParts) {
			part.reset();
		}
		// Each part's own reset already calls job.changed through its setters; this final call
		// always passes true, whatever updateOnChange is.
		job.changed(true);
	}

	public void setJob(Job job) {
		this.job = job;
	}

}

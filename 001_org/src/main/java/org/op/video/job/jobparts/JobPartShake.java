/*
 * Configures video stabilisation for one job: adaptive crop, sensitivity and a smoothing factor
 * that is scaled by the frame rate into a radius in frames. For videos it adds a FilterShake to
 * the chain, and in final output it also adds a FilterResizeToOriginal post filter; images get
 * neither. getTransList smooths the per-frame transforms from the job's analysis data and caches
 * the result per radius. needsAnalysis reports that those transforms are still missing.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DListCalc;
import org.op.video.filter.FilterResizeToOriginal;
import org.op.video.filter.FilterShake;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartShake extends JobPart {
	public static String SET_ADAPTIVECROP           = "SET_ADAPTIVECROP";
	public static String SET_SENSITIVITY            = "SET_SENSITIVITY";
	public static String SET_SMOOTH                 = "SET_SMOOTH";
	/**
	 * Radius in frames used when the frame rate cannot be read.
	 */
	public static final int    DEFAULT_SMOOTH_RADIUS = 50;

	private boolean                             adaptiveCrop      = true;
	private double                              sensitivity       = 0.1f;
	private double                              smoothNrFrames    = 0.25;
	/**
	 * Smoothed transform lists keyed by smoothing radius; a list computed for a radius is reused
	 * for every later call with that radius.
	 */
	private HashMap<Integer, List<Trans2D>> transCache        = new HashMap<Integer, List<Trans2D>>();

	public JobPartShake(Job job, boolean updateOnChange) {
		super(job, updateOnChange);
	}

	@Override
	public List<IFilter> getFilters(boolean isPreview) {
		List<IFilter> list = new ArrayList<>();
		if (!job.isImage()) {
			FilterShake filter = new FilterShake(isPreview);
			filter.setJob(job);
			list.add(filter);
		}
		return list;
	}

	@Override
	public List<IFilter> getPostFilters(boolean isPreview) {
		List<IFilter> list = new ArrayList<>();
		// Resizing back to the original size happens only for non-preview video output.
		if (!job.isImage() && !isPreview) {
			list.add(new FilterResizeToOriginal());
		}
		return list;
	}

	public Size getRecommendedSize() {
		try {
			FilterShake filter = new FilterShake(false);
			filter.setJob(job);
			filter.setJobPart(this);
			// The output size comes from the rectangle FilterShake reports for this job and this
			// part's settings.
			Rectangle joinedRect = filter.getSmallestRectInCutsections();
			Size size = new Size(joinedRect.width, joinedRect.height);

			if (size.width <= job.getOriginalSize().width) {
				int width = CommonVideoRes.getClosestCommonWidth((int) size.width);
				// Height keeps the original aspect ratio, e.g. width 1280 on a 1920x1080 source
				// gives 720.
				double height = width / ((double) job.getOriginalSize().width / job.getOriginalSize().height);
				return new Size(width, height);
			}
			return job.getOriginalSize();
		} catch (Exception e) {
			return job.getOriginalSize();
		}
	}

	public double getSensitivity() {
		return sensitivity;
	}

	public int getShakeSmoothRadius() {
		try {
			// E.g. 0.25 at 30 fps gives 7.5, truncated to 7; any exception, such as missing video
			// info, yields DEFAULT_SMOOTH_RADIUS.
			return (int) (smoothNrFrames * job.getVideoInfo().getVideo().getFrameRate());
		} catch (Exception e) {
		}
		return DEFAULT_SMOOTH_RADIUS;
	}

	public double getSmoothNrFrames() {
		return smoothNrFrames;
	}

	public List<Trans2D> getTransList() {
		Integer radius = getShakeSmoothRadius();
		if (transCache.get(radius) == null) {
			List<Trans2D> list = job.getAnalysisData().getFrameTransList();
			// Without analysis data nothing is cached, so a later call tries again once the frame
			// transforms exist.
			if (list == null) {
				return null;
			}
			Trans2DListCalc calc = new Trans2DListCalc();
			List<Trans2D> smoothed = calc.getSmoothFrameTrans(list, getShakeSmoothRadius());
			transCache.put(radius, smoothed);
		}
		return transCache.get(radius);
	}

	public int getZoomSmoothRadius() {
		// Twice the shake radius, e.g. 7 gives 14.
		return getShakeSmoothRadius() * 2;
	}

	public boolean isAdaptiveCrop() {
		return adaptiveCrop;
	}

	@Override
	public boolean needsAnalysis() {
		// Images never need analysis; a video needs it until its frame transform list exists.
		return !job.isImage() && job.getAnalysisData().getFrameTransList() == null;
	}

	@Override
	public void reset() {
		setEnabled(false);
		setAdaptiveCrop(true);
		setSmoothNrFrames(0.25);
		setSensitivity(0.1);
	}

	public void setAdaptiveCrop(boolean adaptiveCrop) {
		this.adaptiveCrop = adaptiveCrop;
		job.changed(doUpdateJobThumbnail);
	}

	public void setSensitivity(double sensitivity) {
		this.sensitivity = sensitivity;
		job.changed(doUpdateJobThumbnail);
	}

	public void setSmoothNrFrames(double nrFrames) {
		this.smoothNrFrames = nrFrames;
		job.changed(doUpdateJobThumbnail);
	}
}

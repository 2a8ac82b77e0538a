/*
 * Holds a rotation angle in degrees and a crop rectangle in frame fractions for one job, adds a
 * FilterRotate to the job's filter chain and proposes an output size. The setters store or clamp
 * their value and then call job.changed, and reset puts the part back to disabled, angle 0 and a
 * full-frame crop. getRecommendedSize starts from the original size and handles rotation before
 * cropping. It then returns images as they are and snaps video widths to a common resolution.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterRotate;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartRotate extends JobPart {
	/**
	 * Fractions of the frame, so (0, 0, 1, 1) is the whole frame; setCropRect keeps it inside the
	 * unit square.
	 */
	private final Rectangle4d cropRect  = new Rectangle4d(0, 0, 1, 1);
	private double            angle     = 0;

	public JobPartRotate(Job job, boolean updateOnChange) {
		super(job, updateOnChange);
	}

	/**
	 * Covers 0 and ±180, where the frame keeps its dimensions; an angle such as 360 or -270
	 * matches neither this nor is90 and takes the general rotation path.
	 */
	public boolean is180() {
		return MathTools.equals(angle, 0) || MathTools.equals(angle, 180) || MathTools.equals(angle, -180);
	}

	public boolean is90() {
		return MathTools.equals(angle, 90) || MathTools.equals(angle, -90) || MathTools.equals(angle, 270);
	}

	public double getAngle() {
		return angle;
	}

	public Rectangle4d getCropRect() {
		return cropRect;
	}

	@Override
	public List<IFilter> getFilters(boolean isPreview) {
		List<IFilter> list = new ArrayList<>();
		list.add(new FilterRotate());
		return list;
	}

	@Override
	public List<IFilter> getPostFilters(boolean isPreview) {
		return new ArrayList<>();
	}

	public Size getRecommendedSize() {
		try {
			Size size = new Size(job.getOriginalSize().width, job.getOriginalSize().height);

			// For a quarter turn only images swap width and height; a video keeps its original
			// width and height.
			if (is90()) {
				if (job.isImage()) {
					size = new Size(size.height, size.width);
				} else {
					size = new Size(size.width, size.height);
				}
			} else if (!is180()) {
				FilterRotate filterRotate = new FilterRotate();
				// Degrees become radians, e.g. 45 gives π/4; calcRect returns the bounding
				// rectangle for that rotation of the original frame.
				Rectangle r = filterRotate.calcRect(job.getOriginalSize().width, job.getOriginalSize().height, new Trans2D(0, 0, (angle / 180.0d) * Math.PI), true);
				size = new Size(r.width, r.height);
			}

			// The crop scales the rotated size, e.g. 1920x1080 with w 0.5 and h 0.5 gives 960x540.
			size = new Size(size.width * cropRect.w, size.height * cropRect.h);

			// A result wider than the original is never proposed; the original size is returned
			// instead.
			if (size.width <= job.getOriginalSize().width) {
				if (job.isImage()) {
					return size;
				} else {
					int width = CommonVideoRes.getClosestCommonWidth((int) size.width);
					// Height follows the original aspect ratio, not the cropped one: width 1280
					// from a 1920x1080 source gives 1280 / 1.777… = 720.
					double height = width / ((double) job.getOriginalSize().width / job.getOriginalSize().height);
					return new Size(width, height);
				}
			}
			return job.getOriginalSize();
		} catch (Exception e) {
			return job.getOriginalSize();
		}
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		setCropRect(new Rectangle4d(0, 0, 1, 1));
		setAngle(0);
	}

	public void setAngle(double angle) {
		this.angle = angle;
		job.changed(doUpdateJobThumbnail);
	}

	public void setCropRect(Rectangle4d newCrop) {
		this.cropRect.x = MathTools.clamp(newCrop.x, 0, 1);
		this.cropRect.y = MathTools.clamp(newCrop.y, 0, 1);
		// Width and height are limited by the clamped origin, e.g. x 0.8 with w 0.5 gives w 0.2.
		this.cropRect.w = MathTools.clamp(newCrop.w, 0, 1 - this.cropRect.x);
		this.cropRect.h = MathTools.clamp(newCrop.h, 0, 1 - this.cropRect.y);
		job.changed(doUpdateJobThumbnail);
	}

	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
	}
}

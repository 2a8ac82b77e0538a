/*
 * Stores a sharpen strength, which defaults to 1.5 and is restored by reset, and always adds a
 * FilterSharpen to the job's filter chain. It has no post filters and needs no analysis, and
 * setStrength notifies the job through job.changed.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterSharpen;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartSharpen extends JobPart {
	private double strength = 1.5f;

	public JobPartSharpen(Job job, boolean updateOnChange) {
		super(job, updateOnChange);
	}

	@Override
	public List<IFilter> getFilters(boolean isPreview) {
		List<IFilter> list = new ArrayList<>();
		list.add(new FilterSharpen());
		return list;
	}

	@Override
	public List<IFilter> getPostFilters(boolean isPreview) {
		return new ArrayList<>();
	}

	public double getStrength() {
		return strength;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		setStrength(1.5f);
	}

	public void setStrength(double strength) {
		this.strength = strength;
		job.changed(doUpdateJobThumbnail);
	}

}

/*
 * Horizontal mirror step for a Job: each getFilters call returns one new FilterFlip with FLIP_H.
 * It has no post filters, needs no analysis, and reset only disables it.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterFlip;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartFlipH extends JobPart {
  public JobPartFlipH(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    filters.add(new FilterFlip(FilterFlip.FLIP_H));
    return filters;
  }

  @Override
  public List<IFilter> getPostFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    return filters;
  }

  @Override
  public boolean needsAnalysis() {
    return false;
  }

  @Override
  public void reset() {
    setEnabled(false);
  }
}

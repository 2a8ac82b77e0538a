/*
 * Applies a named effect to a Job: every getFilters call returns a single new FilterEffect given
 * the job. There are no post filters and no analysis is needed. reset disables the step and clears
 * the name.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterEffect;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartEffect extends JobPart {
  private String effectName = null;

  public JobPartEffect(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
  }

  public String getEffectName() {
    return effectName;
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    FilterEffect filterEffect = new FilterEffect();
    filterEffect.setJob(job);
    filters.add(filterEffect);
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
    effectName = null;
  }

  /**
   * Always notifies the job with true, whatever this part's thumbnail flag is.
   */
  public void setEffectName(String effectName) {
    this.effectName = effectName;
    job.changed(true);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }
}

/*
 * Base for one optional edit step of a Job: it holds the enabled flag, and subclasses supply
 * filter and post-filter lists, a reset and whether analysis must run first. setEnabled notifies
 * the job, passing the part's thumbnail flag.
 */
package org.op.video.job.jobparts;

import java.util.List;

import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public abstract class JobPart {
  protected final Job job;
  protected boolean enabled = false;
  protected boolean doUpdateJobThumbnail = true;

  public JobPart(Job job, boolean doUpdateJobThumbnail) {
    super();
    this.job = job;
    this.doUpdateJobThumbnail = doUpdateJobThumbnail;
  }

  abstract public List<IFilter> getFilters(boolean previewMode);

  abstract public List<IFilter> getPostFilters(boolean previewMode);

  public boolean isEnabled() {
    return enabled;
  }

  abstract public boolean needsAnalysis();

  abstract public void reset();

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    job.changed(doUpdateJobThumbnail);
  }
}

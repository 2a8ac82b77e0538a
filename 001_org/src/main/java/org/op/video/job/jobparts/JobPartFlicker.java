/*
 * Holds the window and threshold for flicker handling on a Job (defaults 3 and 35). This part
 * returns no filters of its own and never asks for analysis, so the values are read only through
 * the getters; reset restores both defaults.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartFlicker extends JobPart {
  public static final int DEFAULT_WINDOW = 3;
  public static final int DEFAULT_THRESH = 35;

  private int window = DEFAULT_WINDOW;
  private int threshold = DEFAULT_THRESH;

  public JobPartFlicker(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    return filters;
  }

  @Override
  public List<IFilter> getPostFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    return filters;
  }

  public int getThreshold() {
    return threshold;
  }

  public int getWindow() {
    return window;
  }

  @Override
  public boolean needsAnalysis() {
    return false;
  }

  @Override
  public void reset() {
    setEnabled(false);
    window = DEFAULT_WINDOW;
    threshold = DEFAULT_THRESH;
  }

  /**
   * Neither this setter nor setWindow notifies the job, unlike setEnabled.
   */
  public void setThreshold(int thresh) {
    this.threshold = thresh;
  }

  public void setWindow(int window) {
    this.window = window;
  }
}

/*
 * Denoise step for a Job, with a strength (default 3.0) and a device name that starts as "cpu".
 * Each getFilters call builds a new FilterNoiseSingleFrame from the current strength and device,
 * so a later change reaches only filters built after it.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterNoiseSingleFrame;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartNoise extends JobPart {
  private String denoiseDevice = null;
  public static final String CPU_DENOISE = "cpu";

  private double strength = 3.0d;

  public JobPartNoise(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
    denoiseDevice = CPU_DENOISE;
  }

  public String getDenoiseDevice() {
    return denoiseDevice;
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    FilterNoiseSingleFrame filterPreDenoise = new FilterNoiseSingleFrame(strength, denoiseDevice);
    filters.add(filterPreDenoise);
    return filters;
  }

  @Override
  public List<IFilter> getPostFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    return filters;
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
    // Restores the strength but keeps the chosen device.
    setEnabled(false);
    setStrength(3.0d);
  }

  /**
   * Always notifies the job; the two-argument form notifies only when doUpdateThumbnail is true,
   * and then passes the part's own thumbnail flag.
   */
  public void setDenoiseDevice(String device) {
    setDenoiseDevice(device, true);
  }

  public void setDenoiseDevice(String device, boolean doUpdateThumbnail) {
    this.denoiseDevice = device;
    if (doUpdateThumbnail) job.changed(doUpdateJobThumbnail);
  }

  public void setStrength(double strength) {
    this.strength = strength;
    job.changed(doUpdateJobThumbnail);
  }
}

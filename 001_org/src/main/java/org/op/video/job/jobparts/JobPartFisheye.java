/*
 * Lens correction step for a Job, driven by a Camera profile and a strength. Filters are produced
 * only once a camera is set: a border crop, then undistortion, then another border crop, in that
 * order. reset clears the camera and restores a strength of 1.0.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.video.filter.FilterBorderCrop;
import org.op.video.filter.FilterUndistort;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartFisheye extends JobPart {
  private Camera camera = null;
  private double strength = 1.0d;

  public JobPartFisheye(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
  }

  public Camera getCamera() {
    return camera;
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    if (getCamera() != null) {
      filters.add(new FilterBorderCrop());
      filters.add(new FilterUndistort());
      filters.add(new FilterBorderCrop());
    }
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
    setEnabled(false);
    setCamera(null);
    setStrength(1.0d);
  }

  public void setCamera(Camera camera) {
    setCamera(camera, true);
  }

  /**
   * Passing false stores the camera without notifying the job; the one-argument form passes true.
   */
  public void setCamera(Camera camera, boolean changedEvent) {
    this.camera = camera;
    if (changedEvent) job.changed(doUpdateJobThumbnail);
  }

  /**
   * Stored without notifying the job, unlike setCamera.
   */
  public void setStrength(double strength) {
    this.strength = strength;
  }
}

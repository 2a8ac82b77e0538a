/*
 * Stores colour settings (levels, saturation, exposure, temperature, tint) and an auto-levels
 * request for a Job. Its filter list always holds a single FilterColorContrast, whatever the
 * values. Level checks compare against the job's histogram analysis within the epsilon tolerance.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.video.analyzer.MinMax;
import org.op.video.filter.FilterColorContrast;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;

public class JobPartColor extends JobPart {
  /**
   * Tolerance used when comparing level values, which sit in the 0..1 range.
   */
  private static double epsilon = 0.004d;

  private double levelsLow = 0d;
  private double levelsMid = 0.5d;
  private double levelsHigh = 1d;
  private double saturation = 1d;
  private double exposure = 0d;
  private int temp = 0;
  private int tint = 0;

  private boolean autoLevelsRequested = false;

  public JobPartColor(Job job, boolean doUpdateJobThumbnail) {
    super(job, doUpdateJobThumbnail);
  }

  public double getExposure() {
    return exposure;
  }

  @Override
  public List<IFilter> getFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    filters.add(new FilterColorContrast());
    return filters;
  }

  public double getLevelsHigh() {
    return levelsHigh;
  }

  public double getLevelsLow() {
    return levelsLow;
  }

  public double getLevelsMid() {
    return levelsMid;
  }

  @Override
  public List<IFilter> getPostFilters(boolean previewMode) {
    List<IFilter> filters = new ArrayList<>();
    return filters;
  }

  public double getSaturation() {
    return saturation;
  }

  public int getTemp() {
    return temp;
  }

  public int getTint() {
    return tint;
  }

  /**
   * True once any level is more than epsilon from neutral; a low of 0.003 with mid 0.5 and high 1
   * still counts as no adjustment.
   */
  public boolean hasLevelsAdjustment() {
    if ((levelsLow > epsilon) || (levelsHigh < (1d - epsilon)) || (Math.abs(levelsMid - 0.5d) > epsilon)) return true;
    return false;
  }

  /**
   * False while no histogram min/max exists; otherwise true only if all three levels lie within
   * epsilon of the analysed min, mid and max.
   */
  public boolean isAutoLevels() {
    MinMax autoLevels;
    if ((autoLevels = job.getAnalysisData().getHistogramMinMax()) == null) return false;
    if ((Math.abs(levelsLow - autoLevels.min) < epsilon) && (Math.abs(levelsMid - autoLevels.mid) < epsilon)
        && (Math.abs(levelsHigh - autoLevels.max) < epsilon)) {
      return true;
    }
    return false;
  }

  public boolean isAutoLevelsRequested() {
    return autoLevelsRequested;
  }

  /**
   * Asks for analysis only for a video with auto levels requested while the histogram or its
   * min/max is still missing.
   */
  @Override
  public boolean needsAnalysis() {
    boolean analysisAvailable = job.getAnalysisData().getHistogramHist() != null && job.getAnalysisData().getHistogramMinMax() != null;
    if ((!job.isImage() && !analysisAvailable) && autoLevelsRequested) return true;
    return false;
  }

  @Override
  public void reset() {
    setEnabled(false);
    setExposure(0);
    setLevels(0.0d, 0.5d, 1d);
    setSaturation(1.0d);
    setTemp(0);
    setTint(0);
  }

  /**
   * Stored without notifying the job; needsAnalysis reads it.
   */
  public void setAutoLevelsRequested(boolean autoLevelsRequested) {
    this.autoLevelsRequested = autoLevelsRequested;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }

  /**
   * Clamped to -4..4; unlike the level, saturation, temperature and tint setters, this setter does
   * not notify the job.
   */
  public void setExposure(double exposure) {
    this.exposure = MathTools.clamp(exposure, -4d, 4d);
  }

  public void setLevels(double levelsLow, double levelsMid, double levelsHigh) {
    this.levelsLow = levelsLow;
    this.levelsMid = levelsMid;
    this.levelsHigh = levelsHigh;
    job.changed(doUpdateJobThumbnail);
  }

  public void setLevels(MinMax minMax) {
    setLevels(minMax.min, minMax.mid, minMax.max);
  }

  public void setSaturation(double saturation) {
    this.saturation = saturation;
    job.changed(doUpdateJobThumbnail);
  }

  public void setTemp(int temp) {
    this.temp = temp;
    job.changed(doUpdateJobThumbnail);
  }

  public void setTint(int tint) {
    this.tint = tint;
    job.changed(doUpdateJobThumbnail);
  }
}

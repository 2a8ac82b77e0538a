/*
 * Callbacks VideoPlayerC uses to ask the attached view for its job, fetch lead and preferred
 * width, and to push loading, play, sound, slider and image updates.
 */
package org.op.video.player;

import org.op.video.job.Job;

public interface VideoPlayerUi
{
  public Job getJob();

  public int getNrFrameToFetchBeforeCurrent();

  public int getPrefVideoWidth();

  public boolean isAudioPlay(); // returns true if audio should be played

  public void hideLoadingImage();

  public void setIsLoading(boolean is);

  public void setIsPlaying(boolean is);

  public void setIsPlayingSound(boolean is);

  public void handlePlayerResized();

  public void showImage(TwoMats mats );

  public void updateSlider();

}

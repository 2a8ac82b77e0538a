/*
 * Drives one shared preview player that shows a job's frames from a VideoFramesBuffer cache on the
 * attached VideoPlayerUi, with optional audio through VideoPlayerAudio. A background thread
 * started in the constructor wakes once per frame duration. While playing, or until the first
 * frame is shown, it runs a task under the lock that fetches the frame at showFrameIndex, presents
 * it and advances the index. When a frame is not cached, requestFrames asks the buffer to load
 * from a little before it and clears firstFrameShown so the loop retries. Each public method
 * taking a VideoPlayerUi, other than setUi, acts only when it is the UI attached by setUi.
 */
package org.op.video.player;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.PerformanceChecker;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoPlayerC {

  /**
   * Set to request a filter refresh; filterRunnable clears it before applying and runs again if it
   * was set during the pass.
   */
  protected volatile boolean           isFiltersRecalcRequired = true;
  /**
   * True only while filterRunnable is inside applyFilters.
   */
  protected volatile boolean           isRecalculatingFilters = false;

  /**
   * Upper bound for decoded preview width; setUi gives the buffer the smaller of this and the UI's
   * preferred width.
   */
  public static final int              PREVIEWWIDTH = new PerformanceChecker().getRecVideoSize( 800 );
  protected volatile boolean           isPlaying = false;
  protected volatile boolean           disposed = false;
  /**
   * False means the loop must show a frame even while paused; presenting sets it, while
   * requestFrames, applyFilters and setUi reset it so one more frame is fetched.
   */
  protected volatile boolean           firstFrameShown = false;
  protected boolean isPreviewFilters = true;
  /**
   * Created eagerly, so the frame thread starts when the class is first used.
   */
  private static VideoPlayerC          instance = new VideoPlayerC();
  private VideoFramesBuffer            framesBuffer ;
  /**
   * Guards the frame task and setUi, so switching UI never interleaves with presenting a frame.
   */
  private final Object                 lock = new Object();
  private Job                          job = null;
  /**
   * Index of the next frame to present; after presentFrame it points one past the frame on screen.
   */
  private int                          showFrameIndex = 0;
  protected Mat                        showingFrameUnfiltered = null;
  /**
   * Width over height of the last shown original frame; a change makes the UI resize.
   */
  private float                        aspectRatio = 1;
  private boolean                      sound = false;
  private VideoPlayerUi                ui = null;
  private VideoPlayerAudio             audioPlayer = null;
  /**
   * Set when requestFrames pauses audio that was playing; thrPlayAudio resumes it on the first
   * frame fetched after the reload.
   */
  private boolean                      audioResumePending = false;
  /**
   * True once a frame was presented since the last applyFilters, which then steps back one index
   * to redisplay it.
   */
  protected boolean                    isFramePlayed = false;
  /**
   * Starts at 1 so the clamp in presentFrame yields index 0 before any job is attached.
   */
  private int                          jobFramesCount = 1;
  /**
   * Set when the loop reaches the last frame; a later setPlaying(true) then rewinds to frame 0.
   */
  private boolean                      endReached = false;

  public static synchronized VideoPlayerC getInstance()
  {
    return instance;
  }

  private VideoPlayerC()
  {
    framesBuffer = VideoFramesBuffer.getNew();

    final VideoPlayerC player = this;

    // Runs on the loop thread under lock. With 100 frames, once showFrameIndex reaches 99 it marks
    // the end and stops, so this task never presents index 99.
    final Runnable frameTask = new Runnable() {
      @Override
      public final void run()
      {
        try
        {
          synchronized (lock)
          {
            if (player.job == null)
              return;

            if (player.showFrameIndex >= player.job.getFramesCount() - 1)
            {
              endReached = true;
              player.stop();
              return;
            }

            // While paused, only the first frame after a reset is shown.
            if ((player.isPlaying == false) && (player.firstFrameShown == true))
              return;

            TwoMats mats = null;

            try
            {
              mats = player.fetchCurrentFrame();
            }
            catch (final Exception e)
            {
              // A failed fetch reloads from the current index unless the buffer reports it has
              // finished.
              if (framesBuffer.isFinished() == false)
              {
                player.requestFrames(player.showFrameIndex);
              }
            }

            // No cached frame yet: the index stays put and the next tick retries.
            if (mats == null)
              return;

            if( ui != null )
              ui.setIsLoading( false );

            // Must run before firstFrameShown is set below, because audio resumes only while it is
            // still false.
            player.thrPlayAudio();

            player.firstFrameShown = true;
            player.presentFrame(mats);
          }
        }
        catch (final Exception e)
        {
          JavaApplication.log(e);
        }
      }
    };
    Thread thread = ThreadTools.getThread(new Runnable()
    {
      @Override
      public final void run()
      {
        while (player.disposed == false)
        {
          // At 25 fps this sleeps 40 ms; with preview filters and speed 2 it becomes 50 fps and 20
          // ms. Without a job it polls every 200 ms.
          ThreadTools.sleep((int) (player.job != null ? 1000.0 / player.getFps(true) : 200)); // one frame duration; job is null at player initialization
          if ((player.isPlaying == true) || (player.firstFrameShown == false))
            frameTask.run();
        }
      }
    });
    thread.setUncaughtExceptionHandler(new SilentExceptionHandler());
    thread.start();
  }

  /**
   * Redisplays the current frame after filter settings change: cached frames are dropped, audio is
   * resynced, and firstFrameShown is cleared so showNextFrame proceeds even while paused.
   */
  public void applyFilters()
  {
    if (( framesBuffer == null ) ||
        (framesBuffer.getFramesCache() == null) )
      return;

    seekAudio();
    updateAudioMute();

    framesBuffer.getFramesCache().clear(); // from now on, all buffered images will be old and therefore rejected
    if (isFramePlayed == true)
    {
      // presentFrame left the index past the shown frame, e.g. 11 after showing 10, so stepping
      // back redisplays frame 10.
      showFrameIndex -= 1; // this will allow applying filters to the same frame when showing
      isFramePlayed = false;
    }
    firstFrameShown = false;
    showNextFrame(ui, false);
  }

  public void dispose()
  {
    disposed = true;
  }

  /**
   * Returns the source frame rate, or 25 when it cannot be read, scaled by the output speed when
   * asked and filters are previewed; a speed other than 1 also switches sound off through
   * handleSoundWhenFpsChange.
   */
  public double getFps( boolean applySpeed )
  {
    double fps = 25;
    try
    {
      fps = job.getVideoInfo()
          .getVideo()
          .getFrameRate();
      if( applySpeed == true )
        if (( job.getOutputSettings().isChangeSpeed() ) // if speed changed and preview filters checked..
                && ( isPreviewFilters ))
        {
          fps *= job.getOutputSettings().getOutSpeed();
          if (job.getOutputSettings().getOutSpeed() != 1)
            handleSoundWhenFpsChange();
        }
    }
    catch (final Exception e)
    {
    }
    return fps;
  }

  public Job getJob()
  {
    return job;
  }

  public int getJobFramesCount()
  {
    return jobFramesCount;
  }

  /**
   * Reads the frame at showFrameIndex without advancing. A frame with an original Mat updates
   * showingFrameUnfiltered and aspectRatio; e.g. 1280x720 gives 1.777, and a change from the
   * initial 1 makes the UI resize.
   */
  private TwoMats fetchCurrentFrame() throws FramesCacheException
  {
    updateAudioMute();

    TwoMats mats;

    if (((mats = framesBuffer.getFramesCache().getFrame(showFrameIndex)) != null) &&
        (mats.original != null))
    {
      float r = (float) mats.original.width()/mats.original.height();
      if( MathTools.equals(aspectRatio, r) == false )
      {
        aspectRatio = r;
        if( ui != null )
          ui.handlePlayerResized();
      }
      showingFrameUnfiltered = mats.original ;
    }

    return mats;
  }

  public int getShowFrameIndex()
  {
    return showFrameIndex;
  }

  public Mat getShowingFrameUnfiltered()
  {
    return showingFrameUnfiltered;
  }

  public VideoPlayerUi getUi()
  {
    return ui;
  }

  public VideoFramesBuffer getVfb()
  {
    return framesBuffer;
  }

  protected void handleSoundWhenFpsChange()
  {
    if( sound == true )
    {
      sound = false;
      updateAudioMute();
    }
  }

  public boolean isPlaying()
  {
    return isPlaying;
  }

  public boolean isSound()
  {
    return sound;
  }

  public void seekAudio()
  {
    if (audioPlayer != null)
      audioPlayer.seek(showFrameIndex);
  }

  public void setFirstFrameShown(VideoPlayerUi pi, boolean is)
  {
    if (ui != pi)
      return;
    firstFrameShown = is;
  }

  public void setPlaying(VideoPlayerUi pi, boolean is)
  {
    if( pi != ui )
      return;
    isPlaying = is;
    // Starting again after the end rewinds to 0 before audio is told which frame to play from.
    if ((is == true) && (endReached == true))
    {
      showFrameIndex = 0;
      endReached = false;
    }
    if (audioPlayer != null)
      audioPlayer.playPause(is, showFrameIndex);
    if( pi != null )
      pi.setIsPlaying(is);
  }

  public void setPreviewFilters(boolean isPreviewFilters)
  {
    this.isPreviewFilters = isPreviewFilters;
  }

  public void setShowFrameIndex(VideoPlayerUi pi, int f)
  {
    if( pi != ui )
      return;
    showFrameIndex = f;
  }

  public void setSound(boolean isSound)
  {
    this.sound = isSound;
    updateAudioMute();
  }

  /**
   * A different UI tears down the old buffer and audio, builds new ones for the new UI's job, and
   * resumes at the job's stored player frame; the same UI only refreshes the job reference.
   */
  public void setUi(VideoPlayerUi ui)
  {
    synchronized (lock)
    {
      if (this.ui != ui)
      {
        firstFrameShown = false;

        if (framesBuffer != null)
        {
          framesBuffer.stop();
          framesBuffer.dispose();
        }

        if (this.ui != null)
        {
          this.ui.setIsPlaying(false);
          this.ui.setIsLoading(false);
        }
        this.ui = ui;

        if (audioPlayer != null)
          audioPlayer.dispose();

        // Audio exists only when the UI asks for it and has a job; once extraction completes, the
        // observer reapplies play state and mute.
        if (( ui.isAudioPlay() )
            && (ui.getJob() != null))
        {
          sound = ui.isAudioPlay();
          audioPlayer = new VideoPlayerAudio(ui.getJob());
          audioPlayer.obsAudioExtraction.add(new Delegs.VoidObserver()
          {
            @Override
            public final void invoke()
            {
              audioPlayer.playPause( isPlaying, showFrameIndex);
              updateAudioMute();
            }
          });
          audioPlayer.init();
          audioPlayer.setPlaying(isPlaying);
        } else
          audioPlayer = null;

        job = this.ui.getJob();
        if (job != null)
        {
          jobFramesCount = job.getFramesCount();
          showFrameIndex = job.getPlayerCurrentFrame();
          framesBuffer = VideoFramesBuffer.getNew();
          // E.g. with a cap of 640 and a preferred width of 1200, frames are decoded 640 wide.
          framesBuffer.setVidWidth(Math.min(PREVIEWWIDTH, this.ui.getPrefVideoWidth()));
          framesBuffer.setJob(job);
          this.ui.updateSlider();
        }
      }
      else
        job = this.ui.getJob();
    }
  }

  /**
   * Mutes audio when sound is off, or when filters are previewed and the job's output removes
   * audio, so the preview sounds like the output; the attached UI's sound indicator then mirrors
   * sound.
   */
  private void updateAudioMute()
  {
    {
      if (audioPlayer != null)
      {
        if ((( isPreviewFilters == true ) &&
            (job.getOutputSettings().isRemoveAudio() == true) ) ||
                (sound == false) )
          audioPlayer.mute(true, showFrameIndex);
        else
          audioPlayer.mute(false, showFrameIndex);
      }
    }

    if (ui != null)
      ui.setIsPlayingSound(sound);
  }

  /**
   * Stores the shown index on the job so setUi can resume there, then advances. With 100 frames,
   * showing 99 would give 100, so the index is clamped to 99 and the UI's play state is switched
   * off.
   */
  private void presentFrame(TwoMats mats)
  {
    job.setPlayerCurrentFrame(showFrameIndex);
    showFrameIndex += 1;

    isFramePlayed = true;
    firstFrameShown = true;
    if (showFrameIndex >= jobFramesCount)
    {
      showFrameIndex = jobFramesCount -1;
      if (ui != null)
        ui.setIsPlaying( false );
    }

    if( ui != null )
    {
      ui.updateSlider();
      ui.showImage( mats );
    }
  }

  /**
   * Shows the cached frame at showFrameIndex or requests buffering when it is missing or the fetch
   * throws; while paused it proceeds only if firstFrameShown is false, and stopPlayback also
   * pauses playback.
   */
  public void showNextFrame(VideoPlayerUi pi, boolean stopPlayback)
  {
    if( pi != ui )
      return;
    if ((isPlaying == false) && (firstFrameShown == true))
      return;

    endReached = false;

    // A negative index, e.g. 1 - 2 from showPrevFrame at the start, becomes 0.
    if (showFrameIndex < 0)
      showFrameIndex = 0;

    if( pi != null )
      pi.updateSlider();

    if (stopPlayback == true)
    {
      if( pi != null )
        pi.setIsPlaying(false);
      setPlaying( pi, false );
    }

    try
    {
      final TwoMats mats;
      if ((mats = fetchCurrentFrame()) != null)
        presentFrame(mats);
      else
      {
        requestFrames(showFrameIndex);
      }
    }
    catch( Exception e )
    {
      requestFrames(showFrameIndex);
    }
  }

  public void showPrevFrame( VideoPlayerUi pi )
  {
    if( pi != ui )
      return;
    // The index sits one past the shown frame, so subtracting 2 targets the previous one: shown
    // 10, index 11, becomes 9.
    showFrameIndex -= 2;
    showNextFrame( pi, true );
  }

  public void startBuffering()
  {
    requestFrames(showFrameIndex);
  }

  /**
   * Pauses audio, remembering whether to resume it, and asks the buffer to load from slightly
   * before dataFrame. With 5 frames fetched before, frame 250 at 25 fps starts at frame 245, i.e.
   * 9800 ms.
   */
  private void requestFrames(int dataFrame)
  {
    if (audioPlayer != null)
    {
      if (audioPlayer.isPlaying() == true)
        audioResumePending = true;
      audioPlayer.playPause(false, dataFrame); // pause playing audio
    }

    if (ui != null)
      dataFrame -= ui.getNrFrameToFetchBeforeCurrent();
    dataFrame = Math.max(0, dataFrame);
    final int startTime = (int) (dataFrame / getFps(false) * 1000);
    // Lets the loop keep trying and lets thrPlayAudio resume audio on the first fetched frame.
    firstFrameShown = false;

    if( ui != null )
      ui.setIsLoading(true);

    if (framesBuffer != null)
      framesBuffer.startBuffering(startTime, dataFrame);
  }

  public void stop()
  {
    if (framesBuffer != null)
      framesBuffer.stop();
    setPlaying(ui, false);
  }

  protected void thrPlayAudio()
  {
    if ((audioResumePending == true) &&
            (audioPlayer != null) &&
            (firstFrameShown == false))
    {
      audioPlayer.playPause(true, showFrameIndex);
      audioResumePending = false;
    }
  }

  // updates filters of frame containing buffer and shown frame
  protected void updateImage()
  {
    if( ui != null)
      ui.hideLoadingImage();
    // Filter recalculation runs off the calling thread.
    ThreadTools.runInThread(filterRunnable);
  }

  /**
   * Applies filters at most once per pass; a request arriving during applyFilters, or a failure,
   * schedules another pass through updateImage.
   */
  private final Runnable filterRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      try
      {
        if (isFiltersRecalcRequired == true)
        {
          isFiltersRecalcRequired = false;
          isRecalculatingFilters = true;
          applyFilters();
          isRecalculatingFilters = false;
        }

        if (isFiltersRecalcRequired == true) // requested again meanwhile - try next update
          updateImage();
      } catch (final Exception e)
      {
        JavaApplication.log(e);
        // Re-marking the request makes the retry recalculate.
        isFiltersRecalcRequired = true;
        updateImage();
      } finally
      {
        isRecalculatingFilters = false;
      }
    }
  };

}

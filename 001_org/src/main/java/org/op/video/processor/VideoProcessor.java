/*
 * Renders a job's enabled cut sections through a pipeline made of a frame reader, the job's queue
 * prefilters, a multi-threaded filterer and a frame writer. process blocks until the writer
 * finishes or startup fails. Progress, per-frame performance and errors reach listeners through
 * the public observer lists. The single-permit semaphore is taken at the start of process and
 * released by the writer's finish observer or by the startup catch; waitForCompletion then
 * acquires it and gives it back.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.filter.IFilter;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProgress;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.ffmpeg.QpVideoFramesWriter;
import org.op.video.processor.image.QpImageFilterer;

public class VideoProcessor
{
  /*
   * When saving part of the video, more than this number of frames should be
   * saved, otherwise skip this part.
   */
  public static final int MINIMUM_FRAMES = 5;

  public final ArrayList<JobProgress.JobProgressObserver>     observersProgress  = new ArrayList<>();
  public final ArrayList<JobPerformance.JobPerformanceObserver>  observersPerformance  = new ArrayList<>();
  /**
   * One permit, held from the start of process until the writer finishes or startup fails.
   */
  final Semaphore semaphore;
  private Job job;
  private List<IFilter> filters;
  private int filterThreads;
  private PipelineProcessor pipeline;

  public VideoProcessor(Job job, int filterThreads)
  {
    pipeline = new PipelineProcessor();
    semaphore = new Semaphore(1);
    this.job = job;
    filters = job.getFilters(false);
    this.filterThreads = filterThreads;

    // Turns a cancel cause into a progress error whose message joins a localized label, the job's
    // file name and the stack trace.
    pipeline.observersCancelCause.add(new Delegs.ExceptionObserver()
    {
      @Override
      public final void invoke( Exception e )
      {
        String errm =
            JavaApplication.getLabel("videoprocerror") +"\n\n";
        errm += job.getFileName() +"\n\n";
        errm += StringTools.toStringWithStackTrace( e );
        Exception finale = new Exception( errm );
        notifyProgress( new JobProgress( finale ) );
        }
    });
  }

  public void cancel()
  {
    pipeline.cancel();
  }

  public void process()
  {
    try
    {
      SemaphoreTools.acquire(semaphore);

      QpVideoFramesReader qpinput = QpVideoFramesReader.getReader(job, null, null, "process");
      OrderedQueue inqueue = new OrderedQueue(-1);

      // Each enabled section longer than MINIMUM_FRAMES becomes one input element, numbered 0, 1,
      // 2 in list order; a section of exactly 5 frames is skipped and one of 6 is kept.
      int id = 0;
      for( CutSection cs : job.getCutSections().getList() )
        if( ( cs.isEnabled()) &&
            ( cs.getDurationFrames() > MINIMUM_FRAMES ))
          inqueue.add( new QueueElement( id++, cs ));

      inqueue.finishedAdding();
      qpinput.setInQueue( inqueue );

      OrderedQueue filterInQueue = qpinput.getOutQueue();
      List qpPrefilters = job.getQueueFilters();

      QpImageFilterer qpfilter = new QpImageFilterer(filterInQueue, filterThreads, filters);
      // Every filter receives the job before the pipeline starts.
      for (IFilter filter : filters)
        filter.setJob(job);

      QpVideoFramesWriter qpoutput = new QpVideoFramesWriter(qpfilter.getOutQueue(), job);
      qpoutput.observersFinished.add( new Delegs.VoidObserver()
      {
        @Override
        public final void invoke()
        {
          semaphore.release();
        }
      });

      qpoutput.observersProgress.add( new Delegs.IntObserver()
      {
        @Override
        public final void invoke(int frame)
        {
          // The fraction uses getFramesCount(true); e.g. frame 300 of 1200 reports 0.25.
          float pro = ((float) frame) / job.getFramesCount(true);
          notifyProgress(new JobProgress(JavaApplication.getLabel( "cprocess" ), frame, pro));
        }
      });


      qpoutput.observersPerformance.add(new Delegs.ObjectObserver()
      {
        @Override
        public final void invoke(Object i2p)
        {
          JobPerformance jp = new JobPerformance( (Image2Process) i2p );

          for( JobPerformance.JobPerformanceObserver observer : observersPerformance )
            observer.invoke( jp );
        }
      });

      // Stage order: reader, prefilters in the job's order, filterer, writer.
      List list = new ArrayList<>();
      list.add(qpinput);
      list.addAll(qpPrefilters);
      list.add(qpfilter);
      list.add(qpoutput);

      pipeline.setProcessors(list);
      // Pipeline exceptions go directly to the progress listeners as error reports.
      pipeline.setExceptionObserver(new Delegs.ExceptionObserver() {
        @Override
        public final void invoke(Exception x) {
          for( JobProgress.JobProgressObserver j : observersProgress)
            j.invoke(new JobProgress(x));
        }
      });
      pipeline.begin();

    }
    catch (Exception e)
    {
      JavaApplication.log(e);
      // the pipeline did not start: report the error and end
      pipeline.cancel(e);
      // Without this release, the wait in the finally block would never return.
      semaphore.release();
    }
    finally
    {
      // Runs on both paths, so process returns only after the writer finished or startup failed.
      waitForCompletion();
    }
  }

  private void notifyProgress( JobProgress p )
  {
    for( JobProgress.JobProgressObserver observer : observersProgress)
      observer.invoke(p);
  }

  /**
   * Acquiring blocks until the permit is free, and it is then returned at once.
   */
  private void waitForCompletion()
  {
    SemaphoreTools.acquire(semaphore);
    semaphore.release();
  }

}

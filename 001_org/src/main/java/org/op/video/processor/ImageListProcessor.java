/*
 * Runs a reader, a two-thread filterer and a writer over a list of jobs as one pipeline and blocks
 * until the writer reports it has finished. The single-permit semaphore is taken before start and
 * released by the writer's finish observer, so the second acquire waits for that. Concurrent calls
 * on one instance also cannot overlap.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.processor.image.QpImageFilterer;
import org.op.video.processor.image.QpImageReader;
import org.op.video.processor.image.QpImageWriter;

@Deprecated
public class ImageListProcessor
{
  Semaphore semaphore = new Semaphore(1);

  public void process(List<Job> jobs, String label, List<IFilter> filters )
  {
    SemaphoreTools.acquire(semaphore);
    OrderedQueue ijobs = OrderedQueue.createQueue(jobs);

    QpImageReader qpinput = new QpImageReader(ijobs);

    QpImageFilterer qpfilter = new QpImageFilterer( qpinput.getOutQueue(), 2, filters );
    QpImageWriter qpoutput = new QpImageWriter(qpfilter.getOutQueue());

    qpoutput.observersFinished.add(new Delegs.VoidObserver()
    {
      @Override
      public final void invoke()
      {
        semaphore.release();
      }
    });

    PipelineProcessor pipeline = new PipelineProcessor();
    List plugins = new ArrayList<>();
    plugins.add(qpinput);
    plugins.add(qpfilter);
    plugins.add(qpoutput);
    pipeline.setProcessors(plugins);
    pipeline.begin();

    // wait until the writer has finished
    SemaphoreTools.acquire(semaphore);
    // Returning the permit lets the next call on this instance start.
    semaphore.release();
  }

}

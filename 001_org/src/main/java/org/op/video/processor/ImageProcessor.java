/*
 * Processes one job's image on the calling thread: read it, run the filters on that element, then
 * write the same element.
 */
package org.op.video.processor;

import java.util.List;

import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.processor.image.ImageWriter;

public class ImageProcessor
{
  private Job job;
  private List<IFilter> filters;

  public ImageProcessor( Job job, List<IFilter> filters )
  {
    this.job = job;
    this.filters = filters;
  }

  public void process()
  {
    Image2Process i2p;
    i2p = new ImageReader().read(job);
    new ImageFilterer(filters).filter(i2p);
    new ImageWriter().write(i2p);
  }
}

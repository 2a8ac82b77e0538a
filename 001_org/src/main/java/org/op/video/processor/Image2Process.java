/*
 * Carries one frame Mat through the processing queues together with its frame index, its job, the
 * cut section covering it, a metadata map filters use to pass data to each other, and a list of
 * step timings. getJobParts prefers the cut section's parts when that section overrides them.
 * setMat releases the Mat it replaces, so a replaced Mat must not be used afterwards.
 */
package org.op.video.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

public class Image2Process extends QueueElement
{

  public static final String   CROPSIZE = "cropsize";
  public static final String   CALIBDATA = "calibdata";
  public static final String   ORIGINALFRAME = "originalframe";
  public final HashMap<String, Object> metaData; /* this is stored separately from filter data, and is for storing information between filters */
  private final Job            job;
  private CutSection           cutSection;
  private final int            frameIndex;
  private final List<ComputingTime> computingTimes = new ArrayList<>();

  public Image2Process(int orderId, int frameIndex, Mat mat, HashMap<String, Object> metaData, Job job, CutSection cs)
  {
    super(orderId, mat);
    this.metaData = metaData;
    this.job = job;
    cutSection = cs;
    this.frameIndex = frameIndex;
  }

  public Image2Process(int orderId, int frameIndex, Mat mat, Job job)
  {
     // Each instance built this way gets its own empty metadata map; only the full constructor can
     // share one.
     this(orderId, frameIndex, mat, new HashMap<String, Object>(), job, null);
  }

  public Image2Process(int orderId, int frameIndex, Mat mat, Job job, CutSection cs)
  {
     this(orderId, frameIndex, mat, new HashMap<String, Object>(), job, cs );
  }

  public List<ComputingTime> getComputingTimes()
  {
    return computingTimes;
  }

  public CutSection getCutSection()
  {
    return cutSection;
  }

  public int getFrameIndex()
  {
    return frameIndex;
  }

  public Job getJob()
  {
    return job;
  }

  public JobParts getJobParts()
  {
    if (( cutSection != null ) &&
        ( cutSection.isOverrideJobParts() == true ) )
      return cutSection.getJobParts();

    return job.getJobParts();
  }

  public Mat getMat()
  {
    return (Mat)element;
  }

  public HashMap<String, Object> getMeta()
  {
    return metaData;
  }

  public Object getMeta(String key)
  {
    return metaData.get(key);
  }

  public void setComputingTime( String name, long time )
  {
    computingTimes.add( new ComputingTime( name, time ));
  }

  public void setCutSection( CutSection cs )
  {
    cutSection = cs;
  }

  public void setCutSectionFromJob()
  {
    // Clamps the index into the job's range first, so with 100 frames index 120 is matched as 99.
    // The first enabled section with start <= index < end wins; if none matches, the current
    // section is kept.
    int index = MathTools.clamp( getFrameIndex(), 0, job.getFramesCount()-1 );

    for( CutSection cs : job.getCutSections().getList() )
      if( (cs != null) &&
          ( cs.isEnabled() == true ) &&
          ( index >= cs.getStartFrame() ) &&
          ( index <  cs.getEndFrame() ))
      {
        setCutSection( cs );
        return;
      }
  }

  public void setMat(Mat mat)
  {
    // Setting the same Mat again does nothing, so it is not released while still held.
    if (element != mat)
    {
      if (element != null)
        ((Mat)element).release();

      element = mat;
    }
  }

  public void setMeta(String name, Object v)
  {
    metaData.put(name, v);
  }
}

/*
 * Singleton that runs a decode pipeline feeding the frame cache from a requested start time.
 * startBuffering stops any previous run and creates a fresh FramesCache. It then builds the
 * reader, flicker filter and cacher stages and starts them. running turns false and finished turns
 * true when the current cacher reports completion. A semaphore keeps starts from overlapping, and
 * stop or dispose cancels the pipeline and empties the cache.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;

public class VideoFramesBuffer {
	
	private static VideoFramesBuffer instance=null;
	/**
	 * getNew disposes the previous instance, so only the newest buffer keeps running.
	 */
	public static synchronized VideoFramesBuffer getNew() {
		if(instance!=null) {
			instance.dispose();
		}
		instance= new VideoFramesBuffer();
		return instance;
	}
    
	private FramesCache framesCache = null;
	private int vidWidth = 700;
	private PipelineProcessor pp = null;
	private Job job = null;
	private volatile boolean running = false;
	private volatile boolean finished = false;
	/**
	 * First absolute frame index of the current run; FramesCache rejects requests below it.
	 */
	private volatile int startBufferFrameIndex=-1;
	public QpVideoFramesCacher getCurrentCacher() {
		return currentCacher;
	}

	public FramesCache getFramesCache() {
		return framesCache;
	}
	private volatile QpVideoFramesCacher currentCacher=null;
	private final Semaphore bufferSemaphore = new Semaphore(1);
	private volatile boolean disposed = false;
	private VideoFramesBuffer() {
		
	}
	public void dispose() {
		disposed = true;
		stop();
	}

	public int getStartBufferFrameIndex() {
		return startBufferFrameIndex;
	}

	public boolean isFinished() {
		return finished;
	}
	public boolean isRunning() {
		return running;
	}
	public void setJob(Job job) {
		this.job = job;
	}
	private void setState(boolean isRunning,boolean isFinished) {
		running = isRunning;
		finished = isFinished;
	}
	public void setVidWidth(int vidWidth) {
		this.vidWidth=vidWidth;
	}
	final void startBuffering(int startTimeMs,int startFrameIndex) {
		if(disposed) return;
		try {
			// Serialises starts so two pipelines are not built at once.
			if(!SemaphoreTools.acquire(bufferSemaphore)) return;
				
			if(job==null) return;
	    	stop();
	    	framesCache =  FramesCache.getFramesCache(VideoFramesBuffer.this);
	    	startBufferFrameIndex=startFrameIndex;
			ArrayList filters;
			pp = new PipelineProcessor();
			String[] sizeArgs=null;
			// Seek argument for the reader; negative start times clamp to zero.
			String beginTime = StringTools.getMsToTimeString(Math.max(startTimeMs,0));
			String[] beginTimeArgs = new String[]{"-ss",beginTime};

			double w = job.getOriginalSize().width;
			double h = job.getOriginalSize().height;
			if(w>=h) {
				// Landscape: scales to vidWidth keeping the aspect ratio, then rounds down to even
				// sizes; for example 1920x1080 at width 700 gives maxh 393, so the size argument
				// is 700x392.
				int maxh = (int) (vidWidth/w*h);
				if(w>vidWidth || h>maxh) {
					int newWidth = (int) Math.min(vidWidth*1.0d, w);
					int newHeight = (int) Math.min(maxh*1.0d, h);
					newWidth=(newWidth/2)<<1;
					newHeight=(newHeight/2)<<1; // /2 and re*2 makes it even
					sizeArgs = new String[] {"-s",StringTools.toSizeString(newWidth,newHeight)};
				}
				else {
					sizeArgs = new String[] {"-s",StringTools.toSizeString(w,h)};
				}
			}
			else {
				// Portrait: height is capped at vidWidth and width at vidWidth times the aspect
				// ratio, both rounded down to even.
				int maxh = vidWidth;
				int maxw = (int)(vidWidth*job.getOriginalAspectRatio());
				if(w>maxw || h>maxh) {
					int newWidth = (int) Math.min(maxw,w);
					int newHeight = (int) Math.min(maxh,h);
					newWidth=(newWidth/2)<<1;
					newHeight=(newHeight/2)<<1; // /2 and re*2 makes it even
					sizeArgs = new String[] {"-s",StringTools.toSizeString(newWidth,newHeight)};
				}
				else {
					sizeArgs = new String[] {"-s",StringTools.toSizeString(w,h)};
				}
			}
			
	    	String desc="framesbuffer";
	    	
			QpVideoFramesReader qpFrameReader =
	    			QpVideoFramesReader.getReader(job,beginTimeArgs,sizeArgs,desc);
	        OrderedQueue frameQueue = qpFrameReader.getOutQueue();
	        filters = new ArrayList<>();
	        FilterFlickerMultiFramesAsync qpFilterFlicker;
	        qpFilterFlicker = new FilterFlickerMultiFramesAsync(frameQueue);
	        filters.add(qpFilterFlicker);
	        // The reader stores the unfiltered frame in metadata so the cacher can keep it as the
	        // original.
	        if(filters.size()>0)
	        	qpFrameReader.setSaveOriginalFrameToI2pMeta(true);
        	// The observer compares against currentCacher, so a stale cacher finishing after a
        	// restart does not mark the new run finished.
        	QpVideoFramesCacher cacher = currentCacher = new QpVideoFramesCacher(job, frameQueue, this,startFrameIndex,vidWidth);
        	cacher.observersFinished.add(new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					// check if this still applies
					if(cacher == currentCacher)
						setState(false, true);
				}
        	});
			// running is set before the pipeline begins, so FramesCache requests made meanwhile
			// are not rejected for a stopped buffer.
			setState(true,false);
			List qps = new ArrayList<>();
	        
	        qps.add(qpFrameReader);
	        qps.addAll(filters);
	        qps.add(cacher);
			pp.setProcessors(qps);
	        pp.begin();
		}
		catch(Exception e) {
			JavaApplication.log(e);
		}
		finally {
			bufferSemaphore.release();
		}
        
	}
	@Deprecated
	public void startBufferingDelayed(int startTimeMs,int startFrameIndex) {
		JavaApplication.log("startBufferingDelayed() vfb run:"+running);
	}
	public void stop() {
		// Clearing state first makes FramesCache.getFrame throw for new misses, and cancelling the
		// cache releases a producer waiting in addFrame.
		setState(false, false);
		if(pp!=null) pp.cancel();
		currentCacher=null;
		if(framesCache!=null) {
			framesCache.cancel();
			framesCache.clear();
		}
	}

}

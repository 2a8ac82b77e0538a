/*
 * Runs the analysis of one job's video. Frames are read, downscaled to 640 wide when the video is
 * wider, passed through the pre-analysers, converted to gray, then passed through the histogram
 * and transform analysers, which are chained queue to queue. Each analyser writes its results into
 * the job when it finishes, and process blocks on a semaphore until all have finished. Progress
 * and cancel causes are passed to the progress observers.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.job.JobProgress;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.image.QpFormatConverter;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class VideoAnalyzer {

	final Job job;
	/**
	 * Pre-analysers take the reader's colour frames before the gray conversion.
	 */
	private List<FrameAnalyzer> preAnalyzers = new ArrayList<>();
	private List<FrameAnalyzer> postAnalyzers = new ArrayList<>();
	private PipelineProcessor pipeline = new PipelineProcessor();
	
	public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<Delegs.VoidObserver>();
	public final ArrayList<JobProgress.JobProgressObserver> observersProgress = new ArrayList<JobProgress.JobProgressObserver>();
	
	public static final int DOWNSIZE_WIDTH = 640;
	
	/**
	 * Holds one permit per analyser; each finished analyser gives one back.
	 */
	protected Semaphore sema=null;
	protected int semaCount=0;
	
	
	public void cancel( ) {
		pipeline.cancel();
	}
	
	public VideoAnalyzer( Job job) {
		this.job=job;
		FrameAnalyzers analyzers = new FrameAnalyzers(this.job);
		postAnalyzers.add(analyzers.getHistorgram());
		postAnalyzers.add(analyzers.getTransform());
		
		// A cancel cause is wrapped, together with the file name and stack trace, into a progress
		// event.
		pipeline.observersCancelCause.add(new Delegs.ExceptionObserver() {
			@Override public final void invoke(Exception cause) {
				Exception e = new Exception(VideoAnalyzer.this.job.getFileName()+"\n\n"+StringTools.toStringWithStackTrace(cause));
				notifyProgress(new JobProgress(e));
			}
		});
	}
	
	public void process( ) {

		// Without analysers it returns at once, without reading the video.
		if( preAnalyzers.size()==0 && postAnalyzers.size()==0 )return;
		final List<FrameAnalyzer> finalAll = new ArrayList<>();
		finalAll.addAll(preAnalyzers);
		finalAll.addAll(postAnalyzers);
		
		semaCount=finalAll.size();
		
		sema = new Semaphore(semaCount);
		
		try {
			Size size =job.getOriginalSize();
			
			String[] settings = null;
			if(  size.width >DOWNSIZE_WIDTH ) {
				// The aspect ratio is kept, e.g. 1920x1080 gives 640/1920*1080 = 360, so the
				// reader receives a size option of 640x360; narrower videos are read at their own
				// size.
				int height =(int) (DOWNSIZE_WIDTH / size.width * size.height);
				settings = new  String[] {"-s",StringTools.toSizeString(DOWNSIZE_WIDTH, height)};
			}
			
			QueueProcessor reader = QpVideoFramesReader.getReader(job, null, settings, "analyze");
			connectAnalyzers(preAnalyzers, reader,false);
			
			//formatconverter to prepare for postanalyzer
			QueueProcessor analyzeConverter = new QpFormatConverter(
					preAnalyzers != null && preAnalyzers.size() != 0
							? preAnalyzers.get(preAnalyzers.size()-1).getOutQueue()
							: reader.getOutQueue(),
					Imgproc.COLOR_BGR2GRAY);
			// The last post-analyser does not forward frames and reports progress.
			connectAnalyzers(postAnalyzers,analyzeConverter,true);
			
			
			{
				boolean canceled = false;
				for( FrameAnalyzer fa : finalAll) {
					canceled = canceled || fa.isCancelled();
				}
				for( FrameAnalyzer fa : finalAll) {
					final FrameAnalyzer finished = fa;
					// Results are written before the permit is returned, so they are in the job by
					// the time process returns.
					fa.observersFinished.add(new Delegs.VoidObserver() {
						@Override public final void invoke() {
							finished.putResults(job);
							sema.release();
						}
					});
				}
			}
			
			// All permits are taken before the pipeline begins, so the wait at the end can only
			// pass once every analyser's finished observer has released its permit.
			SemaphoreTools.acquire(sema,finalAll.size());
			
			{
				// assemble and start the pipeline
				List<QueueProcessor> qps = new ArrayList<>();
				qps.add(reader);
				qps.addAll(preAnalyzers);
				qps.add(analyzeConverter);
				qps.addAll(postAnalyzers);
				
				pipeline.setProcessors(qps);
				pipeline.begin();
			}

		} catch (Exception e) {
			// reported as the cancel cause; what did not begin never releases its permit, so there is nothing to wait for
			pipeline.cancel(e);
			return;
		}
			
		// Waits for all analysers, then refills the semaphore.
		SemaphoreTools.acquire(sema,semaCount);
		sema.release(semaCount);

	}

	/**
	 * Links each analyser's in queue to the out queue before it and turns forwarding on for all of
	 * them.
	 */
	private void connectAnalyzers( List<FrameAnalyzer> all, QueueProcessor input, boolean lastToProgress ) {
		if( all.size()<=0) return;
		all.get(0).setInQueue(input.getOutQueue());
		all.get(0).setAddToOut(true);
		for( int i=1;i<all.size();i++) {
			all.get(i).setInQueue(all.get(i-1).getOutQueue());
			all.get(i).setAddToOut(true);
		}
		if( lastToProgress ) {
			FrameAnalyzer lastAnalyzer = all.get(all.size()-1);
			lastAnalyzer.setAddToOut(false);
			lastAnalyzer.observersProgress.add(new Delegs.IntObserver() {
				@Override public final void invoke(int frame) {
					// Progress is a fraction from 0 to 1, e.g. frame 250 of 1000 gives 0.25.
					float percent = (float)frame/job.getFramesCount();
					notifyProgress(new JobProgress(JavaApplication.getLabel("canalyze"), frame, percent));
				}
			});
		}
	}
	
	
	
	/**
	 * Calls each progress observer in turn, on the calling thread.
	 */
	private void notifyProgress(JobProgress jp ) {
		for( JobProgress.JobProgressObserver ob : observersProgress) {
			ob.invoke(jp);
		}
	}
}

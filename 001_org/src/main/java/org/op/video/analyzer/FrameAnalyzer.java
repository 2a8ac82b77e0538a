/*
 * Base class for frame analysers that run as queue processors in a pipeline. Subclasses process
 * frames, pass each frame on to the out queue only when addToOut is set, and write their results
 * into a job through putResults.
 */
package org.op.video.analyzer;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;

public abstract class FrameAnalyzer extends QueueProcessor {

	protected boolean addToOut = false;
	protected final FrameAnalyzers allAnalyzers;
		
	public FrameAnalyzer(FrameAnalyzers allAnalyzers ) {
		super(null);
		this.allAnalyzers = allAnalyzers;
	}
	
	@Override
	protected  String getThreadPoolName() {return getClass().getName();}
	public boolean isAddToOut() {return addToOut;	}
	public abstract void putResults( Job job );
	public abstract boolean requiresColor();
	public void setAddToOut(boolean addToOut) { this.addToOut = addToOut; }
	
	
	
}

/*
 * Creates the histogram analyser with the default threshold and the transform analyser scaled to
 * the job's original width, and gives access to both. Each analyser keeps a reference back to this
 * object.
 */
package org.op.video.analyzer;

import org.op.video.job.Job;

public class FrameAnalyzers  {

	private final FrameAnalyzerHistogram histogramAnalyzer;
	private final FrameAnalyzerTransform2D transformAnalyzer;
	
	public FrameAnalyzers(Job job) {
		histogramAnalyzer = new FrameAnalyzerHistogram(FrameAnalyzerHistogram.DEFAULT_THRESHOLD,this);
		transformAnalyzer = new FrameAnalyzerTransform2D(job.getOriginalSize().width, this);
	}
	
	public FrameAnalyzerHistogram getHistorgram() {
		return histogramAnalyzer;
	}
	
	public FrameAnalyzerTransform2D getTransform() {
		return transformAnalyzer;
	}
	
}

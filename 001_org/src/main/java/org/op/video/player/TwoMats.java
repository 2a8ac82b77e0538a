package org.op.video.player;

import org.opencv.core.Mat;

/**
 * Holds independent clones of an original and a filtered frame for the caller.
 */
public class TwoMats {
	public final Mat original;
	public final Mat filtered;
	public TwoMats(Mat original, Mat filtered) {
		this.filtered=filtered.clone();
		this.original = original.clone();
	}
}

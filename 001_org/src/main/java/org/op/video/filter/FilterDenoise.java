/*
 * Shared base for the denoisers. It holds the computing-time and quality labels, gives
 * asynchronous subclasses a per-instance batch executor, and scales a radius to the current frame
 * width.
 */
package org.op.video.filter;

import java.util.concurrent.ExecutorService;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.NpThreadPool;
import org.op.video.processor.Image2Process;

public abstract class FilterDenoise {
	public static final String COMPUTINGTIME = JavaApplication
			.getLabel("ctnoise");
	public static final String LQ = " (" + JavaApplication.getLabel("lq") + ")";
	public static final String HQ = " (" + JavaApplication.getLabel("hq") + ")";

	
	public abstract void denoise(Image2Process image2Process);
	public abstract boolean isAsync();
	public abstract void setStrength(double noiseStrength);
	
	/** the single thread on which an async denoiser runs its batches, one after the other */
	protected ExecutorService getBatchExecutor() {
		// The executor name includes the class name and this instance's hash code, so separate
		// denoiser instances ask for separately named single-thread executors.
		return NpThreadPool.getInstance().getExecutor(getClass().getName() + "_innerprocess_" + hashCode(), 1); //$NON-NLS-1$
	}
	
	protected int getScaledRadius(int strength, Image2Process image2Process) {
		// Scales by the current width over the original width, rounded; strength 9 on a 960-wide
		// frame from a 1920 original gives round(4.5) = 5.
		return (int)Math.round(((double)strength*image2Process.getMat().width()/image2Process.getJob().getOriginalSize().width));
	}
}

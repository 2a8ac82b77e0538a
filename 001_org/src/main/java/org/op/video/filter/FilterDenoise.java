package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;

public abstract class FilterDenoise {
	public static final String COMPUTINGTIME = JavaApplication
			.getLabel("ctnoise");
	public static final String LQ = " (" + JavaApplication.getLabel("lq") + ")";
	public static final String HQ = " (" + JavaApplication.getLabel("hq") + ")";

	
	public abstract void denoise(Image2Process image2Process);
	public abstract boolean isAsync();
	public abstract void setStrength(double noiseStrength);
	
	protected int getScaledRadius(int strength, Image2Process image2Process) {
		return (int)Math.round(((double)strength*image2Process.getMat().width()/image2Process.getJob().getOriginalSize().width));
	}
}

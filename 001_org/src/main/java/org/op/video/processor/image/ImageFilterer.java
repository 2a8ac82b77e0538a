/*
 * Runs each filter of a fixed list over one image in list order, timing each call and recording
 * the elapsed milliseconds on the image only for filters that report a non-empty timing key.
 */
package org.op.video.processor.image;

import java.util.List;

import org.op.video.filter.IFilter;
import org.op.video.processor.Image2Process;

public class ImageFilterer {
	
	private List<IFilter> filters;

	public ImageFilterer(List<IFilter> filters) {
		this.filters = filters;
	}
	
	public void filter(Image2Process i2p) {
		for (IFilter f: filters) {
			final long now = System.currentTimeMillis();
			f.process(i2p);
			if (f.getComputingTimeProcess().length() > 0) {
				final long later = System.currentTimeMillis();
				i2p.setComputingTime(f.getComputingTimeProcess(), later - now);
			}
		}
	}
	
}

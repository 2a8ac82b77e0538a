/*
 * Holds one decoded frame and its filtered copy under a frame index, and stamps the wall-clock
 * time on each frame read so the cache can evict the least recently read entry.
 */
package org.op.video.player;

import org.opencv.core.Mat;

public class CachedFrame {
	private final Mat frame;
	private final Mat filteredFrame;
	private final Integer frameIndex;
	private long lastUse=-1;
	public CachedFrame(int frameIndex, Mat frame, Mat filteredFrame) {
		this.frameIndex = frameIndex;
		this.frame=frame;
		this.filteredFrame=filteredFrame;
	}
	public Mat getFilteredFrame() {
		lastUse = System.currentTimeMillis();
		return filteredFrame;
	}
	public Mat getFrame() {
		lastUse = System.currentTimeMillis();
		return frame;
	}
	public Integer getFrameIndex() {
		return frameIndex;
	}
	public long getLastUse() {
		return lastUse;
	}
}

/*
 * Signals that FramesCache cannot serve a requested frame index.
 */
package org.op.video.player;

public class FramesCacheException extends Exception {
	public FramesCacheException(int startindex, String msg) {
	}

	private static final long serialVersionUID = -2275724303101860520L;

}

/*
 * Coalesces buffering requests. requestStartBuffer records the latest time and frame index, and
 * one background thread polls every 250 ms to start the buffer with the pending values. A
 * semaphore keeps the recorded pair and the pending flag consistent between both threads.
 */
package org.op.video.player;

import java.util.concurrent.Semaphore;

import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

public class VideoFramesBufferDelayedStart {

	private boolean running=true;
	private int requestedTimeMs=0;
	private int requestedFrameIndex=0;
	private volatile boolean pending = false;
	private final VideoFramesBuffer buffer;
	private long lastRequestTime=0;
	private final Semaphore semaphore = new Semaphore(1);
	public VideoFramesBufferDelayedStart(VideoFramesBuffer buffer) {
		this.buffer=buffer;
		NpThreadPool.getInstance().getExecutor(getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				while(running) {
					if(pending) {
						try {
							// pending is checked again under the semaphore so a request already
							// consumed is not started twice.
							if(SemaphoreTools.acquire(semaphore) && pending) {
								buffer.startBuffering(requestedTimeMs, requestedFrameIndex);
								pending=false;
							}
						}
						finally {
							semaphore.release();
						}
					}
					ThreadTools.sleep(250);
				}
			}
		});
	}
	public void requestStartBuffer(int timeMs, int frameIndex) {
		// Repeated identical requests are ignored unless more than a second has passed since the
		// last one.
		if(timeMs!=requestedTimeMs ||
		   frameIndex!=requestedFrameIndex ||
		   System.currentTimeMillis()-lastRequestTime>1000) {			
			try {
				if(SemaphoreTools.acquire(semaphore)) {
					System.out.println("request "+timeMs+","+frameIndex);
					requestedTimeMs=timeMs;
					requestedFrameIndex=frameIndex;
					pending=true;
					lastRequestTime = System.currentTimeMillis();
				}
			}
			finally {
				semaphore.release();
			}
		}
	}
	public void setRunning(boolean running) {
		this.running = running;
	}

}

/*
 * Keeps up to CACHESIZE frame pairs keyed by frame index. A producer thread fills it through
 * addFrame and the player reads it through getFrame. getFramesCache cancels and empties any
 * previous cache before making a new one. addFrame waits while the cache is full. getFrame returns
 * cloned mats, throws when the frame cannot arrive, or trims entries and returns null.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.threading.ThreadTools;

public class FramesCache {
	private static FramesCache instance = null;
	public static FramesCache getFramesCache(VideoFramesBuffer ownerRef) {
		if(instance!=null) {
			instance.cancel();
			instance.clear();
		}
		instance = new FramesCache(ownerRef);
		return instance;
	}
    public static final int CACHESIZE=75;
    private ConcurrentHashMap<Integer,CachedFrame> cachedFrames=new ConcurrentHashMap<>();
	private final VideoFramesBuffer buffer;
	private volatile boolean cancelled = false;
	private volatile int latestIndex = -1;
	private FramesCache(VideoFramesBuffer buffer) {
		this.buffer=buffer;
	}
	public boolean addFrame(CachedFrame cachedFrame) {
		latestIndex  = cachedFrame.getFrameIndex();
		// While the cache is full, the least recently read frame is evicted only when more than a
		// third of the entries (over 25) have been read; otherwise the thread sleeps and retries
		// until room appears or cancel() is called.
		while(cachedFrames.size()>=CACHESIZE && !cancelled) {
			long t = System.currentTimeMillis();
			int nrOfUsed=0;
			CachedFrame oldest=null;
			for(CachedFrame cf:cachedFrames.values()) {
				// Unread frames keep lastUse at -1 and are skipped.
				if(cf.getLastUse()>0) {
					nrOfUsed++;
					if(cf.getLastUse()<t) {
						t=cf.getLastUse();
						oldest = cf;
					}
				}
			}
			boolean released=false;
			if(nrOfUsed>CACHESIZE/3 && oldest!=null) {
				cachedFrames.remove(oldest.getFrameIndex());
				released = true;
			}
				
			if(!released && !ThreadTools.sleep()) break;
		}
		if(!cancelled) {
			cachedFrames.put(cachedFrame.getFrameIndex(), cachedFrame);
			return true;
		}
		else
			return false;
	}
	public void cancel() {
		cancelled = true;
	}
	public void clear() {
		cachedFrames.clear();	
	}
	public TwoMats getFrame(int index) throws FramesCacheException {
		CachedFrame cf = cachedFrames.get(index);
		if(cf==null) {
			if(!buffer.isRunning() || buffer.getStartBufferFrameIndex()>index || latestIndex > index) {
				throw new FramesCacheException(index, "startindex too high ("+buffer.getStartBufferFrameIndex()+"), running="+buffer.isRunning());
			}
			
			Integer reqindex = index;
			if(cachedFrames.size()>=FramesCache.CACHESIZE) {
				ArrayList<Integer> indices = new ArrayList<>();
				indices.addAll(cachedFrames.keySet());
				indices.sort(new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return o1.compareTo(o2);
					}				
				});
				// Example with a full cache holding keys 10..84: a request for 200 exceeds 84+75
				// and throws, a request for 90 drops keys 10..46, and a request for 50 drops keys
				// 51..84.
				int max=indices.get(indices.size()-1);
				if(reqindex>max+CACHESIZE)
					throw new FramesCacheException(index,"reqindex way off: "+reqindex+",max="+max);
				else if(reqindex>max) {
					for(int i=0;i<indices.size()/2;i++) {
						cachedFrames.remove(indices.get(i));
					}
				}
				else if(reqindex<max) {
					for(Integer fi:indices) {
						if(fi>reqindex)
							cachedFrames.remove(fi);
					}
				}
			}
		}
		else
			return new TwoMats(cf.getFrame(),cf.getFilteredFrame());
		return null;
	}
}

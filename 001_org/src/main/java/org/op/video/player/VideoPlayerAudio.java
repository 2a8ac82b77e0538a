/*
 * Plays a job's extracted audio track in step with video frames through a javax.sound Clip. If the
 * job has no audio file yet, init starts extraction and registers itself to run again when the job
 * reports the file. Once the file exists, init opens the clip on the JavaFX thread and notifies
 * obsAudioExtraction. Jobs whose audio fails to open are remembered in a shared list and skipped
 * afterwards. Positions are given as frame indices and converted with the video frame rate.
 */
package org.op.video.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.AudioExtractor;

public class VideoPlayerAudio {
    AudioInputStream audioStream = null;
    Clip clip  = null;
    public final ArrayList<Delegs.VoidObserver> obsAudioExtraction=new ArrayList<>();
	final Job job;
	private boolean playing = false;
    private boolean muted = false;
    private volatile boolean disposed = false;
	/**
	 * Shared across players so a job with unplayable audio is not retried.
	 */
	static CopyOnWriteArrayList<Job> jobsWithoutAudio = new CopyOnWriteArrayList<>();
	AudioExtractor audioExtractor = null;
	  
    public VideoPlayerAudio(Job job) {
    	this.job=job;
    }
    public void dispose() {
    	disposed = true;
    	if(audioExtractor!=null)
    		audioExtractor.abort();
    	// clip is assigned only after audioStream, so a non-null clip means the stream was opened.
    	if(clip!=null) {
	    	clip.stop();
			clip.drain();
			clip.close();
			try {
				audioStream.close();
			} catch (IOException e) {
			}
    	}
	}
    public void init()
    {
   	  if(jobsWithoutAudio.contains(job)) 
   		 return;
		ThreadTools.runInThread(new Runnable() {
			@Override
			public void run() {
				File audioFile = job.getAudioFile();
				if(audioFile==null) {
					job.observersGotAudioFile.add(new Delegs.VoidObserver() {
						@Override
						public void invoke() {
							init();
						}
					});
					audioExtractor = job.startExtractAudioFile();
					return;
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						try {
							if(audioFile == null || disposed) 
								return;
							audioStream = AudioSystem.getAudioInputStream(audioFile);
							AudioFormat format = audioStream.getFormat();
							DataLine.Info info = new DataLine.Info(Clip.class, format);
							clip = (Clip) AudioSystem.getLine(info);
							clip.open(audioStream);
							mute(false,0);
							notifyAudioExtracted();
						}
						catch(Exception e) {
							// Any failure marks the job as having no audio and deletes the
							// extracted file.
							JavaApplication.log("Audio Error: "+audioFile.getName());
							jobsWithoutAudio.add(job);
							try {
								if(audioFile!=null)
									audioFile.delete();
							}
							catch(Exception e2) {
								//with no error
							}
						}
					}
				});
			}
		});
    }
    public boolean isPlaying() {
		return playing;
	}
	public void mute(boolean mute,int frameIndex) {
    	// Acts only when the requested state differs; unmuting also seeks so playback resumes at
    	// the given frame.
    	if(clip!=null && mute!=muted) {
			muted=mute;
			((BooleanControl) clip.getControl(BooleanControl.Type.MUTE)).setValue(this.muted);
			if(!muted)
				seek(frameIndex);
    	}
    }
	/**
     * Starts the clip at the given frame, or stops it
     */
    public void playPause(boolean action,int frameIndex)
    {
    	if(clip!=null) {
	    	if(action) {
	    		try{
	    			// Failures while seeking or starting are swallowed and leave playing
	    			// unchanged.
	    			seek(frameIndex);
	    			clip.start();
	    			playing=true;
	    		}catch (Exception e) {
				}
	    	}
	    	else {
	    		clip.stop();
	    		playing=false;
	    	}
    	}
    }
    public void seek(int frameIndex)
    {
    	if(clip!=null) {
	    	try{
	    		int frames=frameIndex;
	        	// Frame index to clip time; for example, frame 50 at 25 fps gives 2,000,000
	        	// microseconds.
	        	double microSec=frames*1E06/job.getVideoInfo().getVideo().getFrameRate();
	        	clip.setMicrosecondPosition((long)microSec);
	    	}catch (Exception e) {
			}
    	}
    }
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	final void notifyAudioExtracted() {
		// Observers run on the calling thread, which is the JavaFX thread when called from init.
		for(Delegs.VoidObserver vo:obsAudioExtraction) {
			vo.invoke();
		}
	}
}

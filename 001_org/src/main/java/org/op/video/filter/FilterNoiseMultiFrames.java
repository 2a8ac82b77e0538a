/*
 * Pipeline stage that denoises frames on a device chosen once at construction. It uses CUDA unless
 * the CPU device is requested, otherwise OpenCL when the denoise kernel loads and the named device
 * is listed, otherwise the CPU filter. Asynchronous denoisers, which receive this stage, forward
 * frames themselves; after a synchronous one, process forwards the frame. isDenoiseRequired
 * reflects the most recent frame's setting.
 */
package org.op.video.filter;

import org.op.cuda.CudaProcessor;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

public class FilterNoiseMultiFrames extends QueueProcessor {
	
	private FilterDenoise		denoiser;
	private double				strength				= 0;
	private final String		denoiseDevice;
	private volatile boolean	denoiseRequired			= false;
														
	public FilterNoiseMultiFrames(OrderedQueue myQueue, double strength, String denoiseDeviceWithType) {
		super(myQueue);
		this.strength = strength;
		// Removes the quality markers so the remainder can be compared with CPU_DENOISE and the
		// OpenCL device names.
		denoiseDevice = denoiseDeviceWithType.replace(FilterDenoise.LQ, "").replace(FilterDenoise.HQ, "");
		if ( CudaProcessor.isCudaCapable() && !JobPartNoise.CPU_DENOISE.equals(denoiseDevice) ) {
			denoiser = new FilterDenoiseMultiCuda(this.strength, this);
		} else if ( LwjglClProcessor.getInstance().isOclCapable("/org/op/ocl/kernels/denoise.cl") //$NON-NLS-1$
				&& LwjglClProcessor.getInstance().getDeviceNames().contains(denoiseDevice) ) {
			
			denoiser = new FilterDenoiseMultiOcl(this.strength, this);
		} else {
			denoiser = new FilterDenoiseSingleCpu(this.strength);
		}
	}
	
	@Override
	protected void finishProcessing() {
	}
	
	@Override
	public void finishedAdding() {
		// let the frames still waiting in the async denoiser's batch executor reach the out queue first
		if ( denoiser.isAsync() ) {
			try {
				denoiser.getBatchExecutor().submit(() -> {}).get();
			} catch (Exception e) {
				// interrupted: the pipeline is cancelled
			}
		}
		super.finishedAdding();
	}
	
	@Override
	protected int getNrOfThreads() {
		return 1;
	}
	
	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}
	
	public boolean isDenoiseRequired() {
		return denoiseRequired;
	}
	
	public boolean isInQueueProcessed() {
		return isInQueueProcessed;
	}
	
	@Override
	protected boolean process(QueueElement element) {
		Image2Process img = (Image2Process) element;
		JobPartNoise jpNoise = img.getJobParts().jpNoise;
		denoiseRequired = jpNoise.isEnabled();
		if ( !denoiseRequired ) {
			addToOutQueue(img);
			return true;
		}
		// Strength is reset from each frame's settings before denoising, overriding the value
		// given at construction.
		denoiser.setStrength(jpNoise.getStrength());
		denoiser.denoise(img);
		// An asynchronous denoiser forwards the frame itself.
		if ( !denoiser.isAsync() ) {
			addToOutQueue(img);
		}
		return true;
	}
}

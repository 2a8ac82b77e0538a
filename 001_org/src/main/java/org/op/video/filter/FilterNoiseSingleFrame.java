/*
 * Denoises one frame at a time when the job's noise setting is enabled, building a new denoiser
 * for each frame from that frame's device and strength. It uses CUDA unless the CPU device is
 * named, otherwise OpenCL if the kernel loads and the device is listed, otherwise the CPU filter.
 * The constructor arguments are not used.
 */
package org.op.video.filter;

import org.op.cuda.CudaProcessor;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

public class FilterNoiseSingleFrame implements IFilter {
	
	public FilterNoiseSingleFrame(double strength, String denoiseDeviceWithType) {
	}
	
	@Override
	public String getComputingTimeProcess() {
		return FilterDenoise.COMPUTINGTIME;
	}
	
	@Override
	public void process(Image2Process img) {
		JobPartNoise jpNoise = img.getJobParts().jpNoise;
		boolean denoiseReq = jpNoise.isEnabled();
		if ( !denoiseReq ) {
			return;
		}
		RandomError.exception();
		img = (Image2Process) RandomError.makeNull(img);
		String denoiseDevice = jpNoise.getDenoiseDevice();
		double density = jpNoise.getStrength();
		FilterDenoise denoiser;
		if ( CudaProcessor.isCudaCapable() && !JobPartNoise.CPU_DENOISE.equals(denoiseDevice) ) {
			denoiser = new FilterDenoiseSingleCuda(density);
		} else if ( LwjglClProcessor.getInstance().isOclCapable("/org/op/ocl/kernels/denoise.cl") //$NON-NLS-1$
				&& LwjglClProcessor.getInstance().getDeviceNames().contains(denoiseDevice) ) {
			denoiser = new FilterDenoiseSingleOcl(density);
		} else {
			denoiser = new FilterDenoiseSingleCpu(density);
		}
		denoiser.denoise(img);
	}
	
	@Override
	public void setJob(Job job) {
	}
	
}

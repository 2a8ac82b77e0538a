/*
 * Denoises frames with an OpenCL three-frame KNN kernel. Each frame is converted to RGBA and added
 * to a shared queue. The first frame, and frames that arrive once input is finished, are denoised
 * singly with OpenCL. Other frames are scheduled on the batch thread, which waits for three queued
 * frames, runs the "knn3d3" kernel on the device named in the noise job part, stores the result
 * and drops the oldest frame. If OpenCL returns nothing or throws, a static flag switches all
 * later batches to the single-frame CPU filter on the middle queued frame. Exceptions in the
 * producing step are logged.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FilterDenoiseMultiOcl extends FilterDenoise {
	private ConcurrentLinkedQueue<Mat> frameQueue = new ConcurrentLinkedQueue<Mat>();
	private float strength;
	private final FilterNoiseMultiFrames noiseFrames;
	/**
	 * Static, so a single failure sends every instance in the process to the CPU path from then
	 * on.
	 */
	private static boolean oclFailed = false;
	/**
	 * Read from the job part on every call and used by the batch thread for the kernel's device.
	 */
	private String denoiseDevice ="";
		
	/**
	 * @param strength
	 */
	public FilterDenoiseMultiOcl(final double strength,final  FilterNoiseMultiFrames noiseFrames) {
		this.strength = (float)strength;
		this.noiseFrames = noiseFrames;
	}
	

	@Override
	public void denoise(final Image2Process image2Process) {
		try{
		denoiseDevice = image2Process.getJobParts().jpNoise.getDenoiseDevice();	
		RandomError.exception(0.05);
		Mat mat = image2Process.getMat();
		// The kernel works on RGBA mats; the queue owns these copies and releases them when they
		// are polled.
		Mat bgr = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2RGBA);
		frameQueue.add(bgr);
				
		// the first frame and frames after the input queue is done are denoised singly
		if(image2Process.getIndex()>0 && !noiseFrames.isInQueueProcessed()){
			
				getBatchExecutor().execute(new Runnable() {
					public void run() {
						processBatch(image2Process);
					};
				});
			
			
		}else{
			new FilterDenoiseSingleOcl(strength).denoise(image2Process);
			noiseFrames.addToOutQueue(image2Process);
		}
		// backpressure - wait a limited time for the queue to drain
		int waitsLeft = 100;
		// Backpressure here is bounded: at most 100 sleeps, after which the caller continues even
		// if more than three frames are still queued.
		while(frameQueue.size()>3 && waitsLeft > 0){
			ThreadTools.sleep();
			waitsLeft--;
		}
		}catch(Exception e){
			JavaApplication.log(e);
		}		
	}
	/**
	 * The clone passed in is converted to BGR, denoised on the CPU and released; the caller gets a
	 * new mat.
	 */
	private Mat denoiseWithCpu(final Image2Process image2Process, final Mat inMat){
		FilterDenoiseSingleCpu p = new FilterDenoiseSingleCpu(strength);
		Mat out = p.denoise(CvTools.convertColorMode(inMat, Imgproc.COLOR_RGBA2BGR), image2Process);
		inMat.release();
		return out;
	}

	private  synchronized void processBatch(final Image2Process image2Process) {
		if (noiseFrames.isCancelled()) {
			return;
		}
		
		// The body is empty because the sleep call is part of the condition, so the wait also ends
		// as soon as it returns false, or when denoising is no longer required.
		while(noiseFrames.isDenoiseRequired() && frameQueue.size()<3 && !noiseFrames.isCancelled() && !noiseFrames.isInQueueProcessed() && ThreadTools.sleep()){
		}
		// With fewer than three frames the head is dropped and this frame is CPU-denoised. If the
		// queue is empty, nothing is handed to the out queue here.
		if (frameQueue.size() < 3) {
			
			if(frameQueue.size()>0){
				frameQueue.poll().release();
				// the frame's own picture: the queue's head is the frame before it
				Mat out = new FilterDenoiseSingleCpu(strength).denoise(image2Process.getMat(), image2Process);
				image2Process.setMat(out);
				noiseFrames.addToOutQueue(image2Process);
			}
			
			return;
		}
		
		long totalTime = System.currentTimeMillis();
		List<Mat> frames = new ArrayList<Mat>();
		frames.addAll(frameQueue);
		final int FRAME_COUNT = 3;
		// The first three queued frames form the window that is passed to the kernel.
		Mat[] imageArray = new Mat[FRAME_COUNT];
		for(int i = 0; i<FRAME_COUNT;i++){
			imageArray[i] = frames.get(i);
		}
		
		Mat v = null;

		// Denoise
		if (!oclFailed) {
			try {
				FilterDenoiseSingleOcl filter = new FilterDenoiseSingleOcl(strength);
				// Parameters come from the single-frame OpenCL filter with colour and space 0.1:
				// radius 11, then both values, 1/s² and 0.2.
				Object[] additionalParams = filter.getKernelAdditionalParams(0.1f, 0.1f);
				String kernelFileName = FilterDenoiseSingleOcl.OCL_KERNEL_FILE;
				
				v = LwjglClProcessor.getInstance().process(imageArray, additionalParams, kernelFileName, "knn3d3",denoiseDevice);
   			} catch (Exception e) {
					JavaApplication.log(e);
			}
		}
		
		// A null result covers both a thrown exception and a kernel run that returned nothing.
		if (v != null) {
			image2Process.setMat(v);
		} else {
			if (!oclFailed) {
				JavaApplication.log("oclProcessException in FilterDenoiseMultiOcl, fallback to CPU single");
			}
			oclFailed = true;
			// The fallback denoises a clone of the middle queued frame, index 1, not this frame's
			// own mat.
			image2Process.setMat(denoiseWithCpu(image2Process, imageArray[1].clone()));
		}
		
		// Releases the oldest queued frame and advances the window by one.
		Mat m = frameQueue.poll();
		m.release();
		noiseFrames.addToOutQueue(image2Process);

		totalTime = System.currentTimeMillis() - totalTime;
		// Records the batch's wall time under the noise computing-time label.
		image2Process.setComputingTime(FilterDenoise.COMPUTINGTIME, totalTime);
		
	}
	
	
	@Override
	public boolean isAsync() {
		return true;
	}
	@Override
	public void setStrength(final double noiseStrength) {
		strength = (float)noiseStrength;
	}
}

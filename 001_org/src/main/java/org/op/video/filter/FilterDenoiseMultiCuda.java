/*
 * Denoises frames with a CUDA 3D KNN kernel over five consecutive frames. Each frame is copied
 * into a shared queue as an image. The first two frames, and frames that arrive once the input
 * queue is processed, are denoised singly with the 2D CUDA filter. Later frames are scheduled on
 * the batch thread, which waits for five queued images, runs the kernel, writes the result to the
 * frame, drops the oldest image and hands the frame on. The caller waits while more than five
 * images are queued.
 */
package org.op.video.filter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jcuda.Pointer;

import org.op.cuda.CudaProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;

public class FilterDenoiseMultiCuda extends FilterDenoise {
	/**
	 * Holds the pre-denoise copy of every enabled frame, including frames that were denoised
	 * singly.
	 */
	private ConcurrentLinkedQueue<BufferedImage> imageQueue = new ConcurrentLinkedQueue<>();
	private float strength;
	private final FilterNoiseMultiFrames noiseFrames;
	
	/**
	 * @param strength
	 */
	public FilterDenoiseMultiCuda(final double strength,final  FilterNoiseMultiFrames noiseFrames) {
		this.strength = (float)strength;
		this.noiseFrames = noiseFrames;
	}

	private BufferedImage runKnnKernel(BufferedImage anImage[]) {
		
		// The data-model suffix chooses which compiled PTX file is loaded.
		String kernelFile = FilterDenoiseSingleCuda.class.getResource("/org/op/cuda/kernels/knn_3d_kernel" + 
				OsTools.getDatamodel() + ".ptx").toExternalForm();

		FilterDenoiseSingleCuda filter = new FilterDenoiseSingleCuda(strength);

		BufferedImage newImage = null;
		// Reuses the single-frame parameter layout with colour and space both 0.1: radius 9, then
		// 1/s² with s = strength × 0.05 (strength 10 gives 4.0), then 0.2.
		Pointer[] parameters = (Pointer[]) filter.getKernelAdditionalParams(0.1f, 0.1f);

		try {
			// An IOException is logged and null is returned; the caller then keeps the frame's
			// current mat.
			newImage = CudaProcessor.getInstance().process(anImage, kernelFile, "KNN_3D", parameters, true);
		} catch (IOException e) {
			JavaApplication.log(e);
		}

		return newImage;
	}
	@Override
	public void denoise(final Image2Process image2Process) {
		if (!image2Process.getJobParts().jpNoise.isEnabled()) {
			noiseFrames.addToOutQueue(image2Process);
			return;
		}
		BufferedImage img = CvTools.getImage(image2Process.getMat());
		imageQueue.add(img);
		// the first frames and frames after the input queue is done are denoised singly
		if(image2Process.getIndex()<2 || noiseFrames.isInQueueProcessed()){
			FilterDenoiseSingleCuda f = new FilterDenoiseSingleCuda(strength);
			f.denoise(image2Process);
			noiseFrames.addToOutQueue(image2Process);
		}else{
			getBatchExecutor().execute(new Runnable() {
				public void run() {
					processBatch(image2Process);
				};
			});			
		}
		// backpressure - wait until the queue drains
		while(imageQueue.size()>5){
			// Blocks the producing thread until the batch thread has drained the queue to five or
			// fewer.
			ThreadTools.sleep();
		}
	}

	private synchronized void processBatch(Image2Process image2Process) {
		if (noiseFrames.isCancelled()) {
			return;
		}
		// Waits for a full five-frame window unless the job is cancelled or the input is finished.
		while(imageQueue.size()<5 && !noiseFrames.isCancelled() && !noiseFrames.isInQueueProcessed()){
			ThreadTools.sleep();
		}
		if (imageQueue.size()<5) {
			// When the window can't fill, this frame falls back to single-frame CUDA denoising.
			new FilterDenoiseSingleCuda(strength).denoise(image2Process);
			noiseFrames.addToOutQueue(image2Process);
			return;
		}
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		// Copies the queue so that the five frames stay stable while other threads add to it.
		images.addAll(imageQueue);
		final int imageCount = 5;
		
		BufferedImage anImage[] = new BufferedImage[imageCount];
		for(int i = 0; i<imageCount;i++){
			anImage[i] = images.get(i);
		}
		BufferedImage img = runKnnKernel(anImage);
		
		if (img != null) image2Process.setMat(CvTools.getMat(img));
		// Removing the head slides the five-frame window forward by one.
		imageQueue.poll();
		noiseFrames.addToOutQueue(image2Process);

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

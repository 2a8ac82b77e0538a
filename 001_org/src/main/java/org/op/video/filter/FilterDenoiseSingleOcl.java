/*
 * Runs the 2D KNN denoise kernel through OpenCL on one frame. The frame is converted to RGBA and
 * sent to the "knn2d" kernel on the device named in the noise job part. If the kernel throws or
 * returns null, a static flag is set, and this and every later call denoise with the single-frame
 * CPU bilateral filter at the same strength.
 */
package org.op.video.filter;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * FilterDenoiseSingleOcl - uses OpenCL, falls back to the CPU filter on failure
 */
public class FilterDenoiseSingleOcl extends FilterDenoiseSingleGpu {
	public static final String OCL_KERNEL_FILE = "/org/op/ocl/kernels/denoise.cl";

	/**
	 * Static, so one failure switches all instances to the CPU fallback.
	 */
	private static boolean kernelFailed = false;

	/**
	 * @param strength
	 */
	public FilterDenoiseSingleOcl(final double strength) {
		super(strength);
	}

	@Override
	public void denoise(final Image2Process pipe) {
		// Calls the kernel-specific method directly, without the enabled check the base class
		// does.
		denoise(pipe, OCL_KERNEL_FILE, "knn2d", .02f, 0.79f);
	}

	/* 
	 * @see org.op.video.filter.FilterDenoiseSingleGpu#denoise(org.op.video.processor.Image2Process, java.lang.String, java.lang.String, float, float)
	 */
	@Override
	protected void denoise(Image2Process image2Process, String oclKernelFile,
			String kernelMethod, float colorValue, float spaceValue) {
		Mat img = image2Process.getMat();
		Mat dst = null;
		Object[] additionalParams = getKernelAdditionalParams(
				colorValue, spaceValue);
		
		// Once the flag is set, OpenCL is skipped entirely and execution goes straight to the CPU
		// fallback.
		if (!kernelFailed) {
			try {
					Mat v = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2RGBA);
					dst  = LwjglClProcessor.getInstance().process(new Mat[] { v },
							additionalParams, oclKernelFile, kernelMethod, image2Process.getJobParts().jpNoise.getDenoiseDevice());
			} catch (Exception e) {
				kernelFailed = true;
				JavaApplication.log(e);
			}
		}
		if(dst != null){
				// The input mat is released only when the kernel succeeds and its output takes its
				// place.
				img.release();
				image2Process.setMat(dst);
		}else{
			JavaApplication.log("oclProcessException in FilterDenoiseSingleOcl, fallback to CPU single");
			kernelFailed = true;
			// The CPU filter converts the frame's current mat, releases it and returns a new one.
			Mat out = new FilterDenoiseSingleCpu(strength).denoise(image2Process.getMat(), image2Process);
			image2Process.getMat().release();
			image2Process.setMat(out);
		}

	}

	@Override
	public Object[] getKernelAdditionalParams(final float colorValue, final float spaceValue) {
		// These are plain boxed values in the same order as the CUDA pointers: radius, colour,
		// space, 1/s² and 0.2.
		Object[] additionalParams = new Object[] { getRadius(),
				colorValue, spaceValue, 1 / (getStrength() * getStrength()),
				(float) 0.2 };
		return additionalParams;
	}

	@Override
	protected String getKernelFile() {
		return OCL_KERNEL_FILE;
	}

	@Override
	protected String getKernelMethod() {
		return "knn2d";
	}

	@Override
	protected int getRadius() {
		// Uses a larger radius than the base default of 9.
		return 11;
	}

	@Override
	protected float getStrength() {
		// Strength 10 gives 0.5/400 = 0.00125, so the kernel's 1/s² parameter is 640000.
		return super.getStrength() / 400;
	}
	@Override
	public boolean isAsync() {
		return false;
	}
}

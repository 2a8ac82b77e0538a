/*
 * Base for single-frame GPU denoisers. The public denoise method checks that noise is enabled,
 * then calls the subclass's kernel-specific denoise with the subclass's kernel file and method and
 * fixed colour 0.02 and distance 0.79. Subclasses supply the kernel details and can override the
 * radius and the strength scaling.
 */
package org.op.video.filter;

import org.op.video.processor.Image2Process;

public abstract class FilterDenoiseSingleGpu extends FilterDenoise {
	/**
	 * This is the raw strength; getStrength scales it before it reaches a kernel.
	 */
	protected double strength;

	/**
	 * @param strength
	 */
	public FilterDenoiseSingleGpu(final double strength) {
		this.strength = strength;
	}

	@Override
	public void denoise(final Image2Process pipe) {
		if (!pipe.getJobParts().jpNoise.isEnabled()) {
			return;
		}

		String OCL_KERNEL_FILE = getKernelFile();

		String KNN_FUNC_2D = getKernelMethod();
		float colorValue = (float) 0.02;
		float distanceValue = (float) 0.79;
		// The colour and distance weights are fixed here and are not derived from the strength.
		denoise(pipe, OCL_KERNEL_FILE, KNN_FUNC_2D, colorValue, distanceValue);

	}

	/**
	 * @param image2Process
	 * @param oclKernelFile
	 * @param kernelMethod
	 * @param colorValue
	 * @param spaceValue
	 */
	protected abstract void denoise(Image2Process image2Process,
			String oclKernelFile, String kernelMethod, float colorValue,
			float spaceValue);

	/**
	 * @param colorValue
	 * @param spaceValue
	 * @return Object[]
	 */
	public abstract Object[] getKernelAdditionalParams(float colorValue,
			float spaceValue);

	/**
	 * @return String
	 */
	protected abstract String getKernelFile();

	/**
	 * @return String
	 */
	protected abstract String getKernelMethod();

	/**
	 * @return int
	 */
	protected int getRadius() {
		// Default kernel radius; subclasses may override it.
		return 9;
	}

	/**
	 * @return float
	 */
	protected float getStrength() {
		// Scales the raw strength by 0.05; strength 10 becomes 0.5.
		return ((float) strength) * 0.05f;
	}

	/**
	 * @see org.op.video.filter.FilterDenoise#isAsync()
	 */
	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public void setStrength(final double noiseStrength) {
		this.strength = noiseStrength;

	}
}

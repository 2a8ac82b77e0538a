/*
 * Runs the 2D KNN denoise kernel through CUDA on one frame. The frame is converted to an image and
 * passed with five pointer parameters to the "KNN" entry point of the PTX file for the current
 * data model. If a result comes back, it replaces the frame's mat. An IOException is logged and
 * leaves the frame unchanged.
 */
package org.op.video.filter;

import java.awt.image.BufferedImage;
import java.io.IOException;

import jcuda.Pointer;

import org.op.cuda.CudaProcessor;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.video.processor.Image2Process;

public class FilterDenoiseSingleCuda extends FilterDenoiseSingleGpu {

	public FilterDenoiseSingleCuda(double strength) {
		super(strength);
	}
	
	/* 
	 * @see org.op.video.filter.FilterDenoiseSingleGpu#denoise(org.op.video.processor.Image2Process, java.lang.String, java.lang.String, float, float)
	 */
	@Override
	protected void denoise(final Image2Process image2Process, final String oclKernelFile, final String kernelMethod, final float colorValue, final float spaceValue) {
		if (!image2Process.getJobParts().jpNoise.isEnabled()) {
			return;
		}
		
		BufferedImage img = CvTools.getImage(image2Process.getMat());
		
		// The strength and radius used for these parameters come from the base class.
		Pointer[] parameters = (Pointer[]) getKernelAdditionalParams(colorValue, spaceValue);
		
		BufferedImage bufferedImg = null;
		try {
			bufferedImg = CudaProcessor.getInstance().process(new BufferedImage[]{img}, oclKernelFile, kernelMethod, parameters, true);
		} catch (IOException e) {
			JavaApplication.log(e);
		}
		
		// A null result from the processor leaves the frame's mat as it was.
		if (bufferedImg != null) image2Process.setMat(CvTools.getMat(bufferedImg));
		
	}
	
	@Override
	public Object[] getKernelAdditionalParams(final float colorValue, final float spaceValue) {
		// The pointer order is radius, colour, space, 1/s² and the constant 0.2. With the base
		// radius 9 and strength 10, s = 0.5, so the fourth value is 4.0.
		Pointer[] parameters = new Pointer[5];
		parameters[0] = Pointer.to(new int[]{getRadius()});
		parameters[1] = Pointer.to(new float[]{colorValue});
		parameters[2] = Pointer.to(new float[]{spaceValue});
		// filtering parameter derived from the strength
		parameters[3] = Pointer.to(new float[]{1/(getStrength()*getStrength())});
		parameters[4] = Pointer.to(new float[]{0.2f});
		return parameters;
	}
	
	@Override
	protected String getKernelFile() {
		// The data-model suffix chooses which KNN PTX file is loaded.
		String kernelFile = FilterDenoiseSingleCuda.class.getResource("/org/op/cuda/kernels/knn_kernel" +  
		OsTools.getDatamodel() + ".ptx").toExternalForm();
		return kernelFile;
	}

	@Override
	protected String getKernelMethod() {
		return "KNN";
	}
	@Override
	public boolean isAsync() {
		return false;
	}
}

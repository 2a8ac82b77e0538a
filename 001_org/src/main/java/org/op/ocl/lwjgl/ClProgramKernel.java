/*
 * Loads OpenCL C source from a classpath resource, builds it for the execution context's device
 * and creates one named kernel from it. The resource path and kernel name are kept so that isFor
 * can tell whether an existing instance can be reused. release frees the kernel before the program
 * it came from.
 */
package org.op.ocl.lwjgl;

import com.nativelibs4java.util.IOUtils;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLProgram;
import org.lwjgl.opencl.Util;

public class ClProgramKernel {
	private final CLKernel kernel;
	private final CLProgram program;
	private final String resourcePath;
	private final String kernelName;

	public ClProgramKernel(ClExecutionContext executionContext, String filename, String kernelName) throws Exception {
		final IntBuffer errorBuffer = BufferUtils.createIntBuffer(1);

		// Class.getResource resolves the filename relative to this class's package unless it
		// starts with a slash.
		final String source = IOUtils.readText(this.getClass().getResource(filename));
		this.program = CL10.clCreateProgramWithSource(executionContext.getContext(), source, errorBuffer);
		Util.checkCLError(errorBuffer.get(0));

		// Builds with no options; a build error becomes an exception from checkCLError, so the
		// constructor throws.
		Util.checkCLError(CL10.clBuildProgram(this.program, executionContext.getDevice(), "", null));
		this.kernel = CL10.clCreateKernel(this.program, kernelName, errorBuffer);
		Util.checkCLError(errorBuffer.get(0));

		this.resourcePath = filename;
		this.kernelName = kernelName;
	}

	public CLKernel getKernel() {
		return this.kernel;
	}

	public CLProgram getProgram() {
		return this.program;
	}
	
	/**
	 * Both values must match by equals; a null argument gives false.
	 */
	public boolean isFor(String resourcePath, String kernelName) {
		if ((this.resourcePath.equals(resourcePath)) && (this.kernelName.equals(kernelName))) return true;
		return false;
	}

	/**
	 * Each release is wrapped on its own, so a failing kernel release does not stop the program
	 * release.
	 */
	public void release() {
		try {
			CL10.clReleaseKernel(this.kernel);
		} catch (Exception e) {
		}
		try {
			CL10.clReleaseProgram(this.program);
		} catch (Exception e) {
		}
	}

}

/*
 * Wraps one OpenCL context and its command queue, built for a single device on a given platform,
 * so callers can reuse them as a pair. The constructor creates the context and then the queue, and
 * throws if either OpenCL call reports an error. The getters expose the handles, and isFor matches
 * the device by identity. release frees an optional program kernel first, then the queue, then the
 * context.
 */
package org.op.ocl.lwjgl;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.Util;

public class ClExecutionContext {

	private final CLDevice device;
	private final CLPlatform platform;
	private final CLContext context;
	private final CLCommandQueue queue;

	public ClExecutionContext(CLDevice device, CLPlatform platform) throws Exception {
		IntBuffer errorBuffer = BufferUtils.createIntBuffer(1);

		this.device = device;
		this.platform = platform;
		
		List<CLDevice> devices = new ArrayList<CLDevice>();
		devices.add(this.device);
		
		// The device list holds only this device, so the context spans exactly one device.
		this.context = CLContext.create(this.platform, devices, errorBuffer);
		Util.checkCLError(errorBuffer.get(0));

		// Profiling is enabled on the queue. The same one-int error buffer is reused, so its value
		// has to be checked right after each call.
		this.queue = CL10.clCreateCommandQueue(this.context, this.device, CL10.CL_QUEUE_PROFILING_ENABLE, errorBuffer);
		Util.checkCLError(errorBuffer.get(0));
	}

	public CLContext getContext() {
		return this.context;
	}

	public CLDevice getDevice() {
		return this.device;
	}

	public CLCommandQueue getQueue() {
		return this.queue;
	}
	
	/**
	 * Compares by reference, so a different CLDevice object for the same hardware gives false.
	 */
	public boolean isFor(CLDevice device) {
		if (device==this.device) return true;
		return false;
	}

	/**
	 * The kernel and program are released before the queue and context they were made in. Release
	 * failures are swallowed so that the context is still released.
	 */
	public void release(ClProgramKernel programKernel) {
		if (programKernel!=null) programKernel.release();
		try {
			CL10.clReleaseCommandQueue(this.queue);
		} catch (Exception e) {
		}
		try {
			CL10.clReleaseContext(this.context);
		} catch (Exception e) {
		}
	}

}

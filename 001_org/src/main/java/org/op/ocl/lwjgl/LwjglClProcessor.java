/*
 * Runs an OpenCL image kernel over one or more OpenCV Mats through a single shared instance and
 * returns the result as a BGR Mat. isOclCapable discovers GPU devices lazily, once, and honors a
 * user-disable flag kept in the app options. process picks a device by name, reuses or recreates
 * the cached context and kernel, uploads each input as an 8-bit RGBA image, runs the kernel over a
 * width-by-height range, reads back a float RGBA image and scales it to 8 bits. Reusable host
 * buffers are resized only when the input size changes.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.Util;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class LwjglClProcessor {

	/**
	 * The per-channel multiplier maps kernel output in 0..1 to 0..255; e.g. 0.5 becomes 127.5 and
	 * then 127 or 128 after conversion.
	 */
	private static final Scalar scale = new Scalar(255,255,255,255);
	/**
	 * The singleton is created eagerly, so the disable option is read when the class loads.
	 */
	private static LwjglClProcessor instance = new LwjglClProcessor();

	public static LwjglClProcessor getInstance() {
		return instance;
	}

	private boolean userDisabled; //user sets it manually
	private boolean oclChecked = false; //devices are looked up only once
	/**
	 * Maps each GPU device to its platform. The map stays empty until isOclCapable runs discovery,
	 * so process and getDeviceNames see no devices before that.
	 */
	private HashMap<CLDevice, CLPlatform> devicePlatforms = new HashMap<CLDevice, CLPlatform>();
	public final ArrayList<Delegs.VoidObserver> observersOpenClUserDisabled = new ArrayList<Delegs.VoidObserver>();

	private IntBuffer errorBuffer = BufferUtils.createIntBuffer(1);

	/**
	 * The context and kernel are cached and reused across process calls for as long as the device,
	 * resource path and kernel name stay the same.
	 */
	private ClExecutionContext executionContext = null;
	private ClProgramKernel programKernel = null;
	private LwjglProcessingBuffers processingBuffers = new LwjglProcessingBuffers();

	private LwjglClProcessor() {
		userDisabled = AppOptionsStore.getInstance().getOptionBool(AppOptionsStore.OPT_OCL_DISABLE);
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the kernel, queue and context before tearing down the LWJGL OpenCL binding.
		if (executionContext != null) executionContext.release(programKernel);
		CL.destroy();
		super.finalize();
	}

	/**
	 * Returns the cached context when it was made for the same device object. Otherwise the old
	 * context and its kernel are released and programKernel is cleared, because a kernel belongs
	 * to its context. On failure the method logs and returns null.
	 */
	private ClExecutionContext createExecutionContext(CLDevice device) {
		if (executionContext != null) {
			if (executionContext.isFor(device)) return executionContext;
			executionContext.release(programKernel);
			programKernel = null;
		}
		ClExecutionContext ec = null;
		try {
			ec = new ClExecutionContext(device, devicePlatforms.get(device));
		} catch (Exception e) {
			// String.valueOf guards against a null message. Out-of-resources errors are logged as
			// a short line without the stack trace.
			if (String.valueOf(e.getMessage()).contains("CL_OUT_OF_RESOURCES")) {
				JavaApplication.log("LWJGL OCL: " + e.getMessage());
			} else {
				JavaApplication.log(e);				
			}
			return null;
		}
		return ec;
	}

	/**
	 * Uses the same reuse rule as the context, keyed by resource path and kernel name. It builds
	 * against the current executionContext field, so the context must be set first, as process
	 * does.
	 */
	private ClProgramKernel createProgramKernel(String resourcePath, String kernelName) {
		if (programKernel != null) {
			if (programKernel.isFor(resourcePath, kernelName)) return programKernel;
			programKernel.release();
		}

		ClProgramKernel pk = null;
		try {
			pk = new ClProgramKernel(executionContext, resourcePath, kernelName);
		} catch (Exception e) {
			if (String.valueOf(e.getMessage()).contains("CL_OUT_OF_RESOURCES")) {
				JavaApplication.log("LWJGL OCL: " + e.getMessage());
			} else {
				JavaApplication.log(e);
			}
			return null;
		}
		return pk;
	}

	public List<String> getDeviceNames() {
		List<String> out = new ArrayList<String>();
		LwjglClTools clTools = new LwjglClTools();
		for (CLDevice dev: devicePlatforms.keySet()) {
			if (dev != null) {
				// getDeviceName can return null, which String.valueOf turns into "null" before
				// trim.
				out.add(String.valueOf(clTools.getDeviceName(dev)).trim());
			}
		}
		return out;
	}

	public boolean isOclCapable() {
		// Discovery runs at most once, even if it failed or the user had disabled it; enabling
		// later does not rerun it.
		if (!oclChecked) {
			oclChecked = true;
			if (!userDisabled) {
				try {
					// The unfinished flag is set before native initialization and cleared after
					// it, so a crash during CL setup leaves it true in the stored options.
					AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_INIT_UNFINISHED, true);		
					LwjglClTools clTools = new LwjglClTools();
					clTools.createCL();
					devicePlatforms = clTools.getGpuDevices();
					AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_INIT_UNFINISHED, false);		
				} catch (Exception e) {
					JavaApplication.log(e);
				} catch (Error e) {
					JavaApplication.log(e);
				}
			}
		}
		if (!userDisabled && devicePlatforms.size() > 0) return true;
		return false;
	}

	public boolean isOclCapable(String kernelPath) {
		// kernelPath is ignored.
		return isOclCapable();
	}

	public boolean isUserDisabled() {
		return userDisabled;
	}

	/**
	 * Synchronized because the cached context, kernel, error buffer and host buffers are shared.
	 * Every input is assumed to have the first Mat's width, height and channel count, and the
	 * formats are RGBA, so the byte counts line up only for 4 channels. Kernel arguments are the
	 * inputs, then the result image, then clKernelParams in order. For example, two inputs with
	 * params {5, 0.5f} give indices 0–1 for the inputs, 2 for the result, 3 for the int and 4 for
	 * the float. A param of any other type is skipped, and its index is left unset.
	 */
	public synchronized Mat process(Mat[] inMats, final Object[] clKernelParams, String kernelPath, String kernelFunctionName, String deviceName) {
		final LwjglClTools clTools = new LwjglClTools();
		CLDevice cldevice = null;
		for (CLDevice dev : devicePlatforms.keySet()) {
			String devname = clTools.getDeviceName(dev);
			// Compares with the untrimmed name from getDeviceInfo, whereas getDeviceNames returns
			// trimmed names.
			if (devname.equals(deviceName)) {
				cldevice = dev;
				break;
			}
		}
		executionContext = createExecutionContext(cldevice);
		programKernel = createProgramKernel(kernelPath, kernelFunctionName);

		CLMem[] clInMems = new CLMem[inMats.length];
		CLMem clResultMem = null;

		try {
			final int inMatWidth = inMats[0].width();
			final int inMatHeight = inMats[0].height();
			final int inMatChannels = inMats[0].channels();
			final int inMatBACapacity = (inMatWidth*inMatHeight*inMatChannels);
			// Reallocates the shared host buffers only when the size differs from the previous
			// call.
			processingBuffers.setSize(inMatWidth, inMatHeight, inMatChannels);

			// The 8-byte cl_image_format holds the channel order at offset 0 and the data type at
			// offset 4. UNORM_INT8 makes the kernel read each byte as a float in 0..1.
			ByteBuffer clInImgFormat = BufferUtils.createByteBuffer(8);
			clInImgFormat.putInt(0, CL10.CL_RGBA);
			clInImgFormat.putInt(4, CL10.CL_UNORM_INT8);
			
			PointerBuffer clImgOrigin = BufferUtils.createPointerBuffer(3);
			clImgOrigin.put(0, 0);
			clImgOrigin.put(1, 0);
			clImgOrigin.put(2, 0);
			PointerBuffer clImgRegion = BufferUtils.createPointerBuffer(3);
			clImgRegion.put(0, inMatWidth);
			clImgRegion.put(1, inMatHeight);
			// A depth of 1 addresses a 2D image.
			clImgRegion.put(2, 1);
			for (int i=0; i<clInMems.length; i++) {
				//read image data
				processingBuffers.getInImgBuffer().rewind();
				// Copies the Mat into the reused byte array and then into the direct buffer,
				// rewinding before and after so the buffer is filled, and then read, from position
				// 0.
				inMats[i].get(0, 0, processingBuffers.getInByteArr());
				processingBuffers.getInImgBuffer().put(processingBuffers.getInByteArr());
				processingBuffers.getInImgBuffer().rewind();

				clInMems[i] = CL10.clCreateImage2D(executionContext.getContext(), CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_COPY_HOST_PTR, clInImgFormat, inMatWidth, inMatHeight, 0, processingBuffers.getInImgBuffer(), errorBuffer);
				// The write is blocking, so the shared input buffer can be overwritten for the
				// next input straight away.
				Util.checkCLError(CL10.clEnqueueWriteImage(executionContext.getQueue(), clInMems[i], CL10.CL_TRUE, clImgOrigin, clImgRegion, 0, 0, processingBuffers.getInImgBuffer(), null, null));
			}

			ByteBuffer clResultFormat = BufferUtils.createByteBuffer(8);
			clResultFormat.putInt(0, CL10.CL_RGBA);
			clResultFormat.putInt(4, CL10.CL_FLOAT);
			processingBuffers.getOutImgBuffer().rewind();

			// No host pointer is given: the kernel fills this image, and it is read back
			// afterward.
			clResultMem = CL10.clCreateImage2D(executionContext.getContext(), CL10.CL_MEM_READ_WRITE, clResultFormat, inMatWidth, inMatHeight, 0, (FloatBuffer)null, errorBuffer);
			Util.checkCLError(errorBuffer.get(0));

			//set params:
			for (int i=0; i<clInMems.length; i++) {
				programKernel.getKernel().setArg(i, clInMems[i]);
			}

			programKernel.getKernel().setArg(clInMems.length, clResultMem);
			for (int i=0; i<clKernelParams.length; i++) {
				if (clKernelParams[i] instanceof Integer) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Integer) clKernelParams[i]).intValue());
				} else if (clKernelParams[i] instanceof Float) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Float) clKernelParams[i]).floatValue());
				} else if (clKernelParams[i] instanceof Double) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Double) clKernelParams[i]).doubleValue());
				} else if (clKernelParams[i] instanceof Byte) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Byte) clKernelParams[i]).byteValue());
				} else if (clKernelParams[i] instanceof Long) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Long) clKernelParams[i]).longValue());
				} else if (clKernelParams[i] instanceof Short) {
					programKernel.getKernel().setArg(clInMems.length + 1 + i, ((Short) clKernelParams[i]).shortValue());
				}
			}

			// A two-dimensional range with one work item per pixel, e.g. 640x480 gives 307200
			// items. The null local size leaves grouping to the driver.
			int workers = 2;
			PointerBuffer global_work_size = BufferUtils.createPointerBuffer(workers);
			global_work_size.put(0, inMatWidth);
			global_work_size.put(1, inMatHeight);

			CL10.clEnqueueNDRangeKernel(executionContext.getQueue(), programKernel.getKernel(), workers, null, global_work_size, null, null, null);
			// Blocking read of four floats per pixel; clFinish then waits for all queued work.
			CL10.clEnqueueReadImage(executionContext.getQueue(), clResultMem, CL10.CL_TRUE, clImgOrigin, clImgRegion, 0, 0, processingBuffers.getOutImgBuffer(), null, null);
			CL10.clFinish(executionContext.getQueue());

			// Copies width*height*channels floats, which for 4 channels is every RGBA value of
			// every pixel.
			processingBuffers.getOutImgBuffer().get(processingBuffers.getResultArr(), 0, inMatBACapacity);
			processingBuffers.getResultFloatMat().put(0, 0, processingBuffers.getResultArr());
			
			//normalizing to 0 - 255
			Core.multiply(processingBuffers.getResultFloatMat(), scale, processingBuffers.getResultFloatMat());

			//converting back to 8 bit
			processingBuffers.getResultFloatMat().convertTo(processingBuffers.getResultIntMat(), CvType.CV_8UC4);
			
			
			// Converts RGBA to 3-channel BGR, OpenCV's usual channel order.
			Mat outMat = CvTools.convertColorMode(processingBuffers.getResultIntMat(), Imgproc.COLOR_RGBA2BGR);
			
			return outMat;
		} catch (Exception e) {
			JavaApplication.log(e);
			throw e;
		} finally {
			
			// Device images are freed on both success and failure, while the context and kernel
			// stay cached.
			for (CLMem clMem: clInMems) {
				if (clMem!=null) CL10.clReleaseMemObject(clMem);
			}
			if (clResultMem!=null) CL10.clReleaseMemObject(clResultMem);
			
		}
	}

	/**
	 * Persists the choice and notifies each observer. It neither releases existing OpenCL
	 * resources nor reruns discovery.
	 */
	public void setUserDisabled(boolean userDisabled) {
		this.userDisabled = userDisabled;
		AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_DISABLE, userDisabled);
		for (Delegs.VoidObserver vo :observersOpenClUserDisabled) vo.invoke();
	}

}

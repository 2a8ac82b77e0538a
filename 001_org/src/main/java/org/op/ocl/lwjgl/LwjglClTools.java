/*
 * Thin helpers around the LWJGL OpenCL binding: they (re)initialize it, read device and platform
 * info strings, and list each GPU device with its platform. The info readers fetch into a fixed
 * 1024-byte buffer, cut the text at the first zero byte, and return null on an error code or
 * exception. getGpuDevices logs each platform and device name as it goes.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.op.tools.app.JavaApplication;

public class LwjglClTools {

	public void createCL() {
		//in case it was already created:
		CL.destroy();
		try {
			CL.create();
		} catch (LWJGLException e) {
			// A creation failure is only printed, so createCL returns normally even when OpenCL
			// cannot be initialized.
			e.printStackTrace();
		}
	}

	public String getDeviceInfo(CLDevice device, int clDeviceInfoParamId) {
		try {
			// 1024 bytes bounds the string; by the OpenCL rules a longer value makes the query
			// return an error code, and the method then returns null.
			ByteBuffer buff = BufferUtils.createByteBuffer(1024);

			int errorCode = CL10.clGetDeviceInfo(device, clDeviceInfoParamId, buff, null);
			if (0 != errorCode) return null;

			byte[] bytes = new byte[1024];
			buff.get(bytes, 0, 1024);
			String s = new String(bytes, Charset.forName("UTF-8"));
			// Keeps the text up to the first NUL. If there is none within 1024 bytes, indexOf
			// gives -1 and substring throws, which the catch turns into null.
			return s.substring(0, s.indexOf((byte) 0));
		} catch (Exception e) {
			return null;
		}
	}

	public String getDeviceName(CLDevice device) {
		return getDeviceInfo(device, CL10.CL_DEVICE_NAME);
	}

	public HashMap<CLDevice, CLPlatform> getGpuDevices() {
		try {
			// Each device maps to the platform it came from, which is needed later to create its
			// context.
			HashMap<CLDevice, CLPlatform> results = new HashMap<CLDevice, CLPlatform>();

			for (CLPlatform platform : CLPlatform.getPlatforms()) {

				String platformName = getPlatformName(platform);
				JavaApplication.log("LWJGL OCL platform: " + platformName);

				// Only GPU devices are collected; CPU and accelerator devices are not listed.
				for (CLDevice device : platform.getDevices(CL10.CL_DEVICE_TYPE_GPU)) {
					results.put(device, platform);
					String deviceName = getDeviceName(device);
					JavaApplication.log("   LWJGL OCL device: " + deviceName);
				}
			}
			return results;
		} catch (Exception e) {
			JavaApplication.log(e);
			// Any exception yields an empty map, which callers treat as having no usable device.
			return new HashMap<CLDevice, CLPlatform>();
		}
	}

	public String getPlatformInfo(CLPlatform platform, int clDeviceInfoParamId) {
		try {
			ByteBuffer buff = BufferUtils.createByteBuffer(1024);

			int errorCode = CL10.clGetPlatformInfo(platform, clDeviceInfoParamId, buff, null);
			if (0 != errorCode) return null;

			byte[] bytes = new byte[1024];
			buff.get(bytes, 0, 1024);
			String s = new String(bytes, Charset.forName("UTF-8"));
			return s.substring(0, s.indexOf((byte) 0));
		} catch (Exception e) {
			return null;
		}
	}

	public String getPlatformName(CLPlatform platform) {
		return getPlatformInfo(platform, CL10.CL_PLATFORM_NAME);
	}
}

package org.op.ocl.lwjgl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** runs the denoise.cl kernels through LwjglClProcessor.process on an OpenCL CPU device (POCL) */
public class DenoiseKernelTest {
	private static final String KERNEL = "/org/op/ocl/kernels/denoise.cl";
	private static String device;
	private static Object found;

	@BeforeClass
	public static void cpuDevice() throws Exception {
		CvLib.loadLibrary();
		DbTools.setDbFilePath(File.createTempFile("ocl", ".db").getPath()); // the processor keeps its OpenCL options there
		LwjglClProcessor p = LwjglClProcessor.getInstance();
		p.isOclCapable(KERNEL);
		// discovery asks for GPU devices only: register the CPU device in its place
		HashMap<CLDevice, CLPlatform> devices = new HashMap<CLDevice, CLPlatform>();
		String missing = "no OpenCL CPU device";
		try {
			for (CLPlatform platform : CLPlatform.getPlatforms()) {
				for (CLDevice dev : platform.getDevices(CL10.CL_DEVICE_TYPE_CPU)) {
					devices.put(dev, platform);
					device = new LwjglClTools().getDeviceName(dev);
				}
			}
		} catch (Throwable t) {
			missing = t.toString(); // no OpenCL, or LWJGL natives not on org.lwjgl.librarypath
		}
		Assume.assumeTrue(missing, device != null && devices.size() == 1);
		Field f = LwjglClProcessor.class.getDeclaredField("devicePlatforms");
		f.setAccessible(true);
		found = f.get(p);
		f.set(p, devices);
	}

	@AfterClass
	public static void restore() throws Exception {
		if (found == null) return;
		Field f = LwjglClProcessor.class.getDeclaredField("devicePlatforms");
		f.setAccessible(true);
		f.set(LwjglClProcessor.getInstance(), found);
	}

	/** grey frame, left half 60, right half 190, with gaussian noise */
	private static Mat noisyFrame(long seed) {
		Mat m = new Mat(48, 64, CvType.CV_8UC3, new Scalar(60, 60, 60));
		m.colRange(32, 64).setTo(new Scalar(190, 190, 190));
		Mat noise = new Mat(m.size(), CvType.CV_16SC3);
		Core.setRNGSeed((int) seed);
		Core.randn(noise, 0, 12);
		Mat out = new Mat();
		Core.add(m, noise, out, new Mat(), CvType.CV_8UC3);
		return out;
	}

	private static double noise(Mat bgr) {
		// deviation inside the flat left half
		MatOfDouble mean = new MatOfDouble(), dev = new MatOfDouble();
		Core.meanStdDev(bgr.submat(4, 44, 4, 26), mean, dev);
		return dev.get(0, 0)[0];
	}

	private static Mat run(String fn, Mat... bgr) {
		Mat[] rgba = new Mat[bgr.length];
		for (int i = 0; i < bgr.length; i++) {
			rgba[i] = CvTools.convertColorMode(bgr[i], Imgproc.COLOR_BGR2RGBA);
		}
		float s = 0.3f;
		Object[] params = { 3, .02f, .79f, 1 / (s * s), .2f };
		return LwjglClProcessor.getInstance().process(rgba, params, KERNEL, fn, device);
	}

	private static void assertSmoother(Mat in, Mat out) {
		Assert.assertEquals(in.size(), out.size());
		Assert.assertEquals(CvType.CV_8UC3, out.type());
		Assert.assertTrue(noise(out) + " vs " + noise(in), noise(out) < noise(in) * 0.6);
		// the edge stays: both halves keep their level next to it
		Assert.assertEquals(60, Core.mean(out.submat(4, 44, 28, 30)).val[0], 8);
		Assert.assertEquals(190, Core.mean(out.submat(4, 44, 33, 35)).val[0], 8);
	}

	@Test
	public void knn2dAndKnn3d3SmoothNoisyFrames() {
		Mat in = noisyFrame(1);
		assertSmoother(in, run("knn2d", in));
		Mat a = noisyFrame(2), b = noisyFrame(3), c = noisyFrame(4);
		Mat out3 = run("knn3d3", a, b, c);
		assertSmoother(b, out3);
	}
}

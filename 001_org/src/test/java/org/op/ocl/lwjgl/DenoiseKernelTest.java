/*
 * Runs the knn2d and knn3d3 kernels of denoise.cl on an OpenCL CPU device and checks that they
 * lower noise while keeping a sharp edge. Setup loads OpenCV, creates a stub application, points
 * the database at a temp file and calls isOclCapable on the processor. It then uses reflection to
 * replace the processor's private devicePlatforms map with one that holds the single CPU device.
 * Teardown puts the saved map back. The test is skipped through an assumption when exactly one CPU
 * device cannot be found.
 */
package org.op.ocl.lwjgl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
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
import org.op.tools.app.ILabelProvider;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.db.DbTools;
import org.op.video.filter.FilterDenoiseSingleOcl;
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
	/**
	 * The processor's own device map, kept for restore; it stays null when setup stopped before
	 * the swap.
	 */
	private static Object found;

	/** the filters read their labels from the app object */
	static class TestApp extends JavaApplication {
		@Override protected void initMisc() {}
		@Override protected void initStringMap() {}
		@Override protected void loadProperties() {}
		@Override public String getDataBasePath() { return null; }
		@Override public String getDbFileName() { return null; }
		@Override public BasicLicenseManager getLicenseManager() { return null; }
		@Override public String getEdition() { return ""; }
		@Override public int getSettingInt(String key) { return 0; }
		@Override public ILabelProvider getLabelProvider() { return id -> id; }
		@Override public String getAppName() { return "DenoiseKernelTest"; }
		@Override public String getAppVersion() { return "1.0"; }
		@Override public URL getAppIconUrl() { return null; }
		@Override public void showRunningInstanceError() {}
		@Override protected void showUncaughtErrorMessage(Throwable t) {}
		@Override protected void setCustomLookAndFeel() {}
		@Override protected void onShutDown() {}
	}

	@BeforeClass
	public static void cpuDevice() throws Exception {
		CvLib.loadLibrary();
		new TestApp();
		DbTools.setDbFilePath(File.createTempFile("ocl", ".db").getPath()); // the processor keeps its OpenCL options there
		LwjglClProcessor p = LwjglClProcessor.getInstance();
		p.isOclCapable(KERNEL);
		// discovery asks for GPU devices only: register the CPU device in its place
		HashMap<CLDevice, CLPlatform> devices = new HashMap<CLDevice, CLPlatform>();
		String missing = "no OpenCL CPU device";
		try {
			for (CLPlatform platform : CLPlatform.getPlatforms()) {
				// Every CPU device of every platform is added; device keeps the name of the last
				// one added.
				for (CLDevice dev : platform.getDevices(CL10.CL_DEVICE_TYPE_CPU)) {
					devices.put(dev, platform);
					device = new LwjglClTools().getDeviceName(dev);
				}
			}
		} catch (Throwable t) {
			// Throwable also covers the linkage errors thrown when native libraries are missing.
			missing = t.toString(); // no OpenCL, or LWJGL natives not on org.lwjgl.librarypath
		}
		// With no device or more than one, the test is skipped rather than failed, and the message
		// is given as the reason.
		Assume.assumeTrue(missing, device != null && devices.size() == 1);
		Field f = LwjglClProcessor.class.getDeclaredField("devicePlatforms");
		f.setAccessible(true);
		found = f.get(p);
		// The map is set on the singleton, so later process calls in this JVM see only the CPU
		// device until restore runs.
		f.set(p, devices);
	}

	@AfterClass
	public static void restore() throws Exception {
		// Nothing to restore when setup skipped before the swap.
		if (found == null) return;
		Field f = LwjglClProcessor.class.getDeclaredField("devicePlatforms");
		f.setAccessible(true);
		f.set(LwjglClProcessor.getInstance(), found);
	}

	/** grey frame, left half 60, right half 190, with gaussian noise */
	private static Mat noisyFrame(long seed) {
		// The three channels are equal, so the frame is grey at 60; columns 32 to 63 are then set
		// to 190.
		Mat m = new Mat(48, 64, CvType.CV_8UC3, new Scalar(60, 60, 60));
		m.colRange(32, 64).setTo(new Scalar(190, 190, 190));
		// Signed 16-bit noise can be negative; Core.add with CV_8UC3 saturates the sum to 0..255.
		Mat noise = new Mat(m.size(), CvType.CV_16SC3);
		// A fixed seed makes each frame reproducible; different seeds give the three frames of the
		// 3D run independent noise.
		Core.setRNGSeed((int) seed);
		// Normal noise with mean 0 and standard deviation 12.
		Core.randn(noise, 0, 12);
		Mat out = new Mat();
		Core.add(m, noise, out, new Mat(), CvType.CV_8UC3);
		return out;
	}

	private static double noise(Mat bgr) {
		// deviation inside the flat left half
		MatOfDouble mean = new MatOfDouble(), dev = new MatOfDouble();
		// Rows 4 to 43 and columns 4 to 25 stay clear of the border and of the step at column 32;
		// only the first channel's deviation is returned.
		Core.meanStdDev(bgr.submat(4, 44, 4, 26), mean, dev);
		return dev.get(0, 0)[0];
	}

	private static Mat run(String fn, int strength, Mat... bgr) {
		Mat[] rgba = new Mat[bgr.length];
		for (int i = 0; i < bgr.length; i++) {
			// Each BGR frame is converted to a new 4-channel RGBA Mat, and the array of those Mats
			// goes to process.
			rgba[i] = CvTools.convertColorMode(bgr[i], Imgproc.COLOR_BGR2RGBA);
		}
		// the values the filters pass: FilterDenoiseSingleOcl to knn2d, FilterDenoiseMultiOcl to knn3d3
		FilterDenoiseSingleOcl filter = new FilterDenoiseSingleOcl(strength);
		// The float pair passed to getKernelAdditionalParams depends on whether one frame or
		// several are denoised.
		Object[] params = bgr.length == 1 ? filter.getKernelAdditionalParams(.02f, .79f) : filter.getKernelAdditionalParams(.1f, .1f);
		return LwjglClProcessor.getInstance().process(rgba, params, KERNEL, fn, device);
	}

	private static void assertSmoother(Mat in, Mat out) {
		Assert.assertEquals(in.size(), out.size());
		Assert.assertEquals(CvType.CV_8UC3, out.type());
		// The noise must fall below 60% of the input's, e.g. an input deviation of 12 must become
		// less than 7.2.
		Assert.assertTrue(noise(out) + " vs " + noise(in), noise(out) < noise(in) * 0.6);
		// the edge stays: both halves keep their level next to it
		Assert.assertEquals(60, Core.mean(out.submat(4, 44, 28, 30)).val[0], 8);
		Assert.assertEquals(190, Core.mean(out.submat(4, 44, 33, 35)).val[0], 8);
	}

	@Test
	public void knn2dAndKnn3d3SmoothNoisyFrames() {
		Mat in = noisyFrame(1);
		// Strength 3 on a single frame through knn2d.
		assertSmoother(in, run("knn2d", 3, in));
		// every strength lowers the noise, a higher one more
		double last = noise(in);
		// Each strength must beat the previous one, starting from the unfiltered noise, so the
		// noise falls strictly from strength 1 to 5.
		for (int strength = 1; strength <= 5; strength++) {
			double now = noise(run("knn2d", strength, in));
			Assert.assertTrue("strength " + strength + ": " + now + " vs " + last, now < last);
			last = now;
		}
		Mat a = noisyFrame(2), b = noisyFrame(3), c = noisyFrame(4);
		Mat out3 = run("knn3d3", 3, a, b, c);
		// The output is checked against the middle frame b, which the three-frame kernel denoises.
		assertSmoother(b, out3);
	}
}

package np.app.fixflick.test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.FxApp;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.op.cuda.CudaProcessor;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.ocl.lwjgl.LwjglClTools;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.filter.FilterDenoiseMultiCpu;
import org.op.video.filter.FilterNoiseMultiFrames;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/** Denoise: the noise filters choose CUDA, else OpenCL, else the CPU, and still denoise without CUDA or a GPU. */
public class NoiseFilterTest {

	static {
		// The tests of this JVM share one app; TESTRUN must be set before it is built, because the
		// JavaFxApplication constructor reads it to skip starting the toolkit.
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
	}

	/** frames of one colour with grey gaussian noise */
	private static Mat[] noisy(Scalar bgr, int count) {
		Mat[] frames = new Mat[count];
		for (int i = 0; i < count; i++) {
			// Signed 16 bits keep the negative noise values; the three merged copies give each
			// pixel the same offset in B, G and R, which makes the noise grey.
			Mat noise = new Mat(48, 64, CvType.CV_16SC1), noise3 = new Mat();
			Core.randn(noise, 0, 12);
			Core.merge(List.of(noise, noise, noise), noise3);
			frames[i] = new Mat();
			// The sum is saturated into 8 bits. 128 plus noise of deviation 12 rarely reaches 0 or
			// 255, so the deviation stays near 12.
			Core.add(new Mat(48, 64, CvType.CV_8UC3, bgr), noise3, frames[i], new Mat(), CvType.CV_8UC3);
		}
		return frames;
	}

	private static double noise(Mat m) {
		MatOfDouble mean = new MatOfDouble(), dev = new MatOfDouble();
		Core.meanStdDev(m, mean, dev);
		// Standard deviation of the second channel.
		return dev.get(1, 0)[0];
	}

	private static Job imageJob(String device) throws Exception {
		File png = new File(Files.createTempDirectory("nft").toFile(), "noisy.png");
		Imgcodecs.imwrite(png.getAbsolutePath(), new Mat(48, 64, CvType.CV_8UC3, new Scalar(128, 128, 128)));
		Job job = Job.getJob(png.getAbsolutePath());
		job.getJobParts().jpNoise.setEnabled(true);
		job.getJobParts().jpNoise.setStrength(3);
		job.getJobParts().jpNoise.setDenoiseDevice(device);
		return job;
	}

	/** sends the frames and the end marker through the multi-frame filter; returns what comes out before its end, each frame once and in order */
	private static List<Image2Process> multi(Job job, String device, Mat[] frames) {
		// All frames and the end marker go in before the out queue is read.
		OrderedQueue in = new OrderedQueue(-1);
		FilterNoiseMultiFrames filter = new FilterNoiseMultiFrames(in, 3, device);
		filter.getOutQueue().setCapacityLimit(-1);
		filter.begin();
		for (int i = 0; i < frames.length; i++) {
			in.addSilent(new Image2Process(i, i, frames[i].clone(), job));
		}
		in.addSilent(QueueElement.DUMMY_LAST_ELEMENT);
		List<Image2Process> out = new ArrayList<>();
		// Polls every 50 ms until the end marker arrives; the test timeout bounds the wait.
		for (QueueElement e = null; e != QueueElement.DUMMY_LAST_ELEMENT; ) {
			e = filter.getOutQueue().poll();
			if (e == null) ThreadTools.sleep(50); else if (e != QueueElement.DUMMY_LAST_ELEMENT) out.add((Image2Process) e);
		}
		// Each frame must come out exactly once, in index order.
		Assert.assertEquals(frames.length, out.size());
		for (int i = 0; i < out.size(); i++) Assert.assertEquals(i, out.get(i).getIndex());
		return out;
	}

	@Test(timeout = 60000)
	public void testFallbackDenoises() throws Exception {
		// With CUDA present the filter would choose it, and the fallback would go untested.
		Assume.assumeFalse("CUDA device present", CudaProcessor.isCudaCapable());
		Job job = imageJob("cpu");
		Mat[] frames = noisy(new Scalar(128, 128, 128), 4);
		for (Image2Process p : multi(job, "cpu", frames)) {
			// The deviation must drop by at least a quarter: about 12 in, under 9 out.
			Assert.assertTrue(noise(p.getMat()) < noise(frames[p.getIndex()]) * 0.75);
		}
	}

	/** the multi-frame CPU filter passes on the frame whose batch the end of the input leaves short */
	@Test(timeout = 60000)
	public void testMultiCpuEndOfInput() throws Exception {
		Job job = imageJob("cpu");
		// begin() is never called; this filter only owns the out queue that the CPU part writes
		// to.
		FilterNoiseMultiFrames filter = new FilterNoiseMultiFrames(new OrderedQueue(), 3, "cpu");
		filter.getOutQueue().setCapacityLimit(-1);
		FilterDenoiseMultiCpu multi = new FilterDenoiseMultiCpu(3, filter);
		Mat[] frames = noisy(new Scalar(128, 128, 128), 4);
		// Four frames in batches of three leave one full batch and one frame over.
		for (int i = 0; i < frames.length; i++)
			multi.denoise(new Image2Process(i, i, frames[i], job));
		// Marks the end of the input, which must release the leftover frame.
		filter.isInQueueProcessed = true;
		// Waits up to 100 × 50 ms = 5 s for all four frames.
		for (int t = 0; filter.getOutQueue().size() < 4 && t < 100; t++)
			ThreadTools.sleep(50);
		Assert.assertEquals(4, filter.getOutQueue().size());
	}

	/** the OpenCL CPU device's name; discovery asks for GPU devices only, so the CPU device is registered as the program's OpenCL device */
	private String registerOclCpuDevice() throws Exception {
		String device = null;
		HashMap<CLDevice, CLPlatform> devices = new HashMap<>();
		try {
			// A Throwable before any CPU device is named, as from missing natives, leaves device
			// null and skips the test.
			LwjglClProcessor.getInstance().isOclCapable("/org/op/ocl/kernels/denoise.cl");
			for (CLPlatform platform : CLPlatform.getPlatforms()) {
				for (CLDevice dev : platform.getDevices(CL10.CL_DEVICE_TYPE_CPU)) {
					devices.put(dev, platform);
					// With several CPU devices, all are registered and the last one's name is
					// returned.
					device = new LwjglClTools().getDeviceName(dev);
				}
			}
		} catch (Throwable t) {
			// no OpenCL, or LWJGL natives not on org.lwjgl.librarypath
		}
		Assume.assumeTrue(device != null);
		// Swaps the private device map by reflection; the old map is kept in found for
		// restoreOclDevices.
		platforms = LwjglClProcessor.class.getDeclaredField("devicePlatforms");
		platforms.setAccessible(true);
		found = platforms.get(LwjglClProcessor.getInstance());
		platforms.set(LwjglClProcessor.getInstance(), devices);
		return device;
	}

	private Field platforms;
	private Object found;

	@After
	public void restoreOclDevices() throws Exception {
		// found stays null when no map was swapped, and then nothing is restored.
		if (found != null) platforms.set(LwjglClProcessor.getInstance(), found);
	}

	/** the multi-frame OpenCL filter falls back to the CPU when the kernel run fails, keeping the colours */
	@Test(timeout = 60000)
	public void testMultiOclFallbackKeepsColours() throws Exception {
		String device = registerOclCpuDevice();
		// the job names a device that is gone, so the kernel run fails
		Job job = imageJob("gone");
		// B 200 and R 30 differ, so swapped channels fail the checks; the tolerance of 10 allows
		// for the noise.
		for (Image2Process p : multi(job, device, noisy(new Scalar(200, 90, 30), 4))) {
			Scalar mean = Core.mean(p.getMat());
			Assert.assertEquals(3, p.getMat().channels());
			Assert.assertEquals("frame " + p.getIndex(), 200, mean.val[0], 10);
			Assert.assertEquals("frame " + p.getIndex(), 30, mean.val[2], 10);
		}
	}

	/** the OpenCL filter's batches still running at the end of the input reach the out queue before its end, each with its own picture */
	@Test(timeout = 60000)
	public void testMultiOclEndOfInput() throws Exception {
		String device = registerOclCpuDevice();
		Mat[] frames = new Mat[8];
		// Noiseless uniform frames of 20, 45, ... 195 lie 25 apart, so a picture given to the
		// wrong index misses the tolerance of 5.
		for (int i = 0; i < frames.length; i++) frames[i] = new Mat(48, 64, CvType.CV_8UC3, Scalar.all(20 + 25 * i));
		// Eight frames in batches of three leave a batch of two still running at the end of the
		// input.
		for (Image2Process p : multi(imageJob(device), device, frames)) {
			Assert.assertEquals("frame " + p.getIndex(), 20 + 25 * p.getIndex(), Core.mean(p.getMat()).val[1], 5);
		}
	}
}

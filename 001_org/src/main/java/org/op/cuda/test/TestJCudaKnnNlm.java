/*
 * Runs CUDA image filters from JUnit, one test per kernel. Each test returns early with a console
 * message when CudaProcessor reports no CUDA capability. Otherwise it reads input images from
 * absolute local paths and hands them, with a kernel file, a kernel name and an array of scalar
 * arguments, to CudaProcessor, then writes the result as a JPEG. The sweeping tests call
 * processImages once per parameter combination, so each combination gets its own output file named
 * after its values.
 */
package org.op.cuda.test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jcuda.Pointer;

import org.junit.Test;
import org.op.cuda.CudaProcessor;
import org.op.tools.application.OsTools;
import org.op.tools.misc.ImageTools;

public class TestJCudaKnnNlm {

	/**
	 * Reads every path in order into one array, so the kernel receives its source images in the
	 * same order as inputPaths. The pointers array is passed through unchanged and may be null, as
	 * in testCopy. A read or save failure propagates as IOException and fails the calling test.
	 */
	private static void processImages(String[] inputPaths, String outputPath, String programPath, String kernelName,
			Pointer[] pointers) throws IOException {
		BufferedImage[] input = new BufferedImage[inputPaths.length];
		for (int i = 0; i < input.length; i++) {
			input[i] = ImageIO.read(new File(inputPaths[i]));
		}
		BufferedImage output = CudaProcessor.getInstance().process(input, programPath, kernelName, pointers, true);
		ImageTools.saveJpeg(output, outputPath);
	}

	@Test
	public void testCopy() throws IOException {
		// Returning here lets the test pass without running anything on a machine that has no CUDA
		// device.
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/copy_kernel.cu";
		String kernelName = "Copy";
		String inputPath = "E:/Dev/_tests/cuda/lena1024color_pale.png";
		String outputPath = "E:/Dev/_tests/cuda/lena1024color_pale_copy.jpg";

		// On macOS only the two image paths change; the kernel path stays the one set above.
		if (OsTools.isOsMac()) {
			inputPath = "/Users/jdoe/Desktop/test lqd/cuda/20131127-0163 Kopie.jpg";
			outputPath = "/Users/jdoe/Desktop/test lqd/cuda/20131127-0163 Kopie_copy.jpg";
		}
		// A null pointer array means the copy kernel gets no scalar arguments besides the images.
		processImages(new String[] { inputPath }, outputPath, kernelPath, kernelName, null);
	}

	@Test
	public void testKnn() throws IOException {
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}
		final String kernelName = "KNN";
		final String inputPath = "E:/Dev/_tests/cuda/caveframe.jpg";
		// Seven runs, r from 1 to 7, each writing its own caveframe_knn_r file; only the int
		// argument varies and the four floats stay the same.
		for (int r = 1; r <= 7; r++) {
			final String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/knn_kernel64.ptx";
			final String outputPath = "E:/Dev/_tests/cuda/caveframe_knn_r" + r + ".jpg";
			// Arguments go one int r followed by four floats, and the array is handed on in
			// exactly this order.
			processImages(new String[] { inputPath }, outputPath, kernelPath, kernelName,
					new Pointer[] { Pointer.to(new int[] { r }), Pointer.to(new float[] { .02f }),
							Pointer.to(new float[] { .79f }), Pointer.to(new float[] { 10000f / 1024f }),
							Pointer.to(new float[] { .2f }) });
		}

	}

	@Test
	public void testKnn_3d() throws IOException {
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}
		final String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/knn_3d_kernel.cu";
		final String kernelName = "KNN_3D";
		final String inputPath = "E:/Dev/_tests/cuda/caveframe.jpg";
		// r takes 1, 5 and 9. For each radius, sigma steps by 0.05 from 0.05, giving up to eight
		// runs, and the float value of sigma is written into the file name.
		for (int r = 1; r <= 10; r += 4) {
			for (float sigma = .05f; sigma <= .4f; sigma += 0.05f) {
				final String outputPath = "E:/Dev/_tests/cuda/caveframe_knn3d5_r" + r + "s" + sigma + ".jpg";
				// Passing the same path five times gives the 3-D kernel five identical frames. The
				// fourth argument is 1/(sigma*sigma): sigma 0.1 gives about 100 and sigma 0.2
				// gives about 25.
				processImages(new String[] { inputPath, inputPath, inputPath, inputPath, inputPath }, outputPath,
						kernelPath, kernelName,
						new Pointer[] { Pointer.to(new int[] { r }), Pointer.to(new float[] { .02f }),
								Pointer.to(new float[] { .79f }), Pointer.to(new float[] { 1 / (sigma * sigma) }),
								Pointer.to(new float[] { .2f }) });
			}
		}

	}

	/**
	 * Passes two ints and then four floats, in the order width, height, Gaussian deviation, sigma,
	 * filter value, step percentage, all fixed with no sweep.
	 */
	public void testNlm() throws IOException {
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		final String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm_kernel.cu";
		final String kernelName = "NLM";
		final String inputPath = "E:/Dev/_tests/cuda/20110423_0502 - Kopie.jpg";
		final String outputPath = "E:/Dev/_tests/cuda/20110423_0502 - Kopie_nlm.jpg";

		final int gaussianKernelWidth = 3;
		final int gaussianKernelHeight = 3;
		final float gaussianStdDev = 0.1f;
		final float sigma = 0.1f;
		float filterVal = 0.4756242f;
		float stepSizePct = .2f;

		processImages(
				new String[] { inputPath }, outputPath, kernelPath, kernelName,
				new Pointer[] {
						Pointer.to(new int[] { gaussianKernelWidth }),
						Pointer.to(new int[] { gaussianKernelHeight }),
						Pointer.to(new float[] { gaussianStdDev }),
						Pointer.to(new float[] { sigma }),
						Pointer.to(new float[] { filterVal }),
						Pointer.to(new float[] { stepSizePct })});
	}

	@Test
	public void testNlm2() throws IOException {
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}
		final String kernelName = "NLM2";

		final String inputPath = "E:/Dev/_tests/cuda/caveframe.jpg";
		final String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm2_kernel64.ptx";

		final float gaussianStdDev = 0.1f;
		final float sigma = 0.1f;
		float filterVal = 0.4756242f;
		float stepSizePct = .2f;

		// r takes 1 and 3 and w runs from 1 to 8, giving sixteen output files named with both
		// values; the four float arguments stay constant.
		for (int r = 1; r <= 3; r += 2) {
			for (int w = 1; w <= 8; w++) {
				final String outputPath = "E:/Dev/_tests/cuda/caveframe_nlm2_r" + r + "w" + w + ".jpg";
				processImages(new String[] { inputPath }, outputPath, kernelPath, kernelName,
						new Pointer[] { Pointer.to(new int[] { r }), Pointer.to(new int[] { w }),
								Pointer.to(new float[] { gaussianStdDev }), Pointer.to(new float[] { sigma }),
								Pointer.to(new float[] { filterVal }), Pointer.to(new float[] { stepSizePct }) });
			}
		}

	}

	@Test
	public void testNlm2_3d() throws IOException {
		if (!CudaProcessor.isCudaCapable()) {
			System.out.println("no cuda capability.");
			return;
		}

		final String kernelPath = "E:/Dokumemte/Dev/eclipse/ws_opencv/npcuda/src/org/op/cuda/kernels/nlm2_3d_kernel.cu";
		final String kernelName = "NLM2_3D";
		final String inputPath = "E:/Dev/_tests/cuda/caveframe.jpg";
		final String outputPath = "E:/Dev/_tests/cudacaveframe_nlm2_3d.jpg";

		// Five copies of one frame feed the 3-D kernel once, with radius 1 and the same float
		// values as testKnn.
		processImages(new String[] { inputPath, inputPath, inputPath, inputPath, inputPath }, outputPath, kernelPath,
				kernelName,
				new Pointer[] { Pointer.to(new int[] { 1 }), Pointer.to(new float[] { .02f }),
						Pointer.to(new float[] { .79f }), Pointer.to(new float[] { 10000f / 1024f }),
						Pointer.to(new float[] { .2f }) });

	}
}

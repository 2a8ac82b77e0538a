package org.op.cuda;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/** turns the denoise .cu sources into .ptx with nvcc; the entry points take the arguments CudaProcessor passes */
public class KernelCompilerTest {

	private static boolean hasNvcc() {
		try {
			// nvcc counts as installed only if it starts and exits with 0. Any exception means it
			// is absent.
			return new ProcessBuilder("nvcc", "--version").start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** compiles the kernel resource in a temp folder, returns the .ptx text */
	private static String compile(File dir, String name) throws Exception {
		File cu = new File(dir, name + ".cu");
		try (InputStream in = KernelCompilerTest.class.getResourceAsStream("/org/op/cuda/kernels/" + name + ".cu")) {
			Files.copy(in, cu.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String ptx = KernelCompiler.preparePtxFile(cu.getPath(), true);
		// The .ptx is written beside the .cu with the JVM's bit width appended, e.g.
		// knn_kernel64.ptx.
		Assert.assertEquals(new File(dir, name + System.getProperty("sun.arch.data.model") + ".ptx").getPath(), ptx);
		return new String(Files.readAllBytes(new File(ptx).toPath()), StandardCharsets.UTF_8);
	}

	private static int paramCount(String ptx, String entry) {
		// n matches split the text into n+1 parts. The limit -1 keeps trailing empty parts so the
		// last match still counts.
		return ptx.split("\\.param [^\\n]*" + entry + "_param_", -1).length - 1;
	}

	@Test
	public void compilesKnnKernels() throws Exception {
		// Without nvcc the test is skipped, not failed.
		Assume.assumeTrue("nvcc not installed", hasNvcc());
		File dir = Files.createTempDirectory("ptx").toFile();
		String knn = compile(dir, "knn_kernel");
		Assert.assertTrue(knn.contains(".entry KNN("));
		// one input, output, width, height, radius and 4 floats
		Assert.assertEquals(9, paramCount(knn, "KNN"));
		String knn3d = compile(dir, "knn_3d_kernel");
		Assert.assertTrue(knn3d.contains(".entry KNN_3D("));
		Assert.assertEquals(13, paramCount(knn3d, "KNN_3D"));
		// a missing source is an error
		try {
			KernelCompiler.preparePtxFile(new File(dir, "none.cu").getPath(), true);
			Assert.fail();
		} catch (java.io.IOException e) {
			Assert.assertTrue(e.getMessage().contains("not found"));
		}
	}
}

/*
 * Runs OpenCL image kernels through JavaCL from a single shared instance. isOclCapable discovers
 * devices once and keeps a context and default queue per device. process picks a device, compiles
 * and caches the kernel source per device and path, uploads the inputs, runs the named kernel over
 * every output pixel and converts the read-back image to the first input's type. The user-disable
 * flag is persisted in the options store, gates discovery and device listing, and each change is
 * announced to registered observers.
 */
package org.op.ocl.javacl;

import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLDevice;
import com.nativelibs4java.opencl.CLEvent;
import com.nativelibs4java.opencl.CLException;
import com.nativelibs4java.opencl.CLImage2D;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLMem;
import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.JavaCL;
import com.nativelibs4java.util.IOUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.OpenClDeviceFinder;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.ImageTools;
import org.op.tools.observers.Delegs;

public class OpenCLProcessor {
	/**
	 * One discovered device: its reported name, used for lookup in process and getDeviceNames,
	 * plus the context and queue that all its images and kernels go through.
	 */
	final class DeviceContext {
		public final String name;
		public final CLContext context;
		public final CLQueue queue;

		public DeviceContext(String name, CLContext context, CLQueue queue) {
			this.name = name;
			this.context = context;
			this.queue = queue;
		}
	}

	/**
	 * A compiled program together with the kernels created from it; process searches these kernels
	 * by function name.
	 */
	final class KernelBundle {
		public final CLProgram program;
		public final CLKernel[] kernels;

		public KernelBundle(CLProgram program, CLKernel[] kernels) {
			this.program = program;
			this.kernels = kernels;
		}
	}

	/**
	 * Loaded from the options store at construction and kept in sync by setUserDisabled.
	 */
	private boolean userDisabled = false;

	public static OpenCLProcessor getInstance() {
		return instance;
	}

	private static OpenCLProcessor instance = new OpenCLProcessor();

	/**
	 * Filled only inside the one-time discovery in isOclCapable, so process finds no device before
	 * that has run.
	 */
	private final ArrayList<DeviceContext> devices = new ArrayList<>();

	/**
	 * setUserDisabled invokes each observer synchronously after the new value is stored.
	 */
	public final ArrayList<Delegs.VoidObserver> observersOpenClUserDisabled = new ArrayList<>();

	private OpenCLProcessor() {
		userDisabled = AppOptionsStore.getInstance().getOptionBool(AppOptionsStore.OPT_OCL_DISABLE);
	}

	/**
	 * Releases kernels before their program, and each queue before its context, for every cached
	 * bundle and device.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		for (KernelBundle k : kernelBundles.values()) {
			for (CLKernel kk : k.kernels)
				kk.release();
			k.program.release();
		}
		for (DeviceContext d : devices) {
			d.queue.release();
			d.context.release();
		}
	}

	/**
	 * Returns an empty list while disabled; String.valueOf turns a null device name into the text
	 * null instead of throwing.
	 */
	public List<String> getDeviceNames() {
		List<String> result = new ArrayList<>();
		if (!userDisabled)
			for (DeviceContext d : devices) {
				if (d != null)
					result.add(String.valueOf(d.name).trim());
			}
		return result;
	}

	/**
	 * Lays out the sources first, then dest, then the extra values. For example, two sources and
	 * three extras give a six-element array with dest at index 2 and the extras at 3 to 5; a null
	 * otherKernelArgs adds nothing.
	 */
	private static Object[] buildKernelArgs(CLImage2D[] sources, CLImage2D dest, Object[] otherKernelArgs) {
		int kernelArgCount = otherKernelArgs != null ? otherKernelArgs.length : 0;
		Object[] kernelArgs = new Object[sources.length + 1 + kernelArgCount];
		for (int i = 0; i < sources.length; i++)
			kernelArgs[i] = sources[i];
		kernelArgs[sources.length] = dest;
		if (otherKernelArgs != null)
			for (int i = 0; i < otherKernelArgs.length; i++)
				kernelArgs[sources.length + 1 + i] = otherKernelArgs[i];
		return kernelArgs;
	}

	private boolean clChecked = false;

	/**
	 * kernelPath only matters on the first call that gets past the disable check, because the
	 * finder keeps devices by it; later calls return the cached answer for any path.
	 */
	public boolean isOclCapable(String kernelPath) {
		if (!clChecked) {
			if (userDisabled)
				return false;
			// Set before the attempt, so a discovery that throws is not retried. While disabled
			// this line is not reached, so discovery can still run after re-enabling.
			clChecked = true;
			try {

				// The unfinished flag is cleared only at the end of the try, so it stays set in
				// the store when discovery throws or never returns.
				AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_INIT_UNFINISHED, true);

				OpenClDeviceFinder oclDevFinder = new OpenClDeviceFinder();

				List<CLPlatform> ocl_platforms = OpenClDeviceFinder.listPlatforms();

				List<CLDevice> devs = new ArrayList<>();

				JavaApplication.log("OCL checking " + ocl_platforms.size() + " platform(s) for " + kernelPath + ":");
				for (CLPlatform p : ocl_platforms) {
					oclDevFinder.collectSupportedDevices(kernelPath, devs, p);
				}
				for (CLDevice dev : devs) {

					// Each device gets its own context and default queue.
					CLContext dctx = JavaCL.createContext(null, new CLDevice[] { dev });

					CLQueue dqueue = dctx.createDefaultQueue();
					String devname = dev.getName();
					DeviceContext dc = new DeviceContext(devname, dctx, dqueue);
					devices.add(dc);
				}

				AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_INIT_UNFINISHED, false);

			} catch (Exception ex) {
				JavaApplication.log(ex);
			} catch (Error er) {
				JavaApplication.log(er);
			}
		}
		if (!userDisabled && devices.size() > 0)
			return true;
		return false;
	}

	public boolean isUserDisabled() {
		return userDisabled;
	}

	/**
	 * Keyed by device name plus kernel path, so the same source is compiled once per device and
	 * reused on later calls.
	 */
	private final HashMap<String, KernelBundle> kernelBundles = new HashMap<>();

	/**
	 * Synchronized because cached kernels are shared and setArgs changes their state, so two calls
	 * on one kernel must not interleave. Any exception is logged and yields null.
	 */
	public synchronized BufferedImage process(BufferedImage[] inputImages, Object[] otherKernelArgs,
			String ioclKernelFileRessourcePath, String ioclKernelFunctionName, String oclDeviceName) {

		try {
			// Select the device by name, or the first one when no name is given
			DeviceContext device = null;
			// A given name, or an empty device list, leads to a case-insensitive match on trimmed
			// names. When nothing matches, device stays null and the dereference below lands in
			// the outer catch, returning null.
			if (oclDeviceName != null || devices.size() <= 0) {
				String trim = String.valueOf(oclDeviceName).trim();
				for (DeviceContext dc : devices) {
					if (dc.name.trim().equalsIgnoreCase(trim)) {
						device = dc;
						break;
					}
				}
			} else
				device = devices.get(0);

			// Recorded before the loop below, which overwrites entries of the caller's array with
			// TYPE_INT_ARGB copies.
			int inputRasterType = inputImages[0].getType();

			for (int i = 0; i < inputImages.length; i++)
				if (inputImages[i].getType() != BufferedImage.TYPE_INT_ARGB) {
					BufferedImage tp = new BufferedImage(inputImages[i].getWidth(), inputImages[i].getHeight(),
							BufferedImage.TYPE_INT_ARGB);
					// Drawing onto an ARGB image turns any other raster type into the layout the
					// CL input images are created from.
					tp.getGraphics().drawImage(inputImages[i], 0, 0, null);
					inputImages[i] = tp;
				}

			DeviceContext runOnDevice = device;
			String kernelPth = ioclKernelFileRessourcePath;

			String progFnKey = runOnDevice.name + " - " + kernelPth;
			// Read the program sources, compile them and create the opencl
			// kernel
			KernelBundle prog = null;
			if (!this.kernelBundles.containsKey(progFnKey)) {
				// getResource resolves the path relative to this class's package unless it starts
				// with a slash.
				String src = IOUtils.readText(this.getClass().getResource(kernelPth));
				CLProgram pgm = runOnDevice.context.createProgram(src);
				CLKernel[] kernels = pgm.createKernels();

				this.kernelBundles.put(progFnKey, new KernelBundle(pgm, kernels));
			}
			prog = this.kernelBundles.get(progFnKey);

			// Output size and the global work range both come from the first image; the other
			// inputs are not checked against it.
			int inw = inputImages[0].getWidth();
			int inh = inputImages[0].getHeight();
			int outWidth = inw;
			int outHeight = inh;

			CLImage2D[] inputs = new CLImage2D[inputImages.length];
			for (int i = 0; i < inputImages.length; i++) {
				inputs[i] = device.context.createImage2D(CLMem.Usage.Input, inputImages[i], false);
			}
			// The output image takes the format of the first uploaded input.
			CLImage2D dest = device.context.createImage2D(CLMem.Usage.Output, inputs[0].getFormat(), outWidth,
					outHeight);

			CLEvent kernelCompletion = null;

			for (CLKernel kernel : prog.kernels) {
				if (!kernel.getFunctionName().equals(ioclKernelFunctionName))
					continue;
				try {
					Object[] kernelArgs = buildKernelArgs(inputs, dest, otherKernelArgs);
					// A CLException here is only logged, which leaves kernelCompletion null so no
					// result is read back.
					kernel.setArgs(kernelArgs);

					// Ask for the computation :
					kernelCompletion = kernel.enqueueNDRange(device.queue, new int[] { outWidth, outHeight },
							new CLEvent[] { null });

				} catch (CLException ex) {
					JavaApplication
							.log("error running kernel '" + kernel.getFunctionName() + "':" + ex.toString());
				}
				// only the first kernel with a matching name is tried
				break;
			}

			// nothing is read back when the kernel did not run
			BufferedImage resImg = kernelCompletion == null ? null : dest.read(device.queue, kernelCompletion);

			// Released after the read has returned, since the result is already held in resImg.
			for (int i = 0; i < inputs.length; i++)
				inputs[i].release();
			dest.release();
			// The original type of the first input is handed to ImageTools.convert, so callers get
			// back the type they passed in rather than ARGB.
			BufferedImage ret = resImg == null ? null : ImageTools.convert(resImg, inputRasterType);
			return ret;
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}

	/**
	 * Discovered devices are kept. Disabling hides them from getDeviceNames and isOclCapable, but
	 * process does not check this flag.
	 */
	public void setUserDisabled(boolean disabled) {
		this.userDisabled = disabled;
		AppOptionsStore.getInstance().setOption(AppOptionsStore.OPT_OCL_DISABLE, disabled);
		for (Delegs.VoidObserver v : observersOpenClUserDisabled) {
			v.invoke();
		}
	}
}

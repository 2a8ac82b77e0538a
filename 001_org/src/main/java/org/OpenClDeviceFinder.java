/*
 * Finds the OpenCL GPU devices that can build a given kernel program. listPlatforms gathers the
 * platforms and returns an empty list on failure. collectSupportedDevices is called once per
 * platform: it filters GPUs by name, test-builds the program on each remaining device in its own
 * context, and appends the devices that pass to the caller's list. Contexts, programs and kernels
 * created for a test are released afterward.
 */
package org;

import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLDevice;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.JavaCL;
import com.nativelibs4java.util.IOUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.app.JavaApplication;

public final class OpenClDeviceFinder 
{
	/**
	 * Returns true only if the context, resource loading, program and kernel creation all succeed.
	 * Any exception is logged by message only and yields false. The finally block releases
	 * resources on both paths.
	 */
	private boolean canCompile(CLDevice device, String programSourceTextResourceName)
	{
		CLContext clContext = null;
		CLProgram clProgram = null;
		
		try
		{
			clContext = JavaCL.createContext(null, new CLDevice[]{device});
			
			// load kernel code
			URL url = getClass().getResource(programSourceTextResourceName);
			String programSourceText = IOUtils.readText(url);
			
			clProgram = clContext.createProgram(programSourceText);
			
			// create kernel objects only to check the program, then release them
			CLKernel[] clKernels = clProgram.createKernels();
			if (clKernels != null)
			{
				for (CLKernel clKernel : clKernels)
				{
					if (clKernel != null)
						clKernel.release();
				}
			}
			
			return true;
		}
		catch(Exception ex)
		{
			JavaApplication.log(ex.getMessage());
		}
		finally
		{
			if (clProgram != null)
				clProgram.release();
			
			if (clContext != null)
				clContext.release();
		}
		
		return false;
	}
	
	public void collectSupportedDevices(String programSourceTextResourceName, List<CLDevice> supportedDevices, CLPlatform clPlatform)
	{
		CLDevice[] clDevices = clPlatform.listGPUDevices(true);
		if (clDevices != null && clDevices.length > 0)
		{
			JavaApplication.log("  " + clPlatform.getName() + " devices: " + clDevices.length);
			
			for(CLDevice clDevice : clDevices)
			{
				JavaApplication.log("    " + clDevice.getName());
				
				boolean reject = false;
				
				// create string to search
				String devname = String.valueOf(clDevice.getName());
				devname = devname.toLowerCase().trim();
				
				if (devname.equals("null"))
				{
					reject = true;
				}
				else if (devname.contains("geforce"))
				{
					if (devname.contains("705m") || devname.contains("710m"))
					{
						reject = true;
					}
					else if (devname.contains("540m"))
					{
						reject = true;
					}
					else if (devname.contains("intel"))
					{
						reject = true;
					}
				}
				else if (devname.contains("intel"))
				{
					reject = true;
				}
				
				if (reject)
				{
					JavaApplication.log("      not supported");
				}
				else
				{
					// Only devices that pass the name filter get a test build. Accepted devices
					// are appended in the platform's listing order.
					if (canCompile(clDevice, programSourceTextResourceName))
					{
						JavaApplication.log("      success");
						supportedDevices.add(clDevice);
					}
					else
					{
						JavaApplication.log("      failed");
					}
				}
			}
		}
	}
	
	/**
	 * Never throws. Any failure is logged, and whatever was collected so far (an empty list) is
	 * returned.
	 */
	public static List<CLPlatform> listPlatforms()
	{
		List<CLPlatform> clPlatforms = new ArrayList<>();
		try 
		{
			CLPlatform[] platforms = JavaCL.listPlatforms();
			if (platforms != null)
				clPlatforms.addAll(Arrays.asList(platforms));
		} 
		catch (Exception ex) 
		{
			JavaApplication.log(ex);
		}
		
		return clPlatforms;
	}
}

/*
 * Collects the names of all CUDA devices once, at class load, through the JCuda driver API. The
 * names are kept in a static array that the getter returns; with no devices the array is empty.
 */
package org.op.cuda;

import jcuda.driver.CUdevice;
import jcuda.driver.JCudaDriver;

import org.op.tools.misc.StringTools;

public class CudaDevices {

	private static String[] deviceNames;
	
	static{
		// With exceptions enabled, any failing driver call here throws out of the static
		// initializer, so loading the class fails instead of leaving names unset.
		JCudaDriver.setExceptionsEnabled(true);
	    JCudaDriver.cuInit(0);
		int[] deviceCountArray = {0};
        JCudaDriver.cuDeviceGetCount(deviceCountArray);
        int deviceCount = deviceCountArray[0];
        if(deviceCount > 0){
        	deviceNames = new String[deviceCount];
        	for (int i=0; i<deviceCount; i++)
            {
                CUdevice device = new CUdevice();
                JCudaDriver.cuDeviceGet(device, i);
                // Each name is read into a fixed 1024-byte buffer and then turned into a String by
                // StringTools.
                byte deviceNameBytes[] = new byte[1024];
                JCudaDriver.cuDeviceGetName(deviceNameBytes, 1024, device);
                deviceNames[i] = StringTools.getString(deviceNameBytes);
            }
        }
        else{
        	deviceNames = new String[0];
        }
	}
	
	public static String[] getCudaDevicesNames(){
		return deviceNames;
	}
}

/*
 * Runs a CUDA kernel over a batch of same-size images and returns the single output image it
 * writes. The static initializer takes device 0 and records whether the driver started; process
 * returns null when it did not. Each call creates its own context and loads the PTX module,
 * compiling a .cu source first. It then turns the images into page-locked BGR host buffers,
 * uploads them and launches a grid of 8x8 blocks. Finally it copies the output back and frees
 * everything. Calls on the singleton run one at a time because process is synchronized.
 */
package org.op.cuda;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import jcuda.NativePointerObject;
import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUdeviceptr;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.runtime.JCuda;

import org.apache.commons.io.IOUtils;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

public class CudaProcessor{
	
	/**
	 * Edge length in threads of each square block; the grid size is rounded up from the image size
	 * by this value.
	 */
	public final static int BLOCKSIZE = 8;
	private static CUdevice device;
	private static boolean cudaCapable=false;
	private static CudaProcessor instance=new CudaProcessor();
	
	static{
		// Error is caught as well as Exception, so any failure while starting the driver leaves
		// cudaCapable false instead of failing class loading.
		try{
		    JCudaDriver.cuInit(0);
		    device = new CUdevice();
		    JCudaDriver.cuDeviceGet(device, 0);
		    cudaCapable=true;
		}
		catch (Exception e){
			cudaCapable=false;
		}
		catch (Error e){
			cudaCapable=false;
		}
	}
	
	public static String getDeviceName(){
        byte deviceNameBytes[] = new byte[1024];
        JCudaDriver.cuDeviceGetName(deviceNameBytes, 1024, device);
        return StringTools.toString(deviceNameBytes);
	}
	
	public static CudaProcessor getInstance(){
		return instance;
	}
	
	public static boolean isCudaCapable(){
		return cudaCapable;
	}
	
	private CudaProcessor(){
	}
	
	/**
	 * Host and device buffers are freed pairwise by index, so hostData and dataItems must have
	 * equal length; the context is destroyed last, after its memory.
	 */
	private static void freeResources(CUcontext context,Pointer hostData[],CUdeviceptr dataItems[],CUdeviceptr out,Pointer hostOutputData){
        for(int i=0; i<hostData.length; i++){
        	JCuda.cudaFreeHost(hostData[i]);
        	JCudaDriver.cuMemFree(dataItems[i]);
        }
        JCuda.cudaFreeHost(hostOutputData);
        JCudaDriver.cuMemFree(out);
        JCudaDriver.cuCtxDestroy(context);	
	}
	
	/**
	 * Every image gets width*height*3 bytes, taken from the first image's size, so each host
	 * buffer must hold at least that many bytes.
	 */
	private static CUdeviceptr[] uploadImages(Pointer[] hostData,int width,int height){
        CUdeviceptr[] dataItems = new CUdeviceptr[hostData.length];
        for(int i=0; i<dataItems.length; i++){
        	dataItems[i]=new CUdeviceptr();
        	JCudaDriver.cuMemAlloc(dataItems[i], width * height * 3);
        	JCudaDriver.cuMemcpyHtoD(dataItems[i], hostData[i],width * height * 3);
        }
        return dataItems;
	}
	
	private static Pointer[] toBgrPointers(BufferedImage[] images) throws IOException{
		Pointer[] data = new Pointer[images.length];
		for(int i=0; i<data.length; i++){
			data[i]=CudaImageTools.getImage3ByteBGR(images[i]);
		}
		return data;
	}
	
	/**
	 * The kernel must declare its parameters in this order: one pointer per input image, then the
	 * output pointer, width, height, then the extra pointers. Two images and one extra pointer
	 * give 2+3+1 = 6 entries.
	 */
	private static NativePointerObject[] buildKernelParams(CUdeviceptr[] d_input,CUdeviceptr out,int width,int height,Pointer[] additionalPointers){
        NativePointerObject[] kernelParams = new NativePointerObject[d_input.length+3];
        int idx=0;
        for(; idx<d_input.length; idx++){
        	kernelParams[idx]=Pointer.to(d_input[idx]);
        }
        kernelParams[idx++]=Pointer.to(out);
        kernelParams[idx++]=Pointer.to(new int[] { width });
        kernelParams[idx++]=Pointer.to(new int[] { height });
		// A null or empty extra list leaves the array as built.
		if(additionalPointers!=null && additionalPointers.length!=0){
			NativePointerObject[] result=new NativePointerObject[kernelParams.length+additionalPointers.length];
			for(int i=0; i<kernelParams.length; i++){
				result[i]=kernelParams[i];
			}
			for(int i=0; i<additionalPointers.length; i++){
				result[kernelParams.length+i]=additionalPointers[i];
			}
        	kernelParams=result;
        }
        return kernelParams;
	}
	
	public synchronized BufferedImage process(BufferedImage[] images, String cudaKernelFile, String entry, Pointer[] additionalPointers, boolean overwriteKernelPtx) throws IOException{
		if(!cudaCapable){
			return null;
		}
        CUcontext context = new CUcontext();
        JCudaDriver.cuCtxCreate(context, 0, device);
        String ptxFile = cudaKernelFile;
        // Any name not ending in .ptx is treated as CUDA source and compiled, with true passed so
        // an existing PTX file is rebuilt.
        if(!FileTools.getExtension(ptxFile).equalsIgnoreCase("ptx")){
            ptxFile = KernelCompiler.preparePtxFile(ptxFile,true);
        }
        CUmodule module = new CUmodule();
        // Anything else is passed to cuModuleLoad as a plain file path.
        if(ptxFile.startsWith("file:") || ptxFile.startsWith("jar:")){
        	// a resource URL, in a folder or in the jar: load its text
        	JCudaDriver.cuModuleLoadData(module, IOUtils.toString(new URL(ptxFile), "UTF-8"));
        }else{
        	JCudaDriver.cuModuleLoad(module, ptxFile);
        }
        CUfunction function = new CUfunction();
        JCudaDriver.cuModuleGetFunction(function, module, entry);
        // The output size comes from the first image; the others are assumed to match it.
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        Pointer[] hostData = toBgrPointers(images);
        CUdeviceptr[] dataItems=uploadImages(hostData,width,height);
        CUdeviceptr out = new CUdeviceptr();
        JCudaDriver.cuMemAlloc(out, width * height * 3);
        Pointer kernelParameters =Pointer.to(buildKernelParams(dataItems, out, width, height, additionalPointers));
        // For width 100 this gives ceil(12.5) = 13 blocks, covering 104 columns; height 64 gives
        // exactly 8 blocks.
        int gridSizeX = (int)Math.ceil((double)width / BLOCKSIZE);
        int gridSizeY = (int)Math.ceil((double)height / BLOCKSIZE);
        // Dynamic shared memory is 4*8*8 bytes per image, so two images request 512 bytes.
        JCudaDriver.cuLaunchKernel(function, gridSizeX,  gridSizeY, 1, BLOCKSIZE, BLOCKSIZE, 1, 4*BLOCKSIZE*BLOCKSIZE*dataItems.length, null, kernelParameters, null);
        // The launch returns before the kernel finishes; synchronizing makes the copy back read
        // the finished output.
        JCudaDriver.cuCtxSynchronize();
        Pointer result = new Pointer();
        // The result goes into page-locked host memory, which is copied into a new BufferedImage
        // before freeResources releases it.
        JCuda.cudaMallocHost(result,  width * height * 3);
        JCudaDriver.cuMemcpyDtoH(result, out,  width * height * 3);
        BufferedImage image = CudaImageTools.getBufferedImage3ByteBGR(result, width, height);
        freeResources(context,hostData,dataItems,out,result);
        return image;
	}
}

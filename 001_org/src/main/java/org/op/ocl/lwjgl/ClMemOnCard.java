/*
 * Caches OpenCL 2D images keyed by the OpenCV Mat they were uploaded from. save copies a Mat's
 * pixels into a direct buffer, creates a read-only image from it and enqueues a write, storing the
 * image, or null on failure, under that Mat. getClMem looks an image up, releaseNotIn frees each
 * image whose Mat is not in a keep list, and release frees all of them.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.Util;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Mat;

public class ClMemOnCard {

	/**
	 * A null value marks a Mat whose upload failed, so getClMem returns null both for that case
	 * and for an unknown Mat.
	 */
	private HashMap<Mat, CLMem> memByMat = new HashMap<Mat, CLMem>();
	private IntBuffer errorBuffer = BufferUtils.createIntBuffer(1);
	
	public CLMem getClMem(Mat mat) {
		return memByMat.get(mat);
	}
	
	/**
	 * Matches by reference, so an equal but distinct Mat object in the keep list does not protect
	 * an entry.
	 */
	private static boolean containsMat(Mat m, Mat[] arr) {
		for (int i=0; i<arr.length; i++) {
			if (arr[i]==m) return true;
		}
		return false;
	}
	
	public void release() {
		for (CLMem mem : memByMat.values()) {
			releaseMem(mem);
		}
		memByMat.clear();
	}
	
	private static void releaseMem(CLMem mem) {
		if (mem!=null) {
			CL10.clReleaseMemObject(mem);
			System.out.println("releasing 1 mem");
		}		
	}
	
	/**
	 * Keys are collected first and removed afterward, because removing while iterating keySet
	 * would throw ConcurrentModificationException.
	 */
	public void releaseNotIn(Mat[] matsToKeep) {
		List<Mat> matsToRelease = new ArrayList<Mat>();
		
		for (Mat mat : memByMat.keySet()) {
			if (!containsMat(mat, matsToKeep)) matsToRelease.add(mat);
		}
		
		for (Mat mat : matsToRelease) {
			releaseMem(memByMat.get(mat));
			memByMat.remove(mat);
		}
	}
	
	public void save(ClExecutionContext executionContext, Mat mat, ByteBuffer clImageFormat, PointerBuffer clOrigin, PointerBuffer clImgRegion) {
		try {
			final int width = mat.width();
			final int height = mat.height();
			// The size assumes one byte per channel, read from (0,0) as one contiguous block; e.g.
			// a 640x480 4-channel Mat needs 1228800 bytes.
			byte[] inMatBA = new byte[width*height*mat.channels()];
			mat.get(0, 0, inMatBA);
			ByteBuffer inImgBuffer = BufferUtils.createByteBuffer(width*height*mat.channels());
			inImgBuffer.put(inMatBA);
			// Rewinds so the OpenCL calls read from the start of the buffer.
			inImgBuffer.rewind();
			CLMem clMem = CL10.clCreateImage2D(executionContext.getContext(), CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_COPY_HOST_PTR, clImageFormat, width, height, 0, inImgBuffer, errorBuffer);
			// CL_MEM_COPY_HOST_PTR already copied the pixels at creation; this write sends them
			// again through the queue, with blocking flag 1.
			Util.checkCLError(CL10.clEnqueueWriteImage(executionContext.getQueue(), clMem, 1, clOrigin, clImgRegion, 0, 0, inImgBuffer, null, null));

			memByMat.put(mat, clMem);
		} catch (Exception e) {
			// A failed upload still records the Mat, with null, which releaseMem's null check then
			// skips.
			memByMat.put(mat, null);
			JavaApplication.log(e);
		}		
	}
	
}

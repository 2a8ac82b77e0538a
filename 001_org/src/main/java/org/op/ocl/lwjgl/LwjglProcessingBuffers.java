/*
 * Holds the host-side arrays, direct NIO buffers and OpenCV Mats for one image size, so that
 * repeated processing of same-sized images avoids reallocating them. setSize rebuilds all of them
 * together only when the width, height or channel count changes. The getters return the current
 * instances, so callers must fetch them again after a resize.
 */
package org.op.ocl.lwjgl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class LwjglProcessingBuffers {

	/**
	 * The starting value of -1 makes the constructor's setSize(1,1,1) see a change and allocate.
	 */
	private int width = -1;
	private int height = -1;
	private int channels = -1;

	private float[] resultArr = null;
	private byte[] inByteArr = null;
	private Mat resultFloatMat = new Mat();
	private Mat resultIntMat = new Mat();
	private FloatBuffer outImgBuffer = null;
	private ByteBuffer inImgBuffer = null;

	public LwjglProcessingBuffers() {
		setSize(1, 1, 1);
	}
	
	public byte[] getInByteArr() {
		return inByteArr;
	}

	public ByteBuffer getInImgBuffer() {
		return inImgBuffer;
	}

	public FloatBuffer getOutImgBuffer() {
		return outImgBuffer;
	}

	public float[] getResultArr() {
		return resultArr;
	}

	public Mat getResultFloatMat() {
		return resultFloatMat;
	}

	public Mat getResultIntMat() {
		return resultIntMat;
	}

	public void setSize(int width, int height, int channels) {
		if ((width != this.width) || (height != this.height) || (this.channels != channels)) {
			this.width = width;
			this.height = height;
			this.channels = channels;
			// One element per channel value, e.g. 640x480x4 gives 1228800.
			this.resultArr = new float[this.width * this.height * this.channels];
			this.inByteArr = new byte[this.width * this.height * this.channels];
			// The old Mat's native memory is released explicitly rather than left to garbage
			// collection.
			this.resultFloatMat.release();
			// Both result Mats are always 4-channel, whatever channels is.
			this.resultFloatMat = new Mat(new Size(this.width, this.height), CvType.CV_32FC4);
			this.resultIntMat.release();
			this.resultIntMat = new Mat(new Size(this.width, this.height), CvType.CV_8UC4);
			// Sized at 4 * width * height * channels floats, e.g. 4915200 floats for 640x480x4.
			this.outImgBuffer = BufferUtils.createFloatBuffer(4 * this.width * this.height * this.channels);
			this.inImgBuffer = BufferUtils.createByteBuffer(this.width * this.height * this.channels);
		}
	}

}

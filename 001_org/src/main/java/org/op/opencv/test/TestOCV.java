/*
 * Smoke tests for OpenCV: one fills and prints a small Mat, the other applies a gamma curve to a
 * photo and saves it.
 */
package org.op.opencv.test;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class TestOCV
{
	
	static{
		CvLib.loadLibrary();
	}
	
	@Test
	public void testOCV()
	{
		Mat mat = new Mat(5, 10, CvType.CV_8UC1, new Scalar(0));
		System.out.println("OpenCV Mat: " + mat);
		// Column 5 is written after row 1, so cell (1,5) ends up as 5.
		mat.row(1).setTo(new Scalar(1));
		mat.col(5).setTo(new Scalar(5));
		System.out.println("OpenCV Mat data:\n" + mat.dump());		
	}
	
	@Test
	public void testOCVExposure()
	{

		String path = "E:/Dev/_tests/images_undistort/test/filters/20150817-0025.jpg";
		Mat mat = CvTools.loadImage(path);

		Mat dst = new Mat(mat.rows(), mat.cols(), CvType.CV_32FC3);
		// Converts to float so that dividing by 255 and pow keep fractional values in the range 0
		// to 1.
		mat.convertTo(dst, CvType.CV_32FC3);
		Scalar whiteVals = new Scalar(255, 255, 255);
		Core.divide(dst, whiteVals, dst);
		double gamma = 0.5;
		// Gamma 0.5 is a square root and brightens the image. For example, a pixel of 64 becomes
		// 0.251, then 0.501, then 127.75 after multiplying by 255, and is stored as 128.
		Core.pow(dst, gamma, dst);
		Core.multiply(dst, whiteVals, dst);
		dst.convertTo(mat, CvType.CV_8UC3);
		CvTools.saveImg(mat, "e:/temp/mat.jpg");
	}

}

/*
 * JUnit checks that run the calibrator on each image in a fixed list and print the camera matrix,
 * distortion coefficients and calibration size it returns. A second test builds a mock calibration
 * from the size of the first loaded image, for comparison with the real results. The static block
 * must run before any Mat is created.
 */
package org.op.opencv.test;

import java.util.List;

import org.junit.Test;
import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class TestCalib
{
	
	static{
		// The OpenCV Java classes call into this native library, so it is loaded once when the
		// class initializes.
		System.loadLibrary("opencv_java310");
	}
	
	/**
	 * The @ comments give each path's index, which test() prints next to each result.
	 */
	public static final String[] CALIBFILES = {
		// @0
		"E:/Fotos/_Camera Profiles/gopro hero3 black.jpg",
		
		// @1
		"E:/Fotos/_Camera Profiles/pattern.png",
		
		// @2
		"E:/Fotos/_Camera Profiles/pattern - 4000x3000.png",
		
		// @3
		"E:/Fotos/_Camera Profiles/pattern - 4000x3000 - gopro h3b reversed LR - downsized.png",
		
		// @4
		"E:/Fotos/_Camera Profiles/pattern - 4000x3000 - gopro h3b reversed LR.png",		
	};
	
	@Test
	public void test()
	{
		for (int i = 0; i < CALIBFILES.length; i++){
			// A new Calibrator is made for every file, so no state carries over from one image to
			// the next.
			CalibData calib = new Calibrator().calibrate(CALIBFILES[i]);
			System.out.println("--K-- " + i + System.lineSeparator() + calib.camera.dump());
			System.out.println("--DC-- " + i + System.lineSeparator() + calib.distortionCoeffs.dump());
			System.out.println("--SIZE-- " + i + System.lineSeparator() + calib.calibSize.toString());			
		}
	}

	@Test
	public void testMockCalib()
	{
		List<Mat> l = CvTools.loadImages(CALIBFILES, 1);
		// Only the size of the first image in the returned list is used; the mock calibration gets
		// nothing else from the images.
		Size size = l.get(0).size();
		CalibData calib = CalibData.getMockupCalibration(size);
		System.out.println("--K_mock--" + System.lineSeparator() + calib.camera.dump());
		System.out.println("--DC_mock--" + System.lineSeparator() + calib.distortionCoeffs.dump());
		System.out.println("--Size--" + System.lineSeparator() + size.toString());		
	}
}

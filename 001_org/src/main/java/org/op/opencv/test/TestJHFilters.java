/*
 * For each test image, copies the original into the temp folder and loads it again. It then
 * applies the first entry of effects and saves the result, naming the file with the image name,
 * start time and effect name.
 */
package org.op.opencv.test;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.jh.Fairy;
import org.op.opencv.effects.jh.JhEffect;
import org.op.tools.files.FileTools;
import org.opencv.core.Mat;

public class TestJHFilters
{
	static{
		CvLib.loadLibrary();
	}
	
	private static String[] imagePaths = {
		"E:/Dev/_tests/images_undistort/test/05 20131018-0163 Kopie.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0463.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0025.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0180.jpg"
		
	};

	/**
	 * The filters to try; testFilters reads only index 0.
	 */
	private static JhEffect[] effects = { 
		new Fairy()
	};
	
	@Test
	public void testFilters() throws IOException
	{
		for(String path : imagePaths){
			long millis = System.currentTimeMillis();
			
			String filename = FileTools.getFileName(path);

			// Copy orig image to tmp
			try{ 	FileTools.copyFile(new File(path), new File("e:/temp/" + filename)); 		}catch(Exception ignore){};
			
			// Only the first effect is applied
			for(int i=0; i<effects.length; i++) {
				JhEffect effect = effects[i];
				// The image is reloaded from disk for each effect, and the filtered result comes
				// back as a separate Mat.
				Mat src = CvTools.loadImage(path);
				Mat dst = effect.filter(src);
				CvTools.saveImg(dst, "e:/temp/" + filename + "_filtered_" + millis + "_" + effect.getName()  + "_.jpg");
				break;
			}
		}	
	}

}

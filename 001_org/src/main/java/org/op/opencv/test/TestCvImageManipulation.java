/*
 * Manual JUnit checks for effects, blend modes and segmentation masks on fixed local images; each
 * test writes its output to disk for visual inspection. testBlendModePerf times two
 * implementations of the same pipeline, a highlights overlay plus a shadows soft light: one uses
 * Mat-based classes and the other float-array classes. Filters and blends change dst in place, so
 * each step first copies src into dst to start from the unchanged image.
 */
package org.op.opencv.test;

import java.awt.Color;
import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.CvImageBlending;
import org.op.opencv.effects.CvImageEffects;
import org.op.opencv.effects.CvImageSegmentation;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.files.FileTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class TestCvImageManipulation
{
	static{
		// Native OpenCV must be loaded before any Mat is built.
		CvLib.loadLibrary();
	}
	
	/**
	 * Shared inputs for testEffects, testShadowHighlightMask and testBlendModes.
	 */
	private static String[] imagePaths = {
		"E:/Dev/_tests/images_undistort/test/05 20131018-0163 Kopie.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0463.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0025.jpg",
		"E:/Dev/_tests/images_undistort/test/filters/20150817-0180.jpg"
		
	};

	@Test
	public void testBlendModePerf()
	{
		String dir = "E:/Dev/_tests/images_undistort/test/out/";
		String file = "E:/Dev/_tests/images_undistort/test/05 20131018-0163 Kopie.jpg";
			
			
			long millis;
			Mat src = CvTools.loadImage(file);
			// dst has the same size and type as src, so each copyTo below fills it without
			// reallocating.
			Mat dst = new Mat(src.size(), src.type());
			
			CvImageBlending blend = new CvImageBlending();
			CvImageSegmentation seg = new CvImageSegmentation();
			// The same threshold, color and 0.5 strength go to both pipelines, so their outputs
			// and timings can be compared.
			int thold = 120;
			Color color = Color.decode("#bb88dd");
			
			ImageBlending blf = new ImageBlending();			
			ImageSegmentation segf = new ImageSegmentation();
			
			// Each timed iteration also saves a JPEG, so the measured time includes file writing.
			int count = 1;
			millis = System.currentTimeMillis();
			for (int i = 0; i < count; i++) {
				// Resets dst because overlay and softLight changed it in the previous iteration.
				src.copyTo(dst);
				// The Mat pipeline derives its masks from a grey copy, while the float pipeline
				// below passes the color dst straight to its segmentation.
				Mat grey = CvTools.convertColorMode(dst, Imgproc.COLOR_RGB2GRAY);				
				
				Mat highmask = seg.getHighlightsMask(grey, thold);
				Mat shadmask = seg.getShadowsMask(grey, thold);
				
				blend.overlay(dst, color, 0.5, highmask);
				blend.softLight(dst, color, 0.5, shadmask);
				
				// Frees the native memory of the temporary masks and grey image on every iteration
				// instead of waiting for garbage collection.
				highmask.release();
				shadmask.release();
				grey.release();
				
				CvTools.saveImg(dst, dir + "overlay1.jpg");				
			}
			System.out.println("1: " + (System.currentTimeMillis() - millis) + "ms");
			
			millis = System.currentTimeMillis();
			for (int i = 0; i < count; i++) {
				src.copyTo(dst);
				
				float[] highmask1 = segf.getHighlightsMask(dst, thold);
				float[] shadmask1 = segf.getShadowsMask(dst, thold);
				// Same strength as the Mat pipeline, passed as a float.
				blf.overlay(dst, color, null, 0.5f, highmask1);
				blf.softLight(dst, color, null, 0.5f, shadmask1);
				
				CvTools.saveImg(dst, dir + "overlay2.jpg");
			}
			System.out.println("2: " + (System.currentTimeMillis() - millis) + "ms");
		
	}
	
	@Test
	public void testEffects()
	{
		new CvImageEffects();
		
		for(String path : imagePaths){
			long millis = System.currentTimeMillis();
			
			String filename = FileTools.getFileName(path);

			// Copy orig image to tmp
			try{ 	FileTools.copyFile(new File(path), new File("e:/temp/" + filename)); 		}catch(Exception ignore){};

			Mat src = CvTools.loadImage(path);
			Mat dst = new Mat(src.size(), src.type());
			
			// A new EffectsLibrary is built for each image.
			EffectsLibrary library = new EffectsLibrary();
			for(Iterator<String> iter = library.getEffectNames().iterator(); iter.hasNext(); )
			{
				String effect = iter.next();
				// Only the effect named "Velvet" is applied; all other names are skipped.
				if (!effect.equals("Velvet"))
					continue;
				
				// Each effect starts from a fresh copy, because filter changes dst in place.
				src.copyTo(dst);
				library.getEffect(effect).filter(dst);
				// The start time in the file name keeps outputs from separate runs from
				// overwriting each other.
				CvTools.saveImg(dst, "e:/temp/" + filename + "_" + effect + "_" + millis  + "_.jpg");				
			}
		}		
	}
	
	@Test
	public void testShadowHighlightMask()
	{
		
		for(String path : imagePaths){
			String filename = FileTools.getFileName(path);

			Mat src = CvTools.loadImage(path);
			CvImageSegmentation seg = new CvImageSegmentation();
			
			// Highlights use threshold 180 and shadows use 120.
			Mat mask = seg.getHighlightsMask(src, 180);
			// Scaling by 255 maps a mask range of 0 to 1 onto 0 to 255. The 8-bit conversion then
			// saturates and rounds the values, and the mask is expanded to three channels so it
			// saves as a viewable JPEG.
			Core.multiply(mask, new Scalar(255), mask);
			mask.convertTo(mask, CvType.CV_8UC1);
			mask = CvTools.convertColorMode(mask, Imgproc.COLOR_GRAY2RGB);
			CvTools.saveImg(mask, "e:/temp/" + filename + "_" + "highlightmask" + "_.jpg");			

			mask = seg.getShadowsMask(src, 120);
			Core.multiply(mask, new Scalar(255), mask);
			mask.convertTo(mask, CvType.CV_8UC1);
			mask = CvTools.convertColorMode(mask, Imgproc.COLOR_GRAY2RGB);
			CvTools.saveImg(mask, "e:/temp/" + filename + "_" + "shadowsmask" + "_.jpg");			
		}
	}
	
	@Test
	public void testBlendModes()
	{
		CvImageBlending blending = new CvImageBlending();
		
		for(String path : imagePaths){
			long millis = System.currentTimeMillis();
			String filename = FileTools.getFileName(path);
			
			// Copy orig image to tmp
			try{ 	FileTools.copyFile(new File(path), new File("e:/temp/" + filename)); 		}catch(Exception ignore){};

			Mat src = CvTools.loadImage(path);
			Mat dst = new Mat(src.size(), src.type());
	
			src.copyTo(dst);
			blending.colorBurn(dst, dst, 1, null);
			CvTools.saveImg(dst, "e:/temp/blend_" + filename + "_" + millis + "_colorBurn1.jpg");
			
			src.copyTo(dst);
			blending.colorBurn(dst, dst, 0.5, null);
			CvTools.saveImg(dst, "e:/temp/blend_" + filename + "_" + millis + "_colorBurn05.jpg");			
			
		}
	}
}

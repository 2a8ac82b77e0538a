package org.op.opencv.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.video.filter.HistogramStretchCvCoreCompute;
import org.op.video.filter.HistogramStretchJavaCompute;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Colour adjustments, blending, shadow/highlight masks and the older effect set on drawn pictures. */
public class CvImageOpsTest {
	static {
		CvLib.loadLibrary();
	}

	/**
	 * A uniform 4 x 4 picture, so pixel (1, 1) stands for every pixel.
	 */
	private static Mat fill(double b, double g, double r) {
		return new Mat(4, 4, CvType.CV_8UC3, new Scalar(b, g, r));
	}

	private static void assertPixel(Mat m, double... bgr) {
		assertEquals(CvType.CV_8UC3, m.type());
		// The 1.01 tolerance allows one level of rounding.
		assertArrayEquals(bgr, m.get(1, 1), 1.01);
	}

	@Test
	public void testColourAdjustments() {
		CvImageAdjustments adj = new CvImageAdjustments();
		Mat m = fill(50, 100, 200);
		adj.brightnessContrast(m, 10, 2.0);
		// Each channel becomes v * 2 + 10: 110, 210, and 410 saturated to 255.
		assertPixel(m, 110, 210, 255);
		m = fill(10, 100, 240);
		adj.outLevels(m, 25, 220);
		// Channels are clamped into 25..220: 10 rises to 25, 240 falls to 220, 100 stays.
		assertPixel(m, 25, 100, 220);
		m = fill(100, 100, 100);
		adj.colorBalance(m, 10, 0, 0);
		assertPixel(m, 90, 90, 110);
		m = fill(100, 50, 200);
		adj.channelMixBw(m, 0.3, 0.6, 0.1);
		// Weights go to red, green and blue in that order: 0.3 * 200 + 0.6 * 50 + 0.1 * 100 = 100.
		assertPixel(m, 100, 100, 100);
		m = fill(0, 0, 255);
		adj.hue(m, 60); // red -> green (OpenCV hue 0..180)
		assertPixel(m, 0, 255, 0);
		adj.hue(m = fill(0, 0, 255), -60); // red -> blue: round the hue circle below 0
		assertPixel(m, 255, 0, 0);
		m = fill(128, 128, 128);
		adj.saturation(m, 50);
		assertPixel(m, 103, 103, 128);
		m = fill(50, 100, 150);
		adj.levels(m, 50, 100, 150); // min, mid, max
		// 50 maps to 0, 100 to 128 and 150 to 255.
		assertPixel(m, 0, 128, 255);
		// the colour filter's level steps change every channel
		new HistogramStretchJavaCompute().multiply(m = fill(100, 50, 200), 0.5);
		assertPixel(m, 50, 25, 100);
		new HistogramStretchJavaCompute().increment(m, 20);
		assertPixel(m, 70, 45, 120);
		new HistogramStretchCvCoreCompute().adjustLevels(m = fill(10, 100, 240), 50, 128, 200);
		// Below 50 gives 0, above 200 gives 255, and 100, a third of the way through 50..200,
		// gives 85.
		assertPixel(m, 0, 85, 255);
		m = fill(100, 100, 100);
		adj.exposure(m, 1); // gamma 0.8 brightens
		// 255 * (100 / 255)^0.8 is about 121.
		assertPixel(m, 255 * Math.pow(100 / 255.0, 0.8), 255 * Math.pow(100 / 255.0, 0.8), 255 * Math.pow(100 / 255.0, 0.8));
		m = fill(128, 128, 128);
		adj.colorTemp(m, 20, 0); // warmer: more red, less blue
		assertTrue(m.get(1, 1)[2] > 135 && m.get(1, 1)[0] < 120);
		m = new Mat(64, 64, CvType.CV_8UC3, new Scalar(200, 200, 200));
		adj.vignette(m, 1); // the shipped mask: dark corners, the centre as it was
		assertTrue(m.get(0, 0)[0] < 100 && m.get(32, 32)[0] > 190);
	}

	@Test
	public void testBlending() {
		// per-pixel modes (org.*Blend): base BGR 200,100,50 under the colour R0 G128 B255
		ImageBlending ib = new ImageBlending();
		Color c = new Color(0, 128, 255);
		Mat m = fill(200, 100, 50);
		ib.multiply(m, c, null, 1f, null);
		// a * b / 255 per channel: 200 * 255 / 255 = 200, 100 * 128 / 255 = 50, 50 * 0 = 0.
		assertPixel(m, 200, 50, 0);
		ib.screen(m = fill(200, 100, 50), c, null, 1f, null);
		// 255 - (255 - a)(255 - b) / 255: green gives 255 - 155 * 127 / 255, about 177.
		assertPixel(m, 255, 177, 50);
		ib.overlay(m = fill(200, 100, 50), c, null, 1f, null); // dark base: 2ab
		assertPixel(m, 255, 100, 0);
		ib.overlay(m = fill(200, 200, 200), Color.DARK_GRAY, null, 1f, null); // bright base: 1-2(1-a)(1-b)
		// DARK_GRAY is 64: 255 - 2 * 55 * 191 / 255 is about 172.
		assertPixel(m, 172, 172, 172);
		ib.softLight(m = fill(200, 100, 50), c, null, 1f, null);
		assertPixel(m, 243, 100, 9);
		ib.colorBurn(m = fill(200, 100, 50), c, null, 1f, null); // 1 - (1-base)/blend, a blend of 0 gives 0
		assertPixel(m, 200, 0, 0);
		ib.colorBurn(m = fill(255, 255, 255), c, null, 1f, null); // white stays
		assertPixel(m, 255, 255, 255);
		m = fill(128, 128, 128);
		ib.screen(m, null, m, 1f, null); // the image over itself
		// 255 - 127 * 127 / 255 is about 191.
		assertPixel(m, 191, 191, 191);
		// normal at half opacity, masked to the first pixel only
		m = fill(200, 100, 50);
		// One float per pixel, row by row; only pixel (0, 0) gets weight 1.
		float[] mask = new float[16];
		mask[0] = 1;
		ib.normal(m, c, null, 0.5f, mask);
		// Half way to the colour: (200 + 255) / 2, (100 + 128) / 2, (50 + 0) / 2.
		assertArrayEquals(new double[] { 227, 114, 25 }, m.get(0, 0), 1.01);
		assertPixel(m, 200, 100, 50);

		// OpenCV modes
		CvImageBlending cb = new CvImageBlending();
		cb.multiply(m = fill(200, 100, 50), c, 0.5, null);
		// Half of the multiplied result: green (100 + 50) / 2 = 75, red (50 + 0) / 2 = 25.
		assertPixel(m, 200, 75, 25);
		cb.colorBurn(m = fill(200, 100, 50), c, 0.5, null); // half of the burnt 200, 0, 0
		assertPixel(m, 200, 50, 25);
		// overlay through a shadows mask: only the dark left half changes
		m = fill(50, 50, 50);
		// The right half, at 220, lies above the shadow threshold of 120 and gets mask 0.
		m.colRange(2, 4).setTo(new Scalar(220, 220, 220));
		Mat gray = new Mat();
		Imgproc.cvtColor(m, gray, Imgproc.COLOR_BGR2GRAY);
		cb.overlay(m, Color.BLUE, 1, new CvImageSegmentation().getShadowsMask(gray, 120));
		assertTrue(m.get(1, 0)[0] > 70 && m.get(1, 0)[2] < 50);
		assertArrayEquals(new double[] { 220, 220, 220 }, m.get(1, 3), 1.01);
		// hard light: the blend's brightness picks the formula; the result lands in img
		m = fill(200, 200, 200);
		Mat blend = fill(100, 100, 100);
		cb.hardLight(m, blend, 1, null);
		// The blend is below 128, so 2ab / 255 = 2 * 200 * 100 / 255, about 157.
		assertPixel(m, 157, 157, 157);
		// The blend Mat must stay unchanged.
		assertPixel(blend, 100, 100, 100);
	}

	@Test
	public void testShadowHighlightMasks() {
		double[] v = { 0, 50, 100, 205, 255 };
		Mat gray = new Mat(1, 5, CvType.CV_8UC1);
		Mat bgr = new Mat(1, 5, CvType.CV_8UC3);
		for (int i = 0; i < v.length; i++) {
			gray.put(0, i, v[i]);
			bgr.put(0, i, v[i], v[i], v[i]);
		}
		// Not a linear ramp: half way to the threshold gives 0.75, and the threshold itself gives
		// 0.
		float[] shadows = { 1, 0.75f, 0, 0, 0 };
		float[] highlights = { 0, 0, 0, 0.75f, 1 };
		// The Java masks take BGR and return one float per pixel; the OpenCV ones take grey,
		// return CV_32FC1, and must agree.
		assertArrayEquals(shadows, new ImageSegmentation().getShadowsMask(bgr, 100), 0.001f);
		assertArrayEquals(highlights, new ImageSegmentation().getHighlightsMask(bgr, 155), 0.001f);
		Mat s = new CvImageSegmentation().getShadowsMask(gray, 100);
		Mat h = new CvImageSegmentation().getHighlightsMask(gray, 155);
		assertEquals(CvType.CV_32FC1, s.type());
		float[] sv = new float[5], hv = new float[5];
		s.get(0, 0, sv);
		h.get(0, 0, hv);
		assertArrayEquals(shadows, sv, 0.001f);
		assertArrayEquals(highlights, hv, 0.001f);
	}

	@Test
	public void testOlderEffectSet() throws Exception {
		CvImageEffects fx = new CvImageEffects();
		String[] names = { "bw2", "desert", "fairy", "fog", "glow", "infrared", "insta1977", "instaAmaro", "instaBrennan",
				"instaHudson", "instaNashville", "steel", "velvet" };
		for (String name : names) {
			Mat src = new Mat(48, 64, CvType.CV_8UC3, new Scalar(60, 120, 180));
			// Two colours, so effects that work on contrast or edges still change the picture.
			src.rowRange(0, 24).setTo(new Scalar(200, 40, 90));
			Mat m = src.clone();
			// Looked up by name: each entry must stay a public method taking one Mat, or the call
			// fails at run time.
			CvImageEffects.class.getMethod(name, Mat.class).invoke(fx, m);
			assertEquals(name, CvType.CV_8UC3, m.type());
			assertEquals(name, src.size(), m.size());
			// L1 distance over the pixel count: the effect must move each pixel by more than 3
			// levels on average.
			assertTrue(name, Core.norm(src, m, Core.NORM_L1) / src.total() > 3);
		}
	}
}

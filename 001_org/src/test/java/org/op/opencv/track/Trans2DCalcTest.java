package org.op.opencv.track;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Motion between two drawn frames, and the stabilising corrections of a jittery path. */
public class Trans2DCalcTest {
	static {
		CvLib.loadLibrary();
	}

	@Test
	public void testMeasuresShift() {
		Mat prev = new Mat(240, 320, CvType.CV_8UC1, new Scalar(128));
		// A fixed seed draws the same rectangles on every run.
		Random rnd = new Random(1);
		for (int i = 0; i < 40; i++) {
			Point p = new Point(20 + rnd.nextInt(260), 20 + rnd.nextInt(180));
			// Black or white rectangles on grey give corners to track.
			Imgproc.rectangle(prev, p, new Point(p.x + 10 + rnd.nextInt(20), p.y + 10 + rnd.nextInt(20)), new Scalar(rnd.nextInt(2) * 255), -1);
		}
		Mat shift = new Mat(2, 3, CvType.CV_64F);
		// [1 0 7; 0 1 -4] moves the picture 7 px right and 4 px up.
		shift.put(0, 0, 1, 0, 7, 0, 1, -4);
		Mat next = new Mat();
		// A replicated border avoids a new edge strip that would add false features.
		Imgproc.warpAffine(prev, next, shift, prev.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, new Scalar(0));
		// The arguments run next, then prev; the asserted signs match the shift drawn from prev to
		// next.
		Trans2D t = Trans2DCalc.getTrans(next, prev);
		assertEquals(7, t.getX(), 0.5);
		assertEquals(-4, t.getY(), 0.5);
		assertEquals(0, t.getA(), 0.01);
		// nothing to track: no motion
		Mat blank = new Mat(240, 320, CvType.CV_8UC1, new Scalar(128));
		t = Trans2DCalc.getTrans(blank, blank.clone());
		assertEquals(0, t.getX() + t.getY() + t.getA(), 0);
	}

	@Test
	public void testSmoothingCorrections() {
		// jitter with period 3 around a still camera: path 3, 0, 0, 3, 0, 0, ...
		double[] steps = { 3, -3, 0 };
		List<Trans2D> trans = new ArrayList<>();
		for (int i = 0; i < 12; i++)
			trans.add(new Trans2D(steps[i % 3], 0, 0));
		List<Trans2D> corr = new Trans2DListCalc().getSmoothFrameTrans(trans, 1);
		assertEquals(12, corr.size());
		// the first frame is left as it is; inside, path minus correction is the steady mean 1
		assertEquals(3, corr.get(0).getX(), 1e-9);
		double path = 0;
		// path is the running sum through step i; the last frame is not checked.
		for (int i = 0; i < 11; i++) {
			path += steps[i % 3];
			if (i > 0)
				assertEquals("frame " + i, 1, path - corr.get(i).getX(), 1e-9);
		}
	}
}

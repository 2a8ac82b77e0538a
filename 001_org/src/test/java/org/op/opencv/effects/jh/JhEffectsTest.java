/*
 * Runs five JhEffect implementations over one two-coloured picture and checks that each returns a
 * new Mat of the same size and type, leaves its input untouched, and changes the pixels by a clear
 * margin. Fairy and Desert also get a check on the direction in which their channel means move.
 */
package org.op.opencv.effects.jh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** The Java2D effects return a changed copy of a drawn picture. */
public class JhEffectsTest {
	static {
		CvLib.loadLibrary();
	}

	@Test
	public void testJavaEffects() {
		Mat src = new Mat(48, 64, CvType.CV_8UC3, new Scalar(60, 120, 180));
		// The top half gets another colour so the picture is not flat; an effect that only reacts
		// to contrast still has something to change.
		src.rowRange(0, 24).setTo(new Scalar(200, 40, 90));
		Mat copy = src.clone();
		JhEffect[] effects = { new Fairy(), new Glow(), new DarkGreen(), new Darkblue(), new Desert() };
		for (JhEffect e : effects) {
			Mat out = e.filter(src);
			String n = e.getName();
			assertNotSame(n, src, out);
			assertEquals(n, CvType.CV_8UC3, out.type());
			assertEquals(n, src.size(), out.size());
			// The clone was taken before any filter ran, so an L1 distance of exactly 0 proves
			// that no effect wrote into src.
			assertEquals(n, 0, Core.norm(src, copy, Core.NORM_L1), 0);
			// NORM_L1 sums absolute differences over all three channels; dividing by total() (48 ×
			// 64 = 3072 pixels) gives the mean change per pixel, which must exceed 3.
			assertTrue(n, Core.norm(src, out, Core.NORM_L1) / src.total() > 3);
			Scalar before = Core.mean(src), after = Core.mean(out);
			if (e instanceof Fairy) // screen: brighter in every channel
				for (int c = 0; c < 3; c++)
					assertTrue(n, after.val[c] > before.val[c]);
			// Core.mean returns values in BGR order, so val[0] is blue and val[2] is red.
			if (e instanceof Desert) // orange colour burn: blue falls more than red
				assertTrue(n, before.val[0] - after.val[0] > before.val[2] - after.val[2]);
		}
	}
}

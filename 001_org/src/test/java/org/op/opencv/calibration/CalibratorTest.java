package org.op.opencv.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Calibration from chessboard views drawn with a known pinhole camera. */
public class CalibratorTest {
	static {
		// Runs once before any test builds a Mat, since Mat and the other OpenCV calls used here
		// are native.
		CvLib.loadLibrary();
	}

	/**
	 * Known intrinsics: focal length 500 px, principal point at the centre of the 640 x 480 views,
	 * which the asserts compare against.
	 */
	private static final double F = 500, CX = 320, CY = 240;

	/** a view of the board through the camera F, CX, CY, rotated by rx, ry (degrees) at distance z (mm) */
	private static Mat view(Mat board, double rx, double ry, double z) {
		double a = Math.toRadians(rx), b = Math.toRadians(ry);
		Mat rotX = new Mat(3, 3, CvType.CV_64F), rotY = new Mat(3, 3, CvType.CV_64F);
		rotX.put(0, 0, 1, 0, 0, 0, Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a));
		rotY.put(0, 0, Math.cos(b), 0, Math.sin(b), 0, 1, 0, -Math.sin(b), 0, Math.cos(b));
		Mat r = new Mat();
		// r = rotX * rotY, so the Y tilt is applied first and the X tilt after it.
		Core.gemm(rotX, rotY, 1, new Mat(), 0, r);
		// [r1 r2 t], board pixels -> plane mm (0.6 mm per pixel, origin at the board centre)
		Mat rt = new Mat(3, 3, CvType.CV_64F);
		// The board lies in its own Z = 0 plane, so only the first two rotation columns and the
		// translation (0, 0, z) are kept.
		for (int i = 0; i < 3; i++)
			rt.put(i, 0, r.get(i, 0)[0], r.get(i, 1)[0], i == 2 ? z : 0);
		Mat k = new Mat(3, 3, CvType.CV_64F), s = new Mat(3, 3, CvType.CV_64F), h = new Mat(), h2 = new Mat();
		k.put(0, 0, F, 0, CX, 0, F, CY, 0, 0, 1);
		// Board pixel u maps to 0.6u - 0.3 * cols mm; with 480 columns, u = 240 gives 144 - 144 =
		// 0, the centre.
		s.put(0, 0, 0.6, 0, -0.3 * board.cols(), 0, 0.6, -0.3 * board.rows(), 0, 0, 1);
		Core.gemm(k, rt, 1, new Mat(), 0, h);
		// h2 = K * [r1 r2 t] * s maps board pixels straight to image pixels.
		Core.gemm(h, s, 1, new Mat(), 0, h2);
		Mat out = new Mat();
		Imgproc.warpPerspective(board, out, h2, new Size(640, 480), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
		return out;
	}

	@Test
	public void testCalibrateFromChessboards() throws Exception {
		// 10 x 7 squares = 9 x 6 inner corners, 40 px squares, white margin
		Mat board = new Mat(360, 480, CvType.CV_8UC3, new Scalar(255, 255, 255));
		for (int y = 0; y < 7; y++)
			for (int x = 0; x < 10; x++)
				if ((x + y) % 2 == 0)
					Imgproc.rectangle(board, new Point(40 + x * 40, 40 + y * 40), new Point(79 + x * 40, 79 + y * 40), new Scalar(0, 0, 0), -1);
		// The tilts run about different axes, so the views are not parallel to each other.
		double[][] poses = { { 25, 0 }, { -25, 0 }, { 0, 25 }, { 0, -25 }, { 15, 20 } };
		File dir = Files.createTempDirectory("calib").toFile();
		String[] files = new String[poses.length + 1];
		for (int i = 0; i < poses.length; i++) {
			files[i] = new File(dir, "board" + i + ".png").getPath();
			Imgcodecs.imwrite(files[i], view(board, poses[i][0], poses[i][1], 450));
		}
		// a view in which no board is found is left out
		files[poses.length] = new File(dir, "blank.png").getPath();
		Imgcodecs.imwrite(files[poses.length], new Mat(480, 640, CvType.CV_8UC3, new Scalar(255, 255, 255)));
		CalibData c = new Calibrator().calibrate(files);
		assertEquals(new Size(640, 480), c.calibSize);
		// 3 % of F is a 15 px tolerance.
		assertEquals(F, c.camera.get(0, 0)[0], F * 0.03);
		assertEquals(F, c.camera.get(1, 1)[0], F * 0.03);
		assertEquals(CX, c.camera.get(0, 2)[0], 10);
		assertEquals(CY, c.camera.get(1, 2)[0], 10);
		// Only the five board views count; the blank image adds no error entry.
		assertEquals(poses.length, c.reprojErrs.size());
		for (float e : c.reprojErrs)
			assertTrue(String.valueOf(e), e < 1);
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}

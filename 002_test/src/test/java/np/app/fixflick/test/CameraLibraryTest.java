/*
 * Checks the fisheye filter with the shipped GoPro Hero3+ profile. A straight grid is drawn
 * through the profile's camera model, and a bent copy is made by applying its radial distortion
 * polynomial. The job's fisheye filters then run over the bent picture, and the result's dark
 * pixels must cover the straight grid's lines.
 */
package np.app.fixflick.test;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import np.app.fixflick.FxApp;

/** Undistortion with a shipped GoPro profile. */
public class CameraLibraryTest {
	static {
		// The native OpenCV library is loaded before any Mat is made, and the app object is
		// created only if no test has made one in this JVM.
		CvLib.loadLibrary();
		JavaFxApplication.TESTRUN = true;
		if (FxApp.getApp() == null)
			new FxApp(false);
	}

	/** straight grid lines through the camera model of calib (scaled to size); distort bends them */
	private static Mat grid(Size size, CalibData calib, boolean distort) {
		Mat img = new Mat(size, CvType.CV_8UC3, new Scalar(255, 255, 255));
		Mat cam = calib.getScaledCamera(size);
		// Focal lengths fx and fy and principal point cx and cy come from the camera matrix scaled
		// to the picture size.
		double fx = cam.get(0, 0)[0], fy = cam.get(1, 1)[0], cx = cam.get(0, 2)[0], cy = cam.get(1, 2)[0];
		// Indices 0, 1 and 4 hold the radial k1, k2 and k3 in OpenCV's order k1, k2, p1, p2, k3;
		// the tangential terms are left out.
		double k1 = calib.distortionCoeffs.get(0, 0)[0], k2 = calib.distortionCoeffs.get(1, 0)[0], k3 = calib.distortionCoeffs.get(4, 0)[0];
		double hw = size.width / 2, hh = size.height / 2;
		List<MatOfPoint> lines = new ArrayList<>();
		// Direction 0 gives vertical lines, direction 1 horizontal ones, every 40 pixels out from
		// the centre on both sides, so the centre line at 0 is drawn twice.
		for (int dir = 0; dir < 2; dir++)
			for (int l = 0; l <= (dir == 0 ? hw : hh); l += 40)
				for (int sign = -1; sign <= 1; sign += 2) {
					Point[] pts = new Point[101];
					for (int j = 0; j < pts.length; j++) {
						// t runs from -1 to 1 in 101 steps, so each line spans the whole width or
						// height.
						double t = j / 50.0 - 1;
						double u = cx + (dir == 0 ? sign * l : t * hw), v = cy + (dir == 0 ? t * hh : sign * l);
						// Each point is moved along its radius by 1 + k1 r² + k2 r⁴ + k3 r⁶ in
						// normalised coordinates; without distort the factor stays 1 and the line
						// stays straight.
						double x = (u - cx) / fx, y = (v - cy) / fy, r2 = x * x + y * y;
						double f = distort ? 1 + k1 * r2 + k2 * r2 * r2 + k3 * r2 * r2 * r2 : 1;
						pts[j] = new Point(cx + x * f * fx, cy + y * f * fy);
					}
					lines.add(new MatOfPoint(pts));
				}
		Imgproc.polylines(img, lines, false, new Scalar(0, 0, 0), 3);
		// a narrower lens sees the middle of the sensor's view
		return img.submat(new Rect((img.cols() - 640) / 2, (img.rows() - 480) / 2, 640, 480)).clone();
	}

	private static Mat dark(Mat img) {
		Mat gray = new Mat(), mask = new Mat();
		Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
		// Grey values of 128 and below become 255, so the mask marks the dark, drawn pixels.
		Imgproc.threshold(gray, mask, 128, 255, Imgproc.THRESH_BINARY_INV);
		return mask;
	}

	/** pixels of the mask that are dark in img */
	private static int covered(Mat mask, Mat img) {
		Mat both = new Mat();
		Core.bitwise_and(mask, dark(img), both);
		return Core.countNonZero(both);
	}

	@Test
	public void testUndistortStraightensGrid() {
		Camera cam = CameraLibrary.getInstance().getCamera("gopro hero3+", "m");
		// The grid is drawn larger by the profile's coverage, so the 640x480 crop taken from the
		// middle matches what the lens sees.
		Size full = new Size(Math.round(640 / cam.getCoverage()), Math.round(480 / cam.getCoverage()));
		Mat straight = grid(full, cam.getCalibData(), false);
		Mat bent = grid(full, cam.getCalibData(), true);
		Job job = Job.getJobDummy();
		job.getJobParts().jpFisheye.setEnabled(true);
		job.getJobParts().jpFisheye.setCamera(cam);
		Image2Process i2p = new ImageReader().createI2p(job, bent.clone());
		for (IFilter f : job.getJobParts().jpFisheye.getFilters(false)) {
			f.setJob(job);
			f.process(i2p);
		}
		Mat out = i2p.getMat();
		Assert.assertEquals(bent.size(), out.size());
		// the lines of the straight grid are dark in the result, but mostly not in the bent picture
		Mat lines = dark(straight);
		double n = Core.countNonZero(lines);
		// The bent grid covers under 60% of the straight lines, the result over 90%, and the
		// result has under 1.5 times as many dark pixels, so it does not pass by being dark
		// everywhere.
		Assert.assertTrue(covered(lines, bent) < 0.6 * n);
		Assert.assertTrue(covered(lines, out) > 0.9 * n);
		Assert.assertTrue(Core.countNonZero(dark(out)) < 1.5 * n);
	}
}

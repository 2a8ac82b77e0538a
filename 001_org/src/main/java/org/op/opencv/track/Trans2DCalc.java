/*
 * Estimates the motion between two video frames as a Trans2D. getTrans finds corners in the
 * previous frame, tracks them into the next frame with pyramidal Lucas-Kanade flow, keeps only
 * tracked pairs via getGoodMatchesMat, and fits rotation, uniform scale and translation through
 * estimateRigid; each failure on the way yields a zero transform instead of an exception.
 * paintDebugImage draws points and a transform onto a frame and saves it as a numbered image.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;
import org.opencv.video.Video;

public class Trans2DCalc {

	/**
	 * Keeps the pairs whose status byte is positive, so both lists stay index-aligned; index 0 of
	 * the result holds the previous points and index 1 the next points, each as a Point2f Mat.
	 */
	public static Mat[] getGoodMatchesMat(final MatOfByte status, final MatOfPoint2f prevPoints, final MatOfPoint2f nextPoints) {
		List<Point> pp = new ArrayList<>(); // prev point
		List<Point> pn = new ArrayList<>(); // next point

		Point[] poi_pp = prevPoints.toArray();
		Point[] poi_pn = nextPoints.toArray();
		byte[] ba = status.toArray();
		for (int i = 0; i < ba.length; i++) {
			// Since some flow vectors may find nothing
			if (ba[i] > 0) {
				pp.add(poi_pp[i]);
				pn.add(poi_pn[i]);
			}
		}

		Mat goodPointsPrev = Converters.vector_Point2f_to_Mat(pp);
		Mat goodPointsNext = Converters.vector_Point2f_to_Mat(pn);

		return new Mat[] {
				goodPointsPrev,
				goodPointsNext
		};
	}

	/**
	 * Calculates the affine transformation of the next input frame relative to the
	 * previous current frame, optical flow analysis of a pair of frames.
	 *
	 * @param nextFrame Next frame.
	 * @param prevFrame Previous frame.
	 */
	public static Trans2D getTrans(Mat nextFrame, Mat prevFrame) {

		MatOfPoint corners = new MatOfPoint();
		MatOfPoint2f nextPoints = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();
		MatOfPoint2f prevPoints;

		try {
			int maxCorners = 200;
			double qualityLevel = 0.01;
			double minDistance = 30;
			// Up to 200 corners at least 30 pixels apart, each with quality at least 1% of the
			// strongest corner.
			Imgproc.goodFeaturesToTrack(prevFrame, corners, maxCorners, qualityLevel, minDistance);

			prevPoints = CvTools.getPoint2f(corners);

			TermCriteria criteria = new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 20, 0.03);

			Video.calcOpticalFlowPyrLK(
					prevFrame, nextFrame,
					prevPoints, nextPoints,
					status, err,
					new Size(30, 30), // winSize
					5, // maxLevel
					criteria, // criteria
					0, // flags
					0.001 // minEigThreshold
			);
		} catch (Exception e) {
			return new Trans2D(0, 0, 0);
		}// try/catch

		Mat[] goodMatches = getGoodMatchesMat(status, prevPoints, nextPoints);
		Mat transM = estimateRigid(goodMatches[0], goodMatches[1]);
		// An empty fit has no element at (0, 0), so get returns null; both this and a null Mat
		// mean no motion.
		if ((transM == null) || (transM.get(0, 0) == null)) {
			return new Trans2D(0, 0, 0);
		}

		try {
			// Translation
			double dx = transM.get(0, 2)[0];
			// estimateAffinePartial2D returns [s·cos, -s·sin, tx; s·sin, s·cos, ty], so the angle
			// is atan2 of the first column and the scale is the length of the first row, carrying
			// the sign of m00.
			double dy = transM.get(1, 2)[0];

			// Angle in Radians
			double angleRad = Math.atan2(transM.get(1, 0)[0], transM.get(0, 0)[0]);

		    // Scaling
			double scaleX = Math.signum(transM.get(0, 0)[0]) * Math.sqrt(Math.pow(transM.get(0, 0)[0], 2) + Math.pow(transM.get(0, 1)[0], 2));

			// Relate the translation vector from old frame's center instead of (0, 0).
		    dx += (scaleX - 1) * nextFrame.width()  / 2.;
		    // Shifts the translation by (s - 1) times half the frame size: s = 1.02 with width 640
		    // adds 0.02 × 320 = 6.4 to dx. The scale itself is not kept in the result.
		    dy += (scaleX - 1) * nextFrame.height() / 2.;

		    return new Trans2D(dx, dy, angleRad);

		} catch (Exception e) {
			return new Trans2D(0, 0, 0);
		} finally {

			try {
				corners.release();
				nextPoints.release();
				status.release();
				err.release();
				prevPoints.release();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Null or empty inputs and exceptions from the fit are logged and give null, which getTrans
	 * treats as no motion.
	 */
	private static Mat estimateRigid(Mat points1, Mat points2) {
		if ((points1 == null) || (points1.width() <= 0) || (points1.height() <= 0)
				|| (points2 == null) || (points2.width() <= 0) || (points2.height() <= 0)) {
			JavaApplication.log("No trackable points for estimateRigidTransform()");
			return null;
		}

		try {
			Mat m = Calib3d.estimateAffinePartial2D(points1, points2);
			return m;
		} catch (Exception e) {
			JavaApplication.log(e.getMessage() + ": "
					+ String.valueOf(points1) + ", " + String.valueOf(points2)
					+ StringTools.toStringWithStackTrace(e)
			);
			return null;
		}
	}

	private static int imCnt = 0;
	/**
	 * Draws a line from each previous point to its next point and a radius-5 circle at the next
	 * point, up to the shorter list, prints transM at (20, 20) and saves the image; imCnt numbers
	 * the files and advances after each write.
	 */
	public static void paintDebugImage(Mat inputFrame, Trans2D transM, Mat prevPoints, Mat nextPoints) {

		Scalar color = new Scalar(0);
		for (int i = 0; i < prevPoints.rows()
				&& i < nextPoints.rows(); i++) {
			Point pp = new Point(prevPoints.get(i, 0));
			Point pn = new Point(nextPoints.get(i, 0));

			Imgproc.line(inputFrame, pp, pn, color);
			Imgproc.circle(inputFrame, pn, 5, color);
		}

		Point txtp = new Point(20, 20);
		// font HERSHEY_DUPLEX, HERSHEY_COMPLEX, HERSHEY_TRIPLEX, HERSHEY_COMPLEX_SMALL, HERSHEY_SIMPLEX, HERSHEY_SCRIPT_SIMPLEX, HERSHEY_SCRIPT_COMPLEX, FONT_ITALIC
		int font = Imgproc.FONT_HERSHEY_PLAIN;
		double fontScale = 1.0;
		Imgproc.putText(inputFrame, transM.toString(), txtp, font, fontScale, color);

		Imgcodecs.imwrite("e:/temp/_shake/img_" + StringTools.toString(imCnt, 4) + ".jpg", inputFrame);
		imCnt++;
	}

}

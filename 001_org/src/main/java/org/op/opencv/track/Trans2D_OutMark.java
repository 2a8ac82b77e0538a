/*
 * Combined form of the frame-motion estimate and its value type, marked deprecated. The static
 * getTrans runs the same corner detection, Lucas-Kanade tracking and partial affine fit as
 * Trans2DCalc, but also draws the tracked points grouped by frame quadrant and two lines of
 * transform text into nextPlot, and rounds the centre-adjusted translation. The instance part
 * holds x, y and angle with the same clamping, matrix and derivation methods as Trans2D.
 */
package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;
import org.opencv.video.Video;

/**
 * prevToCur transformation<br>
 *
 * Transform object consisting of x, y and angle
 * It represents change between two frames i.e. previous current frame and next frame
 */
@Deprecated
public class Trans2D_OutMark {


	/**
	 * Same filtering as Trans2DCalc.getGoodMatchesMat: keeps index-aligned pairs whose status byte
	 * is positive.
	 */
	public static Mat[] getGoodMatchesMat(MatOfByte status, MatOfPoint2f prevPoints, MatOfPoint2f nextPoints) {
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
	 * Sorts matched pairs by where the previous point lies relative to the frame centre, with
	 * image y growing downward: 0 right-upper, 1 right-lower, 2 left-lower, 3 left-upper; points
	 * on a centre line count as right or lower. Each group gets Mats as large as the whole input,
	 * fills them from row 0 with szQuadrant as its row counter, and is cut to the filled rows at
	 * the end. In a 640x480 frame the point (100, 300) has x < 320 and y >= 240, so it goes to
	 * quadrant 2.
	 */
	private static Mat[][] splitByQuadrant(Mat prevMat, Mat nextMat, Size size) {
		Mat[][] res = new Mat[4][2];
		int[] szQuadrant = new int[] {0,0,0,0}; // Initial length
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 2; j++) {
				res[i][j] = new Mat(prevMat.size(), prevMat.type());
			}
		}

		for (int i = 0; i < prevMat.rows(); i++) {
			double x = prevMat.get(i, 0)[0];
			double y = prevMat.get(i, 0)[1];
			int quadrant;
			if (x < size.width / 2) {
				if (y < size.height / 2) {
					quadrant = 3;
				} else {
					quadrant = 2;
				}
			} else {
				if (y < size.height / 2) {
					quadrant = 0;
				} else {
					quadrant = 1;
				}
			}

			res[quadrant][0].put(szQuadrant[quadrant], 0, prevMat.get(i, 0));
			res[quadrant][1].put(szQuadrant[quadrant], 0, nextMat.get(i, 0));
			szQuadrant[quadrant]++;
		}

		for (int i = 0; i < 4; i++) {
			// Cut to the number of points in the quadrant
			res[i][0] = res[i][0].rowRange(0, szQuadrant[i]);
			res[i][1] = res[i][1].rowRange(0, szQuadrant[i]);
		}

		return res;
	}

	private static int callCount = 0;

	/**
	 * Calculates the affine transformation of the next input frame relative to the
	 * previous current frame, optical flow analysis of a pair of frames.
	 *
	 * @param nextFrame next frame
	 * @param prevFrame previous frame
	 * @param nextPlot receives a copy of the next frame with the tracked points drawn in
	 * @param prevPlot receives a copy of the previous frame
	 */
	public static Trans2D_OutMark getTrans(Mat nextFrame, Mat prevFrame, Mat nextPlot, Mat prevPlot) {

		MatOfPoint corrners = new MatOfPoint();
		MatOfPoint2f nextPointsOfInterche = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();

		// Both plots are filled before any detection, so they hold the frames even when the method
		// returns early.
		nextFrame.copyTo(nextPlot);
		prevFrame.copyTo(prevPlot);

		int maxCorners = 200;
		double qualityLevel = 0.01;
		double minDistance = 30;
		// Same corner and flow parameters as Trans2DCalc.getTrans.
		Imgproc.goodFeaturesToTrack(prevFrame, corrners, maxCorners, qualityLevel, minDistance);

		MatOfPoint2f prevPoints = CvTools.getPoint2f(corrners);

		TermCriteria criteria = new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 20, 0.03);

		// Calculates an optical flow for a sparse feature set using the iterative Lucas-Kanade method with pyramids.
		try {

			Video.calcOpticalFlowPyrLK(
					prevFrame, nextFrame,
					prevPoints, nextPointsOfInterche,
					status, err,
					new Size(30, 30), // winSize
					5, // maxLevel
					criteria, // criteria
					0, // flags
					0.001 // minEigThreshold
			);
		} catch (Exception e) {
			return new Trans2D_OutMark(0, 0, 0);
		}

		callCount++;

		Mat[] goodMatches = getGoodMatchesMat(status, prevPoints, nextPointsOfInterche);

		Mat transM = Calib3d.estimateAffinePartial2D(goodMatches[0], goodMatches[1]);

		// An empty fit has no element at (0, 0), so get returns null and no motion is reported.
		if (transM.get(0, 0) == null) {
			return new Trans2D_OutMark(0, 0, 0);
		}

		Mat[][] group = splitByQuadrant(goodMatches[0], goodMatches[1], nextFrame.size());

		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < group[j][0].rows()
		    		&& i < group[j][1].rows(); i++) {
				Point p1 = new Point(group[j][0].get(i, 0)[0],group[j][0].get(i, 0)[1]);
				Point p2 = new Point(group[j][1].get(i, 0)[0],group[j][1].get(i, 0)[1]);

				// Circle radius grows with the quadrant, as (j + 1) << 2 gives 4, 8, 12 and 16;
				// next points are drawn at intensity 60, previous points and the connecting line
				// at 160.
				Imgproc.circle(nextPlot, p2, (j + 1) << 2, new Scalar(60.0));
				Imgproc.circle(nextPlot, p1, (j + 1) << 2, new Scalar(160.0));

		        Imgproc.line(nextPlot, p1, p2, new Scalar(160.0));
			}

		}

		try {
			// Extract translation
			double dx = transM.get(0, 2)[0];
			double dy = transM.get(1, 2)[0];

			// Extract rotation angle
			double da = Math.atan2(transM.get(1, 0)[0], transM.get(0, 0)[0]);

		    //Scaling
		    double sx = Math.signum(transM.get(0, 0)[0]) * Math.sqrt(Math.pow(transM.get(0, 0)[0], 2) + Math.pow(transM.get(0, 1)[0], 2));

		    Trans2D_OutMark curTrans2D = new Trans2D_OutMark(dx, dy, da);

		    // The first text line at y = 20 shows the raw fit with its scale and scaled width and
		    // height; the second at y = 40 shows the result after centre adjustment.
		    Imgproc.putText(nextPlot, "full: " + curTrans2D.toString() + ", scale=" + StringTools.toString(sx, 2) + ", sw=" + StringTools.toString(sx * nextFrame.width(), 2) + ", sh=" + StringTools.toString(sx * nextFrame.height(), 2), new Point(20.0, 20.0), Imgproc.FONT_HERSHEY_SIMPLEX, 0.35, new Scalar(0));

			// Same centre shift as Trans2DCalc: s = 0.98 with width 640 subtracts 0.02 × 320 = 6.4
			// from dx.
			dx += ((sx - 1) * nextFrame.width()  / 2.); //  Relate the translation vector from old frame's center instead of (0, 0).
			dy += ((sx - 1) * nextFrame.height() / 2.);

			// Unlike Trans2DCalc, the translation is rounded to whole pixels while the angle is
			// kept as computed.
			Trans2D_OutMark frameTransForm = new Trans2D_OutMark(Math.round(dx), Math.round(dy), da);

			Imgproc.putText(nextPlot, "full2: " + frameTransForm.toString() + ", scale=" + StringTools.toString(sx, 2) + ", sw=" + StringTools.toString(sx * nextFrame.width(), 2) + ", sh=" + StringTools.toString(sx * nextFrame.height(), 2), new Point(20.0, 40.0), Imgproc.FONT_HERSHEY_SIMPLEX, 0.35, new Scalar(0));

			return frameTransForm;

		} catch (Exception e) {
			return new Trans2D_OutMark(0, 0, 0);
		}

	}

	private final double x;
	private final double y;
	private final double angle;

	public Trans2D_OutMark(double x, double y, double angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}

	/**
	 * A null limit keeps the values as given; otherwise each component is clamped on its own
	 * against the limit's matching component.
	 */
	public Trans2D_OutMark(double x, double y, double angle, Trans2D_OutMark maxAbsTrans) {
		if (maxAbsTrans != null) {
			this.x = clamp(x, maxAbsTrans.getX());
			this.y = clamp(y, maxAbsTrans.getY());
			this.angle = clamp(angle, maxAbsTrans.getA());
		} else {
			this.x = x;
			this.y = y;
			this.angle = angle;
		}
	}

	public Trans2D_OutMark(Trans2D_OutMark trans, Trans2D_OutMark maxAbsTrans) {
		if (maxAbsTrans != null) {
			this.x = clamp(trans.getX(), maxAbsTrans.getX());
			this.y = clamp(trans.getY(), maxAbsTrans.getY());
			this.angle = clamp(trans.getA(), maxAbsTrans.getA());
		} else {
			this.x = trans.getX();
			this.y = trans.getY();
			this.angle = trans.getA();
		}
	}

	/**
	 * Limits value to [-|max|, |max|] and ignores the sign of max: clamp(-7, 5) gives -5 and
	 * clamp(7, -5) gives 5.
	 */
	private static double clamp(double value, double max) {
		double absMax = Math.abs(max);
		if ((value > 0) && (value > absMax)) {
			return absMax;
		}
		if ((value < 0) && (value < -absMax)) {
			return -absMax;
		}
		return value;
	}

	public double getA() {
		return angle;
	}

	/**
	 * Here a and b are the cosine and sine of angle, laid out as in Trans2D.getMat.
	 */
	public Mat getMat() {
		double a = Math.cos(angle);
		double b = Math.sin(angle);

		// m = [ cos, -sin, x ]
		//     [ sin, cos , y ]
		Mat mat = new Mat(2, 3, CvType.CV_64F);
		mat.put(0, 0, a);
		mat.put(0, 1, -b);
		mat.put(1, 0, b);
		mat.put(1, 1, a);
		mat.put(0, 2, x);
		mat.put(1, 2, y);
		return mat;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Negates each of x, y and angle separately.
	 */
	public Trans2D_OutMark inv() {
		return new Trans2D_OutMark(-getX(), -getY(), -getA());
	}

	public Trans2D_OutMark rot() {
		return new Trans2D_OutMark(0, 0, getA());
	}

	@Override
	public String toString() {
		return "Transformation2D: X=" + StringTools.toString(x, 3)
				+ ", Y=" + StringTools.toString(y, 3)
				+ ", A=" + StringTools.toString(angle, 3);
	}

	public Trans2D_OutMark trans() {
		return new Trans2D_OutMark(getX(), getY(), 0.);
	}

}

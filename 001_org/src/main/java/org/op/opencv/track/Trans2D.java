/*
 * Immutable 2D motion made of a translation (x, y) and an angle in radians. The limit constructors
 * clamp each component on its own, getMat builds an OpenCV 2x3 affine matrix, and inv, rot and
 * trans derive new instances without changing this one.
 */
package org.op.opencv.track;

import java.io.Serializable;

import org.op.tools.misc.StringTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Trans2D implements Serializable {

	private static final long serialVersionUID = 2424710312807258309L;
	private final double x;
	private final double y;
	// rotation angle in radians
	private final double a;

	public Trans2D(double x, double y, double angle) {
		this.x = x;
		this.y = y;
		this.a = angle;
	}

	/**
	 * A null maxAbsTrans keeps the values as given; otherwise each component is clamped separately
	 * against the same component of the limit.
	 */
	public Trans2D(double x, double y, double angle, Trans2D maxAbsTrans) {
		if (maxAbsTrans != null) {
			this.x = clamp(x, maxAbsTrans.getX());
			this.y = clamp(y, maxAbsTrans.getY());
			this.a = clamp(angle, maxAbsTrans.getA());
		} else {
			this.x = x;
			this.y = y;
			this.a = angle;
		}
	}

	public Trans2D(Trans2D trans, Trans2D maxAbsTrans) {
		if (maxAbsTrans != null) {
			this.x = clamp(trans.getX(), maxAbsTrans.getX());
			this.y = clamp(trans.getY(), maxAbsTrans.getY());
			this.a = clamp(trans.getA(), maxAbsTrans.getA());
		} else {
			this.x = trans.getX();
			this.y = trans.getY();
			this.a = trans.getA();
		}
	}

	/**
	 * Limits value to [-|max|, |max|] and ignores the sign of max: clamp(7, -5) gives 5, clamp(-7,
	 * 5) gives -5, and clamp(3, 5) gives 3.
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
		return a;
	}

	public Mat getMat() {
		double cos = Math.cos(a);
		double sin = Math.sin(a);

		// m = [ cos, -sin, x ]
		//     [ sin, cos , y ]
		Mat mat = new Mat(2, 3, CvType.CV_64F);
		mat.put(0, 0, cos);
		mat.put(0, 1, -sin);
		mat.put(1, 0, sin);
		mat.put(1, 1, cos);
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
	public Trans2D inv() {
		return new Trans2D(-getX(), -getY(), -getA());
	}

	public Trans2D rot() {
		return new Trans2D(0, 0, getA());
	}

	@Override
	public String toString() {
		return "Transformation2D: X=" + StringTools.toString(x, 3)
				+ ", Y=" + StringTools.toString(y, 3)
				+ ", A=" + StringTools.toString(a, 3);
	}

	public Trans2D trans() {
		return new Trans2D(getX(), getY(), 0.);
	}

}

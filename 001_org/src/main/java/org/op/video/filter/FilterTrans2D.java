/*
 * Shared geometry for filters that shift or rotate frames. calcRect finds a crop rectangle that
 * stays clear of the empty areas a rotation and translation leave. fixAspectRatio trims a
 * rectangle, centred, to a given width-to-height ratio. FilterRotate and FilterShake call calcRect
 * with fixRatio true.
 */
package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.track.Trans2D;

public abstract class FilterTrans2D implements IFilter {
    public Rectangle calcRect(double originalWidth, double originalHeight, Trans2D t1, boolean fixRatio){
        Rectangle r = new Rectangle(0, 0, 0, 0);
        if (fixRatio) {
            // The radian angle is reduced to degrees in [0,180). For example, -30 degrees gives
            // (-30+360)%180 = 150, which is mirrored to 30 further down.
            double rot1 = t1.getA() * 180 / Math.PI;
            rot1 %= 180;
            if (rot1 < 0) rot1 = (rot1 + 360) % 180;
            if (rot1 == 0 || rot1 == 180 ){
                r = new Rectangle(0, 0, (int)originalWidth, (int)originalHeight);
            } else if (rot1 == 90){
                double ratio = originalWidth / originalHeight;
                if (originalHeight < originalWidth) {
                    r = new Rectangle(0, 0, (int)originalHeight, (int)(originalHeight / ratio));
                } else {
                    r = new Rectangle(0, 0, (int)(ratio * originalWidth), (int)originalWidth);
                }
            } else {
                if (rot1 > 90) {
                    rot1 = 90 - (rot1 - 90);
                }

                double h = originalHeight;
                double w = originalWidth;
                double rad = Math.toRadians(rot1);
                double sinA = Math.sin(rad);
                double cosA = Math.cos(rad);
                double tanA = Math.tan(rad);

                double hSin = sinA * h;
                // A and C are the width and height of the rotated frame's bounding box, and their
                // halves give its centre.
                double A = cosA * w + hSin;
                double wSin = sinA * w;
                double B = A - hSin;
                double C = wSin + cosA * h;

                double centerX = A / 2;
                double centerY = C / 2;

                double T = Math.atan(h/w);
                double U = Math.atan(w/h);

                double tanT = Math.tan(T);
                double tanU = Math.tan(U);

                double AmYW = centerY / tanT + centerX;
                double BmYH = centerY * tanT + centerX;

                //line of the rotated edge: y = slope * x + offset
                double slope = wSin / B;
                double offset = tanA * -hSin;

                // Two lines through the box centre, with slopes -h/w and -w/h, are intersected
                // with the rotated edge line. Each hit point gives a candidate rectangle symmetric
                // about the centre, and the one with the larger half-width is kept.
                double Sx0 = (tanT * AmYW - offset) / (slope - -h / w);
                double Sy0 = slope * Sx0 + offset;
                double Sx1 = (tanU * BmYH - offset) / (slope - -w / h);
                double Sy1 = slope * Sx1 + offset;

                double distX0 = Math.abs(centerX - Sx0);
                double distY0 = Math.abs(centerY - Sy0);
                double distX1 = Math.abs(centerX - Sx1);
                double distY1 = Math.abs(centerY - Sy1);

                Rectangle r0 = new Rectangle((int) Math.round(centerX-distX0), (int) Math.round(centerY-distY0), (int) Math.round(2*distX0), (int) Math.round(2*distY0));
                Rectangle r1 = new Rectangle((int) Math.round(centerX-distX1), (int) Math.round(centerY-distY1), (int) Math.round(2*distX1), (int) Math.round(2*distY1));
                r = (distX0>distX1)? r0:r1;
            }
        } else {
            double rot = t1.getA();

            boolean landscape = originalWidth >= originalHeight;
            double w = Math.max(originalWidth, originalHeight);
            double h = Math.min(originalWidth, originalHeight);

            double x = 0;
            double y = 0;
            double a = Math.abs(Math.sin(rot));
            double b = Math.abs(Math.cos(rot));
            // This is the known closed form for the largest axis-aligned rectangle inside the
            // rotated frame. The first case applies when the short side is at most 2·sin·cos times
            // the long side; otherwise both sides constrain the rectangle.
            if (h <= 2 * a * b * w) {
                if (landscape) {
                    x = h / (2 * a);
                    y = h / (2 * b);
                } else {
                    x = h / (2 * b);
                    y = h / (2 * a);
                }
            } else {
                double f = (b * b - a * a);
                x = (originalWidth * b - originalHeight * a) / f;
                y = (originalHeight * b - originalWidth * a) / f;
            }
            r = new Rectangle(0, 0, (int) Math.round(x), (int) Math.round(y));
        }

    	// Translation widens the margin on the side it moves toward, and the larger margin is used
    	// on both sides to keep the rectangle centred. For example, width 1920, r.width 1800 and x
    	// shift 20 give minX=80 and a final width of 1760.
    	double minX = Math.max(0, t1.getX())+(originalWidth-r.width)/2;
    	double maxX = Math.max(0,-t1.getX())+(originalWidth-r.width)/2;
    	double minY = Math.max(0, t1.getY())+(originalHeight-r.height)/2;
    	double maxY = Math.max(0,-t1.getY())+(originalHeight-r.height)/2;
    	
    	double lb = 5.0;
    	minX = Math.max( minX, maxX);
    	minY = Math.max( minY, maxY);
    	// Margins are capped at half the frame minus 5, so on a 1920-wide frame the width never
    	// drops below 10.
    	minX = Math.min( minX, originalWidth/2.-lb);
    	minY = Math.min( minY, originalHeight/2.-lb);
    	r = new Rectangle((int)Math.round(minX), (int)Math.round(minY), (int)(originalWidth-Math.round(2*minX)), (int)(originalHeight-Math.round(2*minY)));

        if (fixRatio) r = fixAspectRatio(originalWidth, originalHeight, r);

    	return r;
    }

	/**
	 * Shrinks whichever side is too long for the w:h ratio and keeps the rectangle centred on that
	 * axis. For example, a 1000x1000 rectangle at 0,0 with a 16:9 target becomes 1000x563 at
	 * y=219.
	 */
	protected Rectangle fixAspectRatio(double w, double h, Rectangle r) {
		double width = r.width;
		double height = r.height;
		double x = r.x;
		double y = r.y;

		//crop rect to new aspect ratio
		double aspectRectR = width / height;
		double aspectR = w / h;
		if (aspectRectR > aspectR) {
		    width = height * aspectR;
		    x = x + (r.width - width) / 2;
		} else if (aspectRectR < aspectR) {
		    height = width / aspectR;
		    y = y + (r.height - height) / 2;
		}
		r = new Rectangle((int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height));
		return r;
	}
}

/*
 * Describes the calibration chessboard, 9 by 6 inner corners with 24 mm squares, and builds its
 * corner grid in millimetres, either as 2D points or as planar 3D points for the solver.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.utils.Converters;

/**
 * calibration grid parameters
 */

public class CalibSettingsDefault
{
    public final static int BOARD_W = 9;
    public final static int BOARD_H = 6;
    public final static int BOARD_SQUARESIZE_MM = 24;
    /**
     * Width 6 and height 9, in the order handed to the corner detector; the detected corner order
     * must match the grid built below.
     */
    public final static Size BOARD_SIZE = new Size(BOARD_H, BOARD_W);

    public static MatOfPoint2f getCorners2f()
    {
        List<Point> obj = new ArrayList<Point>();
        // The outer loop runs along BOARD_W, so point k sits at i = k / 6, j = k % 6; k = 7 gives
        // (24, 24), and there are 54 points in all.
        for(int i=0;i<BOARD_W;i++)
        {
            for(int j=0;j<BOARD_H;j++)
            {
                obj.add(new Point(i*BOARD_SQUARESIZE_MM, j*BOARD_SQUARESIZE_MM));
            }
        }

        Mat objMat = Converters.vector_Point2f_to_Mat(obj);
        return new MatOfPoint2f(objMat);
    }


    public static MatOfPoint3f getCorners3f()
    {
        List<Point3> obj = new ArrayList<Point3>();
        for(int i=0;i<BOARD_W;i++)
        {
            for(int j=0;j<BOARD_H;j++)
            {
                // z is 0 because the board is flat, placing all corners in one plane.
                obj.add(new Point3(i*BOARD_SQUARESIZE_MM, j*BOARD_SQUARESIZE_MM, 0));
            }
        }

        Mat objMat = Converters.vector_Point3f_to_Mat(obj);
        return new MatOfPoint3f(objMat);
    }
}

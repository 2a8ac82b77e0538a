/*
 * Calibrates a camera from chessboard photos. Each public calibrate takes or loads images,
 * findCorners detects and refines the inner corners of each, and calibrateFromCorners drops failed
 * views, pairs every remaining one with the same board grid, runs OpenCV calibration and measures
 * per-view reprojection error. When no view is usable or the solved values are not finite, the
 * result falls back to the size-based guess from CalibData.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Performs calibration of a camera by chessboard pictures.
 */
public class Calibrator
{
    /**
     * Uses done findings to calculate final calibration.
     * projectPoints()
     * calibrateCamera()
     */
    private static CalibData calibrateFromCorners(List<Mat> cornersList, Size imageSize)
    {
        List<Mat> rvecs = new ArrayList<Mat>();
        List<Mat> tvecs = new ArrayList<Mat>();
        Mat cameraMatrix = Mat.eye(3, 3, CvType.CV_64F);
        cameraMatrix.get(0, 0)[0] = 1.0;
        Mat distCoeffs = Mat.zeros(8, 1, CvType.CV_64F);

        List<Mat> localObjectPoints = new ArrayList<Mat>();

        // findCorners returns an empty matrix when no board is found; such views are removed here
        // so the object and image point lists stay the same length.
        cornersList.removeIf(Mat::empty);
        if (cornersList.isEmpty())
            return CalibData.getMockupCalibration(imageSize);
        // Every view shares the same flat 3D grid, since the physical board never changes.
        for (int j = 0; j < cornersList.size(); j++)
        {
            localObjectPoints.add(CalibSettingsDefault.getCorners3f());
        }

        Calib3d.calibrateCamera(localObjectPoints, cornersList, imageSize, cameraMatrix, distCoeffs, rvecs, tvecs);

        // checkRange is false if any element is NaN or infinite, which selects the fallback below.
        boolean ok = Core.checkRange(cameraMatrix) && Core.checkRange(distCoeffs);

        List<Float> reprojErrs = new ArrayList<Float>();
        // Fills reprojErrs in the same order as cornersList after empty views were removed.
        computeReprojectionError(localObjectPoints, cornersList, rvecs, tvecs, cameraMatrix, distCoeffs, reprojErrs);

        CalibData result;
        if (ok)
        {
            result = new CalibData(cameraMatrix, distCoeffs, rvecs, tvecs, reprojErrs, imageSize);
        }
        else
        {
            result = CalibData.getMockupCalibration(imageSize);
        }

        return result;
    }


    public CalibData calibrate(Mat img)
    {
        List<Mat> cornersList = new ArrayList<Mat>();
        // A single image counts as one view; if its board is not found the result is the fallback.
        cornersList.add(findCorners(img));
        return calibrateFromCorners(cornersList, img.size());
    }


    public CalibData calibrate(String filepath)
    {
        return calibrate(new String[]{filepath});
    }


    public CalibData calibrate(String[] filepathsArray)
    {
        // Images load in colour because findCorners converts from BGR to gray.
        List<Mat> images = CvTools.loadImages(filepathsArray, org.opencv.imgcodecs.Imgcodecs.IMREAD_COLOR);

        List<Mat> cornersList = new ArrayList<>();
        for (int i = 0; i < images.size(); i++)
            cornersList.add(findCorners(images.get(i)));

        // The first image's size is used for all views, so all photos are expected to share one
        // resolution.
        return calibrateFromCorners(cornersList, images.get(0).size());
    }

    /**
     * Fills reprojErrs with the RMS reprojection error of each view and returns the overall RMS error.
     */
    private static double computeReprojectionError(List<Mat> localObjectPoints, List<Mat> cornersList, List<Mat> rvecs, List<Mat> tvecs, Mat cameraMatrix, Mat distCoeffs, List<Float> reprojErrs)
    {
        MatOfPoint2f cornersProjected = new MatOfPoint2f();
        double totalErr = 0.0;
        int totalPoints = 0;

        for (int i = 0; i < localObjectPoints.size(); i++)
        {
            Calib3d.projectPoints((MatOfPoint3f) localObjectPoints.get(i), rvecs.get(i), tvecs.get(i), cameraMatrix, new MatOfDouble(distCoeffs), cornersProjected);
            double err = Core.norm(cornersList.get(i), cornersProjected, Core.NORM_L2);
            // n is the point count of the view, 54 for the default board.
            int n = (int) (localObjectPoints.get(i).size().height * localObjectPoints.get(i).size().width);
            // The L2 norm is the square root of the summed squared distances, so err*err/n is the
            // mean squared distance; with err = 5.4 and n = 54 the view's RMS is sqrt(0.54), about
            // 0.73 pixels.
            reprojErrs.add((float) Math.sqrt(err * err / n));
            totalErr += err * err;
            totalPoints += n;
        }

        // Pools all squared distances before the root, giving RMS over every point rather than a
        // mean of the per-view values.
        double totalAvgErr2 = Math.sqrt(totalErr / totalPoints);

        return totalAvgErr2;
    }


    private static MatOfPoint2f findCorners(Mat img)
    {
        MatOfPoint2f corners = new MatOfPoint2f();
        // The fast check rejects images without a board early; a miss returns an empty matrix that
        // calibrateFromCorners filters out.
        if (!Calib3d.findChessboardCorners(img, CalibSettingsDefault.BOARD_SIZE, corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH + Calib3d.CALIB_CB_NORMALIZE_IMAGE + Calib3d.CALIB_CB_FAST_CHECK))
            return new MatOfPoint2f();
        Mat gray = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2GRAY);
        // Refines corners to sub-pixel accuracy in a 23x23 window (half size 11) with no excluded
        // centre zone, stopping after 30 iterations or when a corner moves less than 0.1.
        Imgproc.cornerSubPix(gray, corners, new Size(11, 11), new Size(-1, -1), new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 30, 0.1));
        gray.release();
        return corners;
    }

}

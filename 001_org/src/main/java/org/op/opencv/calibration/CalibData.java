/*
 * Holds one camera calibration: a 3x3 intrinsic matrix, a five-element distortion vector, the size
 * it was made for, and per-view rotation, translation and reprojection-error lists. Instances come
 * from three sources: the calibrator's solved results, a parameter map with fixed keys, or a
 * fallback built from the size alone. getScaledCamera adapts the intrinsics to another image size,
 * and toString dumps every part for logging.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Задает калибровку камеры и предоставляет полученные в результате данные от calibrator.
 */

public class CalibData {

    /**
     * размер калибрующей матрицы
     */
    public final Size calibSize;

    /**
     * camera_i_matrix
     */
    public final Mat camera;

    /**
     * distortion_coefficients
     */
    public final Mat distortionCoeffs;

    /**
     * rotation vectors
     */
    public final List<Mat> rVecs;

    /**
     * translation vectors
     */
    public final List<Mat> tVecs;

    /**
     * Per-view RMS reprojection error in pixels, in the same order as rVecs and tVecs; empty for
     * the fallback and null when built from a parameter map.
     */
    public final List<Float> reprojErrs;

    /**
     * кристально чистый (: бэкап
     */
    public static CalibData getMockupCalibration(Size calibSize)
    {
        // Fallback intrinsics guessed from the size alone, with zero distortion, so callers still
        // get a usable object when calibration is unavailable.
        Mat camera = createCameraMatrix(calibSize);
        Mat distortionCoeffs = new Mat(5, 1, CvType.CV_32F, Scalar.all(0));

        // The per-view lists stay empty because no photographed views stand behind this guess.
        List<Mat> rVecs = new ArrayList<Mat>();
        //todo: add data for the pictures taken for calibration
        List<Mat> tVecs = new ArrayList<Mat>();
        List<Float> reprojErrs = new ArrayList<Float>();

        return new CalibData(camera, distortionCoeffs, rVecs, tVecs, reprojErrs, calibSize);
    }

    private static Mat createCameraMatrix(Size calibSize)
    {
        // Builds a pinhole matrix with focal length equal to the longer side and the principal
        // point at the centre; for 640x480 that is fx = fy = 640, cx = 320, cy = 240. Values are
        // stored as 32-bit floats.
        Mat camera = new Mat(3, 3, CvType.CV_32F);

        camera.put(0, 0, Math.max(calibSize.width, calibSize.height));//fx
        camera.put(0, 1, 0); //0
        camera.put(0, 2, calibSize.width / 2); //cx
        camera.put(1, 0, 0);
        camera.put(1, 1, Math.max(calibSize.width, calibSize.height));//fy
        camera.put(1, 2, calibSize.height / 2); //cy
        camera.put(2, 0, 0);
        camera.put(2, 1, 0);
        camera.put(2, 2, 1);

        return camera;
    }

    /**
     * Expects the keys w, h, fx, fy, cx, cy, k1, k2, p1, p2 and k3; a missing key yields null,
     * which fails with a NullPointerException when unboxed to double. The per-view lists are left
     * null because a parameter map carries none.
     */
    public CalibData(HashMap<String, Double> params)
    {
        this.rVecs = null;
        this.tVecs = null;
        this.reprojErrs = null;

        calibSize = new Size(params.get("w"), params.get("h"));

        // Starts from the size-based guess so that zero skew and the bottom row are already set,
        // then overwrites the four intrinsics below.
        camera = createCameraMatrix(calibSize);

        camera.put(0, 0, params.get("fx"));
        camera.put(1, 1, params.get("fy"));
        camera.put(0, 2, params.get("cx"));
        camera.put(1, 2, params.get("cy"));

        // Coefficients follow OpenCV's order k1, k2, p1, p2, k3.
        distortionCoeffs = new Mat(5, 1, CvType.CV_32F, Scalar.all(0));

        distortionCoeffs.put(0, 0, params.get("k1"));
        distortionCoeffs.put(1, 0, params.get("k2"));
        distortionCoeffs.put(2, 0, params.get("p1"));
        distortionCoeffs.put(3, 0, params.get("p2"));
        distortionCoeffs.put(4, 0, params.get("k3"));
    }

    public CalibData(Mat camera, Mat distortionCoeffs, List<Mat> rVecs, List<Mat> tVecs, List<Float> reprojErrs, Size calibSize)
    {
        this.camera = camera;
        this.distortionCoeffs = distortionCoeffs;
        this.rVecs = rVecs;
        this.tVecs = tVecs;
        this.reprojErrs = reprojErrs;
        this.calibSize = calibSize;
    }

    /**
     * Scales everything correspondingly to the actual image size.
     */
    public Mat getScaledCamera(Size imSize)
    {
        // Works on a copy so this calibration stays unchanged.
        Mat newcam = new Mat(this.camera.rows(), this.camera.cols(), this.camera.type());
        this.camera.copyTo(newcam);

        // Here cx and cy are scale ratios, not principal points: calibrated at 640x480 and applied
        // to 1280x960 both are 2, so fx 640 becomes 1280 and the principal point x 320 becomes
        // 640.
        double cx = imSize.width / this.calibSize.width;
        double cy = imSize.height / this.calibSize.height;

        // Reads from the original matrix so each value is scaled exactly once; get returns doubles
        // whatever the matrix type.
        newcam.put(0, 0, this.camera.get(0, 0)[0] * cx); //fx
        newcam.put(1, 1, this.camera.get(1, 1)[0] * cy); //fy
        newcam.put(0, 2, this.camera.get(0, 2)[0] * cx); //cx
        newcam.put(1, 2, this.camera.get(1, 2)[0] * cy); //cy

        return newcam;
    }


    /**
     * Prints the camera, distortion, error list, then every translation and every rotation vector,
     * each under a heading and separated by blank lines.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Camera: ");
        sb.append(System.lineSeparator());
        sb.append(camera.dump());
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("Distortion coeffs: ");
        sb.append(System.lineSeparator());
        sb.append(distortionCoeffs.dump());
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("Reprojection errors: ");
        sb.append(System.lineSeparator());
        sb.append(reprojErrs);
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("T vecs: ");
        sb.append(System.lineSeparator());
        for (Mat TVec : tVecs)
        {
            sb.append(TVec.dump());
            sb.append(System.lineSeparator());
        }
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("R vecs: ");
        sb.append(System.lineSeparator());
        for (Mat RVec : rVecs)
        {
            sb.append(RVec.dump());
            sb.append(System.lineSeparator());
        }
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());

        return sb.toString();
    }
}

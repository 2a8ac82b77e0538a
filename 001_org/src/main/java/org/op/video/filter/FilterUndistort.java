/*
 * Corrects lens distortion in frames using calibration data. That data comes from the job's
 * fisheye camera profile, a CalibData passed in directly, or a board string run through
 * Calibrator, and per-frame calibration metadata overrides it. The distortion coefficients are
 * scaled by the fisheye strength before OpenCV's undistort runs on the frame.
 */
package org.op.video.filter;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.calib3d.Calib3d;

public class FilterUndistort implements IFilter {
    private CalibData calibData = null;

    private volatile int frameCount = 0;

    private static final String label = JavaApplication.getLabel("ctundistort");

    public void calibrate(CalibData data) {
        calibData=data;
    }

    public void calibrate(String board) {
        Calibrator c = new Calibrator();
        CalibData calibData = c.calibrate(board);
        calibrate(calibData);
    }

    @Override
    public String getComputingTimeProcess() {
        return label;
    }
    
    @Override
    public void process(Image2Process frame) {
        if (!frame.getJobParts().jpFisheye.isEnabled()) return;
        CalibData calibDataFrame = calibData;

        if (frame.getMeta(Image2Process.CALIBDATA)!=null) calibDataFrame = (CalibData) frame.getMeta("calibdata");
        if (calibDataFrame!=null) frame.setMat(undistort(frame.getMat(),calibDataFrame, frame.getJobParts().jpFisheye.getStrength()));
        frameCount++;
    }

    @Override
    public void setJob(Job job) {
    	Camera camera = job.getJobParts().jpFisheye.getCamera();
    	// A job without a camera keeps any calibration set earlier.
    	if (camera!=null) calibrate(camera.getCalibData());
	}

    public Mat undistort(Mat mat, CalibData calibData, double factor) {
        Mat result = new Mat();

        //check if we have a vertical picture
        boolean rotated = false;
        FilterRotate r = new FilterRotate();
        // Portrait frames are turned clockwise first and turned back by three more quarter turns
        // afterwards. rotate90 works in place, so the passed matrix itself stays turned after this
        // call.
        if (mat.height() > mat.width()) {
            rotated=true;
            r.rotate90(mat);
        }
        //correction for different resolution
        Mat scaledCam = calibData.getScaledCamera(mat.size());

        //scaling distortion Mat
        Mat distortion = calibData.distortionCoeffs.clone();
        // Each coefficient is multiplied by the strength: 0.5 halves them, and 0 removes the
        // distortion terms entirely.
        Core.multiply(distortion, new Scalar(factor), distortion);

        Calib3d.undistort(mat,  result, scaledCam, distortion);
        if (rotated) {
            //rotating frame back
            r.rotate90(result);r.rotate90(result);r.rotate90(result);
        }

        // Only the temporaries are released; result belongs to the caller.
        distortion.release();
        scaledCam.release();
        return result;
    }
}

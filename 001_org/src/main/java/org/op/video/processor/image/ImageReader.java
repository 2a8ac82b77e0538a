/*
 * Loads an image file as a color matrix and wraps it for the pipeline. It attaches a crop size
 * derived from the job's fisheye camera profile, and that camera's calibration data when a camera
 * is set.
 */
package org.op.video.processor.image;

import org.op.opencv.profile.Camera;
import org.op.video.filter.FilterRotate;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageReader {
	
	/**
	 * Works on a clone, so turning a portrait image to landscape leaves the source untouched.
	 * Returns null without a camera, and the sensor size when coverage is not positive.
	 */
	public static Size getCropSize(Job job, Mat srcImage) {
		boolean rotated = false;
		Mat img = srcImage.clone();
		if (img.width() < img.height()) {
			rotated = true;
			FilterRotate filter = new FilterRotate();
			filter.rotate90(img);
		}

		Size cropSize = null;
		Camera camera = job.getJobParts().jpFisheye.getCamera();
		if (camera != null) {
			Size sensorSize = camera.getSensorSize();
			double cropFactor = camera.getCoverage();
			if (cropFactor > 0) {
				// Example: a 4000x3000 image with coverage 2 and a 36x24 sensor gives width 2000
				// and height 2000/1.5, rounded to 1333, then raised to the image height of 3000.
				double cropWidth = Math.round(img.width() / cropFactor);
				double sensorRatio = sensorSize.width / sensorSize.height;
				double cropHeight = cropWidth / sensorRatio;
				cropHeight = Math.max(Math.round(cropHeight), img.height());

				// undo the rotation step
				if (!rotated) {
					cropSize = new Size(cropWidth, cropHeight);
				} else {
					cropSize = new Size(cropHeight, cropWidth);
				}
			} else {
				cropSize = sensorSize;
			}
		}
		
		return cropSize;
	}

	public Image2Process createI2p(Job job, Mat srcImage) {
		Image2Process i2p = new Image2Process(0, 0, srcImage, job);
		i2p.setMeta(Image2Process.CROPSIZE, getCropSize(job, srcImage));

		Camera camera = job.getJobParts().jpFisheye.getCamera();
		if (camera != null) {
			i2p.setMeta(Image2Process.CALIBDATA, camera.getCalibData());
		}
		return i2p;
	}

	public Image2Process read(Job job) {
		Mat srcImage = Imgcodecs.imread(job.getFileName(),
				Imgcodecs.IMREAD_COLOR);
		return createI2p(job, srcImage);
	}
	
}

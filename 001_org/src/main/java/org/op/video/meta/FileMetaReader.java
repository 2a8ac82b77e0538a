package org.op.video.meta;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.ffmpeg.meta.VideoMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class FileMetaReader {

	/**
	 * Substituted when a video reports a frame rate of zero or less.
	 */
	public static final float DEFAULT_FRAMES_UKNOWN = 33.33f;

	/**
	 * Looks the camera up by "maker model" first, then by model alone. Without EXIF, getMaker
	 * throws, nothing is assigned and false is returned.
	 */
	private static boolean applyExifCamera(Job job) {
		boolean done = false;
		try {
			File file = new File(job.getFileName());
			ExifReader exifReader = new ExifReader(file);
			double  dFL35 = exifReader.getFocalLength35mm();
			String  key = exifReader.getMaker()+" "+exifReader.getModel();
			CameraLibrary	lib = CameraLibrary.getInstance();
			Camera cam = lib.getCamera(key, job.getOriginalSize(),dFL35);
			if (cam == null) cam = lib.getCamera(exifReader.getModel(), job.getOriginalSize(),dFL35);
			job.getJobParts().jpFisheye.setCamera(cam);
			job.setCamera(cam);
			job.setExifReader(exifReader);
			done = true;
		} catch (Exception e) { }
		return done;
	}


	private static boolean readVideoInfo(Job job) {
		boolean done = false;
		try {
			String		fileName = job.getFileName();
			VideoMetaReader videoMetaReader = new VideoMetaReader();
			VideoInfo videoInfo = videoMetaReader.getInfoSilent(fileName);

			JavaApplication.log("...video meta: "+videoInfo.toString());
			if (videoInfo.getVideo().getFrameRate() <= 0)
				videoInfo.getVideo().setFrameRate(DEFAULT_FRAMES_UKNOWN);
			Size size = videoInfo.getVideo().getSize();
			// An empty key and zero focal length match a camera by frame size only.
			Camera cam = CameraLibrary.getInstance().getCamera("", size, 0);
			// keep an already assigned camera if the library has none for this size
			if (cam != null || job.getJobParts().jpFisheye.getCamera() == null)
			{
				job.getJobParts().jpFisheye.setCamera(cam);
				job.setCamera(cam);
			}
			job.setOriginalSize(size);
			job.setVideoInfo(videoInfo);
			done = true;
		} catch (Exception e)	{ }
		return done;
	}

	public FileMetaReader() {	}

	/**
	 * Tries the file as an image first. Any failure, including an empty Mat from an unreadable
	 * file, falls back to the video path.
	 */
	public void readMeta(Job job)	{
		Mat mat = null;
		try {
			mat = Imgcodecs.imread(job.getFileName());
			if (mat.width() == 0 || mat.height() == 0)
				throw new Exception();
			// Must precede applyExifCamera, which passes job.getOriginalSize() to the camera
			// lookup.
			job.setOriginalSize(new Size(mat.width(), mat.height()));
			applyThumbnail(job, mat);
			job.setIsImage(true);
			JavaApplication.log("...reading exif");
			applyExifCamera(job);
		} catch (Exception e) {
			job.setIsImage(false);
			try {
				VideoFrameReader thumnailReader = new VideoFrameReader(job);
				mat = thumnailReader.getFrame("0");
				applyThumbnail(job, mat);
				JavaApplication.log("...reading video");
				readVideoInfo(job);
			} catch (Exception ex) {
				// no thumbnail or video info: Job.getJob throws JobCreateException
				JavaApplication.log(ex);
			}
		}
	}

	private static void applyThumbnail(Job job, Mat mat) {
		if (mat == null || mat.width() == 0 || mat.height() == 0) {
			job.setThumbnail(null);
			return;
		}
		int width = mat.width();
		int height = mat.height();
		job.setOriginalSize(new Size(width, height));
		// Keeps the aspect ratio: a 1920x1080 frame with a thumbnail width of 320 gives 320x180.
		float ratio = Job.THUMB_WIDTH / (float)width;
		Size sizeScaled = new Size((int)(ratio*(float)width), (int)(ratio*(float)height));
		Mat matScaled = new Mat(sizeScaled, mat.type());
		matScaled = CvTools.resize(mat, sizeScaled);
		job.setThumbnail(matScaled);
	}
}

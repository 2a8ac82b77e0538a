package org.op.video.processor.image;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.OutputSettings;
import org.op.video.meta.SanselanWriter;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageWriter {

	private SanselanWriter metadataWriter = new SanselanWriter();

	/**
	 * Resizes if requested and writes the file. EXIF is copied only for JPG output. A failed
	 * metadata copy is logged and does not stop the export or the job counter update.
	 */
	public void write(Image2Process i2p) {
		Mat img = i2p.getMat();
		OutputSettings outputSettings = i2p.getJob().getOutputSettings();
		String outputFile = outputSettings.getOutputFile(true);
		// create output path if it does not exist, yet
		File dirs = new File(FileTools.getPath(outputFile));
		dirs.mkdirs();

		if (outputSettings.isResize()) {
			Size resizeTo = outputSettings.getResizeSize();
			Size size = CvTools.fitIn(img.width(), img.height(),
					resizeTo.width, resizeTo.height);
			Mat tmpImg = CvTools.resize(img, size);
			// The resized copy replaces the original, so the original's native memory is freed
			// here.
			img.release();
			img = tmpImg;
		}
		
		if (outputSettings.getFormat().equals(OutputSettings.OUT_FORMAT_JPG)) {
			int quality = outputSettings.getQuality();
			writeWithRetry(img, outputFile, new MatOfInt(
					Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
			try {
				String inputFile = i2p.getJob().getFileName();
				// The copy needs the output file on disk, so it runs after the image write.
				metadataWriter.copyExifMetadata(new File(inputFile), new File(
						outputFile));
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		} else {
			writeWithRetry(img, outputFile, null);
		}
		JavaApplication.log("finished image export");
		AppOptionsStore.getInstance().incrementIntOption(AppOptionsStore.OPT_JOBS_COUNT_P, 1);
	}

	/**
	 * Writes an image to a file. If the file does not exist after the write,
	 * the write is repeated once. Write attempts are stopped after the second
	 * attempt.
	 * 
	 * @param img
	 *            - the image to write to a file
	 * @param outputFile
	 *            - the output file
	 * @param params
	 *            - the parameters to pass to the imwrite() method
	 */
	private static void writeWithRetry(Mat img, String outputFile,
			MatOfInt params) {
		// Two means at most two imwrite calls. A 500 ms pause follows every failed check,
		// including the last.
		int retry = 2;
		boolean success;
		do {
			if (params != null) {
				Imgcodecs.imwrite(outputFile, img, params);
			} else {
				Imgcodecs.imwrite(outputFile, img);
			}
			retry--;
			// Success is judged only by whether the file exists. The imwrite return value is not
			// checked.
			success = new File(outputFile).exists();
			if (!success) {
				JavaApplication.log("File not written: " + outputFile);
				if (retry > 0) {
					JavaApplication.log("-> repeating");
				} else {
					JavaApplication.log("-> giving up");
				}
				ThreadTools.sleep(500);
			}
		} while (!success && retry > 0);
	}

}

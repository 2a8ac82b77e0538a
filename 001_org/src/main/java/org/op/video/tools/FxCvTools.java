package org.op.video.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class FxCvTools {

	/**
	 * Transform a byte array in Image
	 * 
	 * @param b
	 *            encoded image bytes
	 * @return return a new image, or the error image on failure
	 */
	public static Image getImage(byte[] b) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			return new Image(bais);
		} catch (Exception e) {
			JavaApplication.log(e);
			return processErrorImage;
		}
	}

	/**
	 * Transform a Mat in Image
	 * 
	 * @param m
	 *            Mat to convert
	 * @return return a new image, or the error image on failure
	 */
	public static Image getImage(Mat m) {
		try {
			if (m == null)
				throw new Exception("m==null");
			InputStream imageInputStream;
			if ((imageInputStream = CvTools.getImageInputStream(m)) == null)
				throw new Exception("imageInputStream==null");
			return new Image(imageInputStream);
		} catch (Exception e) {
			JavaApplication.log(e);
			return processErrorImage;
		}
	}

	/**
	 * Transform an image into a Mat
	 * 
	 * @param img
	 *            image to convert
	 * @return corresponding Mat
	 */
	public static Mat getMat(Image img) {
		try {
			int width = (int) img.getWidth();
			int height = (int) img.getHeight();
			PixelReader pixelReader = img.getPixelReader();
			// Three 8-bit channels; any alpha in the image is dropped.
			Mat res = new Mat(height, width, CvType.CV_8UC3);
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					Color color = pixelReader.getColor(i, j);

					// Components run 0.0 to 1.0, so 1.0 becomes 255, stored as byte -1 and read by
					// OpenCV as unsigned. Blue comes first to match OpenCV's BGR order.
					res.put(j, i, new byte[] { (byte) (color.getBlue() * 255), (byte) (color.getGreen() * 255),
							(byte) (color.getRed() * 255) });
				}
			}
			return res;
		} catch (Exception e) {
			JavaApplication.log(e);
			// Cloned so callers can change the result without altering the shared error Mat.
			return CvTools.IMGPROCERR.clone();
		}
	}

	/**
	 * Built during class initialisation: if this conversion fails, getImage returns this field
	 * before it is assigned, so it holds null.
	 */
	private static final Image processErrorImage = getImage(CvTools.IMGPROCERR);
}

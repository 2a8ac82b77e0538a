package org.op.video.analyzer;

import java.io.Serializable;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds exposure data for one frame: its mean luminance, the difference to the previous frame and
 * a luma image capped at 320 pixels per edge.
 */
public class ExposureDifference implements Serializable {
	
	private static final long serialVersionUID = -1545023262411488009L;
	
	/**
	 * Helligkeitsunterschied zum Vorangen Bild.
	 */
	private  double expDiff = 0;
	/**
	 * Helligkeitsmittelwert des Aktuellen Bildes
	 */
	private  double meanLuminance = 0;
	/**
	 * Lumainanzbild des aktuellen Frames.
	 */
	private  Mat   lumaImg = null;
	
	/** Gibt die Ermittelte Differenz der Belichtung zum Vofrherigen bild zurück. */
	public  double getExpDiff() {
		return expDiff;
	}

	/**
	 * Gibt das Lumaanzbild des aktuellen frames zurück.
	 * Die Größe ist auf Kantenlange 320 beschränkt.
	 */
	public  Mat getLumaImg() {
		return lumaImg;
	}

	/**
	 * Gibt den Helligkeitsmittelwert des aktuellen Bildes zurück.
	 */
	public  double getMeanLuminance() {
		return meanLuminance;
	}

	
	/** Setzt die Belichtungsdifferenz */
	public  void setExpDiff(double expDiff) {
		this.expDiff = expDiff;
	}
	
	/**
	 * Setzt das Image der Luminanz als verkleinerte Kopie.
	 * Das Bild wird auf Kantenlänge 320 begrenzt.
	 */
	public  void setLumaImg(Mat img) {
		// The caller's image must be non-null; its size is fitted into a 320x320 box, and the
		// resized result is stored instead of the argument.
		lumaImg = CvTools.resize(img, CvTools.fitIn(img.width(), img.height(), 320,320));
		Imgproc.blur(lumaImg, lumaImg, new Size(1,1));
	}

	/** Setzt den MeanLuminanzwer */
	public  void setMeanLuminance(double meanLuminance) {
		this.meanLuminance = meanLuminance;
	}
}

/*
 * Converts between AWT images and encoded bytes. getBytes writes any Image as JPEG through
 * ImageIO. getImage decodes bytes with the default Toolkit and waits on a MediaTracker until
 * loading ends. Both paths pass through toBufferedImage.
 */
package org.op.tools.web;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.op.tools.logging.Logger;


public class ImageByteArray {
	public static byte[] getBytes(Image image) {
		if (image == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// JPEG carries no alpha; toBufferedImage already copies non-buffered images to RGB. On
			// an IOException, whatever was written so far is returned.
			ImageIO.write(toBufferedImage(image), "JPEG", baos);
		}
		catch (IOException e) {
			Logger.getLogger().log("Fehler beim erzeugen des Bytearrays: " + e.getMessage());
		}
		return (baos.toByteArray());
	}

	public static BufferedImage getImage(byte[] bytes) {
		Image image = Toolkit.getDefaultToolkit().createImage(bytes);
		// MediaTracker needs a Component; the frame is never shown.
		JFrame frame = new JFrame();
		MediaTracker mediatracker = new MediaTracker(frame);
		mediatracker.addImage(image, 0);
		try {
			mediatracker.waitForAll();
		}
		catch (InterruptedException e) {
			Logger.getLogger().log("Fehler beim erzeugen des Image: " + e.getMessage());
		}
		return toBufferedImage(image);
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage)
		{
			return (BufferedImage) img;
		}

		// Bytes that fail to decode leave width and height at -1, and the BufferedImage
		// constructor then throws IllegalArgumentException.
		BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);

		Graphics2D bGr = bimage.createGraphics();
		bGr.drawImage(img, 0, 0, null);

		return bimage;

	}
}

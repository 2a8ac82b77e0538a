/*
 * Template for toning effects. filter turns the Mat into a four-byte ABGR image, hands it and an
 * empty image of the same size and type to filterTone, and converts the filled image back to a BGR
 * Mat; null or empty input gives null.
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.RGBComposite;

import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;

public abstract class ToningEffect extends JhEffect {
	@Override
	public Mat filter(Mat mat) {
		if (mat == null || mat.width() <= 0 || mat.height() <= 0)
			return null;
		BufferedImage src = CvTools.getImage(mat);
		src = get4ByteAbgr(src);
		BufferedImage dst = new BufferedImage(
			src.getWidth(), src.getHeight(), src.getType());
		filterTone(src, dst);
		return CvTools.getMat(get3ByteBgr(dst));
	}

	abstract protected void filterTone(BufferedImage src, BufferedImage dst);
	abstract protected RGBComposite getComposite();
}

/*
 * Base for effects that take and return OpenCV Mats but work on BufferedImages. It declares filter
 * and getName, converts images between four-byte ABGR and three-byte BGR, and holds one shared set
 * of quality rendering hints that subclasses pass when creating composite contexts.
 */
package org.op.opencv.effects.jh;

import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;

public abstract class JhEffect {
	public abstract Mat filter(Mat mat);

	protected BufferedImage get3ByteBgr(BufferedImage im) {
		// An image already of the wanted type comes back as the same instance, so a caller may end
		// up writing into its own input.
		if (im.getType() == BufferedImage.TYPE_3BYTE_BGR)
			return im;
		BufferedImage res = new BufferedImage(
			im.getWidth(), im.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = res.getGraphics();
		// The new opaque image starts black, and drawing blends any translucent pixels over it, so
		// alpha is lost.
		g.drawImage(im, 0, 0, null);
		return res;
	}

	protected BufferedImage get4ByteAbgr(BufferedImage im) {
		if (im.getType() == BufferedImage.TYPE_4BYTE_ABGR)
			return im;
		BufferedImage res = new BufferedImage(
			im.getWidth(), im.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = res.getGraphics();
		g.drawImage(im, 0, 0, null);
		return res;
	}

	public abstract String getName();
	public static final RenderingHints RENDERINGHINTS;

	static {
		final Map<RenderingHints.Key, Object> qualityHints = new HashMap<>();
		qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		RENDERINGHINTS = new RenderingHints(qualityHints);
	}
}

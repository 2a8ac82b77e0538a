/*
 * Tints an image by filling a same-sized canvas with a subclass's colour and blending it onto the
 * source with the inherited composite, writing into dst.
 */
package org.op.opencv.effects;

import java.awt.Color;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.op.opencv.effects.jh.ToningEffect;

/**
 * Base class for color based filter/toning
 */
public abstract class ColorToning extends ToningEffect {

	@Override
	protected void filterTone(BufferedImage src, BufferedImage dst) {

		// ABGR gives the fill layer an alpha channel, so a translucent colour keeps its
		// transparency in the blend.
		BufferedImage colorImage = new BufferedImage(src.getWidth(),
				src.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

		Color color = this.getColor();
		Graphics2D g2d = colorImage.createGraphics();
		g2d.setPaint(color);
		g2d.fillRect(0, 0, colorImage.getWidth(), colorImage.getHeight());

		CompositeContext context = this.getComposite().createContext(
				colorImage.getColorModel(), colorImage.getColorModel(),
				RENDERINGHINTS);
		// The colour layer is the composite's source and the original image its destination input;
		// the result goes straight into dst's raster.
		context.compose(colorImage.getData(), src.getData(), dst.getRaster());

	}

	public abstract Color getColor();


}

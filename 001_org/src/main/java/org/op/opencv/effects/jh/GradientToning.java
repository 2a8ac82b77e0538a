/*
 * Tones by gradient lookup. Each subclass supplies a Gradient and a composite, and the source is
 * mapped through the gradient into a temporary ABGR image. That mapped image is then composited,
 * as the source layer, over the original into dst.
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.RGBComposite;
import com.jhlabs.image.Gradient;
import com.jhlabs.image.LookupFilter;

import java.awt.CompositeContext;
import java.awt.image.BufferedImage;

public abstract class GradientToning extends ToningEffect {
	@Override
	protected void filterTone(BufferedImage src, BufferedImage dst) {
		BufferedImage dst2 = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Gradient gradient = getGradient();
		LookupFilter filterLookup = new LookupFilter(gradient);
		filterLookup.filter(src, dst2);
		RGBComposite colorComp = getComposite();
	    CompositeContext ctx = colorComp.createContext(dst2.getColorModel(), dst2.getColorModel(), RENDERINGHINTS);
	    ctx.compose(dst2.getData(), src.getData(), dst.getRaster());
	}

	protected abstract Gradient getGradient();
}

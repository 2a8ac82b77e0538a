/*
 * Sets up the "Jungle" gradient toning effect. GradientToning maps the image through the five-knot
 * gradient built here, then blends that result back over the source with a colour burn composite
 * at 0.20 opacity.
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.ColorBurnComposite;
import com.jhlabs.composite.RGBComposite;
import com.jhlabs.image.Gradient;

import java.awt.Color;

public class DarkGreen extends GradientToning {
	public static final String NAME = "Jungle";
	private static final int amberColor = new Color(1.0f, 0.78f, 0.333f, 1.0f).getRGB();
	private static final int brightColor = new Color(1.0f, 0.54f, 0.0f, 1.0f).getRGB();
	private static final int darkColor = Color.decode("#26830a").getRGB();

	@Override
	protected RGBComposite getComposite() {
	    return new ColorBurnComposite(0.20f);
	}

	@Override
	protected Gradient getGradient() {
        final Gradient gradient = new Gradient();
        // Paired knots of one colour pin it at both ends of a span: darkColor at 0 and 85, and
        // brightColor at 254 and 255.
        gradient.addKnot(0, darkColor, 0);
        gradient.addKnot(85, darkColor, 0);
        gradient.addKnot(200, amberColor, 0);
        gradient.addKnot(254, brightColor, 0);
        gradient.addKnot(255, brightColor, 0);
        for (int i = 0; i < 5; i++)
        	gradient.setKnotBlend(i, 32);
        return gradient;
	}

	@Override
	public String getName() {
		return NAME;
	}

}

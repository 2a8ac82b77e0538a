/*
 * Sets up the "Velvet" gradient toning effect. GradientToning applies the gradient below and
 * merges the mapped image over the source with a colour composite at full opacity.
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.ColorComposite;
import com.jhlabs.composite.RGBComposite;
import com.jhlabs.image.Gradient;

import java.awt.Color;

public class Darkblue extends GradientToning {
	public static final String NAME = "Velvet";
	/**
	 * The float constructor scales each channel by 255 and rounds, so alpha 0.1f becomes 26 here
	 * and the 0.2f below becomes 51 in the packed int.
	 */
	private static final int amberColor = new Color(1.0f, 0.5f, 0.0f, 0.1f).getRGB();
	private static final int paleColor = new Color(1.0f, 0.85f, 0.333f, 0.2f).getRGB();
	private static final int navyColor = Color.decode("#24249d").getRGB();

	@Override
	protected RGBComposite getComposite() {
		return new ColorComposite(1.0f);
	}

	@Override
	protected Gradient getGradient() {
        final Gradient gradient = new Gradient();
        gradient.addKnot(0, navyColor, 0);
        gradient.addKnot(1, navyColor, 0);
        gradient.addKnot(200, amberColor, 0);
        gradient.addKnot(254, paleColor, 0);
        gradient.addKnot(255, paleColor, 0);
        for (int i = 0; i < 5; i++)
        	gradient.setKnotBlend(i, 32);
        return gradient;
	}

	@Override
	public String getName() {
		return NAME;
	}

}

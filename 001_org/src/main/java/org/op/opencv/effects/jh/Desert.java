/*
 * Gives ColorToning a fixed tint colour and a colour burn composite at 0.25 opacity, and
 * ColorToning does the toning; getName reports "Desert".
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.ColorBurnComposite;
import com.jhlabs.composite.RGBComposite;

import java.awt.Color;

import org.op.opencv.effects.ColorToning;

public class Desert extends ColorToning {
	public static final String NAME = "Desert";
	private static final Color tintColor = Color.decode("#ff7c00");

	@Override
	public Color getColor() {
		return tintColor;
	}

	@Override
	protected RGBComposite getComposite() {
		return new ColorBurnComposite(0.25f);
	}

	@Override
	public String getName() {
		return NAME;
	}

}

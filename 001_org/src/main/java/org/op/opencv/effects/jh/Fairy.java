/*
 * Brightens an OpenCV image, then tints it. The picture is screened onto itself at 0.65 opacity, a
 * same-sized layer filled with cyan is soft-light blended over that at 0.35, and the output goes
 * back to a three-byte BGR Mat.
 */
package org.op.opencv.effects.jh;

import com.jhlabs.composite.ScreenComposite;
import com.jhlabs.composite.SoftLightComposite;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.opencv.core.Mat;

public class Fairy extends JhEffect {
	public static final String NAME = "Fairy";

	@Override
	public Mat filter(Mat mat) {
		// Convert to an image.
		BufferedImage im = CvTools.getImage(mat);
		im = get4ByteAbgr(im);

		// Apply a screen filter.
		BufferedImage dst = new BufferedImage(im.getWidth(), im.getHeight(), im.getType());
		Composite c = new ScreenComposite(0.65f);
		// Source and destination input are the same image, so the screen blend works on the
		// picture against itself.
		CompositeContext ctx = c.createContext(im.getColorModel(), im.getColorModel(), RENDERINGHINTS);
		ctx.compose(im.getData(), im.getData(), dst.getRaster());

		// Apply softlight filter for color tinting.
	    BufferedImage result = dst;

		// Set up the result.
		dst = new BufferedImage(result.getWidth(), result.getHeight(), result.getType());
		BufferedImage cim = new BufferedImage(result.getWidth(), result.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Color softlightColor = Color.cyan;
		Graphics2D g2 = cim.createGraphics();
		g2.setPaint(softlightColor);
		g2.fillRect(0,0,cim.getWidth(), cim.getHeight());
		float whiteness = 0.35f;
		c = new SoftLightComposite(whiteness);
		ctx = c.createContext(cim.getColorModel(), cim.getColorModel(), RENDERINGHINTS);
		// The cyan layer is the source and the screened image is the destination input; dst keeps
		// the ABGR type taken from im.
		ctx.compose(cim.getData(), result.getData(), dst.getRaster());

		// Draw to mat.
		Mat matRes = CvTools.getMat(get3ByteBgr(dst));

		return matRes;
	}

	@Override
	public String getName() {
		return NAME;
	}
}

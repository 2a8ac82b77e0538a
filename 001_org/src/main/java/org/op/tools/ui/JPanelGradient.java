/*
 * Paints a panel with a vertical gradient running from a top color at y=0 to a bottom color at the
 * panel's bottom edge. Each end color can be set explicitly. When an end color is left null, its
 * getter derives it from the current background, darker at the top and brighter at the bottom, so
 * the default follows setBackground.
 */
package org.op.tools.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class JPanelGradient extends JPanel {
	private static final long serialVersionUID = -3584371784146898278L;

	Color backgroundGradientTop = null;
	Color backgroundGradientBottom = null;

	public Color getBackgroundGradientBottom() {
		if (backgroundGradientBottom != null)
			return backgroundGradientBottom;
		// With no explicit color, the value is derived again on every call, so a later background
		// change also changes the default.
		return getBackground().brighter();
	}

	public Color getBackgroundGradientTop() {
		if (backgroundGradientTop != null)
			return backgroundGradientTop;
		return getBackground().darker();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Both ends have x=0, so the gradient changes only vertically; with a height of 100, the
		// row at y=50 gets a half-way blend.
		GradientPaint p = new GradientPaint(0.0f, 0.0f,
				getBackgroundGradientTop(), 0.0f, getHeight(),
				getBackgroundGradientBottom());
		g2d.setPaint(p);
		// The fill covers the whole panel after super has painted, so the gradient replaces any
		// plain background fill.
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}

	public void setBackgroundGradientBottom(Color backgroundGradientBottom) {
		this.backgroundGradientBottom = backgroundGradientBottom;
	}

	public void setBackgroundGradientTop(Color backgroundGradientTop) {
		this.backgroundGradientTop = backgroundGradientTop;
	}
}

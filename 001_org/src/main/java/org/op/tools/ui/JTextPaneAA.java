/*
 * Text pane that switches both text and shape antialiasing off on its Graphics before normal
 * painting, so its content is drawn without smoothing.
 */
package org.op.tools.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextPane;

public class JTextPaneAA extends JTextPane {
	private static final long serialVersionUID = 2831743233666952479L;

	@Override
	public void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
		// The hints are set first because super paints with this same Graphics object.
		super.paintComponent(g2);
	}
}

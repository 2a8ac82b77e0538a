/*
 * Table header that rewrites a Ctrl + left-button mouse event as a plain middle-button event
 * before normal processing, so header listeners handle both inputs the same way.
 */
package org.op.tools.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

public class JTableHeaderExtra extends JTableHeader {
	private static final long serialVersionUID = -4495018646207943630L;

	@Override
	protected void processMouseEvent(MouseEvent mouseEvent) {
		// Turn a CTRL + left click into a middle button event without modifiers
		if (mouseEvent.getButton() == MouseEvent.BUTTON1
				&& mouseEvent.isControlDown()) {
			// Source, id, time, positions, click count and popup flag are kept; only the modifiers
			// (now 0) and the button (now BUTTON2) change.
			mouseEvent = new MouseEvent((Component) mouseEvent.getSource(),
					mouseEvent.getID(), mouseEvent.getWhen(), 0,
					mouseEvent.getX(), mouseEvent.getY(),
					mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen(),
					mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(),
					MouseEvent.BUTTON2);
		}
		super.processMouseEvent(mouseEvent);
	}

}

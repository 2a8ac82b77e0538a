/*
 * Table that installs JTableHeaderExtra as its header and SafeDefaultTableColumnModel as its
 * column model, adds key shortcuts on key release, and forwards pointer-exit events to motion
 * listeners. Escape clears the selection, Home scrolls to the first cell, and End scrolls to the
 * first cell of the last row; Home and End only scroll and leave the selection where it is.
 */
package org.op.tools.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;

public class JTableExtraMouseHandling extends JTable {
	private static final long serialVersionUID = -165811613394034098L;

	public JTableExtraMouseHandling() {
		super();
		setTableHeader(new JTableHeaderExtra());

		addKeyListener(new KeyAdapter() {
			public final void keyReleased(KeyEvent ev) {
				// Any exception from these calls is swallowed, so a key release cannot break the
				// table, for example End on an empty table, which asks for row -1.
				try {
					switch (ev.getKeyCode()) {
					case KeyEvent.VK_ESCAPE:
						JTableExtraMouseHandling.this.clearSelection();
						break;
					case KeyEvent.VK_HOME:
						JTableExtraMouseHandling.this
								.scrollRectToVisible(JTableExtraMouseHandling.this
										.getCellRect(0, 0, true));
						break;
					case KeyEvent.VK_END:
						JTableExtraMouseHandling.this
								.scrollRectToVisible(JTableExtraMouseHandling.this
										.getCellRect(JTableExtraMouseHandling.this
												.getRowCount() - 1, 0, true));
						break;
					}
				} catch (Exception ex) {
					// Do nothing
				}

			}
		});
		// After this, column lookups through this table's model return null for a bad index
		// instead of throwing.
		setColumnModel(new SafeDefaultTableColumnModel());
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Normal mouse listeners run first, and the forwarded move follows them.
		super.processMouseEvent(e);
		// Pass MOUSE_EXITED events on to the registered mouse motion
		// listeners as a mouse move so they can react to the pointer
		// leaving the table.
		int eventId = e.getID();
		if (eventId == MouseEvent.MOUSE_EXITED) {
			MouseMotionListener mouseMotionListeners[] = getMouseMotionListeners();
			if (null != mouseMotionListeners) {
				for (MouseMotionListener mouseMotionListener : mouseMotionListeners) {
					mouseMotionListener.mouseMoved(e);
				}
			}
		}
	}
}

/*
 * Renders Double cells through StringTools.toString with 2 as its second argument, left aligned.
 * It can optionally draw negative values in red. Null or non-Double values give an empty cell.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.op.tools.misc.StringTools;

public class DoubleRenderer extends DefaultTableCellRenderer {

	/**
	 * Set only by the constructor; when false, every Double value is drawn black.
	 */
	private boolean redWhenNegative = false;
	
	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = 872264621308944915L;

	public DoubleRenderer() {
		super();
	}
	
	/**
	 * Constructor with red when negative boolean
	 * @param redWhenNegative
	 */
	public DoubleRenderer(boolean redWhenNegative) {
		super();
		this.redWhenNegative = redWhenNegative;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		if (value != null && value instanceof Double) {
			setText(StringTools.toString((Double)value, 2));
			// This runs after the superclass picked a colour from the selection state, so selected
			// rows are also drawn red or black. Non-Double cells skip this and keep whatever
			// foreground is already set.
			if (redWhenNegative == true && (Double)value < 0) {
				setForeground(Color.RED);
			} else {
				setForeground(Color.black);
			}
		}
		return this;
	}
	
}

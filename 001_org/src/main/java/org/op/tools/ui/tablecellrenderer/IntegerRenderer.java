/*
 * Renders any non-null cell value as String.valueOf text, left aligned; null gives an empty cell.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class IntegerRenderer extends DefaultTableCellRenderer {

	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = -5108244434115246600L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		// There is no type check, so a Long 42 shows "42" and a Double 1.5 shows "1.5".
		if (value != null) {
			setText(String.valueOf(value));
		}
		return this;
	}

}

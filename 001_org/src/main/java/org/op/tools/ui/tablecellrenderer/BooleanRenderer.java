/*
 * Renders Boolean table cells as the text Yes or No, left aligned and without an icon. Null or any
 * other value gives an empty cell with the default selection colours.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class BooleanRenderer extends DefaultTableCellRenderer {
	
	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = 2298053034506328345L;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Icon and text are reset on every call because one renderer instance paints many cells.
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		if (value instanceof Boolean) {
			Boolean val = (Boolean)value;
			setText(val?"Yes":"No");
		}
		return this;
	}
	
}

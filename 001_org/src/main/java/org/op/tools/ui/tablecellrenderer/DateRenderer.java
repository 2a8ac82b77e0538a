/*
 * Renders java.util.Date cells as day.month.year text, left aligned. Null or non-Date values give
 * an empty cell, and the icon and tooltip are cleared on each call because the renderer instance
 * is reused across cells.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer extends DefaultTableCellRenderer {

	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = 886971943834915248L;
	
	/**
	 * Cached date format for performance reasons
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		if (value != null && value instanceof Date) {
			// The formatter is one static instance shared by every DateRenderer, so formatting
			// relies on rendering staying on the Swing event thread.
			setText(dateFormat.format((Date)value));
		}
		return this;
	}

}

/*
 * Shows BufferedImage cell values as a centred icon with no text. Any other value, including null,
 * leaves the cell without an icon.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ImageRenderer extends DefaultTableCellRenderer {

	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = -6239997629033797760L;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value != null && value instanceof BufferedImage) {
			BufferedImage img = (BufferedImage)value;
			// A new ImageIcon wraps the image each time the cell is painted.
			setIcon(new ImageIcon(img));
		} else {
			// The icon is cleared because the same renderer instance paints other cells.
			setIcon(null);
		}
		setHorizontalAlignment(SwingConstants.CENTER);
		setText("");
		return this;
	}
	
}

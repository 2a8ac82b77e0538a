/*
 * Renders Percentage cells as the stored value times 100 with a "%" suffix, left aligned, and can
 * optionally draw low values in red. Null, non-Percentage values and NaN give an empty cell.
 */
package org.op.tools.ui.tablecellrenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Percentage;

public class PercentageRenderer extends DefaultTableCellRenderer {

	/**
	 * The threshold is checked against the raw stored value, not the displayed percentage.
	 */
	private boolean redWhenBelow1 = false;
	
	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = 872264621308944915L;

	public PercentageRenderer() {
		super();
	}
	
	/**
	 * Constructor with red when below 1 boolean
	 * @param redWhenBelow1
	 */
	public PercentageRenderer(boolean redWhenBelow1) {
		super();
		this.redWhenBelow1 = redWhenBelow1;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setText("");
		setToolTipText(null);
		if (value != null && value instanceof Percentage) {
			Double val = ((Percentage)value).getVal();
			// Double.equals treats NaN as equal to NaN, so a NaN value leaves the cell text empty.
			if (!val.equals(Double.NaN)) {
				// The stored value is scaled by 100, so 0.25 is passed as 25.0 to
				// StringTools.toString with 2, and "%" is appended.
				setText(StringTools.toString(val*100, 2)+"%");
				// Because the raw value is compared, 0.25 (shown as 25%) is below 1 and goes red.
				// Only values of 1 or more, shown as 100% or more, stay black.
				if (redWhenBelow1 == true && val < 1) {
					setForeground(Color.RED);
				} else {
					setForeground(Color.black);
				}
			}
		}
		return this;
	}
	
}

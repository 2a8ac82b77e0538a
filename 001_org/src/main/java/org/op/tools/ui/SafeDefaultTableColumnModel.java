/*
 * Column model whose getColumn logs any lookup failure, such as an index outside 0 to
 * columnCount-1, and returns null, so callers must handle a null column.
 */
package org.op.tools.ui;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import org.op.tools.app.JavaApplication;

public class SafeDefaultTableColumnModel extends DefaultTableColumnModel {
	private static final long serialVersionUID = 43523484150017204L;

	@Override
	/**
	 * Return null on exception instead of throwing error.
	 */
	public TableColumn getColumn(int columnIndex) {
		try {
			return super.getColumn(columnIndex);
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}
}

/*
 * Progress bar that shows the text "Done." once a determinate bar reaches or passes its maximum.
 * Every change of value, maximum or indeterminate mode recomputes the text, and indeterminate mode
 * hides the text.
 */
package org.op.tools.ui;

import javax.swing.JProgressBar;

public class JProgressBarDone extends JProgressBar {
	private static final long serialVersionUID = -2608712274742447508L;

	private void updateProgressText() {
		// A null string makes JProgressBar fall back to its percentage text, such as "40%".
		if(!isIndeterminate() && getValue() >= getMaximum())
			setString("Done.");
		else
			setString(null);
	}

	@Override
	public void setIndeterminate(boolean newValue) {
		super.setIndeterminate(newValue);
		setStringPainted(!newValue);
		updateProgressText();
	}

	@Override
	public void setMaximum(int n) {
		super.setMaximum(n);
		updateProgressText();
	}

	@Override
	public void setValue(int n) {
		super.setValue(n);
		updateProgressText();
	}
}

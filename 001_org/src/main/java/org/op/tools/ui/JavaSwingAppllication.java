/*
 * Base for Swing applications on top of JavaApplication. Subclasses supply the look and feel and
 * the main frame, and a second start is reported with a modal error dialog.
 */
package org.op.tools.ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;

import org.op.tools.app.JavaApplication;

public abstract class JavaSwingAppllication extends JavaApplication {

	public abstract LookAndFeel getLookAndFeel();

	public abstract JFrame getMainFrame();

	@Override
	public void showRunningInstanceError() {
		// With a null parent the dialog belongs to no frame, and the call blocks until the user
		// dismisses it.
		JOptionPane.showMessageDialog(null,
				"An instance of this application is already running.",
				"Cannot Start Application", JOptionPane.ERROR_MESSAGE);
	}
}

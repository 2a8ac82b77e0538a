/*
 * Text field that can be bound to a stored UI option. connectToUiOption reads the saved text into
 * the field, then listens to the document and writes each new text back to UiOptionsStore on a
 * background SwingWorker. Until connectToUiOption is called the option id stays -1, and the
 * listeners write nothing while it is negative.
 */
package org.op.tools.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.op.tools.db.options.UiOptionsStore;

public class JTextFieldValueRestore extends JTextField {
	private static final long serialVersionUID = 427076496131935895L;
	/**
	 * Option id from UiOptionsStore.getId; -1 means the field is not connected.
	 */
	int appOptionId = -1;

	/**
	 * Connects the JTextFieldValueRestore to a UI options record and
	 * automatically updates the option as soon as the text in the field
	 * changes.
	 * 
	 * @param category
	 *            Category to identify and group UI options.
	 */
	public void connectToUiOption(String category) {
		appOptionId = UiOptionsStore.getId(category, "text");

		String value = UiOptionsStore.getInstance().getOption(appOptionId);
		// A null or empty saved value leaves the current text unchanged.
		if (value != null && value.length() > 0)
			setText(UiOptionsStore.getInstance().getOption(appOptionId));

		// The listener is added after the restore above, so restoring the saved text does not
		// trigger a write back.
		getDocument().addDocumentListener(new DocumentListener() {

			public final void changedUpdate(DocumentEvent ev) {
				if (appOptionId >= 0) {
					// The text is read here on the calling thread, and the background task stores
					// that snapshot rather than a later value.
					final String val = getText();
					SwingTools.executeInSwingWorker(new Runnable() {
						@SuppressWarnings("synthetic-access")
						public final void run() {
							UiOptionsStore.getInstance().setOption(
									appOptionId, val);
						}
					});
				}
			}

			// Typing or pasting lands here, and each change queues its own write.
			public final void insertUpdate(DocumentEvent ev) {
				if (appOptionId >= 0) {
					final String val = getText();
					SwingTools.executeInSwingWorker(new Runnable() {
						@SuppressWarnings("synthetic-access")
						public final void run() {
							UiOptionsStore.getInstance().setOption(
									appOptionId, val);
						}
					});
				}
			}

			// Deleting lands here; clearing the field stores an empty string, which the restore
			// step above then skips.
			public final void removeUpdate(DocumentEvent ev) {
				if (appOptionId >= 0) {
					final String val = getText();
					SwingTools.executeInSwingWorker(new Runnable() {
						@SuppressWarnings("synthetic-access")
						public final void run() {
							UiOptionsStore.getInstance().setOption(
									appOptionId, val);
						}
					});
				}
			}
		});
	}
}

/*
 * Static helpers for common Swing work: running code on the event thread or on a background
 * worker, fonts derived from the look and feel's label font, and HTML wrappers for text panes. It
 * also handles combo box selection and sorting, flat button styling, and recursive enabling of a
 * container tree or of the main frame of the running JavaSwingAppllication.
 */
package org.op.tools.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

/**
 * Use this helper class to do some common ui related work.
 */
public class SwingTools {
	/**
	 * Helper class to make Swing button look flat.
	 */
	final static class FlatButtonBorder implements Border {
		/**
		 * Uneven insets (6 top and left, 7 bottom, 5 right) space the label inside the rounded
		 * outline.
		 */
		public final Insets getBorderInsets(Component cmp) {
			return new Insets(6, 6, 7, 5);
		}

		public final boolean isBorderOpaque() {
			return true;
		}

		public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
			// Width and height shrink by 1 so the right and bottom edges of the outline fall
			// inside the component; the corners use 5-pixel arcs.
			graphics.drawRoundRect(x, y, width-1, height-1, 5, 5);
		}		
	}

	/**
	 * Execute in Swing UI Thread.
	 */
	public static void executeInSwingUiThread(final Runnable runnable) {
		boolean isUiThread = SwingUtilities.isEventDispatchThread();
		// On the event thread the runnable runs at once and the call returns after it; from any
		// other thread it is queued, and the call returns before it runs.
		if (isUiThread)
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);

	}

	/**
	 * Execute in a background SwingWorker thread.
	 */
	public static void executeInSwingWorker(final Runnable runnable) {
		// The worker has no done step and nothing reads its result, so the call returns right
		// after scheduling.
		SwingWorker worker = new SwingWorker() {
			@Override
			protected final Object doInBackground() throws Exception {
				runnable.run();
				return null;
			}
		};

		worker.execute();
	}

	public static Font getBoldFont() {
		// Every font getter starts from the look and feel's "Label.font", so the fonts follow the
		// active theme.
		return UIManager.getDefaults().getFont("Label.font")
				.deriveFont(Font.BOLD);
	}

	public static Font getBoldFont(float size) {
		// deriveFont(float) sets the point size, so 14f gives a 14 pt bold label font.
		return UIManager.getDefaults().getFont("Label.font")
				.deriveFont(Font.BOLD).deriveFont(size);
	}

	public static Font getFont() {
		return UIManager.getDefaults().getFont("Label.font");
	}

	public static Font getFont(float size) {
		return UIManager.getDefaults().getFont("Label.font").deriveFont(size);
	}

	public static Font getItalicFont(float size) {
		return UIManager.getDefaults().getFont("Label.font")
				.deriveFont(Font.ITALIC).deriveFont(size);
	}

	public static String getJTextPaneHtmlClose() {
		// Closes the tags opened by getJTextPaneHtmlOpen; use the two as a pair around the
		// content.
		return "</font>" + "</html>";
	}

	public static String getJTextPaneHtmlOpen(int fontSizeOffset) {
		// Example: a 12 pt label font with offset 2 gives font-size:14pt, and a negative offset
		// makes the text smaller.
		return "<html>" + "<font face=\"" + getFont().getFontName()
			+ "\" style=\"font-size:"
			+ (getFont().getSize()+fontSizeOffset)
			+ "pt;\">";
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public static void selectItem(JComboBox comboBox, String item) {
		int pos = 0; // Select first item as default

		// A null or unmatched item keeps index 0; matching uses equals, so the first equal item
		// wins.
		if (item != null) {
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				if (item.equals(comboBox.getItemAt(i))) {
					pos = i;
					break;
				}
			}
		}

		// This only applies to an empty combo box: pos 0 becomes -1, which clears the selection.
		if (pos >= comboBox.getItemCount())
			pos = comboBox.getItemCount() - 1;

		comboBox.setSelectedIndex(pos);
	}

	/**
	 * Recursively enable/disable Swing components within a window.
	 *
	 * @param container Container to process
	 * @param isEnabled True to enable component and descendants, false to disable component.
	 */
	public static void setEnabledRecursive(Container container, boolean isEnabled) {
		container.setEnabled(isEnabled);

		// Only JComponent children are recursed into, so other AWT children keep their state.
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (component instanceof JComponent) {
				SwingTools.setEnabledRecursive((JComponent) component, isEnabled);
			}
		}
		
		// This runs after all descendants have been set, so the container can adjust states
		// afterwards.
		if (container instanceof IEnabledStateRecursiveFixable) {
			((IEnabledStateRecursiveFixable)container).fixEnabledState(isEnabled);
		}		
	}
	
	/**
	 * Recursively enable/disable Swing components within the main window of the application.
	 *
	 * @param isEnabled True to enable component and descendants, false to disable component.
	 */
	public static void setEnabledRecursiveApp(boolean isEnabled) {
		try {
			// Any failure, such as an app that is not a JavaSwingAppllication or a missing main
			// frame, is logged instead of thrown.
			SwingTools.setEnabledRecursive(((JavaSwingAppllication) JavaApplication.getApp()).getMainFrame().getContentPane(), isEnabled);
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}
	
	public static void setFlatStyle(JButton jButton) {
		// Flat look: custom border, no filled background, and a hand cursor to mark the button as
		// clickable.
		jButton.setBorder(new FlatButtonBorder());
		jButton.setOpaque(false);
		jButton.setContentAreaFilled(false);
		jButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	@SuppressWarnings("unchecked")
	public static void sortComboBoxItems(JComboBox comboBox) {
		ArrayList<String> items = new ArrayList<String>();
		
		int count = comboBox.getItemCount();
		for (int i = 0; i < count; i++) {
			// String.valueOf turns any item into text, so non-String items come back in their
			// string form and a null item comes back as "null".
			items.add(String.valueOf(comboBox.getItemAt(i)));
		}
		
		List<String> sortedItems = StringTools.sort(items);
		
		// Removing all items clears the selection, and the model fires change events for the
		// removal and for each re-add.
		comboBox.removeAllItems();
		
		for (String item : sortedItems) {
			comboBox.addItem(item);
		}
	}
}

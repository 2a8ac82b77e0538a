package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

import org.op.tools.db.options.UiOptionsStore;

public class JRadioButtonSelectionRestore extends JRadioButton {
	private static final long serialVersionUID = -1226410776778367046L;
	private int appOptionId = -1;

	public JRadioButtonSelectionRestore(String label) {
		super(label);
	}

	/**
	 * Connects the JRadioButtonSelectionRestore to a UI options record and
	 * automatically updates the option as soon as the item selection state
	 * changes.
	 * 
	 * @param category
	 *            Category to identify and group UI options.
	 */
	public void connectToUiOption(String category) {
		appOptionId = UiOptionsStore.getId(category, "selected");

		String value = UiOptionsStore.getInstance().getOption(appOptionId);
		// An absent or empty stored value leaves the current selection as it is instead of forcing
		// it off.
		if (value != null && value.length() > 0)
			setSelected(UiOptionsStore.getInstance().getOptionBool(appOptionId));

		// Each call adds another listener, so connecting twice writes the option twice per change.
		addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent ev) {
				// Skips the write when getId gave a negative id.
				if (appOptionId >= 0) {
					boolean val = isSelected();
					UiOptionsStore.getInstance().setOption(appOptionId, val);
				}
			}

		});
	}
}

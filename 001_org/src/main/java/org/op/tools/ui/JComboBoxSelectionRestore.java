/*
 * A combo box that restores its selected index from UiOptionsStore and stores the index on every
 * item change.
 */
package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import org.op.tools.db.options.UiOptionsStore;

public class JComboBoxSelectionRestore extends JComboBox
{

    private static final long serialVersionUID = 125449987885286894L;

    private int appOptionId = -1;

    public void connectToUiOption(String compName)
    {
        appOptionId = UiOptionsStore.getId(compName, "selected");
        String option = UiOptionsStore.getInstance().getOption(appOptionId);
        if (option != null && option.length() > 0) {
            int idx = UiOptionsStore.getInstance().getOptionAsInt(appOptionId);
            // A stored index outside the items leaves the selection unchanged, for example -1
            // saved when nothing was selected, or 5 with three items.
            if (idx >= 0 && idx < getItemCount()) {
                setSelectedIndex(idx);
            }
        }
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (appOptionId >= 0) {
                    final int val = getSelectedIndex();
                    UiOptionsStore.getInstance().setOption(appOptionId, val);
                }
            }
        });
    }
}

/*
 * A check box that restores its selected state from UiOptionsStore under compName and writes each
 * later change back.
 */
package org.op.tools.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.op.tools.db.options.UiOptionsStore;

public class JCheckBoxSelectionRestore extends JCheckBox
{

    private static final long serialVersionUID = -1226410776778367046L;

    private int appOptionId = -1;

    public JCheckBoxSelectionRestore(String s)
    {
        super(s);
    }

    public void connectToUiOption(String compName)
    {
        appOptionId = UiOptionsStore.getId(compName, "selected");
        String option = UiOptionsStore.getInstance().getOption(appOptionId);
        // An empty or missing stored value leaves the current selection. Because the value is
        // restored before the listener is added, this step does not write it back.
        if (option != null && option.length() > 0) {
            setSelected(UiOptionsStore.getInstance().getOptionBool(appOptionId));
        }
        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (appOptionId >= 0) {
                    final boolean val = isSelected();
                    UiOptionsStore.getInstance().setOption(appOptionId, val);
                }
            }
        });
    }
}

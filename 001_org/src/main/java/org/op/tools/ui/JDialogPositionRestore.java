/*
 * A dialog that saves its bounds through WindowPositionRestore whenever it is moved or resized,
 * keyed by uiName, and applies the saved bounds again each time it is shown.
 */
package org.op.tools.ui;

import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.JDialog;

import org.op.tools.db.options.UiOptionsStore;

public abstract class JDialogPositionRestore extends JDialog
{

    private static final long serialVersionUID = -1892419909838138094L;

    private Rectangle loadedWindowBounds = null;

    private String uiName;

    public JDialogPositionRestore(String uiName)
    {
        this.uiName = uiName;
        // Moving or resizing the dialog moves or resizes an ancestor of the content pane, which
        // fires these callbacks.
        getContentPane().addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorMoved(HierarchyEvent evt) {
                WindowPositionRestore.saveWindowBounds(JDialogPositionRestore.this, getBoundsId());
            }

            @Override
            public void ancestorResized(HierarchyEvent evt) {
                WindowPositionRestore.saveWindowBounds(JDialogPositionRestore.this, getBoundsId());
            }
        });
        // Read once here for setLoadedBounds. setVisible(true) reads the store again, so it uses
        // any bounds saved since construction.
        loadedWindowBounds = WindowPositionRestore.loadSavedWindowBounds(getBoundsId());
    }

    private int getBoundsId()
    {
        return UiOptionsStore.getId(uiName, "bounds");
    }

    protected void setLoadedBounds()
    {
        WindowPositionRestore.setWindowBounds(JDialogPositionRestore.this, loadedWindowBounds);
    }

    @Override
    public void setVisible(boolean vis)
    {
        if (vis) {
            WindowPositionRestore.setWindowBounds(this, WindowPositionRestore.loadSavedWindowBounds(getBoundsId()));
        }
        super.setVisible(vis);
    }
}

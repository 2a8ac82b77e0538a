/*
 * A list whose items are stored in UiOptionsStore under compName as an item count plus one entry
 * per position. connectToUiOption loads them into a new DefaultListModel and then keeps the store
 * in step with every later change to that model.
 */
package org.op.tools.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.op.tools.db.options.UiOptionsStore;

public class JListValueRestore extends JList
{

    private static final long serialVersionUID = 6173364523926583646L;

    /**
     * Key prefix for the stored count and items. connectToUiOption sets it and the deferred writes
     * read it.
     */
    String compName;

    public JListValueRestore()
    {
    }

    public void connectToUiOption(String compName)
    {
        this.compName = compName;
        DefaultListModel model = new DefaultListModel();
        int idCount = UiOptionsStore.getId(compName, "itemcount");
        int count = UiOptionsStore.getInstance().getOptionAsInt(idCount);
        // Items are read from "item0" up to "item" + (count - 1). A null stored value becomes the
        // text "null" through String.valueOf.
        for (int i = 0; i < count; i++) {
            int idItem = UiOptionsStore.getId(compName, "item" + i);
            model.addElement(String.valueOf(UiOptionsStore.getInstance().getOption(idItem)));
        }
        setModel(model);
        // The listener is added after the items are loaded, so loading does not write them back.
        getModel().addListDataListener(new ListDataListener() {
            @Override
            public void contentsChanged(final ListDataEvent event) {
                // getModel is cast here, so these handlers expect the list's model to still be a
                // DefaultListModel.
                final DefaultListModel listModel = (DefaultListModel) getModel();
                final int size = listModel.size();
                // The snapshot is taken on the notifying thread before the hand-off, so later
                // edits do not change what this write stores.
                final List<String> entries = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    entries.add(listModel.get(i).toString());
                }
                // Rewrites the count and every item. Shrinking from 3 items to 2 stores count 2
                // and leaves "item2" in the store, where loading no longer reads it.
                SwingTools.executeInSwingWorker(new Runnable() {

                    @Override
                    public void run() {
                        int idCount = UiOptionsStore.getId(compName, "itemcount");
                        UiOptionsStore.getInstance().setOption(idCount, size);
                        for (int i = 0; i < size; i++) {
                            int idItem = UiOptionsStore.getId(compName, "item" + i);
                            UiOptionsStore.getInstance().setOption(idItem, entries.get(i));
                        }
                    }
                });
            }

            @Override
            public void intervalAdded(final ListDataEvent event) {
                final DefaultListModel listModel = (DefaultListModel) getModel();
                final int size = listModel.size();
                final List<String> entries = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    entries.add(listModel.get(i).toString());
                }
                SwingTools.executeInSwingWorker(new Runnable() {

                    @Override
                    public void run() {
                        int idCount = UiOptionsStore.getId(compName, "itemcount");
                        UiOptionsStore.getInstance().setOption(idCount, size);
                        for (int i = 0; i < size; i++) {
                            int idItem = UiOptionsStore.getId(compName, "item" + i);
                            UiOptionsStore.getInstance().setOption(idItem, entries.get(i));
                        }
                    }
                });
            }

            @Override
            public void intervalRemoved(final ListDataEvent event) {
                final DefaultListModel listModel = (DefaultListModel) getModel();
                final int size = listModel.size();
                final List<String> entries = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    entries.add(listModel.get(i).toString());
                }
                SwingTools.executeInSwingWorker(new Runnable() {

                    @Override
                    public void run() {
                        int idCount = UiOptionsStore.getId(compName, "itemcount");
                        UiOptionsStore.getInstance().setOption(idCount, size);
                        for (int i = 0; i < size; i++) {
                            int idItem = UiOptionsStore.getId(compName, "item" + i);
                            UiOptionsStore.getInstance().setOption(idItem, entries.get(i));
                        }
                    }
                });
            }
        });
    }
}

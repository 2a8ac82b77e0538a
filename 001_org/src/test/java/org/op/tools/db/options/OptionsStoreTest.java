/*
 * Points DbTools at a fresh temporary SQLite file once for the class and creates the three option
 * tables. It then checks AppOptionsStore, MiscDataStore and UiOptionsStore both through their
 * getters and through raw SQL, and checks Swing widgets that save their state under a UI option
 * name and restore it in a second instance. Some widgets write later than the setter call, so
 * those checks poll with waitFor. Both tests share the one file, so they use their own ids (9001
 * to 9007) and t2 names to stay apart whatever order they run in.
 */
package org.op.tools.db.options;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultListModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.db.DbTools;
import org.op.tools.misc.DateTools;
import org.op.tools.ui.*;

/** Options in SQLite and Swing widgets keeping their state; one DB file for all (DbTools is static). */
public class OptionsStoreTest {

    @BeforeClass
    public static void createDb() throws Exception {
        // The path is set before the first getConnection call below; deleteOnExit removes the file
        // when the JVM ends.
        File db = File.createTempFile("options", ".db");
        db.deleteOnExit();
        DbTools.setDbFilePath(db.getAbsolutePath());
        try (Statement st = DbTools.getConnection().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS OPT_APPOPTIONS (AO_ID INTEGER PRIMARY KEY, AO_VALUE TEXT)");
            st.execute("CREATE TABLE IF NOT EXISTS OPT_UIOPTIONS (UO_ID INTEGER PRIMARY KEY, UO_VALUE TEXT)");
            st.execute("CREATE TABLE IF NOT EXISTS OPT_MISCDATA (MD_ID INTEGER PRIMARY KEY, MD_VALUE TEXT)");
        }
    }

    /**
     * Reads a row without going through any store, so the tests see what really reached the table;
     * returns null when no row has that id.
     */
    private static String dbValue(String table, String prefix, int id) throws Exception {
        try (Statement st = DbTools.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT " + prefix + "_VALUE FROM " + table + " WHERE " + prefix + "_ID = " + id)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, then asserts once more so a
     * timeout fails on the condition's final state.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void storesReadBackAndLandInTheirTables() throws Exception {
        AppOptionsStore app = AppOptionsStore.getInstance();
        // The apostrophe checks that the value survives the SQL quoting on the way in and out.
        app.setOption(9001, "it's");
        assertEquals("it's", app.getOption(9001));
        assertEquals("it's", dbValue("OPT_APPOPTIONS", "AO", 9001));

        app.setOption(9002, true);
        assertTrue(app.getOptionBool(9002));
        // A boolean is stored as the text yes.
        assertEquals("yes", dbValue("OPT_APPOPTIONS", "AO", 9002));
        app.setOption(9003, new String[] { "a", "b c" });
        assertArrayEquals(new String[] { "a", "b c" }, app.getOptionAsArray(9003));
        // 9004 has no row yet and reads as 0, so the two increments give 0 + 2 + 3 = 5.
        app.incrementIntOption(9004, 2);
        app.incrementIntOption(9004, 3);
        assertEquals(5, app.getOptionAsInt(9004));
        assertEquals("5", dbValue("OPT_APPOPTIONS", "AO", 9004));
        app.saveNowAsDefaultDateString(9005);
        // The value read back with argument 1 must be midnight at the start of tomorrow, that is,
        // the saved date plus one day, cut to the start of the day.
        Date tomorrow = DateTools.setToBeginningOfDay(DateTools.addDays(new Date(), 1));
        assertEquals(tomorrow, app.getDateFromDateString(9005, 1));

        // missing option, and each store keeps to its own table
        assertNull(app.getOption(9006));
        // A missing option reads as null text, 0, false and a null array.
        assertEquals(0, app.getOptionAsInt(9006));
        assertFalse(app.getOptionBool(9006));
        assertNull(app.getOptionAsArray(9006));
        MiscDataStore.getInstance().setOption(9007, "<xml/>");
        assertEquals("<xml/>", dbValue("OPT_MISCDATA", "MD", 9007));
        // 9007 was written only to OPT_MISCDATA, so both other stores, each reading its own table,
        // find no row.
        assertNull(app.getOption(9007));
        assertNull(UiOptionsStore.getInstance().getOption(9007));
    }

    @Test
    public void swingWidgetsAndDialogBoundsAreRestored() throws Exception {
        UiOptionsStore ui = UiOptionsStore.getInstance();
        JCheckBoxSelectionRestore check = new JCheckBoxSelectionRestore("c");
        // Connecting before setSelected makes the change get saved; the second box, connected to
        // the same name, must come up already selected.
        check.connectToUiOption("t2check");
        check.setSelected(true);
        JCheckBoxSelectionRestore check2 = new JCheckBoxSelectionRestore("c");
        check2.connectToUiOption("t2check");
        assertTrue(check2.isSelected());
        // getId turns a UI option name and a property name into the integer row id the value is
        // stored under.
        assertEquals("yes", dbValue("OPT_UIOPTIONS", "UO", UiOptionsStore.getId("t2check", "selected")));

        JRadioButtonSelectionRestore radio = new JRadioButtonSelectionRestore("r");
        radio.connectToUiOption("t2radio");
        radio.setSelected(true);
        JRadioButtonSelectionRestore radio2 = new JRadioButtonSelectionRestore("r");
        radio2.connectToUiOption("t2radio");
        assertTrue(radio2.isSelected());

        JComboBoxSelectionRestore combo = new JComboBoxSelectionRestore();
        for (String s : new String[] { "a", "b", "c" }) combo.addItem(s);
        combo.connectToUiOption("t2combo");
        combo.setSelectedIndex(2);
        JComboBoxSelectionRestore combo2 = new JComboBoxSelectionRestore();
        for (String s : new String[] { "a", "b", "c" }) combo2.addItem(s);
        combo2.connectToUiOption("t2combo");
        assertEquals(2, combo2.getSelectedIndex());

        JTextFieldValueRestore text = new JTextFieldValueRestore();
        text.connectToUiOption("t2text");
        text.setText("it's here");
        int textId = UiOptionsStore.getId("t2text", "text");
        // The text field's value reaches the store only later, so the test polls before opening
        // the second field.
        waitFor(() -> "it's here".equals(ui.getOption(textId)));
        JTextFieldValueRestore text2 = new JTextFieldValueRestore();
        text2.connectToUiOption("t2text");
        assertEquals("it's here", text2.getText());

        JListValueRestore list = new JListValueRestore();
        list.connectToUiOption("t2list");
        int countId = UiOptionsStore.getId("t2list", "itemcount");
        ((DefaultListModel) list.getModel()).addElement("one");
        // The item count is polled first; only then is the second element added.
        waitFor(() -> ui.getOptionAsInt(countId) == 1);
        ((DefaultListModel) list.getModel()).addElement("two");
        // The index is zero-based, so item1 holds the second element, two.
        int lastId = UiOptionsStore.getId("t2list", "item1"); // written after the count
        waitFor(() -> "two".equals(ui.getOption(lastId)));
        JListValueRestore list2 = new JListValueRestore();
        list2.connectToUiOption("t2list");
        assertEquals(2, list2.getModel().getSize());
        assertEquals("two", list2.getModel().getElementAt(1));

        // unknown bounds give the default; moved dialog bounds are written later and restored
        assertEquals(new Rectangle(0, 0, 1280, 768), WindowPositionRestore.loadSavedWindowBounds(UiOptionsStore.getId("t2none", "bounds")));
        // The empty braces make an anonymous subclass; the name t2dlg keys its saved bounds.
        JDialogPositionRestore dlg = new JDialogPositionRestore("t2dlg") {};
        dlg.setVisible(true);
        new java.awt.Robot().waitForIdle(); // let X place the new window first, or it may undo the move
        dlg.setBounds(100, 120, 300, 200);
        int boundsId = UiOptionsStore.getId("t2dlg", "bounds");
        // Bounds are stored as the text x,y,width,height.
        waitFor(() -> "100,120,300,200".equals(ui.getOption(boundsId)));
        dlg.dispose();
        JDialogPositionRestore dlg2 = new JDialogPositionRestore("t2dlg") {};
        dlg2.setVisible(true);
        // A second dialog with the same name must open at the stored bounds.
        assertEquals(new Rectangle(100, 120, 300, 200), dlg2.getBounds());
        dlg2.dispose();
    }
}

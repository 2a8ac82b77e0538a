/*
 * Renders values into a one-cell JTable through each table cell renderer and checks label text,
 * foreground color and icon. The render helper asks for row 0, column 0, unselected and without
 * focus, and casts to JLabel, so each renderer tested must return a label. Values of the wrong
 * type give empty text or no icon instead of an exception. A second test checks that
 * JFileChooserExt with the accept-all filter keeps the chosen name, and that UncaughtErrorDialog
 * lays out a 300-line message.
 */
package org.op.tools.ui.tablecellrenderer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Collections;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.junit.Test;
import org.op.tools.numbers.Percentage;
import org.op.tools.ui.JFileChooserExt;
import org.op.tools.ui.UncaughtErrorDialog;

/** The table cell renderers format their values; file chooser and error dialog. */
public class RenderersTest {

    private final JTable table = new JTable(1, 1);

    private JLabel render(TableCellRenderer r, Object value) {
        return (JLabel) r.getTableCellRendererComponent(table, value, false, false, 0, 0);
    }

    @Test
    public void renderersFormatTheirValues() {
        assertEquals("Yes", render(new BooleanRenderer(), Boolean.TRUE).getText());
        assertEquals("No", render(new BooleanRenderer(), Boolean.FALSE).getText());
        assertEquals("", render(new BooleanRenderer(), "true").getText());

        // GregorianCalendar months count from 0, so 1 is February: 5 February 2023, 14:07.
        GregorianCalendar c = new GregorianCalendar(2023, 1, 5, 14, 7);
        assertEquals("05.02.2023", render(new DateRenderer(), c.getTime()).getText());
        // Only the start is compared; whatever follows the time is left open.
        assertTrue(render(new DateTimeRenderer(), c.getTime()).getText().startsWith("05.02.2023, 14:07 "));
        assertEquals("", render(new DateRenderer(), "05.02.2023").getText());

        assertEquals("42", render(new IntegerRenderer(), 42).getText());
        assertEquals("", render(new IntegerRenderer(), null).getText());

        // With true, negative values turn red: -1234.5 is red, 0.125 black, and the default
        // constructor leaves -1.0 black.
        DoubleRenderer red = new DoubleRenderer(true);
        JLabel l = render(red, -1234.5);
        // Two decimals without grouping: -1234.5 becomes -1234.50.
        assertEquals("-1234.50", l.getText());
        assertEquals(Color.RED, l.getForeground());
        assertEquals(Color.black, render(red, 0.125).getForeground());
        assertEquals(Color.black, render(new DoubleRenderer(), -1.0).getForeground());

        // The Percentage holds a fraction: 0.5 shows as 50.00% in red, 1.25 as 125.00% in black.
        PercentageRenderer pr = new PercentageRenderer(true);
        l = render(pr, new Percentage(0.5));
        assertEquals("50.00%", l.getText());
        assertEquals(Color.RED, l.getForeground());
        l = render(pr, new Percentage(1.25));
        assertEquals("125.00%", l.getText());
        assertEquals(Color.black, l.getForeground());
        // NaN gives empty text.
        assertEquals("", render(pr, new Percentage(Double.NaN)).getText());

        ImageRenderer ir = new ImageRenderer();
        // The icon takes the image's size, 20 by 10.
        l = render(ir, new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
        assertEquals(20, l.getIcon().getIconWidth());
        assertEquals(10, l.getIcon().getIconHeight());
        assertNull(render(ir, "no image").getIcon());
    }

    @Test
    public void fileChooserAndErrorDialog() {
        // a filter without an extension, such as all files, leaves the chosen name
        JFileChooserExt chooser = new JFileChooserExt();
        // The accept-all filter carries no extension, so approveSelection must not append one to
        // clip.mp4.
        chooser.setFileFilter(chooser.getAcceptAllFileFilter());
        chooser.setSelectedFile(new File("clip.mp4"));
        chooser.approveSelection();
        assertEquals("clip.mp4", chooser.getSelectedFile().getName());

        // the long error text scrolls below the message, right of the icon, inside the dialog
        UncaughtErrorDialog dialog = new UncaughtErrorDialog();
        dialog.setErrorMessage(String.join("\n", Collections.nCopies(300, "at org.op.Some.longMethodName(Some.java:1)")));
        // addNotify makes the dialog displayable, so validate computes real positions and sizes
        // for the checks below.
        dialog.addNotify();
        dialog.validate();
        // The checks depend on this structure: the first child of the content pane is a panel
        // holding icon, message and scroll pane in that order.
        Container panel = (Container) dialog.getContentPane().getComponent(0);
        Component icon = panel.getComponent(0), message = panel.getComponent(1), scroll = panel.getComponent(2);
        assertTrue(scroll.getY() > message.getY() && scroll.getX() > icon.getX() + icon.getWidth());
        assertTrue(scroll.getY() + scroll.getHeight() < panel.getHeight());
        dialog.dispose();
    }
}

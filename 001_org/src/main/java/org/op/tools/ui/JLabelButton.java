/*
 * A label that acts as an icon button. It shows a hand cursor and switches between the normal,
 * rollover and disabled icons on mouse enter and exit and on enable changes.
 */
package org.op.tools.ui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * This is a JLabel which acts as a button.
 *
 */
public class JLabelButton extends JLabel
{

    private static final long serialVersionUID = -2622117562020270528L;

    private Icon normalIcon = null;

    private Icon rolloverIcon = null;

    private Icon disabledIcon = null;

    public JLabelButton()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // super.paintComponent is not called, so only the icon is drawn, at the top left, and
        // getIcon must not return null.
        getIcon().paintIcon(this, g2d, 0, 0);
    }

    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
        // Rollover swaps happen only while enabled, so a disabled button keeps its disabled icon.
        if (isEnabled()) {
            if (e.getID() == MouseEvent.MOUSE_EXITED && normalIcon != null) {
                setIcon(normalIcon);
            } else if (e.getID() == MouseEvent.MOUSE_ENTERED && rolloverIcon != null) {
                setIcon(rolloverIcon);
            }
        }
    }

    @Override
    public void setDisabledIcon(Icon icon)
    {
        // Kept here instead of being passed to JLabel, so the disabled look comes only from
        // setEnabled switching the icon.
        disabledIcon = icon;
    }

    @Override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        if (enable && normalIcon != null) {
            setIcon(normalIcon);
        } else if (!enable && disabledIcon != null) {
            setIcon(disabledIcon);
        }
    }

    public void setNormalIcon(Icon icon)
    {
        normalIcon = icon;
    }

    public void setRolloverIcon(Icon icon)
    {
        rolloverIcon = icon;
    }
}

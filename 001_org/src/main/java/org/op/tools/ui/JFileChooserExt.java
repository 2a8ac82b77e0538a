/*
 * Takes the extension from the text of the current filter's description rather than from the
 * filter's own matching. The overwrite prompt's answer then decides whether the selection is
 * approved, kept open or cancelled.
 */
package org.op.tools.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * File chooser which appends the extension of the selected filter and
 * asks before overwriting an existing file in a save dialog.
 */
@Deprecated
public class JFileChooserExt extends JFileChooser
{

    private static final long serialVersionUID = 2588842113999059809L;

    public JFileChooserExt()
    {
    }

    @Override
    public void approveSelection()
    {
        File result = getSelectedFile();
        String desc = getFileFilter().getDescription();
        // The extension runs from the first '.' to the last space if that space comes after it,
        // otherwise to the end. "Images .png files" gives ".png" and "CSV .csv" gives ".csv"; with
        // no '.' nothing is appended.
        int start = desc.indexOf('.');
        int end = desc.lastIndexOf(' ');
        if (start >= 0) {
            if (end > start) {
                desc = desc.substring(start, end);
            } else {
                desc = desc.substring(start);
            }
        }
        String s = result.getPath();
        // The path is lower-cased for the check, so "DATA.CSV" against ".csv" is kept as it is.
        if (start >= 0 && !s.toLowerCase().endsWith(desc)) {
            result = new File(s + desc);
        }
        final File file = result;
        setSelectedFile(file);
        if (file.exists() && getDialogType() == SAVE_DIALOG) {
            int answer = JOptionPane.showConfirmDialog(
                this,
                "The file exists, overwrite?",
                "Existing file",
                JOptionPane.YES_NO_CANCEL_OPTION);
            // Yes approves. No, or closing the prompt, keeps the chooser open for another choice.
            // Cancel closes the chooser without a selection.
            switch (answer) {
                case JOptionPane.YES_OPTION:
                    super.approveSelection();
                    return;
                case JOptionPane.NO_OPTION:
                    return;
                case JOptionPane.CLOSED_OPTION:
                    return;
                case JOptionPane.CANCEL_OPTION:
                    cancelSelection();
                    return;
                default:
                    break;
            }
        }
        super.approveSelection();
    }
}

/*
 * Shows an error text in a modal dialog and can post that text to a configured URL. The caller
 * fills the text area with setErrorMessage or setErrorMessageFromLogger, which reads the
 * application logger's full message, before showing the dialog. The Send button reads the text
 * area back, posts it as the "error" parameter and then hides the dialog. The Close button only
 * hides it.
 */
package org.op.tools.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

import com.jgoodies.forms.layout.FormLayout;

public class UncaughtErrorDialog extends JDialog {

	/**
	 * Generated serial number
	 */
	private static final long serialVersionUID = -8532844748403907457L;
	/**
	 * Outer panel.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * The text area for displaying the error message.
	 */
	private JTextArea txtError;

	/**
	 * Create the dialog.
	 */
	public UncaughtErrorDialog() {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// shown. APPLICATION_EXCLUDE keeps other application-modal dialogs from blocking this one.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setTitle("Unexpected Error");
		setBounds(100, 100, 730, 402);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// icon left of the message, the scrolling error text and the closing line
		contentPanel.setLayout(new FormLayout("default, 4dlu, default:grow", "default, 4dlu, fill:default:grow, 4dlu, default, 4dlu"));
		
		JLabel lblErrorIcon = new JLabel("");
		lblErrorIcon.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		// Column 1, row 1, spanning one column and six rows, aligned to the top, so the icon stays
		// beside the whole message.
		contentPanel.add(lblErrorIcon, "1, 1, 1, 6, default, top");
		
		JLabel lblMessage = new JLabel("An unexpected error has occured and this application will have to terminate:");
		contentPanel.add(lblMessage, "3, 1");
		
		JScrollPane scrollPane = new JScrollPane();
		// Row 3 is the only growing row, so extra dialog height goes to the error text.
		contentPanel.add(scrollPane, "3, 3, fill, fill");
		
		txtError = new JTextArea();
		txtError.setFont(new Font("Monospaced", Font.PLAIN, 10));
		scrollPane.setViewportView(txtError);
		
		JLabel lblAndWeAre = new JLabel("This shouldn't have happened and we are terribly sorry :-(");
		contentPanel.add(lblAndWeAre, "3, 5");
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBackground(Color.WHITE);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Only hides the dialog; it is not disposed here.
				setVisible(false);
			}
		});
		
		JButton sendButton = new JButton("Send this error report to the developers ");
		sendButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				guiBtnSendErrorClicked();
			}
		});
		sendButton.setActionCommand("OK");
		buttonPane.add(sendButton);
		closeButton.setActionCommand("OK");
		buttonPane.add(closeButton);
		// Enter triggers Close, so pressing Enter never sends a report.
		getRootPane().setDefaultButton(closeButton);
	}

	protected JTextArea getTxtError() {
		return txtError;
	}

	protected void guiBtnSendErrorClicked() {

		HttpRequestHelper helper = new HttpRequestHelper();
		// The URL is the application string "urlerror". The cast requires the helper to return a
		// POST for this call, or a ClassCastException is thrown.
		HttpPost req = (HttpPost) helper.GetRequest(JavaApplication.getApp().getString("urlerror"), true);
		
		// Set post parameters ...
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends whatever the text area holds at click time, including any user edits, since the
		// area is left editable.
		params.put("error", this.getTxtError().getText());
		
		helper.setPostParams(req, params);
		helper.executeRequest(helper.getClient(), req);
		// The dialog hides only after executeRequest returns, so an exception from the request
		// leaves it open.
		this.setVisible(false);
		
	}

	public void setErrorMessage(String errorInfo) {
		getTxtError().setText(errorInfo);
	}
	
	public void setErrorMessageFromLogger() {
		// Replaces any text set earlier with the logger's full message.
		String errorInfo = JavaApplication.getApp().getLogger().getFullMessage();
		getTxtError().setText(errorInfo);
	}
	
}

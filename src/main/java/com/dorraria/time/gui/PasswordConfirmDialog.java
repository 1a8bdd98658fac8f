/*
 * Modal dialog that takes a password typed twice and stores it in the package-visible password
 * field once both entries match. Ok reaches onOk through PasswordDialogOkListener. The onCancel
 * and close handlers only dispose the dialog, which leaves password null. Callers read password
 * after setVisible(true) returns, because the modal dialog blocks until it is disposed.
 */
package com.dorraria.time.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import com.dorraria.time.common.FieldValidator;

/**
 * Modal dialog that asks for a new password twice. After it closes, password holds the entry
 * confirmed with Ok, or null when the dialog was cancelled or closed.
 */
class PasswordConfirmDialog extends JDialog
{
	private JLabel passwordCaption;
	private JPasswordField passwordField;
	private JLabel confirmCaption;
	private JPasswordField confirmField;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Stays null unless onOk accepts the entries.
	 */
	String password;

	protected PasswordConfirmDialog(Frame owner)
	{
		// true makes the dialog modal, which is why setVisible blocks the caller.
		super(owner, "Set password", true);
		buildLayout();
		// Sizes the dialog to its contents; the fields are 15 columns wide.
		pack();
		setLocationRelativeTo(owner);
	}

	private void buildLayout()
	{
		passwordCaption = new JLabel("Password");
		passwordField = new JPasswordField(15);
		confirmCaption = new JLabel("Confirm password");
		confirmField = new JPasswordField(15);
		okButton = new JButton("Ok");
		cancelButton = new JButton("Cancel");

		getContentPane().setLayout(new GridBagLayout());
		addCell(passwordCaption, 0, 0);
		addCell(passwordField, 1, 0);
		addCell(confirmCaption, 0, 1);
		addCell(confirmField, 1, 1);
		okButton.addActionListener(new PasswordDialogOkListener(this));
		addCell(okButton, 0, 2);
		cancelButton.addActionListener(new DialogActionForwarder(this));
		addCell(cancelButton, 1, 2);

		// Closing the window does nothing by default, so the window listener added next decides
		// what closing means.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogCloseForwarder(this));
	}

	private void addCell(JComponent component, int x, int y)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(component, constraints);
	}

	/**
	 * Two equal, non-empty entries close the dialog; anything else shows an error and keeps it
	 * open.
	 */
	void onOk(ActionEvent e)
	{
		// An empty first entry is refused by name ("Password") before the two entries are
		// compared.
		if (!FieldValidator.checkNotEmpty(getRootPane(), passwordCaption.getText(), passwordField))
		{
			return;
		}
		// Arrays.equals compares the char arrays; "one" against "two", or entries of different
		// length, show the error and keep the dialog open.
		if (!Arrays.equals(passwordField.getPassword(), confirmField.getPassword()))
		{
			JOptionPane.showMessageDialog(this, "The passwords do not match.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Read once more from passwordField; confirmField holds the same characters at this point.
		password = new String(passwordField.getPassword());
		// Dispose ends the modal wait, so the caller reads password right after this.
		dispose();
	}

	static void onCancel(PasswordConfirmDialog dialog, ActionEvent e)
	{
		dialog.dispose();
	}

	static void close(PasswordConfirmDialog dialog, WindowEvent e)
	{
		dialog.dispose();
	}
}

/*
 * Edits one Account from the main window and, for a new one, adds it to main.accounts. setAccount
 * copies a record into the text fields and combo boxes. Ok checks the fields with FieldValidator
 * and writes them back to the record. Cancel hands the detail area back to the main window. The
 * type box calls updateTypeFields, which turns the person-only fields on or off and renames the
 * name caption. A password chosen in PasswordConfirmDialog waits in newPassword until Ok puts it
 * on the account.
 */
package com.dorraria.time.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.dorraria.time.common.Account;
import com.dorraria.time.common.FieldValidator;

/**
 * Edits one account. A new account (id 0) is added to main.accounts on Ok; an existing one is
 * changed in place. Nothing is written to disk here: Save in the main window does that.
 */
class AccountEditPanel extends JPanel
{
	/**
	 * Box indices are the Account TYPE_ and RIGHT_ constants less one.
	 */
	private static final String[] TYPE_NAMES = {"Person", "Resource"};
	/**
	 * Order matters: a default rights value of 3 selects index 2, "Write access", and Ok turns
	 * index 2 back into 3.
	 */
	private static final String[] RIGHT_NAMES = {"No access", "Read access", "Write access", "Full access"};

	private JLabel titleLabel;
	private JLabel userIdCaption;
	private JTextField userIdField;
	private JLabel firstNameCaption;
	private JTextField firstNameField;
	private JLabel middleNameCaption;
	private JTextField middleNameField;
	private JLabel lastNameCaption;
	private JTextField lastNameField;
	private JLabel emailCaption;
	private JTextField emailField;
	private JLabel typeCaption;
	private JComboBox typeBox;
	private JLabel rightsCaption;
	private JComboBox rightsBox;
	private JButton passwordButton;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel spacer;
	private Main main;
	/**
	 * The record shown by setAccount; onOk writes straight into this object, so setAccount must
	 * run before Ok is pressed.
	 */
	private Account account;
	// The password confirmed in the dialog, applied to the account only on Ok.
	private String newPassword;

	/**
	 * Builds the components once; the fields stay empty until setAccount is called.
	 */
	protected AccountEditPanel(Main main)
	{
		this.main = main;
		buildLayout();
	}

	/**
	 * Shows the account in the fields. The user id of an existing account cannot be edited,
	 * because Accounts keys accounts by user id.
	 */
	protected void setAccount(Account account)
	{
		this.account = account;
		// Cleared so that a password picked while another account was shown is not applied to this
		// one.
		newPassword = null;
		userIdField.setText(account.getUserid());
		// Only a new account, with id 0, lets the user type a user id.
		userIdField.setEditable(account.getId() == 0);
		firstNameField.setText(account.getFirstName());
		middleNameField.setText(account.getMiddleName());
		lastNameField.setText(account.getLastName());
		emailField.setText(account.getEmail());
		// A type of 2 selects index 1, "Resource".
		typeBox.setSelectedIndex(account.getType() - 1);
		rightsBox.setSelectedIndex(account.getDefaultRights() - 1);
		// Called directly because selecting the index the box already has fires no item event,
		// which would leave the fields in the previous account's state.
		updateTypeFields();
	}

	/**
	 * Checks what the command line "a" command checks, then puts the values into the account.
	 */
	protected void onOk(ActionEvent e)
	{
		// Read once here and used only for the first-name check.
		boolean person = typeBox.getSelectedIndex() == 0;
		// The order of the checks decides which error the user sees first: user id, then the
		// password for a new account, then first name for a person, then last name. Each failed
		// check returns before anything is written to the account.
		if (!FieldValidator.checkNotEmpty(this, userIdCaption.getText(), userIdField))
		{
			return;
		}
		// An existing account keeps its stored password unless a new one was set, so only an
		// account with id 0 must have one.
		if (account.getId() == 0 && newPassword == null)
		{
			JOptionPane.showMessageDialog(this, "A new account needs a password.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A resource skips this check, because its first-name field is disabled.
		if (person && !FieldValidator.checkNotEmpty(this, firstNameCaption.getText(), firstNameField))
		{
			return;
		}
		if (!FieldValidator.checkNotEmpty(this, lastNameCaption.getText(), lastNameField))
		{
			return;
		}
		// The user id is written only for a new account; an existing account keeps its key.
		if (account.getId() == 0)
		{
			account.setUserid(userIdField.getText());
		}
		if (newPassword != null)
		{
			account.setPassword(newPassword);
		}
		// Middle name and email are copied even for a resource, with whatever text the disabled
		// fields hold.
		account.setFirstName(firstNameField.getText());
		account.setMiddleName(middleNameField.getText());
		account.setLastName(lastNameField.getText());
		account.setEmail(emailField.getText());
		// Index plus one restores the constant, so "Resource" at index 1 stores type 2.
		account.setType(typeBox.getSelectedIndex() + 1);
		account.setDefaultRights(rightsBox.getSelectedIndex() + 1);
		// The && stops an existing account from being added again. A negative result from
		// addAccount is reported as a user id that is already taken.
		if (account.getId() == 0 && main.accounts.addAccount(account) < 0)
		{
			JOptionPane.showMessageDialog(this, "Account \"" + account.getUserid() + "\" exists.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Locks the user id once the account is stored.
		userIdField.setEditable(false);
		// Shows the change in the list and marks the data as modified; the file on disk changes
		// only when Save is used.
		main.refreshAccountList();
		main.setModified(true);
	}

	protected void onCancel(ActionEvent e)
	{
		// The field edits are dropped, because only onOk copies them into the account.
		main.showEmptyDetail();
	}

	/**
	 * A static hook that reruns updateTypeFields for the given panel; the event is not used.
	 */
	static void onTypeChanged(AccountEditPanel panel, ItemEvent e)
	{
		panel.updateTypeFields();
	}

	/**
	 * A resource has only a name, so the person-only fields are disabled for it.
	 */
	private void updateTypeFields()
	{
		// Index 0 is "Person".
		boolean person = typeBox.getSelectedIndex() == 0;
		firstNameField.setEnabled(person);
		middleNameField.setEnabled(person);
		emailField.setEnabled(person);
		// onOk uses this caption text in its empty-field message, so a resource's error says
		// "Resource name".
		lastNameCaption.setText(person ? "Last name" : "Resource name");
	}

	private void askPassword()
	{
		// The dialog is modal, so setVisible blocks until it is disposed.
		PasswordConfirmDialog dialog = new PasswordConfirmDialog(main);
		dialog.setVisible(true);
		// A cancelled dialog leaves null, so a password chosen earlier is kept.
		if (dialog.password != null)
		{
			newPassword = dialog.password;
		}
	}

	/**
	 * Row 0 holds the title, rows 2 to 9 the fields and row 10 the buttons. The spacer at (99,99)
	 * takes the spare space.
	 */
	private void buildLayout()
	{
		titleLabel = new JLabel("Account");
		userIdCaption = new JLabel("User id");
		userIdField = new JTextField();
		firstNameCaption = new JLabel("First name");
		firstNameField = new JTextField();
		middleNameCaption = new JLabel("Middle initial");
		middleNameField = new JTextField();
		lastNameCaption = new JLabel("Last name");
		lastNameField = new JTextField();
		emailCaption = new JLabel("Email");
		emailField = new JTextField();
		typeCaption = new JLabel("Type");
		typeBox = new JComboBox<String>(TYPE_NAMES);
		rightsCaption = new JLabel("Default rights");
		rightsBox = new JComboBox<String>(RIGHT_NAMES);
		passwordButton = new JButton("Set password...");
		okButton = new JButton("Ok");
		cancelButton = new JButton("Cancel");
		spacer = new JLabel();

		setLayout(new GridBagLayout());
		setMinimumSize(new Dimension(400, 250));
		setPreferredSize(new Dimension(400, 250));
		addCell(titleLabel, 0, 0);
		// Captions and fields are paired by index: row i+2 gives user id row 2 through default
		// rights row 8, which leaves row 9 for the password button.
		JComponent[] captions = {userIdCaption, firstNameCaption, middleNameCaption, lastNameCaption,
				emailCaption, typeCaption, rightsCaption};
		JComponent[] fields = {userIdField, firstNameField, middleNameField, lastNameField,
				emailField, typeBox, rightsBox};
		for (int i = 0; i < captions.length; i++)
		{
			captions[i].setFont(new Font("Dialog", Font.PLAIN, 12));
			addCell(captions[i], 0, i + 2);
			addCell(fields[i], 1, i + 2);
		}
		// Any change of type calls updateTypeFields through the forwarder.
		typeBox.addItemListener(new ItemStateForwarder(this));
		passwordButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				askPassword();
			}
		});
		addCell(passwordButton, 1, 9);
		okButton.addActionListener(new AccountPanelOkListener(this));
		addCell(okButton, 0, 10);
		cancelButton.addActionListener(new AccountPanelCancelListener(this));
		addCell(cancelButton, 1, 10);

		// The spacer's weights take up the spare space, so the form stays at the top left as the
		// panel grows.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 99;
		constraints.gridy = 99;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		add(spacer, constraints);
	}

	private void addCell(JComponent component, int x, int y)
	{
		// Every cell fills its column width, sits at the left and has a 3-pixel margin.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 3, 3, 3);
		add(component, constraints);
	}
}

/*
 * Edits the server configuration held in a Properties object. loadSettings keeps the object it
 * receives, or builds defaults when given null, and copies its values into text fields and a
 * weekday box. onOk, reached through dispatchOk, runs saveSettings, which validates the fields,
 * writes them back into that same object and hands it to Main. Cancel travels through
 * CancelButtonListener and dispatchCancel to onCancel, which asks Main for its empty detail view
 * and writes nothing. loadSettings must run before any save, because saveSettings reads the
 * settings field; a changed file name, or Main having no settings yet, also makes Main reload the
 * server.
 */
package com.dorraria.time.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.dorraria.time.common.FieldValidator;
import com.dorraria.time.common.ServerUtils;

class ServerSettingsPanel extends JPanel 
{
	private JLabel futureDaysCaption;
	private JLabel titleLabel;
	private JLabel interfacesCaption;
	private JTextField portField;
	private JTextField maxThreadsField;
	private JLabel maintenanceDayCaption;
	private JLabel portCaption;
	private JLabel maxThreadsCaption;
	private JButton okButton;
	private JLabel spacer;
	private JTextField fileNameField;
	private JLabel fileNameCaption;
	/**
	 * Holds the removetime setting, the number of days after which deleted entries are removed.
	 */
	private JTextField removeDaysField;
	/**
	 * Holds indexstart, the past-days limit captioned by pastDaysCaption.
	 */
	private JTextField indexStartField;
	private JTextField maintenanceTimeField;
	private JLabel removeDaysCaption;
	private JLabel pastDaysCaption;
	private JLabel maintenanceTimeCaption;
	private JButton cancelButton;
	private JComboBox maintenanceDayBox;
	private JTextField minThreadsField;
	/**
	 * Holds indexend, the future-days limit captioned by futureDaysCaption.
	 */
	private JTextField indexEndField;
	private JLabel minThreadsCaption;
	private JTextField interfaceField;
	/**
	 * Owner of the shared server settings; saveSettings assigns serverSettings and calls
	 * loadServer and setModified on it, and onCancel calls showEmptyDetail.
	 */
	private Main main;
	/**
	 * The Properties being edited, package-private, and the very object passed to loadSettings, so
	 * saveSettings changes the caller's object in place rather than a copy.
	 */
	Properties settings;
	
	/**
	 * Builds the widgets only; the fields stay empty until loadSettings supplies values.
	 */
	protected ServerSettingsPanel(Main main)
	{
		this.main = main;		
		buildLayout();
	}
	
	/**
	 * Order matters: box index 0 is Monday and 6 is Sunday, and the day conversions in
	 * populateFields and saveSettings depend on it.
	 */
	private static final String[] DAY_NAMES = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
	
	/**
	 * Must be called before Ok is used, because saveSettings reads settings without a null check;
	 * a null argument is replaced by a fresh default set.
	 */
	protected void loadSettings(Properties settings)
	{
		this.settings = settings;
		if (this.settings == null)
		{
			// The defaults use the stored day numbering in which 1 is Sunday; no interface entry
			// is set, so the interface field starts empty.
			this.settings = new Properties();
			this.settings.put("filename", "calendar");
			this.settings.put("port", "7070");
			this.settings.put("minthreads", "5");
			this.settings.put("maxthreads", "25");
			this.settings.put("indexstart", "7");
			this.settings.put("indexend", "370");
			this.settings.put("removetime", "180");
			this.settings.put("maintenanceday", "1");
			this.settings.put("maintenancetime", "3:00");
		}
		populateFields();
	}
	
	/**
	 * Copies each stored value into its field; a missing key yields null, which JTextField.setText
	 * treats as clearing the field.
	 */
	private void populateFields()
	{
		fileNameField.setText((String)settings.get("filename"));
		interfaceField.setText((String)settings.get("interface"));
		portField.setText((String)settings.get("port"));
		minThreadsField.setText((String)settings.get("minthreads"));
		maxThreadsField.setText((String)settings.get("maxthreads"));
		indexStartField.setText((String)settings.get("indexstart"));
		indexEndField.setText((String)settings.get("indexend"));
		removeDaysField.setText((String)settings.get("removetime"));
		// Stored days run 1 to 7, with 1 as Sunday and 2 as Monday, while the box runs Monday to
		// Sunday from 0. Subtracting 2 shifts Monday onto 0: stored 4 gives index 2, Wednesday,
		// and Sunday's 1 gives -1, which wraps to 6. The default 1 handed to parseIntOrDefault
		// therefore selects Sunday.
		int day = ServerUtils.parseIntOrDefault((String)settings.get("maintenanceday"), 1) - 2;
		if (day < 0)
		{
			day = 6;
		}
		maintenanceDayBox.setSelectedIndex(day);
		maintenanceTimeField.setText((String)settings.get("maintenancetime"));
		// Puts the cursor in the first input field after a load.
		fileNameField.requestFocus();
	}
	
	/**
	 * Runs the field checks in screen order and returns at the first one that fails, so settings
	 * changes only when every check passes. Each check receives the panel and the caption text of
	 * its field. The interface field has no check, and the day needs none, since the box holds
	 * only its seven entries.
	 */
	private void saveSettings()
	{
		if (!FieldValidator.checkNotEmpty(this, fileNameCaption.getText(), fileNameField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, portCaption.getText(), portField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, minThreadsCaption.getText(), minThreadsField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, maxThreadsCaption.getText(), maxThreadsField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, pastDaysCaption.getText(), indexStartField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, futureDaysCaption.getText(), indexEndField))
		{
			return;
		}
		if (!FieldValidator.checkInteger(this, removeDaysCaption.getText(), removeDaysField))
		{
			return;
		}
		if (!FieldValidator.checkTime(this, maintenanceTimeCaption.getText(), maintenanceTimeField))
		{
			return;
		}
		// Must be computed before the puts below, because it compares the typed name with the
		// stored filename, which the first put overwrites.
		boolean recreate = false;
		// A server reload is needed when the file name prefix changed or Main held no settings
		// yet, for example on the first save.
		if (!(fileNameField.getText().equals(settings.get("filename")))
				|| (main.serverSettings == null))
		{
			recreate = true;
		}
		// Each value is stored as the raw field text checked above; the interface text goes in as
		// typed, even when empty.
		settings.put("filename", fileNameField.getText());
		settings.put("interface", interfaceField.getText());
		settings.put("port", portField.getText());
		settings.put("minthreads", minThreadsField.getText());
		settings.put("maxthreads", maxThreadsField.getText());
		settings.put("indexstart", indexStartField.getText());
		settings.put("indexend", indexEndField.getText());
		settings.put("removetime", removeDaysField.getText());
		// Reverses the mapping in populateFields: index 0, Monday, becomes 2 and index 5,
		// Saturday, becomes 7; index 6, Sunday, gives 8 and wraps to 1.
		int day = maintenanceDayBox.getSelectedIndex() + 2;
		if (day > 7)
		{
			day = 1;
		}
		settings.put("maintenanceday", Integer.toString(day));
		settings.put("maintenancetime", maintenanceTimeField.getText());
		// Main receives this same object, and it is assigned before loadServer, so the new values
		// are already on Main when the reload starts.
		main.serverSettings = settings;
		if (recreate)
		{
			main.loadServer(true);
		}
		// Marks Main modified on every successful save, whether or not any value actually
		// differed.
		main.setModified(true);
		// The notice appears after every successful save, including one that changed nothing.
		JOptionPane.showMessageDialog(this, "Server must be restarted for changes to take effect.", "Information",
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Lays out a GridBagLayout with the title across both columns on row 0, caption and input
	 * pairs on rows 2 to 11 with captions in column 0, and Ok and Cancel on row 12. Row 1 holds
	 * nothing and so takes no height.
	 */
	private void buildLayout()
	{
		okButton = new JButton();
		cancelButton = new JButton();
		titleLabel = new JLabel();
		spacer = new JLabel();
		fileNameCaption = new JLabel();
		fileNameField = new JTextField();
		interfacesCaption = new JLabel();
		interfaceField = new JTextField();
		portCaption = new JLabel();
		portField = new JTextField();
		minThreadsCaption = new JLabel();
		minThreadsField = new JTextField();
		maxThreadsCaption = new JLabel();
		maxThreadsField = new JTextField();
		pastDaysCaption = new JLabel();
		indexStartField = new JTextField();
		futureDaysCaption = new JLabel();
		indexEndField = new JTextField();
		removeDaysCaption = new JLabel();
		removeDaysField = new JTextField();
		maintenanceDayCaption = new JLabel();
		// Built from DAY_NAMES, so each box index equals the matching array index.
		maintenanceDayBox = new JComboBox<String>(DAY_NAMES);
		maintenanceTimeCaption = new JLabel();
		maintenanceTimeField = new JTextField();

		setLayout(new GridBagLayout());
		setMinimumSize(new Dimension(400, 250));
		setPreferredSize(new Dimension(400, 250));
		okButton.setText("Ok");
		// The Ok listener receives this panel; from outside the class the private onOk is
		// reachable only through dispatchOk.
		okButton.addActionListener(new SettingsPanelActionListener(this));
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 12;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(okButton, constraints);
		}

		cancelButton.setText("Cancel");
		// CancelButtonListener calls dispatchCancel, which ends in onCancel.
		cancelButton.addActionListener(new CancelButtonListener(this));
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 12;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(cancelButton, constraints);
		}

		titleLabel.setText("Server settings");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(titleLabel, constraints);
		}

		{
			// The spacer at 99,99 lies past all used cells; its full weights take up the spare
			// space, so the form stays at the top-left instead of being centred.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 99;
			constraints.gridy = 99;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			add(spacer, constraints);
		}

		fileNameCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		fileNameCaption.setText("File name");
		fileNameCaption.setToolTipText("");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(fileNameCaption, constraints);
		}

		fileNameField.setToolTipText("Prefix for server file names.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(fileNameField, constraints);
		}

		interfacesCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		interfacesCaption.setText("Network interfaces");
		interfacesCaption.setToolTipText("");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(interfacesCaption, constraints);
		}

		interfaceField.setToolTipText("Comma separated list of host names or ip addresses that the server will listen to.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(interfaceField, constraints);
		}

		portCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		portCaption.setText("Network port");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 4;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(portCaption, constraints);
		}

		portField.setToolTipText("Network port to listen to.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 4;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(portField, constraints);
		}

		minThreadsCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		minThreadsCaption.setText("Min threads");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 5;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(minThreadsCaption, constraints);
		}

		minThreadsField.setToolTipText("Minimum number of threads running on the server.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 5;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(minThreadsField, constraints);
		}

		maxThreadsCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		maxThreadsCaption.setText("Max threads");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 6;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maxThreadsCaption, constraints);
		}

		maxThreadsField.setToolTipText("Maximum number of threads that may run on the server.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 6;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maxThreadsField, constraints);
		}

		pastDaysCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		pastDaysCaption.setText("Limit index to past days");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 7;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(pastDaysCaption, constraints);
		}

		indexStartField.setToolTipText("Index eventes that start the number of days in past or later.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 7;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(indexStartField, constraints);
		}

		futureDaysCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		futureDaysCaption.setText("Limit index to future days");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 8;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(futureDaysCaption, constraints);
		}

		indexEndField.setToolTipText("Index events that start the number of days in future or earlier.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 8;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(indexEndField, constraints);
		}

		removeDaysCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		removeDaysCaption.setText("Remove deleted entries after (days)");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 9;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(removeDaysCaption, constraints);
		}

		removeDaysField.setToolTipText("Remove deleted entries after the number of days.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 9;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(removeDaysField, constraints);
		}

		maintenanceDayCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		maintenanceDayCaption.setText("Weekly maintenance day");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 10;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maintenanceDayCaption, constraints);
		}

		maintenanceDayBox.setToolTipText("Run weekly maintenance on given weekday.");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 10;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maintenanceDayBox, constraints);
		}

		maintenanceTimeCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		maintenanceTimeCaption.setText("Weekly maintenance time");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 11;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maintenanceTimeCaption, constraints);
		}

		maintenanceTimeField.setToolTipText("Run weekly maintenance at given time");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 11;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maintenanceTimeField, constraints);
		}

	}
	
	/**
	 * Leaves settings untouched, so anything typed is not stored; the fields keep their text until
	 * loadSettings fills them again.
	 */
	private void onCancel(ActionEvent e)
	{
		main.showEmptyDetail();
	}
		
	/**
	 * All validation, storing and notices happen in saveSettings; a failed check returns early and
	 * leaves the typed values in the fields.
	 */
	private void onOk(ActionEvent e)
	{
		saveSettings();
	}

	/**
	 * Static entry points let the helper listener classes in this package run the private handlers
	 * of a given panel.
	 */
	static void dispatchOk(ServerSettingsPanel panel, ActionEvent e) {
		panel.onOk(e);
	}

	static void dispatchCancel(ServerSettingsPanel panel, ActionEvent e) {
		panel.onCancel(e);
	}
}

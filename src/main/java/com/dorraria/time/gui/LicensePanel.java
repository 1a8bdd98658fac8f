/*
 * Shows the organisation, user limit, creation date, expiry and validity of the license in a fixed
 * grid of caption and value labels. The constructor only builds the labels. Each call to refresh
 * reads the license from disk again, finding it through the server settings shared on Main, then
 * rewrites every value label and a coloured validity line. Apart from the label texts, nothing
 * carries over from one refresh to the next.
 */
package com.dorraria.time.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.dorraria.time.common.License;
import com.dorraria.time.common.ServerUtils;

public class LicensePanel extends JPanel 
{
	private JLabel orgValue;
	private JLabel createdValue;
	private JLabel maxUsersValue;
	private JLabel validityLabel;
	private JLabel spacer;
	private JLabel expiresCaption;
	private JLabel createdCaption;
	private JLabel maxUsersCaption;
	private JLabel orgCaption;
	private JLabel titleLabel;
	private JLabel expiresValue;
	/**
	 * Owner whose serverSettings and serverDir decide where the license is looked for on each
	 * refresh.
	 */
	private Main main;
	
	/**
	 * Builds the grid only; the value labels keep their initial texts until refresh runs, so the
	 * owner must call refresh before the panel shows license data.
	 */
	public LicensePanel(Main main)
	{
		this.main = main;
		buildLayout();
	}

	protected void refresh() 
	{
		updateLicenseDisplay();
	}
	
	private void updateLicenseDisplay()
	{
		// main.serverSettings must be non-null here. A missing "path" entry falls back to the
		// server directory, where the server writes license.lic.
		String path = (String)(main.serverSettings.get("path"));
		if (path == null)
		{
			path = main.serverDir;
		}
		// The result is used below without a null check, so License.load has to return an object
		// even when no license file is present.
		License license = License.load(this, ServerUtils.withTrailingSeparator(path), false, false);
		// Only a license whose hash matched fills the value labels; otherwise all four are
		// blanked, so values from an earlier refresh never stay visible.
		if (license.isHashMatched())
		{
			orgValue.setText(license.getOrganisation());
			maxUsersValue.setText(Integer.toString(license.getUserLimit()));
			// getCreated must be non-null for a matched license; the date is formatted in the
			// default style of the default locale.
			createdValue.setText(DateFormat.getDateInstance().format(license.getCreated().getTime()));
			Calendar expiry = license.getExpiry();
			// A null expiry is shown as the word Never instead of a date.
			String sExpiry = "Never";
			if (expiry != null)
			{
				sExpiry = DateFormat.getDateInstance().format(expiry.getTime());
			}
			expiresValue.setText(sExpiry);
		}
		else
		{
			orgValue.setText("");
			maxUsersValue.setText("");
			createdValue.setText("");
			expiresValue.setText("");
		}
		// Validity is decided in two steps: without a matched hash the missing-file message
		// appears in dark red; otherwise isValid picks green for valid or the same dark red for
		// not valid.
		if (license.isHashMatched())
		{
			if (license.isValid())
			{
				validityLabel.setText("License is valid.");
				validityLabel.setForeground(new Color(0,128,0));
			}
			else
			{
				validityLabel.setText("License is not valid.");
				validityLabel.setForeground(new Color(176,0,0));
			}
		}
		else
		{
			validityLabel.setText("No License file found.");
			validityLabel.setForeground(new Color(176,0,0));
		}
	}
	
	/**
	 * Lays out a two-column GridBagLayout: captions in column 0, values in column 1, the title on
	 * row 0, organisation, max users, created and expiry on rows 1 to 4, and the validity line on
	 * row 5.
	 */
	private void buildLayout()
	{
		titleLabel = new JLabel();
		orgCaption = new JLabel();
		orgValue = new JLabel();
		spacer = new JLabel();
		maxUsersCaption = new JLabel();
		maxUsersValue = new JLabel();
		expiresCaption = new JLabel();
		expiresValue = new JLabel();
		validityLabel = new JLabel();
		createdCaption = new JLabel();
		createdValue = new JLabel();

		setLayout(new GridBagLayout());
		setMinimumSize(new Dimension(155, 200));
		setPreferredSize(new Dimension(155, 200));
		titleLabel.setText("License information");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(titleLabel, constraints);
		}

		orgCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		orgCaption.setText("Organisation");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(orgCaption, constraints);
		}

		orgValue.setFont(new Font("Dialog", Font.PLAIN, 12));
		orgValue.setText("org");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(orgValue, constraints);
		}

		{
			GridBagConstraints constraints = new GridBagConstraints();
			// Cell 99,99 lies past every used row and column, and empty rows and columns between
			// take no space. Its 1.0 weights absorb all spare room, keeping the grid at the
			// top-left.
			constraints.gridx = 99;
			constraints.gridy = 99;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			add(spacer, constraints);
		}

		maxUsersCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		maxUsersCaption.setText("Max users");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maxUsersCaption, constraints);
		}

		maxUsersValue.setFont(new Font("Dialog", Font.PLAIN, 12));
		maxUsersValue.setText("c");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(maxUsersValue, constraints);
		}

		expiresCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		expiresCaption.setText("Expires");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 4;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(expiresCaption, constraints);
		}

		expiresValue.setFont(new Font("Dialog", Font.PLAIN, 12));
		expiresValue.setText("exp");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 4;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(expiresValue, constraints);
		}

		validityLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		validityLabel.setText("validity");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 5;
			// Spans both columns so the validity message is not limited to the width of the
			// caption column.
			constraints.gridwidth = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(validityLabel, constraints);
		}

		createdCaption.setFont(new Font("Dialog", Font.PLAIN, 12));
		createdCaption.setText("Created");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			// Created lands on row 3, between max users and expiry, although it is added last;
			// GridBagLayout places cells by gridy, not by the order of add calls.
			constraints.gridy = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(createdCaption, constraints);
		}

		createdValue.setFont(new Font("Dialog", Font.PLAIN, 12));
		createdValue.setText("cre");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(createdValue, constraints);
		}

	}
	
}

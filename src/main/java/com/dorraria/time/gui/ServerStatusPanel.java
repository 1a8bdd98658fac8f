/*
 * Reports whether the server described by main.serverSettings answers, and can stop it. refresh
 * probes the configured interfaces and port through CommandLine.findReachableAddress and sets the
 * status label. The stop button goes through StatusPanelStopForwarder and stopServer to onStop,
 * which sends the stop request and then refreshes. The label shows the result of the last refresh
 * only.
 */
package com.dorraria.time.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows whether the server described by main.serverSettings answers, and stops it on request.
 */
class ServerStatusPanel extends JPanel
{
	private JLabel titleLabel;
	private JLabel statusLabel;
	private JButton stopButton;
	private JLabel spacer;
	/**
	 * Holds serverSettings, which is read again on every refresh, so settings loaded after the
	 * panel was built are used.
	 */
	private Main main;

	protected ServerStatusPanel(Main main)
	{
		this.main = main;
		buildLayout();
	}

	/**
	 * Pings the server as the command line "status" command does.
	 */
	protected void refresh()
	{
		// A non-null address means some configured interface answered on the configured port.
		if (CommandLine.findReachableAddress(CommandLine.getInterfaces(main.serverSettings),
				CommandLine.getPort(main.serverSettings)) != null)
		{
			statusLabel.setText("Server status: running");
		}
		else
		{
			statusLabel.setText("Server status: stopped");
		}
	}

	private void buildLayout()
	{
		titleLabel = new JLabel();
		statusLabel = new JLabel();
		stopButton = new JButton();
		spacer = new JLabel();

		setLayout(new GridBagLayout());
		// The panel is fixed at 155 by 100 pixels.
		setMinimumSize(new Dimension(155, 100));
		setPreferredSize(new Dimension(155, 100));
		titleLabel.setText("Server status");
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(titleLabel, constraints);
		}

		statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(statusLabel, constraints);
		}

		stopButton.setText("Stop server");
		stopButton.addActionListener(new StatusPanelStopForwarder(this));
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 2;
			// Five extra pixels of inner padding enlarge the stop button.
			constraints.ipadx = 5;
			constraints.ipady = 5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 3, 3, 3);
			add(stopButton, constraints);
		}

		{
			GridBagConstraints constraints = new GridBagConstraints();
			// The spacer at (99,99), with full weights, takes the spare space, so the label and
			// button stay at the top left.
			constraints.gridx = 99;
			constraints.gridy = 99;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			add(spacer, constraints);
		}
	}

	private void onStop(ActionEvent e)
	{
		// The status is probed right after the stop request, so it reads "stopped" only if the
		// server no longer answers at that moment.
		CommandLine.sendStop(main.serverSettings);
		refresh();
	}

	/**
	 * This static hook lets StatusPanelStopForwarder reach the private handler.
	 */
	static void stopServer(ServerStatusPanel panel, ActionEvent e)
	{
		panel.onStop(e);
	}
}

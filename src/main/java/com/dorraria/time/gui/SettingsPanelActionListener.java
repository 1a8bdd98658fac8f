/*
 * Forwards each action event to ServerSettingsPanel's static dispatchOk hook, together with the
 * panel given at construction.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsPanelActionListener implements ActionListener {
	
	SettingsPanelActionListener(ServerSettingsPanel adaptee) {
		this.adaptee = adaptee;
	}
	
	private final ServerSettingsPanel adaptee;
	
	public void actionPerformed(ActionEvent e) {
		ServerSettingsPanel.dispatchOk(adaptee, e);
	}
}

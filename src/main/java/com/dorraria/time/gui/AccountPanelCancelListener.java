/*
 * Forwards each action event, unchanged, to the onCancel handler of the AccountEditPanel it was
 * built with.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountPanelCancelListener implements ActionListener {
	
	AccountPanelCancelListener(AccountEditPanel adaptee) {
		this.adaptee = adaptee;
	}
	
	private final AccountEditPanel adaptee;
	
	public void actionPerformed(ActionEvent e) {
		adaptee.onCancel(e);
	}
}

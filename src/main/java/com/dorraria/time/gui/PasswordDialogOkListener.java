/*
 * Forwards each action event, unchanged, to the onOk handler of the PasswordConfirmDialog it was
 * built with.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasswordDialogOkListener implements ActionListener {
	
	PasswordDialogOkListener(PasswordConfirmDialog adaptee) {
		this.adaptee = adaptee;
	}
	
	private final PasswordConfirmDialog adaptee;
	
	public void actionPerformed(ActionEvent e) {
		adaptee.onOk(e);
	}
}

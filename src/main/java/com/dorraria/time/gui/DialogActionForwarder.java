/*
 * Passes each action event it receives to the static PasswordConfirmDialog.onCancel, together with
 * the dialog supplied when this listener was built.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class DialogActionForwarder implements ActionListener {
    private final PasswordConfirmDialog target;
    DialogActionForwarder(PasswordConfirmDialog target) { this.target = target; }

    public void actionPerformed(ActionEvent e) {
        PasswordConfirmDialog.onCancel(target, e);
    }
}

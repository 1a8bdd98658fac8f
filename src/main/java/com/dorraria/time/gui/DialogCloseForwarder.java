/*
 * Hands a window-closing event to the static PasswordConfirmDialog.close with the stored dialog;
 * other window events keep WindowAdapter's empty handlers.
 */
package com.dorraria.time.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseForwarder extends WindowAdapter {
    private final PasswordConfirmDialog target;
    DialogCloseForwarder(PasswordConfirmDialog target) { this.target = target; }

    @Override
    public void windowClosing(WindowEvent e) {
        PasswordConfirmDialog.close(target, e);
    }
}

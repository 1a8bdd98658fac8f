/*
 * Passes each action event, with the Main instance stored at construction, to the static
 * Main.addAccount.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class MainAddAccountForwarder implements ActionListener {
    private final Main main;
    MainAddAccountForwarder(Main main) { this.main = main; }

    public void actionPerformed(ActionEvent e) {
        Main.addAccount(main, e);
    }
}

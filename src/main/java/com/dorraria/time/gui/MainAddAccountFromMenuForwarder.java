/*
 * Routes each action event, with the Main stored at construction, into the static
 * Main.addAccountFromMenu.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class MainAddAccountFromMenuForwarder implements ActionListener {
    private final Main main;
    MainAddAccountFromMenuForwarder(Main main) { this.main = main; }

    public void actionPerformed(ActionEvent e) {
        Main.addAccountFromMenu(main, e);
    }
}

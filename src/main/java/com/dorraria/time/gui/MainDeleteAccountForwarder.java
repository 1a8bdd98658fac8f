/*
 * Sends each action event, along with the Main given at construction, to the static
 * Main.deleteAccount.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class MainDeleteAccountForwarder implements ActionListener {
    private final Main main;
    MainDeleteAccountForwarder(Main main) { this.main = main; }

    public void actionPerformed(ActionEvent e) {
        Main.deleteAccount(main, e);
    }
}

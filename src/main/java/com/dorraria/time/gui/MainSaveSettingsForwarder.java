/*
 * Routes each action event, with the Main stored at construction, into the static
 * Main.saveSettings.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class MainSaveSettingsForwarder implements ActionListener {
    private final Main main;
    MainSaveSettingsForwarder(Main main) { this.main = main; }

    public void actionPerformed(ActionEvent e) {
        Main.saveSettings(main, e);
    }
}

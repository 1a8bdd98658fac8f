/*
 * Passes each action event, with the Main stored at construction, to the static Main.openSettings.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class MainOpenSettingsForwarder implements ActionListener {
    private final Main main;
    MainOpenSettingsForwarder(Main main) { this.main = main; }

    public void actionPerformed(ActionEvent e) {
        Main.openSettings(main, e);
    }
}

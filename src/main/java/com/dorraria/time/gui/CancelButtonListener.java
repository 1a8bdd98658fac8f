package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward the cancel button to the settings panel. */
class CancelButtonListener implements ActionListener {
    private final ServerSettingsPanel target;
    CancelButtonListener(ServerSettingsPanel target) { this.target = target; }

    /**
     * The call goes through dispatchCancel because onCancel is private to ServerSettingsPanel.
     * Nothing is saved.
     */
    public void actionPerformed(ActionEvent e) {
        ServerSettingsPanel.dispatchCancel(target, e);
    }
}

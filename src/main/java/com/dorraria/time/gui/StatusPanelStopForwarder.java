/*
 * Forwards each action event to the static ServerStatusPanel.stopServer, together with the status
 * panel passed in when the listener was created.
 */
package com.dorraria.time.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Helper class to forward ActionListener callbacks. */
class StatusPanelStopForwarder implements ActionListener {
    private final ServerStatusPanel target;

    StatusPanelStopForwarder(ServerStatusPanel target) {
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        ServerStatusPanel.stopServer(target, e);
    }
}

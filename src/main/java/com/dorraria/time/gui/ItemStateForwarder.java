/*
 * Sends every item state change, selection and deselection alike, to the static
 * AccountEditPanel.onTypeChanged along with the panel stored at construction.
 */
package com.dorraria.time.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Helper class to forward ItemListener callbacks. */
class ItemStateForwarder implements ItemListener {
    private final AccountEditPanel target;
    ItemStateForwarder(AccountEditPanel target) { this.target = target; }

    public void itemStateChanged(ItemEvent e) {
        AccountEditPanel.onTypeChanged(target, e);
    }
}

package com.dorraria.time.common;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class FieldValidator {

    // --------------------------------------------------------------------------
    // functions
    // --------------------------------------------------------------------------
    /**
     * Check that a field contains something.
     * 
     * @param p_comp
     *            component used as a parent of message dialog.
     * @param p_label
     *            name of the field.
     */
    public static boolean checkNotEmpty(JComponent p_comp, String p_label, JTextField field) {
        if (field.getText().length() == 0) {
            JOptionPane.showMessageDialog(p_comp, "Field \"" + p_label + "\" may not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Check that a field contains an integer.
     * 
     * @param p_comp
     *            component used as a parent of message dialog.
     * @param p_label
     *            name of the field.
     */
    public static boolean checkInteger(JComponent p_comp, String p_label, JTextField field) {
        try {
            Integer.parseInt(field.getText());
            return true;
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(p_comp, "Field \"" + p_label + "\" must contain an integer.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Check that a field contains time specification (hh:mm).
     * 
     * @param p_comp
     *            component used as a parent of message dialog.
     * @param p_label
     *            name of the field.
     */
    public static boolean checkTime(JComponent p_comp, String p_label, JTextField field) {
        try {
            ServerUtils.parseTime(field.getText());
            return true;
        } catch (ParseException ex) {
            JOptionPane.showMessageDialog(p_comp, "Field \"" + p_label + "\" must contain a valid time (hh:mm).", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}

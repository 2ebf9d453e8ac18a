package com.im.ijc.widgets.common;

import com.im.commons.ui.UIUtilities;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.openide.util.NbBundle;

/**
 * Base panel for settings forms whose text fields can show AUTO_TEXT in light gray, meaning "use
 * the automatically computed value".
 */
public abstract class IJCJPanel extends JPanel {

    /** Auto text message - to indicate, that the field currently contains a value automatically computed. */
    protected static final String AUTO_TEXT = NbBundle.getMessage(IJCJPanel.class, "IJCPanel.automatically.computed.value");

    /**
     * A null value leaves the field's current text untouched.
     */
    protected void setTextChecked(JTextField field, Object value) {
        if (value != null) {
            field.setText(String.valueOf(value));
        }
    }

    /**
     * Sets text field content and foreground - shows automatic value in light gray
     *  when null {@code value} is passed.
     * @param field to be populated
     * @param value automatically calculated value
     */
    protected static void setAutoTextChecked(JTextField field, Object value) {
        // The foreground is reset from the look-and-feel color for real values, so a field that
        // was showing gray auto text does not stay gray.
        if (value == null) {
            field.setForeground(Color.LIGHT_GRAY);
            field.setText(AUTO_TEXT);
        } else {
            field.setForeground(UIManager.getColor("TextField.foreground"));
            field.setText(String.valueOf(value));
        }
    }

    /**
     * The text is not trimmed here; the component overload trims it first. Empty text and
     * AUTO_TEXT are accepted the same as a parsable number.
     */
    protected boolean isAutoTextOrValidNumber(String text) {
        return text.isEmpty() || text.equals(AUTO_TEXT) || UIUtilities.toDoubleOrNull(text) != null;
    }

    protected boolean isAutoTextOrValidNumber(JTextComponent fld) {
        return isAutoTextOrValidNumber(trimmedText(fld));
    }

    /**
     * Checks, that a text component contains the automatic text, an empty string or a string representing a valid integer.
     *
     * @param fld text component with automatic text support capability
     * @return true if {@code fld} contains the automatic text, an empty string or a string representing a valid integer
     */
    protected boolean isAutoTextOrValidInteger(JTextComponent fld) {
        // Only the AUTO_TEXT comparison uses trimmed text; the empty-or-integer test is done by
        // UIUtilities on the component itself.
        return trimmedText(fld).equals(AUTO_TEXT) || UIUtilities.isEmptyOrValidInteger(fld);
    }

    protected boolean isAutoTextOrEmpty(JTextComponent fld) {
        String trimmedFld = trimmedText(fld);
        return trimmedFld.equals(AUTO_TEXT) || trimmedFld.isEmpty();
    }

    /**
     * Checks, that the range between two text components contains correct numbers. Both
     *  text components must contain valid numbers and the first one must be less than
     *  the second one. It is allowed that both fields are empty.
     *
     * @param startFld first range boundary text component with automatic text support capability
     * @param endFld second range boundary text component with automatic text support capability
     * @return true if both fields are empty or both contain valid numbers and the first number
     *  is less than the second one
     */
    protected boolean checkRangeIsEmptyOrValid(JTextComponent startFld, JTextComponent endFld) {
        // A range where both bounds are empty or auto is accepted. Otherwise both must be numbers
        // and start must be strictly less than end, so 5 and 5 are rejected.
        boolean areBothEmpty = isAutoTextOrEmpty(startFld) && isAutoTextOrEmpty(endFld);
        if (areBothEmpty) {
            return true;
        }
        boolean areBothValid = UIUtilities.isValidNumber(startFld) && UIUtilities.isValidNumber(endFld);
        // The && short-circuit means the values are unboxed only after both fields passed
        // isValidNumber.
        return areBothValid && UIUtilities.getDoubleOrNull(startFld) < UIUtilities.getDoubleOrNull(endFld);
    }

    /**
     * Returns the content of a text component with eliminated leading and trailing whitespace.
     * @param field the text component
     * @return trimmed text representation of {@code field}
     */
    protected String trimmedText(JTextComponent field) {
        return field.getText().trim();
    }

    /** Defines, that some text components are able to provide an automatically calculated text
     *   ("AUTO TEXT"). The text is displayed in gray.
     * @param tcs text components that are going to provide "AUTO TEXT" capability
     */
    protected void provideAutoTextFocusCapability(JTextComponent... tcs) {
        // One listener is shared by all given components; the event source tells which field
        // changed focus.
        FocusListener fl = new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                JTextComponent tc = (JTextComponent) e.getSource();
                // On focus the placeholder is cleared so the user types into an empty field
                // instead of editing AUTO_TEXT.
                if (AUTO_TEXT.equals(trimmedText(tc))) {
                    // return to edit mode
                    tc.setForeground(UIManager.getColor("TextField.foreground"));
                    tc.setText("");
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                JTextComponent tc = (JTextComponent) e.getSource();
                // Blank or whitespace-only text on focus loss brings the placeholder back, so the
                // field reads as automatic again.
                if (trimmedText(tc).isEmpty()) {
                    // present AUTO TEXT
                    tc.setForeground(Color.LIGHT_GRAY);
                    tc.setText(AUTO_TEXT);
                }
            }
        };
        for (JTextComponent tc : tcs) {
            tc.addFocusListener(fl);
        }
    }

}

/*
 * Shows or clears an error or warning message in a label, together with the matching icon.
 */
package com.im.ijc.widgets.common;

import com.im.commons.ui.util.CommonImageUtilities;

import javax.swing.JLabel;

/**
 * Static utility methods pertaining to {@link javax.swing.JLabel} objects.
 */
public final class JLabels {

    private JLabels() {
    }

    /**
     * A null message sets a single space rather than empty text, which keeps the label's line
     * height, and removes the icon.
     */
    public static void applyErrorMessage(JLabel label, String errMsg) {
        if (errMsg == null) {
            label.setText(" ");
            label.setIcon(null);
        } else {
            // The html wrapper lets Swing wrap long text; markup inside errMsg is rendered as HTML
            // too.
            label.setText("<html>" + errMsg + "</html>");
            label.setIcon(CommonImageUtilities.getErrorIcon());
        }
    }

    /**
     * Same as applyErrorMessage, but with the warning icon.
     */
    public static void applyWarningMessage(JLabel label, String errMsg) {
        if (errMsg == null) {
            label.setText(" ");
            label.setIcon(null);
        } else {
            label.setText("<html>" + errMsg + "</html>");
            label.setIcon(CommonImageUtilities.getWarningIcon());
        }
    }
}

/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** Colours as the forms model stores them: {@code #RRGGBB} text. */
public final class Colors {

    /** The error text colour of the NetBeans look and feel ({@code nb.errorForeground}), red when unset. */
    public static final Color NB_ERROR_FOREGROUND = UIManager.getColor("nb.errorForeground") != null
            ? UIManager.getColor("nb.errorForeground") : new Color(255, 0, 0);

    private Colors() {
    }

    /** Null or empty text gives null. */
    public static Color toAwtColor(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        return Color.decode(hex);
    }

    /** Null gives null. */
    public static String toHexString(Color color) {
        if (color == null) {
            return null;
        }
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}

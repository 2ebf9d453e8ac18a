/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Color;

/** Colours as the forms model stores them: {@code #RRGGBB} text. */
public final class Colors {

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

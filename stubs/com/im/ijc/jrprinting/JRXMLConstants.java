/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import javax.swing.SwingConstants;

/** JRXML attribute values. */
public final class JRXMLConstants {

    private JRXMLConstants() {
    }

    /** The {@code textAlignment} value for a SwingConstants horizontal alignment. */
    public static String getJRXMLHorizontalAlignmentFromSwingConstant(int alignment) {
        switch (alignment) {
            case SwingConstants.CENTER:
                return "Center";
            case SwingConstants.RIGHT:
            case SwingConstants.TRAILING:
                return "Right";
            default:
                return "Left";
        }
    }

    /** The {@code verticalAlignment} value for a SwingConstants vertical alignment. */
    public static String getJRXMLVerticalAlignmentFromSwingConstant(int alignment) {
        switch (alignment) {
            case SwingConstants.TOP:
                return "Top";
            case SwingConstants.BOTTOM:
                return "Bottom";
            default:
                return "Middle";
        }
    }
}

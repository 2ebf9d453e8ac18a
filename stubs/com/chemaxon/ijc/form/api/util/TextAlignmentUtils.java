/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api.util;

import com.chemaxon.ijc.form.api.LabelWidget;

import javax.swing.SwingConstants;

/** Converts the forms model's alignments to and from SwingConstants. */
public final class TextAlignmentUtils {

    private TextAlignmentUtils() {
    }

    public static int getHorizontalAlignment(LabelWidget.HorizontalAlignment alignment) {
        if (alignment == null) {
            return SwingConstants.LEFT;
        }
        switch (alignment) {
            case CENTER:
                return SwingConstants.CENTER;
            case RIGHT:
                return SwingConstants.RIGHT;
            default:
                return SwingConstants.LEFT;
        }
    }

    public static LabelWidget.HorizontalAlignment getHorizontalAlignmentForLabelWidget(int alignment) {
        switch (alignment) {
            case SwingConstants.CENTER:
                return LabelWidget.HorizontalAlignment.CENTER;
            case SwingConstants.RIGHT:
            case SwingConstants.TRAILING:
                return LabelWidget.HorizontalAlignment.RIGHT;
            default:
                return LabelWidget.HorizontalAlignment.LEFT;
        }
    }

    public static int getVerticalAlignment(LabelWidget.VerticalAlignment alignment) {
        if (alignment == null) {
            return SwingConstants.CENTER;
        }
        switch (alignment) {
            case TOP:
                return SwingConstants.TOP;
            case BOTTOM:
                return SwingConstants.BOTTOM;
            default:
                return SwingConstants.CENTER;
        }
    }

    public static LabelWidget.VerticalAlignment getVerticalAlignmentForLabelWidget(int alignment) {
        switch (alignment) {
            case SwingConstants.TOP:
                return LabelWidget.VerticalAlignment.TOP;
            case SwingConstants.BOTTOM:
                return LabelWidget.VerticalAlignment.BOTTOM;
            default:
                return LabelWidget.VerticalAlignment.CENTER;
        }
    }
}

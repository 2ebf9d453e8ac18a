/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Font;

import javax.swing.UIManager;

public final class Fonts {

    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    private Fonts() {
    }

    public static Font getDefaultFont() {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : DEFAULT_FONT;
    }

    /** Null stays null. */
    public static Font toAwtFont(com.chemaxon.ijc.form.api.Font font) {
        if (font == null) {
            return null;
        }
        return new Font(font.getName(), font.getStyle(), font.getSize());
    }

    /** Null stays null. */
    public static com.chemaxon.ijc.form.api.Font toFormsModelFont(Font font) {
        if (font == null) {
            return null;
        }
        return new com.chemaxon.ijc.form.api.Font(font.getName(), font.getStyle(), font.getSize());
    }
}

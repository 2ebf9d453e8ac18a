/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class CommonImageUtilities {

    private static final Icon ERROR_ICON = new MarkIcon(new Color(0xCC, 0x22, 0x22));
    private static final Icon WARNING_ICON = new MarkIcon(new Color(0xE0, 0xA0, 0x00));

    private CommonImageUtilities() {
    }

    public static Icon getErrorIcon() {
        return ERROR_ICON;
    }

    public static Icon getWarningIcon() {
        return WARNING_ICON;
    }

    /** A 16x16 filled circle with an exclamation mark. */
    private static final class MarkIcon implements Icon {

        private final Color color;

        MarkIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillOval(x + 1, y + 1, 14, 14);
            g.setColor(Color.WHITE);
            g.fillRect(x + 7, y + 4, 2, 6);
            g.fillRect(x + 7, y + 11, 2, 2);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}

/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.util;

import com.im.df.api.ddl.DFField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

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

    /**
     * A 16x16 icon for the field: a framed box with the first letter of the field's value class
     * (S for text, I for integers, ...); a plain box when the class is unknown.
     */
    public static Image findIcon(DFField field) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xE8, 0xEE, 0xF8));
        g.fillRect(1, 1, 14, 14);
        g.setColor(new Color(0x55, 0x66, 0x88));
        g.drawRect(1, 1, 13, 13);
        Class<?> cls = field == null ? null : field.getFieldClass();
        if (cls != null && !cls.getSimpleName().isEmpty()) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            String s = cls.getSimpleName().substring(0, 1);
            int w = g.getFontMetrics().stringWidth(s);
            g.drawString(s, 8 - w / 2, 12);
        }
        g.dispose();
        return img;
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

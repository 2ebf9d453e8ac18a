/*
 * Paints a Swing border that takes its line from the look and feel's titled border and places a
 * title and an optional icon on the top edge, near the left. getBorderInsets and paintBorder share
 * the same sums: an edge spacing, the line's own insets and a text spacing, with the top grown to
 * fit the header. paintBorder draws the line through three clip rectangles around the header box
 * so the line stops behind the title, then draws the text and icon inside that box. Turning the
 * internal spacing off doubles the edge spacing.
 */
package com.im.ijc.widgets.abstractwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A titled border whose title may be followed by an icon (the sort arrow). The title sits on the
 * top line, at the left. With the internal border spacing off, the border keeps one more edge
 * spacing on every side.
 */
public class TitledIconBorder extends AbstractBorder {

    /** Space between the component edge and the line. */
    private static final int EDGE_SPACING = 2;
    /** Space between the line and the content, and around the title. */
    private static final int TEXT_SPACING = 2;
    /** Distance of the title from the left end of the top line. */
    private static final int TEXT_INSET_H = 5;
    /** Space between the title and the icon. */
    private static final int ICON_GAP = 3;

    /**
     * Falls back to an etched border when the look and feel defines no titled border line.
     */
    private final Border lineBorder;
    private String title;
    private Font titleFont;
    private Color titleColor;
    private Icon icon;
    /**
     * When turned off, getEdge doubles the edge spacing on all four sides.
     */
    private boolean internalBorderSpacingOn = true;

    public TitledIconBorder() {
        Border b = UIManager.getBorder("TitledBorder.border");
        lineBorder = b != null ? b : BorderFactory.createEtchedBorder();
        Color c = UIManager.getColor("TitledBorder.titleColor");
        titleColor = c != null ? c : Color.BLACK;
    }

    /**
     * The space kept between the component edge and the line.
     */
    public static int getEdgeSpacingConstant() {
        return EDGE_SPACING;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param titleFont null means the look and feel's titled border font
     */
    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * @param icon shown after the title; null for none
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setInternalBorderSpacingOn(boolean internalBorderSpacingOn) {
        this.internalBorderSpacingOn = internalBorderSpacingOn;
    }

    private int getEdge() {
        // Example: with spacing on the edge is 2; with it off the edge is 4.
        return internalBorderSpacingOn ? EDGE_SPACING : 2 * EDGE_SPACING;
    }

    private Font getFont(Component c) {
        if (titleFont != null) {
            return titleFont;
        }
        Font f = UIManager.getFont("TitledBorder.font");
        // Order of choice: explicit font, then the look and feel font, then the component's font,
        // which may itself be null.
        return f != null ? f : c.getFont();
    }

    private boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    /**
     * The height of the title line (text or icon); 0 when there is neither.
     */
    private int getHeaderHeight(Component c) {
        int h = 0;
        if (hasTitle()) {
            Font f = getFont(c);
            if (f != null) {
                // A title with no usable font adds no height and, in paintBorder, is not drawn.
                h = c.getFontMetrics(f).getHeight();
            }
        }
        if (icon != null) {
            // Example: a 16-pixel font and a 12-pixel icon give 16; an icon alone gives its own
            // height.
            h = Math.max(h, icon.getIconHeight());
        }
        return h;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int edge = getEdge();
        Insets li = lineBorder.getBorderInsets(c);
        // Example: edge 2, line top 2, header 16 gives top = 2 + 16 + 2 = 20, while left = 2 + 2 +
        // 2 = 6 when the line's left inset is 2.
        insets.top = edge + Math.max(li.top, getHeaderHeight(c)) + TEXT_SPACING;
        insets.left = edge + li.left + TEXT_SPACING;
        insets.bottom = edge + li.bottom + TEXT_SPACING;
        insets.right = edge + li.right + TEXT_SPACING;
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        int edge = getEdge();
        Insets li = lineBorder.getBorderInsets(c);
        int header = getHeaderHeight(c);
        // the top line runs through the middle of the title line
        int lineY = y + edge + Math.max(0, (header - li.top) / 2);
        int lineX = x + edge;
        int lineW = width - 2 * edge;
        int lineH = height - (lineY - y) - edge;
        // With neither title nor icon, the line is painted whole and no gap is cut.
        if (header == 0) {
            lineBorder.paintBorder(c, g, lineX, lineY, lineW, lineH);
            return;
        }

        Font font = hasTitle() ? getFont(c) : null;
        FontMetrics fm = font != null ? c.getFontMetrics(font) : null;
        int textW = fm != null ? fm.stringWidth(title) : 0;
        // The gap between title and icon is counted only when there is title text.
        int iconW = icon != null ? icon.getIconWidth() + (textW > 0 ? ICON_GAP : 0) : 0;
        int headerX = lineX + TEXT_INSET_H;
        int headerY = y + edge;
        int headerW = Math.min(textW + iconW + 2 * TEXT_SPACING, Math.max(0, lineW - 2 * TEXT_INSET_H));

        // paint the line everywhere but behind the title
        paintClipped(c, g, lineX, lineY, lineW, lineH, x, y, headerX - x, height);
        paintClipped(c, g, lineX, lineY, lineW, lineH, headerX + headerW, y, x + width - headerX - headerW, height);
        paintClipped(c, g, lineX, lineY, lineW, lineH, headerX, headerY + header, headerW, y + height - headerY - header);

        // The child graphics is clipped to the header box with its origin at the box corner, so
        // the coordinates below are relative and any overflow is cut off.
        Graphics g2 = g.create(headerX, headerY, headerW, header);
        try {
            int textX = TEXT_SPACING;
            if (fm != null) {
                g2.setFont(font);
                g2.setColor(titleColor);
                // Centres the text line vertically in the header height; the ascent moves from the
                // line's top to its baseline.
                g2.drawString(title, textX, (header - fm.getHeight()) / 2 + fm.getAscent());
                // Moves the icon's x past the text and the gap. Without text, the icon starts at
                // the text spacing.
                textX += textW + ICON_GAP;
            }
            if (icon != null) {
                icon.paintIcon(c, g2, textX, (header - icon.getIconHeight()) / 2);
            }
        } finally {
            // Disposed in finally so a failing icon paint does not leak the graphics copy.
            g2.dispose();
        }
    }

    private void paintClipped(Component c, Graphics g, int lx, int ly, int lw, int lh, int cx, int cy, int cw, int ch) {
        // Skips zero or negative clip rectangles, as happens when the header box reaches an end of
        // the line.
        if (cw <= 0 || ch <= 0) {
            return;
        }
        Graphics g2 = g.create();
        try {
            g2.clipRect(cx, cy, cw, ch);
            lineBorder.paintBorder(c, g2, lx, ly, lw, lh);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public boolean isBorderOpaque() {
        // Not opaque, so the component's background shows through the spacing around the line.
        return false;
    }
}

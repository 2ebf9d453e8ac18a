/*
 * Immutable value type for a widget border, convertible to and from the forms model Border. A null
 * forms border or a null type yields the default, a titled-with-sort border with line sizes of 1.
 * A null title and a null font mean no explicit value: getFont then returns the default font,
 * while equality, hashing and toFormsModel use the stored null. The derive methods copy every
 * field but the one they replace. A static block registers the property editor as soon as the
 * class is initialised.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.form.api.Border;
import com.im.commons.ui.Fonts;

import java.awt.Font;
import java.beans.PropertyEditorManager;
import java.util.Objects;

import org.openide.util.NbBundle;

/**
 * The border of a widget: its type, title, title font and the line sizes of a line border.
 * Immutable; the derive methods return a changed copy.
 */
public final class WidgetBorder {

    static {
        // lets PropertyEditorManager.findEditor(WidgetBorder.class) find the editor
        PropertyEditorManager.registerEditor(WidgetBorder.class, WidgetBorderPropertyEditor.class);
    }

    private final Border.BorderType borderType;
    /** Null means no explicit title. */
    private final String title;
    /** Null means the default font. */
    private final Font font;
    private final int lineSizeTop;
    private final int lineSizeLeft;
    private final int lineSizeBottom;
    private final int lineSizeRight;

    /**
     * The default border: titled with sort, no explicit title, default font.
     */
    public WidgetBorder() {
        // The cast picks the forms-model constructor, which turns null into the default border.
        this((Border) null);
    }

    /**
     * @param fmBorder the forms model border; null gives the default border
     */
    public WidgetBorder(Border fmBorder) {
        // Every argument is tested against null on its own, so one null check covers each field.
        // Example: a null border gives TITLE_WITH_SORT, no title, no font and line sizes 1, 1, 1,
        // 1.
        this(fmBorder == null ? Border.BorderType.TITLE_WITH_SORT : fmBorder.getBorderType(),
                fmBorder == null ? null : fmBorder.getTitle(),
                fmBorder == null ? null : Fonts.toAwtFont(fmBorder.getFont()),
                fmBorder == null ? 1 : fmBorder.getLineSizeTop(),
                fmBorder == null ? 1 : fmBorder.getLineSizeLeft(),
                fmBorder == null ? 1 : fmBorder.getLineSizeBottom(),
                fmBorder == null ? 1 : fmBorder.getLineSizeRight());
    }

    WidgetBorder(Border.BorderType borderType, String title, Font font,
            int lineSizeTop, int lineSizeLeft, int lineSizeBottom, int lineSizeRight) {
        // A null type is replaced here, so every constructor and deriveBorder(BorderType) produce
        // a border whose type is never null.
        this.borderType = borderType == null ? Border.BorderType.TITLE_WITH_SORT : borderType;
        this.title = title;
        this.font = font;
        this.lineSizeTop = lineSizeTop;
        this.lineSizeLeft = lineSizeLeft;
        this.lineSizeBottom = lineSizeBottom;
        this.lineSizeRight = lineSizeRight;
    }

    public Border.BorderType getBorderType() {
        return borderType;
    }

    /**
     * @return the explicit title, or null
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the title font; never null
     */
    public Font getFont() {
        // Only the getter falls back; the stored field stays null, so a default-font border and
        // one set explicitly to the default font are not equal.
        return font != null ? font : Fonts.getDefaultFont();
    }

    public int getLineSizeTop() {
        return lineSizeTop;
    }

    public int getLineSizeLeft() {
        return lineSizeLeft;
    }

    public int getLineSizeBottom() {
        return lineSizeBottom;
    }

    public int getLineSizeRight() {
        return lineSizeRight;
    }

    public WidgetBorder deriveBorder(String newTitle) {
        // A null title turns the border back into one with no explicit title.
        return new WidgetBorder(borderType, newTitle, font, lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }

    /**
     * @param newFont the title font; null means the default font
     */
    public WidgetBorder deriveBorder(Font newFont) {
        return new WidgetBorder(borderType, title, newFont, lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }

    public WidgetBorder deriveBorder(Border.BorderType newType) {
        return new WidgetBorder(newType, title, font, lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }

    /**
     * Package-private; the property editor sets all four sizes at once with it.
     */
    WidgetBorder deriveLineSizes(int top, int left, int bottom, int right) {
        return new WidgetBorder(borderType, title, font, top, left, bottom, right);
    }

    public Border toFormsModel() {
        // Passes the stored font field rather than getFont, so a border without an explicit font
        // hands null to the conversion.
        return new Border(borderType, title, Fonts.toFormsModelFont(font),
                lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }

    /**
     * A short description, e.g. "Title: Name" or "Line (1, 1, 1, 1)".
     */
    public String getAsText() {
        switch (borderType) {
            case EMPTY:
                return NbBundle.getMessage(WidgetBorder.class, "WidgetBorder.text.empty");
            case TITLE_WITH_SORT:
                // A null title gives the text for an automatic title; otherwise the title itself
                // goes into the message.
                return title == null
                        ? NbBundle.getMessage(WidgetBorder.class, "WidgetBorder.text.titleAuto")
                        : NbBundle.getMessage(WidgetBorder.class, "WidgetBorder.text.title", title);
            case LINE:
                // The sizes are passed in top, left, bottom, right order, the order of the message
                // arguments.
                return NbBundle.getMessage(WidgetBorder.class, "WidgetBorder.text.line",
                        new Object[] {lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight});
            default:
                // Reached only by a border type this switch does not list.
                throw new IllegalStateException("Unknown border type: " + borderType);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WidgetBorder)) {
            return false;
        }
        WidgetBorder b = (WidgetBorder) obj;
        // Compares the stored font, which may be null, not the result of getFont.
        return borderType == b.borderType && Objects.equals(title, b.title) && Objects.equals(font, b.font)
                && lineSizeTop == b.lineSizeTop && lineSizeLeft == b.lineSizeLeft
                && lineSizeBottom == b.lineSizeBottom && lineSizeRight == b.lineSizeRight;
    }

    @Override
    public int hashCode() {
        return Objects.hash(borderType, title, font, lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }

    @Override
    public String toString() {
        return getAsText();
    }
}

/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import java.util.Objects;

/** The border of a widget: its type, title, title font and, for LINE, the four line sizes. */
public class Border {

    public enum BorderType {
        EMPTY, TITLE_WITH_SORT, LINE
    }

    private BorderType borderType = BorderType.TITLE_WITH_SORT;
    /** Null means "no explicit title". */
    private String title;
    /** Null means the default font. */
    private Font font;
    private int lineSizeTop = 1;
    private int lineSizeLeft = 1;
    private int lineSizeBottom = 1;
    private int lineSizeRight = 1;

    public Border() {
    }

    public Border(BorderType borderType, String title, Font font, int lineSizeTop, int lineSizeLeft, int lineSizeBottom, int lineSizeRight) {
        this.borderType = borderType;
        this.title = title;
        this.font = font;
        this.lineSizeTop = lineSizeTop;
        this.lineSizeLeft = lineSizeLeft;
        this.lineSizeBottom = lineSizeBottom;
        this.lineSizeRight = lineSizeRight;
    }

    public BorderType getBorderType() {
        return borderType;
    }

    public void setBorderType(BorderType borderType) {
        this.borderType = borderType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getLineSizeTop() {
        return lineSizeTop;
    }

    public void setLineSizeTop(int lineSizeTop) {
        this.lineSizeTop = lineSizeTop;
    }

    public int getLineSizeLeft() {
        return lineSizeLeft;
    }

    public void setLineSizeLeft(int lineSizeLeft) {
        this.lineSizeLeft = lineSizeLeft;
    }

    public int getLineSizeBottom() {
        return lineSizeBottom;
    }

    public void setLineSizeBottom(int lineSizeBottom) {
        this.lineSizeBottom = lineSizeBottom;
    }

    public int getLineSizeRight() {
        return lineSizeRight;
    }

    public void setLineSizeRight(int lineSizeRight) {
        this.lineSizeRight = lineSizeRight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Border)) {
            return false;
        }
        Border b = (Border) o;
        return borderType == b.borderType && Objects.equals(title, b.title) && Objects.equals(font, b.font)
                && lineSizeTop == b.lineSizeTop && lineSizeLeft == b.lineSizeLeft
                && lineSizeBottom == b.lineSizeBottom && lineSizeRight == b.lineSizeRight;
    }

    @Override
    public int hashCode() {
        return Objects.hash(borderType, title, font, lineSizeTop, lineSizeLeft, lineSizeBottom, lineSizeRight);
    }
}

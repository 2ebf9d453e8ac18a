/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;

import javax.swing.SwingConstants;

/**
 * One column of a table: its field, renderer, width and header (alignment as SwingConstants,
 * colour as {@code #RRGGBB} text; null title, font or colour: the default).
 */
public class TableColumn extends AbstractFieldItem {

    private int columnWidth = 75;
    private int headerAlignment = SwingConstants.LEADING;
    private String headerBackgroundColor;
    private Font headerFont;
    private String headerTitle;
    private Tooltip tooltip;

    public TableColumn() {
    }

    public TableColumn(FieldReference field, Renderer renderer) {
        super(field, renderer);
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getHeaderAlignment() {
        return headerAlignment;
    }

    public void setHeaderAlignment(int headerAlignment) {
        this.headerAlignment = headerAlignment;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}

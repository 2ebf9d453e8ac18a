/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

/**
 * How a form with a single widget prints: the widget's cells repeated over the page in columns,
 * each detail band one cell high. Page sizes of -1 mean "as the page setup says".
 */
public final class FormViewSingleWidgetPrintLayout {

    /** The order in which cells fill the columns. */
    public enum PrintOrder {
        HORIZONTAL, VERTICAL
    }

    private final PrintOrder printOrder;
    private final int columnSpacing;
    private final int columnCount;
    private final int pageWidth;
    private final int pageHeight;
    private final int detailBandHeight;

    public FormViewSingleWidgetPrintLayout(PrintOrder printOrder, int columnSpacing, int columnCount, int pageWidth,
            int pageHeight, int detailBandHeight) {
        this.printOrder = printOrder;
        this.columnSpacing = columnSpacing;
        this.columnCount = columnCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.detailBandHeight = detailBandHeight;
    }

    public int getColumnSpacing() {
        return columnSpacing;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getDetailBandHeight() {
        return detailBandHeight;
    }
}

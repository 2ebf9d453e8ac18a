/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * A table: its columns and the table's look. Alignments are SwingConstants, colours
 * {@code #RRGGBB} text, a null font or colour means the default.
 */
public class TableWidget extends AbstractWidget {

    private List<TableColumn> columns = new ArrayList<>();
    private boolean autoRowHeight = true;
    private int headerRows = 2;
    private boolean fitToScreen;
    private int rowHeight = 16;
    private boolean showTableHeader = true;
    private boolean showVerticalLines = true;
    private boolean hideEmptyColumns;
    private int headerAlignment = SwingConstants.LEADING;
    private String headerBackgroundColor;
    private DatasetType datasetType = DatasetType.CURRENT_RESULTS;
    private Font headerFont;
    private int fixedColumnCount;

    public boolean isAutoRowHeight() {
        return autoRowHeight;
    }

    public void setAutoRowHeight(boolean autoRowHeight) {
        this.autoRowHeight = autoRowHeight;
    }

    public int getHeaderRows() {
        return headerRows;
    }

    public void setHeaderRows(int headerRows) {
        this.headerRows = headerRows;
    }

    public boolean isFitToScreen() {
        return fitToScreen;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public boolean isShowTableHeader() {
        return showTableHeader;
    }

    public void setShowTableHeader(boolean showTableHeader) {
        this.showTableHeader = showTableHeader;
    }

    public boolean isShowVerticalLines() {
        return showVerticalLines;
    }

    public void setShowVerticalLines(boolean showVerticalLines) {
        this.showVerticalLines = showVerticalLines;
    }

    public boolean isHideEmptyColumns() {
        return hideEmptyColumns;
    }

    public void setHideEmptyColumns(boolean hideEmptyColumns) {
        this.hideEmptyColumns = hideEmptyColumns;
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

    public DatasetType getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(DatasetType datasetType) {
        this.datasetType = datasetType;
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }

    public int getFixedColumnCount() {
        return fixedColumnCount;
    }

    public void setFixedColumnCount(int fixedColumnCount) {
        this.fixedColumnCount = fixedColumnCount;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TableColumn> columns) {
        this.columns = new ArrayList<>(columns);
    }

    public void clearColumns() {
        columns.clear();
    }

    public void addColumn(TableColumn column) {
        columns.add(column);
    }

    /** The columns entry bound to the field with the given id, or null. */
    public TableColumn getColumn(String fieldId) {
        return AbstractFieldItem.find(columns, fieldId);
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return AbstractFieldItem.fields(columns);
    }
}

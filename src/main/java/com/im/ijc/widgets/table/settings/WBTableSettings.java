/*
 * Table widget settings that read and write straight through to a wrapped forms-model TableWidget
 * obtained from getW(), with Colors and Fonts converting the header colour and font. Column
 * settings are the exception: they live in a separate list, and setColumns replaces that list and
 * rebuilds the widget's columns from each entry's toFormsModel. A new instance starts from an
 * empty TableWidget whose header row count comes from module preferences. A restored instance
 * wraps the given widget and builds one column settings object per stored column. toFormsModel
 * returns the wrapped widget itself.
 */
package com.im.ijc.widgets.table.settings;

import com.chemaxon.ijc.form.api.DatasetType;
import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.TableWidget;
import com.im.commons.ui.Colors;
import com.im.commons.ui.Fonts;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.cf.api.CFClassifier;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbPreferences;

public final class WBTableSettings extends TableWidgetSettings<TableWidget> {

    /**
     * Kept beside the widget's own columns; getColumns returns this list itself, so edits made to
     * it reach the widget only when passed to setColumns.
     */
    private List<WBTableColumnSettings> columns = new ArrayList<>();

    public WBTableSettings() {
        super(new TableWidget());
        getW().setHeaderRows(getDefaultHeaderRows());
    }

    public WBTableSettings(TableWidget tableWidget, DFSchema schema, CFClassifier classifier) {
        super(tableWidget, schema);
        // Each stored column is wrapped with the schema and classifier so that its renderer and
        // tooltip can be rebuilt; the widget's column list is left as it is.
        for (TableColumn faColumn : tableWidget.getColumns()) {
            columns.add(new WBTableColumnSettings(faColumn, schema, classifier));
        }
    }

    public boolean isAutoRowHeight() {
        return getW().isAutoRowHeight();
    }

    public void setAutoRowHeight(boolean autoRowHeight) {
        getW().setAutoRowHeight(autoRowHeight);
    }

    public int getHeaderRows() {
        return getW().getHeaderRows();
    }

    public void setHeaderRows(int headerRows) {
        getW().setHeaderRows(headerRows);
    }

    public boolean isFitToScreen() {
        return getW().isFitToScreen();
    }

    public void setFitToScreen(boolean fitToScreen) {
        getW().setFitToScreen(fitToScreen);
    }

    public int getRowHeight() {
        return getW().getRowHeight();
    }

    public void setRowHeight(int rowHeight) {
        getW().setRowHeight(rowHeight);
    }

    public List<WBTableColumnSettings> getColumns() {
        return columns;
    }

    /**
     * The list is kept by reference, not copied; the widget's columns are cleared and re-added in
     * list order, and each toFormsModel call first writes that column's current renderer into its
     * backing TableColumn.
     */
    public void setColumns(List<WBTableColumnSettings> columns) {
        this.columns = columns;
        getW().clearColumns();
        for (WBTableColumnSettings col : columns) {
            getW().addColumn(col.toFormsModel());
        }
    }

    public boolean isShowTableHeader() {
        return getW().isShowTableHeader();
    }

    public void setShowTableHeader(boolean showTableHeader) {
        getW().setShowTableHeader(showTableHeader);
    }

    public boolean isShowVerticalLines() {
        return getW().isShowVerticalLines();
    }

    public void setShowVerticalLines(boolean showVerticalLines) {
        getW().setShowVerticalLines(showVerticalLines);
    }

    public boolean isHideEmptyColumns() {
        return getW().isHideEmptyColumns();
    }

    public void setHideEmptyColumns(boolean hideEmptyColumns) {
        getW().setHideEmptyColumns(hideEmptyColumns);
    }

    public int getHeaderAlignment() {
        return getW().getHeaderAlignment();
    }

    public void setHeaderAlignment(int headerAlignment) {
        getW().setHeaderAlignment(headerAlignment);
    }

    public Color getHeaderBackgroundColor() {
        return Colors.toAwtColor(getW().getHeaderBackgroundColor());
    }

    public void setHeaderBackgroundColor(Color headerBackgroundColor) {
        getW().setHeaderBackgroundColor(Colors.toHexString(headerBackgroundColor));
    }

    public DatasetType getForegroundDatasetType() {
        return getW().getDatasetType();
    }

    public void setForegroundDatasetType(DatasetType foregroundDatasetType) {
        getW().setDatasetType(foregroundDatasetType);
    }

    public Font getHeaderFont() {
        return Fonts.toAwtFont(getW().getHeaderFont());
    }

    public void setHeaderFont(Font headerFont) {
        getW().setHeaderFont(Fonts.toFormsModelFont(headerFont));
    }

    public int getFixedColumnCount() {
        return getW().getFixedColumnCount();
    }

    public void setFixedColumnCount(int fixexColumnCount) {
        getW().setFixedColumnCount(fixexColumnCount);
    }

    private static int getDefaultHeaderRows() {
        // The stored preference plus one: with no stored value the default 1 gives 2 header rows,
        // and a stored 3 gives 4.
        return NbPreferences.forModule(WBTableSettings.class).getInt("headerRows", 1) + 1;
    }


    @Override
    public TableWidget toFormsModel(List<? extends DFField> fields) {
        //latter adaptations of the TableColumn settings will be reflected in the wrapper
        return getW();
    }
}

/*
 * JTable used only as the non-scrolling part of the widget table. It asks the widget table to
 * prepare its cell renderers and follows the widget table's model, selection model, row height and
 * vertical-line setting through property-change events. addColumn and removeAllColumns create and
 * tear down the mirror columns and register each mirror on its widget column. While its own layout
 * runs, the widget's settings store is suppressed.
 */
package com.im.ijc.widgets.table;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * JTable solely used as fixed component
 */
final class FixedJTable extends JTable implements PropertyChangeListener {

    private final WBTable wbTable;

    FixedJTable(WBTable wbTable) {
        super();
        this.wbTable = wbTable;
    }

    // zadame si od WBTable rendery
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Delegating keeps fixed cells rendered the same way as cells in the widget table.
        return wbTable.prepareRenderer(renderer, row, column);
    }

    // overloadnem len kvoli suppressnutiu storovania stlpcov
    @Override
    public void doLayout() {
        final WBTableWidget widget = wbTable.getWidget();
        // The flag is reset only if this call set it, so suppression held by an outer caller is
        // left in place, and finally restores it even if layout throws.
        final boolean suppressHere = (!widget.isSuppressStoreSettings());
        try {
            if (suppressHere)
                widget.setSuppressStoreSettings(true);
            super.doLayout();
        } finally {
            if (suppressHere)
                widget.setSuppressStoreSettings(false);
        }
    }

    void cleanUp() {
        // Removes the listener that FixedColumnsTable.init registered on the widget table.
        wbTable.removePropertyChangeListener(this);
    }

    void removeAllColumns() {
        TableColumnModel fixedTableColumnModel = getColumnModel();

        // Index 0 is always taken because each removal shifts the remaining columns down; cleanUp
        // runs first so the mirror stops listening to its widget column.
        while (fixedTableColumnModel.getColumnCount() > 0) {
            FixedTableColumn column = (FixedTableColumn) fixedTableColumnModel.getColumn(0);
            column.cleanUp();
            fixedTableColumnModel.removeColumn(column); // remove() reindexuje
        }
    }

    void addColumn(WBTableColumn wbTableColumn) {
        FixedTableColumn fixedTableColumn = new FixedTableColumn(wbTableColumn);
        // Width changes on the widget column then reach the mirror through its propertyChange.
        wbTableColumn.addPropertyChangeListener(fixedTableColumn);
        getColumnModel().addColumn(fixedTableColumn);
    }

    // ----- PropertyChangeListener methods

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only these four properties are copied from the widget table; other events are ignored.
        if ("selectionModel".equals(e.getPropertyName())) {
            setSelectionModel(wbTable.getSelectionModel());
        } else if ("model".equals(e.getPropertyName())) {
            setModel(wbTable.getModel());
        } else if ("rowHeight".equals(e.getPropertyName())) {
            setRowHeight(wbTable.getRowHeight());
        } else if ("showVerticalLines".equals(e.getPropertyName())) {
            setShowVerticalLines(wbTable.getShowVerticalLines());
        }
    }
}

/*
 * Presents the sheet model's rows and columns to the design view with the value column blanked.
 * Any change to the sheet model is passed on as a full data change, through a weak listener so the
 * sheet model does not keep this model alive.
 */
package com.im.ijc.widgets.sheet;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.openide.util.WeakListeners;

/**
 * Read-only model of the design-mode sheet: the rows of the sheet model with its title (column 0)
 * and sample text (column 2). The value column gives null, so no data is requested.
 */
final class DesignTableModel extends AbstractTableModel {

    private final SheetTableModel model;

    /** Kept here because the sheet model holds it only weakly. */
    private final TableModelListener listener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            fireTableDataChanged();
        }
    };

    DesignTableModel(SheetTableModel model) {
        this.model = model;
        // The weak wrapper removes itself from the sheet model once the listener it wraps is
        // collected, which the field prevents while this model lives.
        model.addTableModelListener(WeakListeners.create(TableModelListener.class, listener, model));
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return columnIndex == SheetTableModel.VALUE_COLUMN_IDX ? null : model.getValueAt(rowIndex, columnIndex);
    }
}

/*
 * Keeps a list's size events in step with a JTable. It listens to the table's current model, moves
 * that listener when the table's model property changes, and on any table event compares the new
 * row count with the last count it reported.
 */
package com.im.ijc.widgets.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractListModel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * List model of a row header: one entry per table row. The renderer prints the row number, so
 * the entries carry no value. The size follows the table's row count, also when the table gets a
 * new model.
 */
class TableRowHeaderModel extends AbstractListModel<Object> implements TableModelListener, PropertyChangeListener {

    private final JTable table;
    /**
     * The row count last reported to list listeners; rowCountChanged compares against it.
     */
    private int size;

    TableRowHeaderModel(JTable table) {
        this.table = table;
        this.size = table.getRowCount();
        table.getModel().addTableModelListener(this);
        table.addPropertyChangeListener("model", this);
    }

    @Override
    public int getSize() {
        return table.getRowCount();
    }

    @Override
    public Object getElementAt(int index) {
        return null;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        rowCountChanged();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getOldValue() instanceof TableModel) {
            ((TableModel) evt.getOldValue()).removeTableModelListener(this);
        }
        if (evt.getNewValue() instanceof TableModel) {
            ((TableModel) evt.getNewValue()).addTableModelListener(this);
        }
        // A new model may have a different row count, so the list is brought up to date here too.
        rowCountChanged();
    }

    /**
     * Rows added or removed are reported at the end of the list, the rest as changed contents.
     */
    private void rowCountChanged() {
        int oldSize = size;
        size = table.getRowCount();
        // Example: from 5 to 8 rows gives an add of 5..7 and a change of 0..4; from 8 to 5, a
        // removal of 5..7 and a change of 0..4; from 0 to 0, nothing.
        if (size > oldSize) {
            fireIntervalAdded(this, oldSize, size - 1);
        } else if (size < oldSize) {
            fireIntervalRemoved(this, size, oldSize - 1);
        }
        if (Math.min(size, oldSize) > 0) {
            fireContentsChanged(this, 0, Math.min(size, oldSize) - 1);
        }
    }
}

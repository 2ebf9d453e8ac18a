/*
 * Implements every column model callback as a no-op, so a subclass overrides only the events it
 * reacts to and inherits empty bodies for the rest.
 */
package com.im.ijc.widgets.common.table;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * A {@link TableColumnModelListener} that does nothing; subclasses override the events they need.
 */
public class EmptyTableColumnModelListener implements TableColumnModelListener {

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    /**
     * Swing's default column model also reports column width changes through this callback, so an
     * override here can run many times while a column is resized.
     */
    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}

package com.im.ijc.widgets.table.querymode;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.widgets.table.AbstractTableWidget;
import com.im.ijc.widgets.table.AbstractWBTable;

/**
 * Query table provides access to kernel object (result set etc).
 *
 */
public interface QueryTableExt {
    DFResultSet getResultSet();

    /**
     * Runs the query of the widget's view.
     */
    void tryToExecuteQuery();

    AbstractWBTable getTable();

    AbstractTableWidget getWidget();
}

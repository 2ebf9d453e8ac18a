package com.im.ijc.widgets.table.querymode;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;

/**
 * Query table provides access to kernel object (column info etc).
 *
 */
public interface QueryTableModelExt {
    DFTermExpression getExpressionIfExists(int columnIndex);

    DFField getField(int rowIndex, int columnIndex);

    /**
     * Updates the working query from a text value and returns whether the value was accepted.
     */
    boolean evaluateAndSetValueAt(Object aValue, int rowIndex, int columnIndex, boolean ignoreEvents);

    /**
     * Does not change current query
     * @param aValue
     * @param rowIndex
     * @param columnIndex
     * @return true if the query was valid
     * @see #evaluateAndSetValueAt(java.lang.Object, int, int, boolean)
     */
    boolean evaluateValueAt(Object aValue, int rowIndex, int columnIndex);

    /**
     * True only while clearCache is firing its structure change.
     */
    boolean isCacheClearing();

    void clearCache();
}

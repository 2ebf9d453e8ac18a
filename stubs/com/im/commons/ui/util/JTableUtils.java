/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.util;

import java.awt.Rectangle;

import javax.swing.JTable;

public final class JTableUtils {

    private JTableUtils() {
    }

    /** Whether some of the cell lies in the table's visible area (false for cells out of range). */
    public static boolean isCellVisible(JTable table, int row, int column) {
        if (row < 0 || row >= table.getRowCount() || column < 0 || column >= table.getColumnCount()) {
            return false;
        }
        Rectangle cell = table.getCellRect(row, column, true);
        return table.getVisibleRect().intersects(cell);
    }
}

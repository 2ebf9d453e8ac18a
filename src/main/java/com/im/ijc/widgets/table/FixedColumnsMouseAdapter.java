package com.im.ijc.widgets.table;

import com.google.common.base.Preconditions;
import com.im.commons.Pair;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * MouseAdapter responsible for resizing operation on selected column of fixed table (header)
 */
class FixedColumnsMouseAdapter extends MouseAdapter {
    private final JTableHeader fixedTableHeader;
    private final JTableHeader wbTableHeader;

    /**
     * Captured on press. Every drag resizes this fixed column, whether the press came from the
     * fixed header or from the WB header.
     */
    private TableColumn lastVisibleFixedColumn;
    private int lastVisibleFixedColumnIndex;
    private int firstVisibleWbColumnIndex;

    private boolean isEventFromFixed;
    private int initialColumnWidth;

    /** Last known pressed place */
    private int pressedX;

    /** Constructs MouseAdapter responsible for component resizing operation
     * @param fixedTableHeader - header of table holding all fixed columns
     * @param wbTableHeader - header of table holding all normal (WB) columns */
    FixedColumnsMouseAdapter(JTableHeader fixedTableHeader, JTableHeader wbTableHeader) {
        this.fixedTableHeader = fixedTableHeader;
        this.wbTableHeader = wbTableHeader;
    }

    /**
     * Only a press made while the header shows the east-resize cursor can start a drag. Other
     * presses leave the motion listener unregistered.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        Component eventComponent = e.getComponent();

        final Cursor cursor = eventComponent.getCursor();

        //Catches resize operation
        if (cursor == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) {
            // Throws IllegalArgumentException if this adapter is registered on any header other
            // than the two it was built with.
            Preconditions.checkArgument(eventComponent == fixedTableHeader || eventComponent == wbTableHeader, "Unexpected component:" + eventComponent);
            // Uses screen X rather than component X, so the delta stays right while the headers
            // shift as the fixed table changes width.
            pressedX = e.getXOnScreen();
            isEventFromFixed = eventComponent == fixedTableHeader;

            Pair<TableColumn, Integer> lastVisibleFixedColumnPair = getLastVisibleFixedColumn();
            // Null when no column is fixed. Then nothing is resized and no motion listener is
            // added.
            if (lastVisibleFixedColumnPair.first != null) {
                lastVisibleFixedColumn = lastVisibleFixedColumnPair.first;
                lastVisibleFixedColumnIndex = lastVisibleFixedColumnPair.second;
                // Throws IllegalStateException when every WB column has zero preferred width.
                firstVisibleWbColumnIndex = getFirstVisibleColumnIndexInWbTable();

                // On the fixed header only the last fixed column starts a resize. On the WB header
                // only its first visible column does. Both branches resize the same fixed column.
                if (isEventFromFixed && isEventFromLastFixedColumn(e.getX())) {
                    initialColumnWidth = lastVisibleFixedColumn.getPreferredWidth();
                    // Added only for the length of one drag. mouseReleased removes it again.
                    fixedTableHeader.addMouseMotionListener(this);
                } else if (!isEventFromFixed && isEventFromFirstWbColumn(e.getX())) {
                    initialColumnWidth = lastVisibleFixedColumn.getPreferredWidth();
                    wbTableHeader.addMouseMotionListener(this);
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        JTableHeader header = (JTableHeader) e.getComponent();
        // Removing a listener that was never added has no effect, so every release can do this.
        header.removeMouseMotionListener(this);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Example: pressed at 400, now at 430, initial width 100 gives width 130.
        int delta = e.getXOnScreen() - pressedX;
        int width = initialColumnWidth + delta;

        // Widths below the minimum are ignored, not clamped, so the column keeps its last accepted
        // width.
        if (width >= lastVisibleFixedColumn.getMinWidth()) {
            lastVisibleFixedColumn.setPreferredWidth(width);

            JTable fixedTable = fixedTableHeader.getTable();
            // The viewport follows the new preferred size, so the enclosing scroll pane gives the
            // fixed table more or less room.
            fixedTable.setPreferredScrollableViewportSize(fixedTable.getPreferredSize());
            JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, fixedTable);
            scrollPane.revalidate();
        }
    }

    /** Finds the last visible column among all fixed columns
     * @return {@link TableColumn} and {@link Integer} it's index in {@link TableColumnModel}  */
    private Pair<TableColumn, Integer> getLastVisibleFixedColumn() {
        TableColumnModel fixedTableColumnModel = fixedTableHeader.getTable().getColumnModel();
        TableColumn lastColumn = null;
        int lastColumnIndex = -1;

        // Scans to the end so the highest fixed index wins. Returns (null, -1) when no column is
        // fixed.
        for (int i = 0; i < fixedTableColumnModel.getColumnCount(); i++) {
            FixedTableColumn ftc = (FixedTableColumn) fixedTableColumnModel.getColumn(i);
            if (ftc.isFixed()) {
                lastColumn = ftc;
                lastColumnIndex = i;
            }
        }

        return Pair.of(lastColumn, lastColumnIndex);
    }

    /** Searches through WB table for visible column
     * @return <b>{@link Integer}</b> index of the first visible column in WB table
     * @throws IllegalStateException if no visible column was found */
    private int getFirstVisibleColumnIndexInWbTable() {
        TableColumnModel wbTableColumnModel = wbTableHeader.getTable().getColumnModel();

        for (int i = 0; i < wbTableColumnModel.getColumnCount(); i++) {
            // A zero preferred width counts as not visible.
            if (wbTableColumnModel.getColumn(i).getPreferredWidth() > 0) { return i; }
        }

        throw new IllegalStateException("No visible column in WB table");
    }

    /** Determines if click was given on last fixed column */
    private boolean isEventFromLastFixedColumn(int x) {
        TableColumnModel fixedTableColumnModel = fixedTableHeader.getTable().getColumnModel();
        // getColumnIndexAtX returns -1 past the last column, which never equals the stored
        // non-negative index.
        return fixedTableColumnModel.getColumnIndexAtX(x) == lastVisibleFixedColumnIndex;
    }

    /** Determines if click was given on first visible column in WB table */
    private boolean isEventFromFirstWbColumn(int x) {
        TableColumnModel wbTableColumnModel = wbTableHeader.getTable().getColumnModel();
        return wbTableColumnModel.getColumnIndexAtX(x) == firstVisibleWbColumnIndex;
    }
}

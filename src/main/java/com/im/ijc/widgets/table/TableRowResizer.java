/*
 * Lets the user resize table rows by dragging row boundaries in the row header. The constructor
 * registers the instance as mouse and motion listener on the header. mouseMoved switches the
 * cursor near a boundary. mousePressed picks the row and records the offset, the paint bounds and
 * the table selection; mouseDragged then sizes just that row live. mouseReleased applies the final
 * height to the whole table and restores scroll position and selection, and the fields carry this
 * state from press to release.
 */
package com.im.ijc.widgets.table;

import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.common.table.ResizableTable;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

/**
 * This class allows to change row heights of a supplied rowHeader
 * It is should be intialized with suppliead raw heder parameter
 *
 */
public class TableRowResizer extends MouseInputAdapter {

    /**
     * Lower bound for a dragged row height; the upper bound is recomputed on each press.
     */
    private static final int MIN_HEIGHT = 10;
    private static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    /**
     * mouseYOffset is chosen so that mouse y minus the offset equals the row's height at press
     * time; resizingRow is -1 when no boundary is grabbed.
     */
    private int mouseYOffset, resizingRow, newHeight, maxHeight;
    /**
     * Holds whichever cursor is not on the header now; starting as the resize cursor means the
     * first swap shows it and keeps the header's previous cursor here.
     */
    private Cursor otherCursor = RESIZE_CURSOR;
    private final ResizableTable<? extends IJCWidget.DesignerHandle> table;
    private final TableRowHeader rowHeader;
    /**
     * Header and table bounds of the row at press time, used as repaint regions while dragging; lb
     * also drives getResizeRowDrawRectangle and is null once a resize ends.
     */
    private Rectangle lb, tb;
    /**
     * Saved at press because dragging selects only the resized row.
     */
    private int[] tableSelectedRows = new int[0];

    TableRowResizer(TableRowHeader rowHeader, ResizableTable<? extends IJCWidget.DesignerHandle> table) {
        this.table = table;
        this.rowHeader = rowHeader;
        rowHeader.addMouseListener(this);
        rowHeader.addMouseMotionListener(this);
    }

    public int getResizingRow() {
        return resizingRow;
    }

    private int getResizingRow(Point p) {
        return getResizingRow(p, ((JTable) table).rowAtPoint(p));
    }

    /**
     * Returns the row whose bottom edge lies within 3 pixels of p, or -1. The cell rectangle is
     * shrunk by 3 pixels at top and bottom, and a point in the inner part is not on a border;
     * otherwise the upper band is the previous row's bottom edge. Example: row 5 at y 100 with
     * height 20 shrinks to y 103, height 14, midpoint 110, so p.y 101 gives row 4 and p.y 118
     * gives row 5. The point passed in is shifted one pixel right.
     */
    private int getResizingRow(Point p, int row) {
        p.translate(1, 0);
        if (row == -1) {
            return -1;
        }
        int col = table.columnAtPoint(p);
        if (col == -1) {
            return -1;
        }
        Rectangle r = table.getCellRect(row, col, true);
        r.grow(0, -3);
        if (r.contains(p)) {
            return -1;
        }

        int midPoint = r.y + r.height / 2;
        return (p.y < midPoint) ? row - 1 : row;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        rowHeader.pauseListeners(true);
        maxHeight = table.getWidget().getBrowseModeComponent().getSize().height / 2;
        Point p = e.getPoint();
        resizingRow = getResizingRow(p);
        // Example: row height 20 and a press at y 118 give offset 98, so dragging to y 130 yields
        // height 32.
        mouseYOffset = p.y - table.getRowHeight(resizingRow);

        rowHeader.setFixedCellHeight(table.getRowHeight());
        rowHeader.enableInputMethods(false);
        lb = rowHeader.getCellBounds(resizingRow, resizingRow);
        tb = table.getCellRect(resizingRow, 0, true);
        tb.setSize(table.getWidth(), tb.height);

        tableSelectedRows = table.getSelectedRows();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Applies only after a drag produced a height; a click without dragging leaves newHeight
        // at its initial 0 or at the -1 set by the previous release.
        if ((newHeight > 0) && (resizingRow >= 0)) {
            int prevHeight = table.getRowHeight();
            JViewport viewport = table.findParentScrollPane().getViewport();
            Point viewPosition = viewport.getViewPosition();
            if (table instanceof WBTable) {
                ((WBTable) table).setAutoRowHeight(false);
            }
            table.setRowHeight(newHeight);
            rowHeader.setFixedCellHeight(newHeight);
            // Every row above the resized one changes by the same delta, so the view moves by
            // delta times the row index; e.g. 20 to 30 pixels at row 5 moves it down 50, clamped
            // at 0.
            int viewPosDiff = (newHeight - prevHeight) * resizingRow;
            viewPosition.y += viewPosDiff;
            if (viewPosition.y < 0) {
                viewPosition.y = 0;
            }
            viewport.setViewPosition(viewPosition);
            table.ensureRowVisible(resizingRow, true);
            // Resetting keeps a later click from reapplying this height and makes
            // getResizeRowDrawRectangle return null.
            newHeight = -1;
            resizingRow = -1;
            lb = null;
            tb = null;
            rowHeader.pauseListeners(false);
            // Puts back the selection saved at press, replacing the single-row selection made
            // while dragging.
            table.getSelectionModel().clearSelection();
            for (int idx : tableSelectedRows) {
                table.getSelectionModel().addSelectionInterval(idx, idx);
            }
        } else {
            rowHeader.pauseListeners(false);
        }
    }

    private void swapCursor() {
        Cursor tmp = rowHeader.getCursor();
        rowHeader.setCursor(otherCursor);
        otherCursor = tmp;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Swaps only when being over a boundary and showing the resize cursor disagree, so the
        // cursor changes once on entry and once on exit.
        if ((getResizingRow(e.getPoint()) >= 0) != (rowHeader.getCursor() == RESIZE_CURSOR)) {
            swapCursor();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        int mouseY = e.getY();
        if (resizingRow >= 0) {
            table.setRowSelectionInterval(resizingRow, resizingRow);
            int previousHeight = newHeight;
            newHeight = mouseY - mouseYOffset;
            // Clamps to MIN_HEIGHT..maxHeight, where maxHeight is half the browse-mode component
            // height taken at press.
            if ((newHeight > maxHeight) || (newHeight < MIN_HEIGHT)) {
                newHeight = newHeight < MIN_HEIGHT ? MIN_HEIGHT : maxHeight;
            }
            if (newHeight != previousHeight) {
                table.setRowHeight(resizingRow, newHeight);
                // The repaint reaches 50 pixels past the new height so the rows just below, which
                // move as this row changes size, are redrawn too.
                table.paintImmediately(tb.x, tb.y, tb.width, newHeight + 50);
                rowHeader.paintImmediately(lb.x, lb.y, lb.width, newHeight + 50);
            }
        }
    }

    public Rectangle getResizeRowDrawRectangle() {
        // The header bounds of the row with the height being dragged, or null when no resize is in
        // progress.
        return lb != null ? new Rectangle(lb.x, lb.y, lb.width, newHeight) : null;
    }
}

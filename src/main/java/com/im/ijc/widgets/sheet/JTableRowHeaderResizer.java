/*
 * Tracks which component is the scroll pane's row header view, moves its mouse listeners to each
 * new view, and resizes the header by mouse drag. The flow is attach, then watch on each row
 * header viewport, then componentAdded to pick up its view. A press near the right edge starts a
 * drag, each drag event sets a new width through setRowHeaderWidth and applyWidth, and the release
 * asks the widget to store its settings. The width field is shared by the drag code and the setter
 * used from outside.
 */
package com.im.ijc.widgets.sheet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user drag the right edge of a scroll pane's row header to change its width. The width
 * is kept here, applied to whatever header the scroll pane shows, and stored into the sheet's
 * settings when a drag ends. A width of 0 or less means "not set": the header keeps its own width.
 */
final class JTableRowHeaderResizer extends MouseInputAdapter implements PropertyChangeListener, ContainerListener {

    /** Pixels left of the header's right edge that grab the edge. */
    private static final int GRIP = 4;

    /**
     * The narrowest width a drag can give, so the header cannot be dragged shut.
     */
    private static final int MIN_WIDTH = 16;

    private final WBSheet widget;

    private JScrollPane pane;

    /** The row header view carrying the mouse listeners. */
    private Component header;

    private int width;

    private boolean dragging;

    private int dragStartX;

    private int dragStartWidth;

    JTableRowHeaderResizer(WBSheet widget) {
        this.widget = widget;
    }

    /**
     * Watches the pane's row header; it may be set after this call.
     */
    void attach(JScrollPane pane) {
        this.pane = pane;
        pane.addPropertyChangeListener("rowHeader", this);
        watch(pane.getRowHeader());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        watch((JViewport) evt.getNewValue());
    }

    private void watch(JViewport rowHeader) {
        if (rowHeader != null) {
            // the viewport adds its view as a child when the view is set
            rowHeader.removeContainerListener(this);
            // Removing first means a viewport that is watched twice still gets this listener only
            // once.
            rowHeader.addContainerListener(this);
            // Called at once because the view may already be in place, in which case no container
            // event follows.
            componentAdded(null);
        }
    }

    @Override
    public void componentAdded(ContainerEvent e) {
        JViewport rowHeader = pane.getRowHeader();
        Component view = rowHeader == null ? null : rowHeader.getView();
        // The same view as before needs nothing moved, so its listeners are not added twice.
        if (view != null && view != header) {
            if (header != null) {
                header.removeMouseListener(this);
                header.removeMouseMotionListener(this);
            }
            header = view;
            header.addMouseListener(this);
            header.addMouseMotionListener(this);
            applyWidth();
        }
    }

    @Override
    public void componentRemoved(ContainerEvent e) {
    }

    int getRowHeaderWidth() {
        if (width <= 0 && header != null) {
            // With no width set, the header's laid-out width is returned, or its preferred width
            // while it has not been laid out yet (width 0).
            return header.getWidth() > 0 ? header.getWidth() : header.getPreferredSize().width;
        }
        return width;
    }

    void setRowHeaderWidth(int width) {
        this.width = width;
        applyWidth();
    }

    private void applyWidth() {
        if (width <= 0 || !(header instanceof JTable)) {
            return;
        }
        JTable table = (JTable) header;
        Dimension d = table.getPreferredScrollableViewportSize();
        d.width = width;
        table.setPreferredScrollableViewportSize(d);
        if (table.getColumnCount() > 0) {
            table.getColumnModel().getColumn(0).setPreferredWidth(width);
        }
        pane.revalidate();
        pane.repaint();
    }

    private boolean onEdge(MouseEvent e) {
        // With a header 120 pixels wide, x from 116 on counts as the edge.
        return e.getX() >= header.getWidth() - GRIP;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        header.setCursor(onEdge(e) ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : null);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (!dragging) {
            header.setCursor(null);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (onEdge(e)) {
            dragging = true;
            dragStartX = e.getXOnScreen();
            dragStartWidth = header.getWidth();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragging) {
            // Example: pressed at screen x 500 with width 120, dragging to 470 gives 90; dragging
            // to 300 gives -80, which is raised to 16.
            setRowHeaderWidth(Math.max(MIN_WIDTH, dragStartWidth + e.getXOnScreen() - dragStartX));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (dragging) {
            dragging = false;
            header.setCursor(null);
            widget.storeSettings();
        }
    }
}

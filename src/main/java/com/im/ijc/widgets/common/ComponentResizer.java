/*
 * Resizes registered components by mouse. mouseMoved records which edges the pointer is near and
 * sets a matching cursor. A press there records the screen position and bounds, drags compute new
 * bounds from those, and release clears them. One instance shares this state across all components
 * it is registered on, so it relies on only one drag happening at a time.
 */
package com.im.ijc.widgets.common;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Lets the user resize components, such as an undecorated dialog, by dragging their edges or
 * corners. The size never goes below the component's minimum size.
 */
public class ComponentResizer extends MouseAdapter {

    /** Width of the edge band that starts a resize. */
    private static final int GRIP = 5;

    /**
     * Bit flags, so a corner is the OR of two edges. North and south, or west and east, are never
     * set together.
     */
    private static final int NORTH = 1;
    private static final int SOUTH = 2;
    private static final int WEST = 4;
    private static final int EAST = 8;

    /** The edges under the mouse (a mask of NORTH, SOUTH, WEST, EAST); 0 when none. */
    private int direction;
    /**
     * Both are non-null only while a drag that started on an edge is in progress.
     */
    private Point pressedAt;
    private Rectangle pressedBounds;

    public void registerComponent(Component... components) {
        for (Component c : components) {
            c.addMouseListener(this);
            c.addMouseMotionListener(this);
        }
    }

    /**
     * For example, a 100 by 50 component with the pointer at (98, 2) gives NORTH | EAST, the
     * top-right corner.
     */
    private static int directionAt(Component c, Point p) {
        int d = 0;
        if (p.y < GRIP) {
            d |= NORTH;
        } else if (p.y >= c.getHeight() - GRIP) {
            d |= SOUTH;
        }
        if (p.x < GRIP) {
            d |= WEST;
        } else if (p.x >= c.getWidth() - GRIP) {
            d |= EAST;
        }
        return d;
    }

    private static int cursorFor(int d) {
        switch (d) {
            case NORTH:
                return Cursor.N_RESIZE_CURSOR;
            case SOUTH:
                return Cursor.S_RESIZE_CURSOR;
            case WEST:
                return Cursor.W_RESIZE_CURSOR;
            case EAST:
                return Cursor.E_RESIZE_CURSOR;
            case NORTH | WEST:
                return Cursor.NW_RESIZE_CURSOR;
            case NORTH | EAST:
                return Cursor.NE_RESIZE_CURSOR;
            case SOUTH | WEST:
                return Cursor.SW_RESIZE_CURSOR;
            case SOUTH | EAST:
                return Cursor.SE_RESIZE_CURSOR;
            default:
                return Cursor.DEFAULT_CURSOR;
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Component c = e.getComponent();
        direction = directionAt(c, e.getPoint());
        c.setCursor(Cursor.getPredefinedCursor(cursorFor(direction)));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // While a resize is in progress the cursor is kept, even when a fast drag leaves the
        // component.
        if (pressedBounds == null) {
            e.getComponent().setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The edges come from the last mouseMoved, so a press in the interior starts no resize.
        if (direction != 0) {
            pressedAt = e.getLocationOnScreen();
            pressedBounds = e.getComponent().getBounds();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pressedAt = null;
        pressedBounds = null;
        // Recomputes the edges and the cursor for where the button was released.
        mouseMoved(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressedBounds == null) {
            return;
        }
        Component c = e.getComponent();
        Point p = e.getLocationOnScreen();
        // Screen coordinates are used because the component itself moves during a west or north
        // resize, which would shift component-relative points.
        int dx = p.x - pressedAt.x;
        int dy = p.y - pressedAt.y;
        Dimension min = c.getMinimumSize();
        Rectangle b = new Rectangle(pressedBounds);
        if ((direction & WEST) != 0) {
            b.width = Math.max(min.width, pressedBounds.width - dx);
            // The right edge stays fixed. For example, a pressed x of 100, width 200 and dx 30
            // give width 170 and x 130. With a minimum width of 180, the result is width 180 and x
            // 120.
            b.x = pressedBounds.x + pressedBounds.width - b.width;
        } else if ((direction & EAST) != 0) {
            b.width = Math.max(min.width, pressedBounds.width + dx);
        }
        if ((direction & NORTH) != 0) {
            b.height = Math.max(min.height, pressedBounds.height - dy);
            b.y = pressedBounds.y + pressedBounds.height - b.height;
        } else if ((direction & SOUTH) != 0) {
            b.height = Math.max(min.height, pressedBounds.height + dy);
        }
        c.setBounds(b);
        // Lays out the children again at the new size.
        c.validate();
    }
}

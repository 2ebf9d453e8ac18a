/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.SwingUtilities;

public final class MouseClickHandler {

    private MouseClickHandler() {
    }

    /** A left-button click with a click count of two. */
    public static boolean isDoubleClick(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                && e.getID() == MouseEvent.MOUSE_CLICKED;
    }

    /** A right-button event, or the platform's popup trigger. */
    public static boolean isRightClick(MouseEvent e) {
        return e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e);
    }

    /** Table cell editing starts on anything but a mouse event, or on a left double click. */
    public static boolean canStartTableCellEditing(EventObject e) {
        if (!(e instanceof MouseEvent)) {
            return true;
        }
        MouseEvent me = (MouseEvent) e;
        return SwingUtilities.isLeftMouseButton(me) && me.getClickCount() >= 2;
    }
}

/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class MouseClickHandler {

    private Timer pendingSingleClick;
    private boolean wasDoubleClick;

    public MouseClickHandler() {
    }

    /**
     * Runs {@code single} for a left single click once the double-click interval has passed
     * without a second click (or a double click recorded by {@link #setWasDoubleClick(boolean)}),
     * and {@code dbl} for a left double click (the pending single click is then dropped). Either
     * runnable may be null. Called on the event thread.
     */
    public void mouseClicked(MouseEvent e, Runnable single, Runnable dbl) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        if (pendingSingleClick != null) {
            pendingSingleClick.stop();
            pendingSingleClick = null;
        }
        if (e.getClickCount() == 1) {
            wasDoubleClick = false;
            if (single == null) {
                return;
            }
            Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
            pendingSingleClick = new Timer(interval instanceof Integer ? (Integer) interval : 300, ev -> {
                pendingSingleClick = null;
                if (!wasDoubleClick) {
                    single.run();
                }
            });
            pendingSingleClick.setRepeats(false);
            pendingSingleClick.start();
        } else if (e.getClickCount() == 2 && dbl != null) {
            dbl.run();
        }
    }

    /**
     * Records that a double click was seen elsewhere (e.g. by a table starting an edit): true
     * drops the pending single click.
     */
    public void setWasDoubleClick(boolean wasDoubleClick) {
        this.wasDoubleClick = wasDoubleClick;
        if (wasDoubleClick && pendingSingleClick != null) {
            pendingSingleClick.stop();
            pendingSingleClick = null;
        }
    }

    /**
     * A left-button mouse event with a click count of two, pressed or clicked (tables start edits
     * on the press); false for other events.
     */
    public static boolean isDoubleClick(EventObject e) {
        if (!(e instanceof MouseEvent)) {
            return false;
        }
        MouseEvent me = (MouseEvent) e;
        return SwingUtilities.isLeftMouseButton(me) && me.getClickCount() == 2
                && (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_CLICKED);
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

/*
 * Forwards each canvas lifecycle, data-change, paint, print, mouse and key callback to a
 * CanvasWidgetHandler, passing the widget and, except for print rows, the canvas panel. init must
 * run on the event dispatch thread; when the form or its result set is missing it logs a warning
 * and skips the handler's onInit. Data-change callbacks are dropped while the adapter is
 * suspended; paint, print, mouse and key calls are forwarded regardless.
 */
package com.im.ijc.widgets.canvas;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCanvasAdapter extends CanvasBindingAdapter {

    private static final Logger LOG = Logger.getLogger(ServiceCanvasAdapter.class.getName());

    /**
     * Either a handler found from the settings or the widget's empty handler used when there is no
     * license.
     */
    private final CanvasWidgetHandler handler;

    public ServiceCanvasAdapter(CanvasWidget widget, CanvasPanel canvas,
            CanvasWidgetHandler handler, Map<String, Object> config) {
        super(widget, canvas, config);
        this.handler = handler;
    }

    @Override
    protected final void init() {
        // Checks that the caller is on the event dispatch thread before touching the form.
        UIUtilities.checkEDT();
        final AbstractViewTopComponent form = widget.getForm();
        if (form == null || form.getResultSet() == null) {
            LOG.log(Level.WARNING, "Cannot initialize canvas script - Form or ResultSet are null"); //NOI18N
            return;
        }
        handler.onInit(widget, canvas, config);
    }

    @Override
    protected void callOnDestroy(boolean release) {
        // The handler is notified first, while the widget and canvas references are still set.
        handler.onDestroy(widget, canvas, release);
        if (release) {
            // On release the inherited listeners, config, canvas and widget references are
            // cleared, so the adapter no longer holds the widget.
            vsListener = null;
            edpListener = null;
            config = null;
            canvas = null;
            widget = null;
        }
    }

    @Override
    protected void callOnVSChange() {
        // Suspension comes from the widget's suspend() and is undone by resume().
        if (!isSuspended()) {
            handler.onVertexStateChange(widget, canvas);
        }
    }

    @Override
    protected void callOnEDPChange() {
        if (!isSuspended()) {
            handler.onEDPChange(widget, canvas);
        }
    }

    @Override
    public void callOnPaintComponent(Graphics g) {
        // Also used by the widget's render when printing, with the canvas temporarily sized to the
        // print cell.
        handler.onPaintComponent(widget, canvas, g);
    }

    @Override
    public void callOnPrintRow(Comparable<?> rowId) {
        // Receives only the widget and the row id, with no canvas; render calls it before painting
        // each printed row.
        handler.onPrintRow(widget, rowId);
    }

    @Override
    protected void callOnMouseClicked(MouseEvent event) {
        handler.onMouseClicked(widget, canvas, event);
    }

    @Override
    protected void callOnMousePressed(MouseEvent event) {
        handler.onMousePressed(widget, canvas, event);
    }

    @Override
    protected void callOnMouseReleased(MouseEvent event) {
        handler.onMouseReleased(widget, canvas, event);
    }

    @Override
    protected void callOnMouseEntered(MouseEvent event) {
        handler.onMouseEntered(widget, canvas, event);
    }

    @Override
    protected void callOnMouseExited(MouseEvent event) {
        handler.onMouseExited(widget, canvas, event);
    }

    @Override
    protected void callOnMouseDragged(MouseEvent event) {
        handler.onMouseDragged(widget, canvas, event);
    }

    @Override
    protected void callOnMouseMoved(MouseEvent event) {
        handler.onMouseMoved(widget, canvas, event);
    }

    @Override
    protected void callOnMouseWheelMoved(MouseWheelEvent event) {
        handler.onMouseWheelMoved(widget, canvas, event);
    }

    @Override
    protected void callOnKeyTyped(KeyEvent event) {
        handler.onKeyTyped(widget, canvas, event);
    }

    @Override
    protected void callOnKeyPressed(KeyEvent event) {
        handler.onKeyPressed(widget, canvas, event);
    }

    @Override
    protected void callOnKeyReleased(KeyEvent event) {
        handler.onKeyReleased(widget, canvas, event);
    }

}

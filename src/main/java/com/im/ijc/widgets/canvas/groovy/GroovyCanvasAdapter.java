/*
 * Forwards the lifecycle, data-change, paint, print, mouse and key callbacks of a canvas widget to
 * the matching named closure of a Groovy script held in a CanvasScriptHandler. Every callback goes
 * through callIfValid, which gets the script's validation future from the handler and runs the
 * closure call only once that future completes with true; otherwise it just logs at FINE. The
 * closure arguments are read from the widget, canvas and config fields shared with the base
 * adapter. callOnDestroy with release set clears those fields after the onDestroy closure has been
 * called.
 */
package com.im.ijc.widgets.canvas.groovy;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.widgets.canvas.CanvasBindingAdapter;
import com.im.ijc.widgets.canvas.CanvasPanel;
import com.im.ijc.widgets.canvas.CanvasWidget;
import com.im.ijc.widgets.canvas.groovy.CanvasScriptHandler.CanvasClosure;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A binding adapter which interacts with the Groovy script of a Canvas Groovy widget. See the threading
 * model in the {@link CanvasBindingAdapter} documentation.
 */
public class GroovyCanvasAdapter extends CanvasBindingAdapter {

    private static final Logger LOG = Logger.getLogger(GroovyCanvasAdapter.class.getName());

    /**
     * Set in the constructor and never reassigned; every callback reads it to reach the script's
     * validation future and closures.
     */
    private volatile CanvasScriptHandler handler;

    /** Creates the Groovy Canvas script adapter.
     * @param widget The widget.
     * @param canvas The form component.
     * @param script The script.
     * @param scriptName The name of the script.
     * @param context The context in which to evaluate the script.
     * @param config The configuration.
     */
    public GroovyCanvasAdapter(CanvasWidget widget, CanvasPanel canvas, String script, String scriptName,
            ScriptContext context, Map<String, Object> config) {

        super(widget, canvas, config);
        // Only wraps the script text here; validation starts on the first callIfValid, which calls
        // handler.isValid().
        handler = new ParsedCanvasScript(script, scriptName, context);
    }

    @Override
    protected final void init() {
        // init is expected on the event dispatch thread, and UIUtilities checks that before the
        // form is read.
        UIUtilities.checkEDT();
        // the script can only be initialized once the form has a result set
        AbstractViewTopComponent form = widget.getForm();
        // With no form or no result set, onInit is skipped and only a warning is logged; nothing
        // in this class retries it later.
        if (form != null && form.getResultSet() != null) {
            callOnInit();
        } else {
            LOG.log(Level.WARNING, "Cannot initialize canvas script - Form or ResultSet are null");
        }
    }

    private void callOnInit() {
        // onInit gets three arguments: the widget, the canvas and the config map.
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_INIT, widget, canvas, config));
    }

    @Override
    protected void callOnDestroy(boolean release) {
        // The clearing below sits inside the callback, so it happens only when the script is
        // valid. The varargs array for onDestroy is built before the fields are nulled, so the
        // closure still receives the widget and canvas.
        callIfValid(() -> {
            handler.callClosure(CanvasClosure.ON_DESTROY, widget, canvas, release);
            if (release) {
                vsListener = null;
                edpListener = null;
                config = null;
                canvas = null;
                widget = null;
            }
        });
    }

    @Override
    protected void callOnVSChange() {
        callIfValid(() -> {
            // The suspended state is checked when validation has completed, not when the change
            // arrives, so a change that arrives before that point is dropped if the adapter is
            // suspended by then.
            if (!isSuspended()) {
                handler.callClosure(CanvasClosure.ON_VS_CHANGE, widget, canvas);
            }
        });
    }

    @Override
    protected void callOnEDPChange() {
        callIfValid(() -> {
            if (!isSuspended()) {
                handler.callClosure(CanvasClosure.ON_EDP_CHANGE, widget, canvas);
            }
        });
    }

    @Override
    public void callOnPaintComponent(Graphics g) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_PAINT_COMPONENT, widget, canvas, g));
    }

    @Override
    public void callOnPrintRow(Comparable<?> rowId) {
        // Unlike the other callbacks, onPrintRow gets the widget and the row id but not the
        // canvas.
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_PRINT_ROW, widget, rowId));

    }

    @Override
    protected void callOnMouseClicked(MouseEvent event) {
        // All mouse and key callbacks pass the same three arguments: widget, canvas and the AWT
        // event.
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_CLICKED, widget, canvas, event));
    }

    @Override
    protected void callOnMousePressed(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_PRESSED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseReleased(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_RELEASED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseEntered(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_ENTERED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseExited(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_EXITED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseDragged(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_DRAGGED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseMoved(MouseEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_MOVED, widget, canvas, event));
    }

    @Override
    protected void callOnMouseWheelMoved(MouseWheelEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_MOUSE_WHEEL_MOVED, widget, canvas, event));
    }

    @Override
    protected void callOnKeyTyped(KeyEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_KEY_TYPED, widget, canvas, event));
    }

    @Override
    protected void callOnKeyPressed(KeyEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_KEY_PRESSED, widget, canvas, event));
    }

    @Override
    protected void callOnKeyReleased(KeyEvent event) {
        callIfValid(() -> handler.callClosure(CanvasClosure.ON_KEY_RELEASED, widget, canvas, event));
    }

    private void callIfValid(Runnable callback) {
        // The handler returns the same cached future on each call, so the script is validated only
        // once across all callbacks.
        ListenableFuture<Boolean> valid = handler.isValid();
        // A direct executor runs the listener on the thread that completes validation, or right
        // away on the calling thread if the future is already done.
        valid.addListener(
                () -> {
                    // getUnchecked cannot block here because the listener runs only after the
                    // future is done.
                    if (Futures.getUnchecked(valid)) {
                        callback.run();
                    } else {
                        LOG.log(Level.FINE, "Groovy script is not valid");
                    }
                },
                MoreExecutors.newDirectExecutorService());
    }

}

/*
 * Abstract base that links a CanvasPanel to a widget's form data and hands everything it receives
 * to subclass hooks. bindEvents attaches mouse, motion, wheel and key listeners to the panel, and
 * each one passes its event straight to the matching callOn method. addDataListenersInEDT listens
 * on the event dispatch thread for property changes of the root vertex state and for row updates
 * from the root entity's data provider. cleanUp removes these listeners and then calls
 * callOnDestroy(true). suspend and resume flip a volatile flag: suspend calls
 * callOnDestroy(false), and resume requires a result set before it calls init.
 */
package com.im.ijc.widgets.canvas;

import com.google.common.base.Preconditions;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.util.DIFUtilities;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

/**
 * Subclasses supply init, every callOn hook and the CanvasPaintAdapter painting methods; the
 * constructor binds nothing, so the subclass must call bindEvents and addDataListenersInEDT
 * itself.
 */
public abstract class CanvasBindingAdapter implements CanvasPaintAdapter {

    protected CanvasWidget widget;
    protected CanvasPanel canvas;
    protected Map<String, Object> config;

    /**
     * Volatile so that a write from suspend or resume is seen by any thread that later calls
     * isSuspended.
     */
    private volatile boolean suspended;

    /**
     * The exact listener instances are kept so that unbindEvents can remove the same objects; they
     * stay null until bindEvents runs.
     */
    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    private MouseWheelListener mouseWheelListener;
    private KeyListener keyListener;

    /**
     * Assigned only inside the invokeInAwtOrLater block, which is what the EDT guard refers to.
     */
    @GuardedBy("EDT")
    protected PropertyChangeListener vsListener;
    @GuardedBy("EDT")
    protected DFEntityDataListener edpListener;
    /**
     * This wrapper, not edpListener, is what gets registered with the provider, so cleanUp must
     * remove this reference.
     */
    @GuardedBy("EDT")
    private DFEntityDataListener edpWeakListener;

    /**
     * Fails fast with a NullPointerException that names the missing argument.
     */
    public CanvasBindingAdapter(CanvasWidget widget, CanvasPanel canvas, Map<String, Object> config) {
        this.widget = Preconditions.checkNotNull(widget, "widget");
        this.canvas = Preconditions.checkNotNull(canvas, "canvas");
        this.config = Preconditions.checkNotNull(config, "config");
    }

    /**
     * The listeners do not check the suspended flag, so hooks keep getting input events while
     * suspended unless they test isSuspended themselves.
     */
    protected final void bindEvents() {
        mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                callOnMouseClicked(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                callOnMousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                callOnMouseReleased(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                callOnMouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                callOnMouseExited(e);
            }
        };
        canvas.addMouseListener(mouseListener);

        mouseMotionListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                callOnMouseDragged(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                callOnMouseMoved(e);
            }
        };
        canvas.addMouseMotionListener(mouseMotionListener);

        mouseWheelListener = new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                callOnMouseWheelMoved(e);
            }
        };
        canvas.addMouseWheelListener(mouseWheelListener);

        keyListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                callOnKeyTyped(e);
            }

            @Override
            public void keyPressed(KeyEvent e) {
                callOnKeyPressed(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                callOnKeyReleased(e);
            }
        };
        // Swing delivers key events only while the canvas has keyboard focus.
        canvas.addKeyListener(keyListener);
    }

    private void unbindEvents() {
        // Removing a null listener is a no-op in AWT, so this also works if bindEvents was never
        // called.
        if(canvas != null) {
            canvas.removeMouseListener(mouseListener);
            canvas.removeMouseMotionListener(mouseMotionListener);
            canvas.removeMouseWheelListener(mouseWheelListener);
            canvas.removeKeyListener(keyListener);
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Listeners stay attached; only the flag changes, and the subclass releases its state with
     * removing = false.
     */
    public void suspend() {
        this.suspended = true;
        callOnDestroy(false);
    }

    public void resume() {
        // The flag is cleared before the check, so a missing result set throws
        // IllegalStateException with the flag already false and init not run.
        this.suspended = false;

        Preconditions.checkState(widget.getForm().getResultSet() != null, "resultSet needed at initialization stage");
        init();
    }

    protected abstract void init();

    /**
     * Must run on the EDT. Input listeners go first, then the vertex and provider listeners, and
     * callOnDestroy(true) runs last. The vertex state and provider are looked up again from the
     * current result set.
     */
    public final void cleanUp(){
        UIUtilities.checkEDT();

        unbindEvents();

        DFResultSet.VertexState vs = getVertexState();
        vs.removePropertyChangeListener(vsListener);
        DFEntity rootEntity = vs.getVertex().getEntity();
        DFEntityDataProvider edp = DFEntityDataProviders.find(rootEntity);
        edp.removeDFEntityDataListener(edpWeakListener);

        callOnDestroy(true);
    }

    public final void addDataListenersInEDT(){
        // Registration runs through invokeInAwtOrLater so that the guarded fields are written on
        // the event dispatch thread.
        UIUtilities.invokeInAwtOrLater(() -> {
            vsListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    callOnVSChange();
                }
            };

            DFResultSet.VertexState vs = getVertexState();
            vs.addPropertyChangeListener(vsListener);

            // Only row updates reach callOnEDPChange; added and deleted rows are ignored.
            edpListener = new DFEntityDataListener() {
                @Override
                public void rowsAdded(DFEntityDataEvent evt) {
                }

                @Override
                public void rowsDeleted(DFEntityDataEvent evt) {
                }

                @Override
                public void rowsUpdated(DFEntityDataEvent evt) {
                    callOnEDPChange();
                }
            };
            DFEntity rootEntity = vs.getVertex().getEntity();
            DFEntityDataProvider edp = DFEntityDataProviders.find(rootEntity);
            edpWeakListener = DIFUtilities.weakEntityDataListener(edpListener, edp);
            edp.addDFEntityDataListener(edpWeakListener);
        });
    }

    /**
     * Uses the root vertex of the form's data tree; with no result set this throws
     * NullPointerException, which is why resume checks for one first.
     */
    private DFResultSet.VertexState getVertexState() {
        DFResultSet resultSet = widget.getForm().getResultSet();
        return resultSet.getVertexState(resultSet.getDataTree().getRootVertex());
    }

    /**
     * Called with removing = false when the widget is only suspended, and with
     * removing = true when it is cleaned up.
     */
    protected abstract void callOnDestroy(boolean removing);

    protected abstract void callOnVSChange();

    protected abstract void callOnEDPChange();

    protected abstract void callOnMouseClicked(MouseEvent e);

    protected abstract void callOnMousePressed(MouseEvent e);

    protected abstract void callOnMouseReleased(MouseEvent e);

    protected abstract void callOnMouseEntered(MouseEvent e);

    protected abstract void callOnMouseExited(MouseEvent e);

    protected abstract void callOnMouseDragged(MouseEvent e);

    protected abstract void callOnMouseMoved(MouseEvent e);

    protected abstract void callOnMouseWheelMoved(MouseWheelEvent e);

    protected abstract void callOnKeyTyped(KeyEvent e);

    protected abstract void callOnKeyPressed(KeyEvent e);

    protected abstract void callOnKeyReleased(KeyEvent e);

}

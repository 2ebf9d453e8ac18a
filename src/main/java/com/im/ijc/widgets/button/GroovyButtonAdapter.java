/*
 * Connects a Swing button to a Groovy button script. Pressing the button runs the EVALUATE
 * closure, and changes in the root vertex state of the form's result set run ON_CHANGE. Each
 * closure call waits on the script's asynchronous validity future and runs only if it yields true,
 * on whichever thread completes it. init runs INIT once per script and then registers the
 * vertex-state listener on the EDT; without a form result set it does nothing, and resume retries.
 * refreshScript and cleanUp replace or tear down the script, calling DESTROY on the old one.
 */
package com.im.ijc.widgets.button;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import net.jcip.annotations.GuardedBy;

public class GroovyButtonAdapter {

    private static final Logger LOG = Logger.getLogger(GroovyButtonAdapter.class.getName());
    private Supplier<ButtonScriptHandler> scriptSupplier;
    private JButton widgetButton;
    private IJCWidget widget;
    /**
     * Volatile because closures read it on the thread that completes the validity future.
     */
    private volatile ButtonScriptHandler script;
    /**
     * Stops INIT from running twice for the same script; refreshScript resets it when it swaps
     * scripts.
     */
    @GuardedBy("EDT") private boolean scriptInitialized;
    @GuardedBy("EDT") private PropertyChangeListener vsListener;
    /**
     * Only ON_CHANGE checks this flag, so EVALUATE still runs while suspended.
     */
    private volatile boolean suspended;

    public GroovyButtonAdapter(Supplier<ButtonScriptHandler> scriptSupplier, JButton widgetButton, IJCWidget widget) {
        this.scriptSupplier = Preconditions.checkNotNull(scriptSupplier, "scriptSupplier");
        this.widgetButton = Preconditions.checkNotNull(widgetButton, "widgetButton");
        this.widget = Preconditions.checkNotNull(widget, "widget");
        // This call performs the EDT check, so the adapter must be constructed on the EDT; with no
        // current script, any non-null supplier result counts as a change.
        refreshScript();

        widgetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                callOnActionPerfomed();
            }
        });
    }

    /**
     * Reloads the script from the supplier and reinitializes it if it changed. Should be called when script is changed.
     * Note: this method must be always called from EDT
     */
    final void refreshScript() {
        UIUtilities.checkEDT();
        ButtonScriptHandler currentScript = scriptSupplier.get();
        // An equal handler from the supplier leaves the running script and its listener untouched.
        if (!Objects.equal(currentScript, script)) {
            if (script != null) {
                // The old script loses its vertex-state listener and gets DESTROY before it is
                // replaced.
                cleanUp(false);
            }
            script = currentScript;
            scriptInitialized = false;
            init();
        }
    }

    private void callOnActionPerfomed() {
        LOG.log(Level.FINE, "About to call groovy script from a button");//NOI18N
        callIfValid(new Runnable() {
            @Override
            public void run() {
                // The field is read when the future completes, so a script swapped in meanwhile is
                // the one called.
                script.callClosure(ButtonScriptHandler.ButtonClosure.EVALUATE, widget);
            }
        });
    }

    private void callOnVSChange() {
        callIfValid(new Runnable() {
            @Override
            public void run() {
                if (!suspended) {
                    script.callClosure(ButtonScriptHandler.ButtonClosure.ON_CHANGE, widget, widgetButton);
                }
            }
        });
    }

    private void callIfValid(final Runnable callback) {
        final ListenableFuture<Boolean> valid = script.isValid();
        valid.addListener(new Runnable() {
            @Override
            public void run() {
                if (Futures.<Boolean>getUnchecked(valid)) {
                    callback.run();
                } else {
                    LOG.log(Level.FINE, "Nothing to call");//NOI18N
                }
            }
        }, MoreExecutors.newDirectExecutorService());
    }

    void suspend() {
        suspended = true;
    }

    void resume() {
        suspended = false;
        // Unlike init, a missing result set here is treated as an error and throws
        // IllegalStateException.
        Preconditions.checkState(widget.getForm().getResultSet() != null, "resultSet needed at initialization stage");
        init();
    }

    void cleanUp(final boolean release) {
        UIUtilities.checkEDT();
        if (vsListener != null) {
            getVertexState().removePropertyChangeListener(vsListener);
        }
        // Captured so DESTROY reaches the script being removed even though refreshScript assigns
        // the new one right after.
        final ButtonScriptHandler oldScript = script;
        callIfValid(new Runnable() {
            @Override
            public void run() {
                oldScript.callClosure(ButtonScriptHandler.ButtonClosure.DESTROY, widget);
                if (release) {
                    //should only be called via cleanUp(true) from widget's release method
                    vsListener = null;
                    scriptSupplier = null;
                    widgetButton = null;
                    widget = null;
                    script = null;
                }
            }
        });
    }

    @VisibleForTesting
    void waitInitialized() {
        Futures.getUnchecked(script.isValid());
    }

    void init() {
        UIUtilities.checkEDT();
        if (scriptInitialized) {
            return;
        }
        // Returns without setting scriptInitialized, so a later resume or refresh can retry.
        if (widget.getForm() == null || widget.getForm().getResultSet() == null) {
            LOG.log(Level.FINE, "Cannot initialize button script");//NOI18N
            return;
        }
        // Set before the asynchronous INIT so a call made meanwhile does not start a second
        // initialization.
        scriptInitialized = true;
        final ButtonScriptHandler initScript = script;
        callIfValid(new Runnable() {
            @Override
            public void run() {
                initScript.callClosure(ButtonScriptHandler.ButtonClosure.INIT, widget);
                addVSListenerInEDT();
            }
        });
    }

    private void addVSListenerInEDT() {
        // The listener field is confined to the EDT while this code may run on the future's
        // thread, hence the hop.
        UIUtilities.invokeInAwtOrLater(new Runnable() {
            @Override
            public void run() {
                vsListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        callOnVSChange();
                    }
                };
                getVertexState().addPropertyChangeListener(vsListener);
            }
        });
    }

    private DFResultSet.VertexState getVertexState() {
        DFResultSet resultSet = widget.getForm().getResultSet();
        // Only the root vertex's state is watched; changes on other vertices do not trigger
        // ON_CHANGE.
        return resultSet.getVertexState(resultSet.getDataTree().getRootVertex());
    }
}

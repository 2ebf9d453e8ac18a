/*
 * Writes one value into one field of one row of a DF entity, off the Swing event thread.
 * storeValue posts the write to a private RequestProcessor when called on the event thread, and
 * runs it directly otherwise. storeValueNonEdt takes a lock, sends a single undoable update, shows
 * the stored value in the status bar, and reports any error through CommonWidgetsUtils. A
 * subclass, run as a BackgroundRunner, performs the same write in phase1InRequestProcessor. The
 * success flag it records then selects which of the empty hooks phase1Finally and phase2InAWT
 * call.
 */
package com.im.ijc.widgets.common;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFLock;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.UIEnvironmentRW;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * Class that helps to store a widget value into a field. The storing itself
 * is performed outside EDT.
 *
 */
public abstract class StoreHelper extends BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(StoreHelper.class.getName());
    /**
     * storeValue posts its writes to this processor when called on the event thread.
     */
    private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(StoreHelper.class);

    private DFField field;
    private Object newValue;
    private Comparable<?> id;
    /**
     * Volatile because phase1InRequestProcessor writes it and phase2InAWT reads it, and the two
     * may run on different threads.
     */
    private volatile boolean success;
    private final DFUndoManager undoManager;

    public StoreHelper(DFField field, Object newValue, DFResultSet.VertexState vertexState, SelectionDescription selection, DFUndoManager undoManager) {
        // The row id comes from the highest selected index, so with rows {2, 5, 7} selected only
        // row 7 is written.
        this(field, newValue, vertexState.getIdAt(selection.getMaxSelectionIndex()), undoManager);
    }

    public StoreHelper(DFField field, Object newValue, Comparable<?> id, DFUndoManager undoManager) {
        this.field = field;
        this.newValue = newValue;
        this.id = id;
        this.undoManager = undoManager;
    }

    @Override
    public void phase1InRequestProcessor() {
        // Failures are caught inside storeValueNonEdt and turn into false, so no exception reaches
        // this phase.
        success = storeValueNonEdt(field, newValue, id, undoManager);
    }

    @Override
    public void phase1Finally() {
        if (success) {
            storingSucceedInRequestProcessor();
        } else {
            storingFailedInRequestProcessor();
        }
    }

    @Override
    public void phase2InAWT() {
        if (success) {
            storingSucceedInAwt();
        } else {
            storingFailedInAwt();
        }
    }

    protected void storingSucceedInRequestProcessor() {
    }

    protected void storingFailedInRequestProcessor() {
    }

    protected void storingSucceedInAwt() {
    }

    protected void storingFailedInAwt() {
    }

    /**
     * Method that performs storing value in non EDT thread.
     *
     * @param field new field
     * @param newValue value to be stored
     * @param vertexState VS selection
     * @param selection selection description
     * @param undoManager undo manager
     * @return true if saved succesfully, false otherwise
     */
    public static boolean storeValueNonEdt(DFField field,
            final Object newValue, DFResultSet.VertexState vertexState, SelectionDescription selection, final DFUndoManager undoManager) {
        // The row id comes from the highest selected index, as in the constructor.
        Comparable<?> id = vertexState.getIdAt(selection.getMaxSelectionIndex());
        return storeValueNonEdt(field, newValue, id, undoManager);
    }

    private static boolean storeValueNonEdt(DFField field, Object newValue, Comparable<?> id, final DFUndoManager undoManager) {
        // Must not run on the Swing event thread. storeValue sends event-thread calls to the
        // request processor instead.
        UIUtilities.checkNotEDT();
        DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());
        DFLock lock = null;
        UIEnvironmentRW env = null;
        try {
            LOG.log(Level.FINE, "Store value {0} into field {1}.", new Object[]{newValue, field.getName()});
            // empty cell to null coersion!
            if (newValue instanceof String && ((String) newValue).length() == 0) {
                // An empty string becomes null, so clearing a cell stores no value. A string
                // holding only spaces, such as " ", is stored unchanged.
                newValue = null;
            }
            // The lock is taken before env and both start as null. The finally block finishes env
            // before releasing the lock, and only touches what was actually created.
            lock = DIFUtilities.getLockable(edp).obtainLock(getMessage("LOCK_UpdateValue"));
            env = new UIEnvironmentRW(lock, getMessage("LOCK_UpdateValue"), /*forceIgnoreWaiting=*/false);
            // One update for a single row id, mapping this field's id to the value.
            DFUpdateDescription updateDesc = DFUpdateDescription.create(
                    edp.getEntity(), id,
                    Collections.singletonMap(field.getId(), newValue));
            // update returns results keyed by description, and get(updateDesc) picks this update's
            // result. An exception recorded in the result is rethrown, so it reaches the same
            // catch block as exceptions thrown directly.
            DFUpdateResult res = edp.update(Collections.singletonList(updateDesc), undoManager,
                    getMessage("StoreHelper.msg.updateValue", field.getName()), env).get(updateDesc);
            if (res.getException() != null) {
                throw res.getException();
            }
            StatusDisplayer.getDefault().setStatusText(getMessage("StoreHelper.msg.storedValue", newValue));
            return true;
        } catch (Exception exc) {
            // Every error is reported to the user and turned into false, so nothing propagates to
            // the caller.
            CommonWidgetsUtils.notifyErrorWhenSettingValue(exc);
            return false;
        } finally {
            if (env != null) {
                env.finish();
            }
            if (lock != null) {
                lock.release();
            }
        }
    }

    public static void storeValue(final DFField field,
            final Object newValue, DFResultSet.VertexState vertexState, SelectionDescription selection, final DFUndoManager undoManager) {
        // Uses the highest selected index, as in the constructor.
        final Comparable<?> id = vertexState.getIdAt(selection.getMaxSelectionIndex());
        storeValue(field, newValue, id, undoManager);
    }

    /**
     * Stores value in separate thread
     *
     * @param field field where value should be stored
     * @param newValue value to store
     * @param id id of line
     * @param undoManager UndoManager
     */
    public static void storeValue(final DFField field,
            final Object newValue, final Comparable<?> id, final DFUndoManager undoManager) {
        // On the event thread this returns at once and the result is discarded. Off it, the write
        // runs synchronously on the caller's thread.
        if (SwingUtilities.isEventDispatchThread()) {
            REQUEST_PROCESSOR.post(new Runnable() {

                @Override
                public void run() {
                    storeValueNonEdt(field, newValue, id, undoManager);
                }
            });
        } else {
            storeValueNonEdt(field, newValue, id, undoManager);
        }
    }

    /**
     * Looks up a localized message from this class's bundle and fills its placeholders.
     */
    private static String getMessage(String key, Object... param) {
        return NbBundle.getMessage(StoreHelper.class, key, param);
    }

}

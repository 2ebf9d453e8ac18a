/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.impl.db.undo;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoRedoException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * A Swing undoable edit whose undo and redo run while holding the lock of a lockable (see
 * DFUndoManager.addUndoableEdit). A failing undoImpl/redoImpl gives CannotUndoException /
 * CannotRedoException with the failure as cause.
 */
public abstract class AbstractUndoableEdit extends javax.swing.undo.AbstractUndoableEdit {

    private final String presentationName;
    private final DFLockable lockable;

    protected AbstractUndoableEdit(String presentationName, DFLockable lockable) {
        this.presentationName = presentationName;
        this.lockable = lockable;
    }

    protected abstract void undoImpl(DFEnvironmentRW env) throws DFUndoRedoException;

    protected abstract void redoImpl(DFEnvironmentRW env) throws DFUndoRedoException;

    @Override
    public String getPresentationName() {
        return presentationName;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            run(true);
        } catch (DFUndoRedoException e) {
            CannotUndoException ex = new CannotUndoException();
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            run(false);
        } catch (DFUndoRedoException e) {
            CannotRedoException ex = new CannotRedoException();
            ex.initCause(e);
            throw ex;
        }
    }

    private void run(boolean undo) throws DFUndoRedoException {
        final DFLock lock = lockable.obtainLock(presentationName);
        try {
            DFEnvironmentRW env = new DFEnvironmentRW() {
                @Override
                public String toString() {
                    return "DFEnvironmentRW[" + presentationName + ", " + lock.getReason() + "]";
                }
            };
            if (undo) {
                undoImpl(env);
            } else {
                redoImpl(env);
            }
        } finally {
            lock.release();
        }
    }
}

/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import java.util.ArrayDeque;
import java.util.Deque;
import javax.swing.undo.UndoableEdit;

/** Undo and redo of data changes made within one view. */
public class DFUndoManager {

    /** One undoable change. */
    public interface Edit {

        void undo();

        void redo();
    }

    private final Deque<Edit> undoStack = new ArrayDeque<>();
    private final Deque<Edit> redoStack = new ArrayDeque<>();

    public synchronized void addEdit(Edit edit) {
        undoStack.push(edit);
        redoStack.clear();
    }

    /** Adds a Swing undoable edit; undo and redo call its undo() and redo(). */
    public void addUndoableEdit(final UndoableEdit edit) {
        addEdit(new Edit() {
            @Override
            public void undo() {
                edit.undo();
            }

            @Override
            public void redo() {
                edit.redo();
            }
        });
    }

    public synchronized boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public void undo() {
        Edit e;
        synchronized (this) {
            if (undoStack.isEmpty()) {
                throw new IllegalStateException("Nothing to undo");
            }
            e = undoStack.pop();
            redoStack.push(e);
        }
        e.undo();
    }

    public void redo() {
        Edit e;
        synchronized (this) {
            if (redoStack.isEmpty()) {
                throw new IllegalStateException("Nothing to redo");
            }
            e = redoStack.pop();
            undoStack.push(e);
        }
        e.redo();
    }
}

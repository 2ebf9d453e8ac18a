/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

/** Undo or redo of a data change failed. */
public class DFUndoRedoException extends Exception {
}

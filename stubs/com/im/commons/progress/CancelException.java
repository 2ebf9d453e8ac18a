/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** Thrown when a task is cancelled. */
public class CancelException extends RuntimeException {

    public CancelException(String message) {
        super(message);
    }
}

/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** A held lock of a {@link DFLockable}. */
public interface DFLock {

    /** The name of the task that holds the lock. */
    String getReason();

    void release();
}

/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** A held lock of a {@link DFLockable}. */
public interface DFLock {

    void release();
}

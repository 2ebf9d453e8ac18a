/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

import java.util.concurrent.locks.ReentrantLock;

/** Something that can be locked for a write task; a plain reentrant lock. */
public class DFLockable {

    private final String name;
    private final ReentrantLock lock = new ReentrantLock();

    public DFLockable(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return lock.isLocked();
    }

    /** Blocks until the lock is free and returns it held by the calling thread. */
    public DFLock obtainLock(String taskName) {
        lock.lock();
        return new DFLock() {
            private boolean released;

            @Override
            public String getReason() {
                return taskName;
            }

            @Override
            public synchronized void release() {
                if (!released) {
                    released = true;
                    lock.unlock();
                }
            }
        };
    }

    @Override
    public String toString() {
        return "DFLockable[" + name + "]";
    }
}

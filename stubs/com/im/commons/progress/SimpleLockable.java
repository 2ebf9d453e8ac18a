/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** A lockable of its own, guarding nothing else. */
public class SimpleLockable extends DFLockable {

    public SimpleLockable() {
        super("simple");
    }
}

/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

/**
 * The write environment of a task started from the UI: it holds the task's lock. The lock stays
 * with the caller, who releases it after {@link #finish()}.
 */
public class UIEnvironmentRW implements DFEnvironmentRW {

    private final DFLock lock;
    private final String taskName;
    private final boolean forceIgnoreWaiting;
    private volatile boolean finished;

    public UIEnvironmentRW(DFLock lock, String taskName, boolean forceIgnoreWaiting) {
        this.lock = lock;
        this.taskName = taskName;
        this.forceIgnoreWaiting = forceIgnoreWaiting;
    }

    public DFLock getLock() {
        return lock;
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isForceIgnoreWaiting() {
        return forceIgnoreWaiting;
    }

    /** Ends the task; the environment must not be used afterwards. */
    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public String toString() {
        return "UIEnvironmentRW[" + taskName + (finished ? ", finished]" : "]");
    }
}

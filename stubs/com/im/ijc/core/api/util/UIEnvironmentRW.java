/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

/**
 * The write environment of a task started from the UI: it holds the task's lock. The lock stays
 * with the caller, who releases it after {@link #finish()}.
 */
public class UIEnvironmentRW extends AbstractUIEnvironment implements DFEnvironmentRW {

    private final DFLock lock;
    private final boolean forceIgnoreWaiting;

    public UIEnvironmentRW(DFLock lock, String taskName, boolean forceIgnoreWaiting) {
        super(taskName);
        this.lock = lock;
        this.forceIgnoreWaiting = forceIgnoreWaiting;
    }

    @Override
    public String toString() {
        return describe("UIEnvironmentRW", false);
    }
}

/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** A {@link BackgroundRunner} with a read environment for phase 1. */
public abstract class UIBackgroundRunnerRO extends BackgroundRunner {

    private final String taskName;

    public UIBackgroundRunnerRO(String taskName, boolean cancellable) {
        this.taskName = taskName;
    }

    public DFEnvironmentRO getEnvironment() {
        return DFEnvironmentRO.DEV_NULL;
    }
}

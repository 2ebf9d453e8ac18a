/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** A {@link BackgroundRunner} whose phase 1 holds the lock of a {@link DFLockable}. */
public abstract class UIBackgroundRunnerRW extends BackgroundRunner {

    private final DFLockable lockable;
    private final String taskName;
    private volatile DFLock lock;
    private volatile DFEnvironmentRW environment;

    public UIBackgroundRunnerRW(DFLockable lockable, String taskName, boolean cancellable) {
        this.lockable = lockable;
        this.taskName = taskName;
    }

    /** The write environment of phase 1; it holds the lock while phase 1 runs. */
    public DFEnvironmentRW getEnvironment() {
        return environment;
    }

    @Override
    void beforePhase1() {
        lock = lockable == null ? null : lockable.obtainLock(taskName);
        final DFLock held = lock;
        environment = new DFEnvironmentRW() {
            @Override
            public String toString() {
                return "DFEnvironmentRW[" + taskName + ", " + held + "]";
            }
        };
    }

    @Override
    void afterPhase1() {
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }
}

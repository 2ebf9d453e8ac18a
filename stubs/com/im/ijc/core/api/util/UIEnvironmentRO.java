/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The read environment of a task started from the UI: progress (logged at FINE, there is no
 * progress bar here) and cancellation through {@link #cancel()}.
 */
public class UIEnvironmentRO extends AbstractUIEnvironment implements DFEnvironmentRO {

    private static final Logger LOG = Logger.getLogger(UIEnvironmentRO.class.getName());

    private final boolean cancellable;
    private volatile boolean cancelled;
    private volatile int workUnits = -1;

    private final Feedback feedback = new Feedback() {
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };

    public UIEnvironmentRO(String taskName, boolean cancellable) {
        super(taskName);
        this.cancellable = cancellable;
    }

    public void switchToIndeterminate() {
        workUnits = -1;
    }

    public void switchToDeterminate(int workUnits) {
        this.workUnits = workUnits;
    }

    public void progress(int workDone) {
        LOG.log(Level.FINE, "{0}: {1} of {2}", new Object[]{getTaskName(), workDone, workUnits});
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    @Override
    public String toString() {
        return describe("UIEnvironmentRO", cancelled);
    }

    /** What the user did to the task. */
    public interface Feedback {

        boolean isCancelled();
    }
}

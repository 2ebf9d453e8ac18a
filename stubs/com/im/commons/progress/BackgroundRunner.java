/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

import com.im.df.mem.MemoryTasks;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task in two phases: phase 1 off the event thread, then phase 2 on it.
 * Started off the event thread, everything runs synchronously on the calling thread (phase 2
 * through invokeAndWait). Started on the event thread, phase 1 is posted to the shared background
 * queue ({@link MemoryTasks}) and phase 2 follows with invokeLater, because phase 1 code may
 * refuse to run on the event thread.
 */
public abstract class BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(BackgroundRunner.class.getName());

    public BackgroundRunner() {
    }

    public abstract void phase1InRequestProcessor();

    public void phase1Finally() {
    }

    public void phase2InAWT() {
    }

    /** Called around phase 1; subclasses obtain and release locks here. */
    void beforePhase1() {
    }

    void afterPhase1() {
    }

    public void start() {
        if (EventQueue.isDispatchThread()) {
            MemoryTasks.post(new Runnable() {
                @Override
                public void run() {
                    if (runPhase1()) {
                        EventQueue.invokeLater(BackgroundRunner.this::runPhase2);
                    }
                }
            });
        } else if (runPhase1()) {
            try {
                EventQueue.invokeAndWait(this::runPhase2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                LOG.log(Level.WARNING, "Phase 2 of " + this + " failed", e.getCause());
            }
        }
    }

    private boolean runPhase1() {
        try {
            beforePhase1();
            try {
                phase1InRequestProcessor();
            } finally {
                try {
                    phase1Finally();
                } finally {
                    afterPhase1();
                }
            }
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Phase 1 of " + this + " failed", e);
            return false;
        }
    }

    private void runPhase2() {
        phase2InAWT();
    }
}

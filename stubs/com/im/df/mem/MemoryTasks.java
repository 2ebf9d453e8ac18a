/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.RequestProcessor;

/**
 * The one background queue of the in-memory data framework: tasks run one after another, in the
 * order posted. Data requests and background runners started on the event thread go here.
 */
public final class MemoryTasks {

    private static final Logger LOG = Logger.getLogger(MemoryTasks.class.getName());
    private static final RequestProcessor RP = new RequestProcessor("MemoryTasks", 1);
    private static RequestProcessor.Task last;

    private MemoryTasks() {
    }

    public static synchronized void post(final Runnable r) {
        last = RP.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException | Error e) {
                    LOG.log(Level.WARNING, "Background task failed", e);
                }
            }
        });
    }

    /** Waits until every task posted so far has finished (call it off the event thread). */
    public static void waitIdle() {
        while (true) {
            RequestProcessor.Task t;
            synchronized (MemoryTasks.class) {
                t = last;
            }
            if (t == null) {
                return;
            }
            t.waitFinished();
            synchronized (MemoryTasks.class) {
                if (t == last) {
                    return;
                }
            }
        }
    }
}

/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

/** What the read and the write environments of a UI task share: the task's name and its end. */
abstract class AbstractUIEnvironment {

    private final String taskName;
    private volatile boolean finished;

    AbstractUIEnvironment(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    /** Ends the task; the environment must not be used afterwards. */
    public void finish() {
        finished = true;
    }

    /** The kind, the task name and the flags that are set. */
    String describe(String kind, boolean cancelled) {
        return kind + "[" + taskName + (cancelled ? ", cancelled" : "") + (finished ? ", finished]" : "]");
    }
}

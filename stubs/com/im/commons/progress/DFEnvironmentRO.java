/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** The environment of a read task (progress, cancel). */
public interface DFEnvironmentRO {

    /** An environment that reports nothing and is never cancelled. */
    DFEnvironmentRO DEV_NULL = new DFEnvironmentRO() {
        @Override
        public String toString() {
            return "DFEnvironmentRO.DEV_NULL";
        }
    };
}

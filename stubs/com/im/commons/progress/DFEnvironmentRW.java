/* Stand-in for the host application's progress and locking API (not available): written from this project's callers. */
package com.im.commons.progress;

/** The environment of a write task, which holds a lock. */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    /** A write environment holding no lock. */
    DFEnvironmentRW DEV_NULL_RW = new DFEnvironmentRW() {
        @Override
        public String toString() {
            return "DFEnvironmentRW.DEV_NULL_RW";
        }
    };
}

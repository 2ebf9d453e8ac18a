/* Stand-in for the host application's scripting API (not available): written from this project's callers. */
package com.im.ijc.scripting.api;

import java.util.Map;

/**
 * Something whose script runs on events (e.g. a widget's "onDoubleClick", "beforeEdit" and
 * "afterEdit"). It sits in the lookup of the scripted object.
 */
public interface Scriptable {

    /** The name of the script to run. */
    String getScriptName();

    /** The values handed to the script for the event (e.g. "value", "row", "column"). */
    Map<String, ?> collectPropertiesFor(String eventType);

    /**
     * Runs scripts for events. The scripting module registers one in the default Lookup; with
     * none registered, no script runs.
     */
    interface Runner {

        /**
         * Runs the script of the scriptable for the event.
         *
         * @return the script's answer: Boolean.TRUE when it handled the event (or vetoes it)
         */
        Object run(Scriptable scriptable, String eventType);
    }
}

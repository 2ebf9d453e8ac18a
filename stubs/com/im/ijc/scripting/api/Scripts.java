/* Stand-in for the host application's scripting API (not available): written from this project's callers. */
package com.im.ijc.scripting.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's store of named scripts, e.g. the script a widget's {@link Scriptable} names
 * ("defaultTextFieldScript"). The script defines closures named after the events
 * ("onDoubleClick", "beforeEdit", "afterEdit"); each gets the properties the widget collects for
 * the event (a Map, e.g. {@code props.value}) and the Scriptable.
 */
public final class Scripts {

    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    private Scripts() {
    }

    /** Stores the code under the name; null code removes the script. */
    public static void put(String name, String code) {
        if (code == null) {
            SCRIPTS.remove(name);
        } else {
            SCRIPTS.put(name, code);
        }
    }

    /** The code stored under the name, or null. */
    public static String get(String name) {
        return SCRIPTS.get(name);
    }
}

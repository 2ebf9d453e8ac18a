/* Stand-in for the host application's scripting API (not available): written from this project's callers. */
package com.im.ijc.scripting.api;

import com.google.common.base.Optional;
import com.im.ijc.groovy.GroovyScriptHandler;
import com.im.ijc.scripting.spi.ScriptHandler;

/**
 * A named script with its code and context. Nothing is compiled until {@link #validate()} or the
 * first closure call; the script's top level runs once, before the first closure call, and then
 * defines the closures (as variables, {@code onInit = { widget, canvas, config -> ... }}, or as
 * methods, {@code def onInit(widget, canvas, config) {...}}).
 */
public final class Script {

    private final String code;
    private final String name;
    private final ScriptHandler handler;

    private Script(String code, String name, ScriptContext context) {
        this.code = code == null ? "" : code;
        this.name = name;
        this.handler = new GroovyScriptHandler(this.code, name, context);
    }

    public static Script newInstance(String code, String name, ScriptContext context) {
        return new Script(code, name, context);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public ScriptHandler getScriptHandler() {
        return handler;
    }

    /**
     * Compiles the script (once).
     *
     * @return absent when the script compiles, else the compiler's message
     */
    public Optional<String> validate() {
        return handler.validate();
    }

    /**
     * Calls the closure (or method) of the script with that name. Extra arguments a closure does
     * not take are dropped.
     *
     * @param reportErrors true: a failure of the closure is logged and the call returns; false: it
     *        propagates to the caller
     * @return absent when the script defines no such closure or does not compile
     */
    public Result callClosureByName(String closureName, boolean reportErrors, Object... args) {
        return handler.callClosureByName(closureName, reportErrors, args);
    }

    @Override
    public String toString() {
        return "Script " + name;
    }

    /** The outcome of a closure call: present when the closure exists, with its (maybe null) value. */
    public static final class Result {

        public static final Result ABSENT = new Result(false, null);

        private final boolean present;
        private final Object value;

        private Result(boolean present, Object value) {
            this.present = present;
            this.value = value;
        }

        public static Result of(Object value) {
            return new Result(true, value);
        }

        public boolean isPresent() {
            return present;
        }

        /** The closure's answer; null when absent. */
        public Object get() {
            return value;
        }
    }
}

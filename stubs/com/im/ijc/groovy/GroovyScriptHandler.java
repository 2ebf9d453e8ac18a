/* Stand-in for the host application's Groovy scripting module (not available): written from this project's callers. */
package com.im.ijc.groovy;

import com.google.common.base.Optional;
import com.im.ijc.scripting.api.Script;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.spi.ScriptHandler;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Runs a script with Groovy: compiles it once, runs its top level once with the context's
 * variables, then calls its closures by name.
 */
public final class GroovyScriptHandler implements ScriptHandler {

    private static final Logger LOG = Logger.getLogger(GroovyScriptHandler.class.getName());

    private final String code;
    private final String name;
    private final ScriptContext context;
    private volatile boolean logExecutionTime;

    private boolean compiled;
    private String error;
    private groovy.lang.Script script;
    private boolean ran;

    public GroovyScriptHandler(String code, String name, ScriptContext context) {
        this.code = code;
        this.name = name;
        this.context = context;
    }

    /** Whether the time each closure call takes is logged. */
    public void setLogExecutionTime(boolean logExecutionTime) {
        this.logExecutionTime = logExecutionTime;
    }

    @Override
    public synchronized Optional<String> validate() {
        if (!compiled) {
            compiled = true;
            Binding binding = new Binding();
            if (context != null) {
                for (Map.Entry<String, Object> e : context.getVariables().entrySet()) {
                    binding.setVariable(e.getKey(), e.getValue());
                }
            }
            try {
                script = new GroovyShell(GroovyScriptHandler.class.getClassLoader(), binding).parse(code, fileName());
            } catch (CompilationFailedException ex) {
                error = ex.getMessage();
            }
        }
        return Optional.fromNullable(error);
    }

    private String fileName() {
        String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        return "Script_" + base + ".groovy";
    }

    @Override
    public synchronized Script.Result callClosureByName(String closureName, boolean reportErrors, Object... args) {
        if (validate().isPresent()) {
            return Script.Result.ABSENT;
        }
        Object[] arguments = args == null ? new Object[0] : args;
        long start = System.nanoTime();
        try {
            if (!ran) {
                ran = true;
                script.run();
            }
            Object value;
            Object variable = script.getBinding().hasVariable(closureName) ? script.getBinding().getVariable(closureName) : null;
            if (variable instanceof Closure) {
                Closure<?> closure = (Closure<?>) variable;
                int max = closure.getMaximumNumberOfParameters();
                value = closure.call(arguments.length > max ? Arrays.copyOf(arguments, max) : arguments);
            } else if (!script.getMetaClass().respondsTo(script, closureName, arguments).isEmpty()) {
                value = script.invokeMethod(closureName, arguments);
            } else {
                return Script.Result.ABSENT;
            }
            return Script.Result.of(value);
        } catch (Exception | AssertionError ex) {
            if (!reportErrors) {
                throw ex;
            }
            LOG.log(Level.WARNING, "The closure " + closureName + " of the script " + name + " failed", ex);
            return Script.Result.of(null);
        } finally {
            if (logExecutionTime) {
                LOG.log(Level.INFO, "The closure {0} of the script {1} took {2} ms",
                        new Object[]{closureName, name, (System.nanoTime() - start) / 1000000});
            }
        }
    }
}

/*
 * Wraps script text in a Script, validates it at most once on a dedicated single-thread executor,
 * and runs named closures through UIUtilities.invokeInAwtOrLater. isValid creates and caches the
 * validation future, and isValidImpl stores the error that getError returns, so getError works
 * only after validation has finished. callClosure does not check validity itself; callers such as
 * GroovyCanvasAdapter gate it on isValid.
 */
package com.im.ijc.widgets.canvas.groovy;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.groovy.GroovyScriptHandler;
import com.im.ijc.scripting.api.Script;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.spi.ScriptHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Groovy Canvas script, whose code is parsed lazily when needed.
 */
public class ParsedCanvasScript implements CanvasScriptHandler {

    private static final Logger LOG = Logger.getLogger(ParsedCanvasScript.class.getName());

    private final Script script;

    /**
     * Null until validation has run; absent means the script validated with no error.
     */
    private volatile Optional<String> error;

    /**
     * Created lazily by the synchronized isValid, so concurrent first calls share one validation
     * run.
     */
    private volatile ListenableFuture<Boolean> isValid = null;

    public ParsedCanvasScript(String script, String scriptName, ScriptContext context) {
        this.script = Script.newInstance(script, scriptName, context);
    }

    @Override
    public void callClosure(CanvasClosure closure, Object... args) {
        LOG.log(Level.FINE, "About to call Canvas Groovy script to perform {0}", closure.name());
        UIUtilities.invokeInAwtOrLater(() -> {
            ScriptHandler scriptHandler = this.script.getScriptHandler();
            if (scriptHandler instanceof GroovyScriptHandler) {
                GroovyScriptHandler gsh = (GroovyScriptHandler) scriptHandler;
                // The logging flag is set on the shared handler before each call, so only onInit
                // and onDestroy run with timing logged.
                gsh.setLogExecutionTime(closure.isLogExecutionTime());
            }
            // An absent result means the script defines no closure with this name, which is not
            // treated as an error.
            if (!script.callClosureByName(closure.getMethodName(), true, args).isPresent()) {
                LOG.log(Level.FINE, "No closure with name {0} is available", closure.getMethodName());
            }
        });
    }

    @Override
    public synchronized ListenableFuture<Boolean> isValid() {
        // the script is validated only once, on its own thread
        if (isValid == null) {
            // Each percent sign is doubled because the name becomes a thread-name format. For a
            // name "a%b" the pattern holds "a%%b" and the thread is named "...a%b".
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(
                    String.format("Parser of Groovy canvas script %s", script.getName().replace("%", "%%"))).build();
            ListeningExecutorService executor =
                    MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(threadFactory));
            isValid = executor.submit(this::isValidImpl);
        }
        return isValid;
    }

    private boolean isValidImpl() {
        error = script.validate();
        if (error.isPresent()) {
            LOG.warning(error.get());
        }
        // True exactly when validate returned no error message.
        return !error.isPresent();
    }

    @Override
    public Optional<String> getError() {
        // Throws IllegalStateException when called before isValidImpl has stored a result.
        Preconditions.checkState(error != null, "The script %s hasn't yet been validated.", script);
        return error;
    }

}

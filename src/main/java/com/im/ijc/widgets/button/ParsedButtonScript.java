/*
 * Wraps one script text and runs its named closures on the AWT thread. The first isValid call
 * starts a one-off validation on a private daemon thread, and getError may be called only after
 * that has finished. Equality compares the inputs (content, name, context, logging flag), never
 * the validation state.
 */
package com.im.ijc.widgets.button;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.scripting.api.Script;
import com.im.ijc.scripting.api.ScriptContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Groovy button script, whose code is parsed lazily when needed. The script defines the
 * closures init(widget), destroy(widget), onChange(widget, button) and evaluate(widget); a
 * closure the script does not define is not an error. Two instances are equal when their text,
 * name, context and logging flag are, so the adapter can tell whether the script changed.
 */
public class ParsedButtonScript implements ButtonScriptHandler {

    private static final Logger LOG = Logger.getLogger(ParsedButtonScript.class.getName());

    private final String content;
    private final String name;
    private final ScriptContext context;
    private final boolean logErrors;
    /**
     * Built from the same content, name and context as the fields above. Both closure calls and
     * validation go through this object.
     */
    private final Script script;

    /**
     * This is null until isValidImpl has run, then absent or the validation message.
     */
    private volatile Optional<String> error;

    /**
     * Created on the first isValid call and then reused. It is guarded by the synchronized
     * isValid.
     */
    private ListenableFuture<Boolean> isValid = null;

    public ParsedButtonScript(String content, String name, ScriptContext context) {
        this(content, name, context, true);
    }

    /**
     * @param logErrors whether a compile error is logged as a warning; the validator of the script
     *        editor passes false, because the editor shows the error to the user
     */
    public ParsedButtonScript(String content, String name, ScriptContext context, boolean logErrors) {
        this.content = content;
        this.name = name;
        this.context = context;
        this.logErrors = logErrors;
        this.script = Script.newInstance(content, name, context);
    }

    /**
     * The name the script gives the closure.
     */
    static String getClosureName(ButtonClosure closure) {
        // Every constant not listed, EVALUATE included, maps to "evaluate".
        switch (closure) {
            case INIT:
                return "init";
            case DESTROY:
                return "destroy";
            case ON_CHANGE:
                return "onChange";
            default:
                return "evaluate";
        }
    }

    @Override
    public void callClosure(ButtonClosure closure, Object... arguments) {
        final String closureName = getClosureName(closure);
        LOG.log(Level.FINE, "About to call button script to perform {0}", closure.name());
        // Runs asynchronously, so callClosure returns before the closure has run. The arguments
        // array is captured as passed.
        UIUtilities.invokeInAwtOrLater(() -> {
            // An absent result is only logged at FINE level, so a script that leaves a closure out
            // does not fail.
            if (!script.callClosureByName(closureName, true, arguments).isPresent()) {
                LOG.log(Level.FINE, "No closure with name {0} is available", closureName);
            }
        });
    }

    @Override
    public synchronized ListenableFuture<Boolean> isValid() {
        // the script is validated only once, on its own thread
        if (isValid == null) {
            // The name goes through String.format, and ThreadFactoryBuilder formats it once more
            // with the thread number. Doubling "%" keeps a name such as "50% done" from being read
            // as a format directive.
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(
                    String.format("Parser of Groovy button script %s", script.getName().replace("%", "%%"))).build();
            ListeningExecutorService executor =
                    MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(threadFactory));
            // Later calls get this same future, so the script is validated at most once per
            // instance.
            isValid = executor.submit(this::isValidImpl);
            // the thread ends once the validation is done
            executor.shutdown();
        }
        return isValid;
    }

    private boolean isValidImpl() {
        // Written before the future completes, so a caller that has waited on isValid sees the
        // result. The field is volatile for that cross-thread read.
        error = script.validate();
        if (error.isPresent() && logErrors) {
            LOG.warning(error.get());
        }
        // For example, an absent error gives true. A present message gives false and, when
        // logErrors is set, also a warning in the log.
        return !error.isPresent();
    }

    @Override
    public Optional<String> getError() {
        // Throws IllegalStateException if validation has not finished yet, including when isValid
        // was never called.
        Preconditions.checkState(error != null, "The script %s hasn't yet been validated.", script);
        return error;
    }

    @Override
    public boolean equals(Object obj) {
        // The script object, the future and the error are left out, so two instances can be equal
        // while only one of them has been validated.
        if (!(obj instanceof ParsedButtonScript)) {
            return false;
        }
        ParsedButtonScript other = (ParsedButtonScript) obj;
        return Objects.equal(content, other.content) && Objects.equal(name, other.name)
                && Objects.equal(context, other.context) && logErrors == other.logErrors;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping hashing consistent with it.
        return Objects.hashCode(content, name, context, logErrors);
    }
}

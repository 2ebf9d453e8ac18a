/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml.calculated;

import java.util.concurrent.Callable;
import javax.script.ScriptException;

/**
 * A value that is calculated on demand, once (see {@link CalculatedValueProcessors}); its result
 * or failure is kept.
 */
public final class DFWrappedValue {

    private final Callable<?> calculation;
    private boolean ready;
    private Object value;
    private ScriptException failure;

    public DFWrappedValue(Callable<?> calculation) {
        this.calculation = calculation;
    }

    /** True once the value has been calculated (or failed). */
    public synchronized boolean isValueReady() {
        return ready;
    }

    /** The value, calculated now when not yet ready. */
    public synchronized Object getUnwrappedValue() throws ScriptException {
        if (!ready) {
            try {
                value = calculation.call();
            } catch (ScriptException e) {
                failure = e;
            } catch (Exception e) {
                failure = new ScriptException(e.toString());
                failure.initCause(e);
            }
            ready = true;
        }
        if (failure != null) {
            throw failure;
        }
        return value;
    }

    public Object calculate() throws Exception {
        return getUnwrappedValue();
    }
}

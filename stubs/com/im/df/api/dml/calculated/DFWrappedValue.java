/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml.calculated;

import java.util.concurrent.Callable;

/** A value that is calculated on demand (see {@link CalculatedValueProcessors}). */
public final class DFWrappedValue {

    private final Callable<?> calculation;

    public DFWrappedValue(Callable<?> calculation) {
        this.calculation = calculation;
    }

    public Object calculate() throws Exception {
        return calculation.call();
    }
}

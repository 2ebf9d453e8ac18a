/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml.calculated;

import javax.script.ScriptException;

/** Receives the result of a calculated value. */
public interface CalculatedValueProcessor<T> {

    void setValue(T value);

    /** False when the result is no longer wanted. */
    boolean isNeeded();

    void setException(ScriptException ex);
}

/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml.calculated;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.script.ScriptException;

/** Helpers for wrapped values. */
public final class DFWrappedValues {

    private static final Logger LOG = Logger.getLogger(DFWrappedValues.class.getName());

    private DFWrappedValues() {
    }

    /**
     * The value of a wrapped value that is ready (null when its calculation failed); a wrapped
     * value not yet calculated, and any other object, is returned as it is.
     */
    public static Object getUnwrappedValue(Object value) {
        if (value instanceof DFWrappedValue && ((DFWrappedValue) value).isValueReady()) {
            try {
                return ((DFWrappedValue) value).getUnwrappedValue();
            } catch (ScriptException e) {
                LOG.log(Level.FINE, "Calculation failed", e);
                return null;
            }
        }
        return value;
    }
}

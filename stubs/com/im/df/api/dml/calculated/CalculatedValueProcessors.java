/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml.calculated;

import javax.script.ScriptException;
import org.openide.util.RequestProcessor;

/** Calculates wrapped values in the background. */
public final class CalculatedValueProcessors {

    private static final CalculatedValueProcessors DEFAULT = new CalculatedValueProcessors();
    private final RequestProcessor rp = new RequestProcessor(CalculatedValueProcessors.class.getName(), 2);

    private CalculatedValueProcessors() {
    }

    public static CalculatedValueProcessors getDefault() {
        return DEFAULT;
    }

    @SuppressWarnings("unchecked")
    public <T> RequestProcessor.Task putValue(final CalculatedValueProcessor<T> processor, final DFWrappedValue value) {
        return rp.post(new Runnable() {
            @Override
            public void run() {
                if (!processor.isNeeded()) {
                    return;
                }
                try {
                    processor.setValue((T) value.calculate());
                } catch (ScriptException e) {
                    processor.setException(e);
                } catch (Exception e) {
                    ScriptException se = new ScriptException(e.toString());
                    se.initCause(e);
                    processor.setException(se);
                }
            }
        });
    }
}

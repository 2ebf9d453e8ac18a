/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import java.util.LinkedHashMap;
import java.util.Map;

/** Helpers for query expressions. */
public final class DFTermExpressions {

    private DFTermExpressions() {
    }

    /** A copy of the expression with the options added (replacing options of the same name). */
    public static DFTermExpression putOptions(DFTermExpression expr, Map<String, ?> options) {
        if (options == null || options.isEmpty()) {
            return expr;
        }
        Map<String, Object> merged = new LinkedHashMap<>(expr.getOptions());
        merged.putAll(options);
        return new DFTermExpressionImpl(expr.getOperator(), expr.getOperands(), merged);
    }
}

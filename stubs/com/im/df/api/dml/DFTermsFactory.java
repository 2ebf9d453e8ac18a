/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds query expressions. */
public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /** The condition "field operator values"; options may be null. */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field, Map<String, Object> options, Object[] values) {
        List<DFTerm> operands = new ArrayList<>();
        operands.add(new DFTermField(field));
        if (values != null) {
            for (Object v : values) {
                operands.add(new DFTermValue(v));
            }
        }
        return new DFTermExpressionImpl(operator, operands, options);
    }

    /** The conjunction of the expressions; one expression is returned as it is. */
    public static DFTermExpression createAnd(List<? extends DFTermExpression> expressions, Map<String, Object> options) {
        if (expressions.isEmpty()) {
            return DFTermExpressions.putOptions(DFTermExpression.ALL_DATA, options);
        }
        if (expressions.size() == 1) {
            return DFTermExpressions.putOptions(expressions.get(0), options);
        }
        return new DFTermExpressionImpl(Operators.AND, expressions, options);
    }
}

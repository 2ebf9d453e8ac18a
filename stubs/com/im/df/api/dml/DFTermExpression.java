/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A query expression: an operator with operands. A field condition has the field as operand 0 and
 * values after it; AND and OR have expressions as operands. Immutable.
 */
public interface DFTermExpression extends DFTerm {

    /** The query that selects every row. */
    DFTermExpression ALL_DATA = new DFTermExpressionImpl(Operators.ALL_DATA, Collections.<DFTerm>emptyList(), Collections.<String, Object>emptyMap());

    DFOperator getOperator();

    List<DFTerm> getOperands();

    Map<String, Object> getOptions();

    TermErrors validate(DFDataTree dataTree);

    boolean isAllData();

    DFTermExpression copy();
}

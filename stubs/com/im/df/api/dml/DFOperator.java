/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import java.util.List;
import java.util.Map;

/** A query operator; the operand counts include the field operand. */
public interface DFOperator {

    /** The text printed before operand {@code index} (1 = the first value). */
    String getToStringPart(List<DFTerm> operands, int index);

    /** The position after the operator when the text starts with it, otherwise 0 or less. */
    int getStartingWithOperator(String text);

    /** The values typed after the operator, converted for the field. */
    Object[] parseOperands(DFField field, String text) throws IllegalArgumentException;

    String getDisplayName();

    int getMinOperands();

    int getMaxOperands();

    /** True when a row value of the field satisfies the condition with these values. */
    boolean matches(DFField field, Object value, Object[] values, Map<String, Object> options);
}

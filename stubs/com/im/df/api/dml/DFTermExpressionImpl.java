/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The one implementation of {@link DFTermExpression}. */
public final class DFTermExpressionImpl implements DFTermExpression {

    private final DFOperator operator;
    private final List<DFTerm> operands;
    private final Map<String, Object> options;

    public DFTermExpressionImpl(DFOperator operator, List<? extends DFTerm> operands, Map<String, Object> options) {
        this.operator = operator;
        this.operands = Collections.unmodifiableList(new ArrayList<DFTerm>(operands));
        this.options = Collections.unmodifiableMap(options == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(options));
    }

    @Override
    public DFOperator getOperator() {
        return operator;
    }

    @Override
    public List<DFTerm> getOperands() {
        return operands;
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public boolean isAllData() {
        return operator == Operators.ALL_DATA;
    }

    /** The field of a field condition, or null. */
    public DFField getField() {
        return !operands.isEmpty() && operands.get(0) instanceof DFTermField ? ((DFTermField) operands.get(0)).getField() : null;
    }

    @Override
    public DFTermExpression copy() {
        List<DFTerm> ops = new ArrayList<>();
        for (DFTerm t : operands) {
            ops.add(t instanceof DFTermExpression ? ((DFTermExpression) t).copy() : t);
        }
        return new DFTermExpressionImpl(operator, ops, options);
    }

    @Override
    public TermErrors validate(DFDataTree dataTree) {
        TermErrors errors = new TermErrors();
        validate(dataTree, errors);
        return errors;
    }

    private void validate(DFDataTree dataTree, TermErrors errors) {
        if (Operators.isLogical(operator)) {
            for (DFTerm t : operands) {
                if (t instanceof DFTermExpressionImpl) {
                    ((DFTermExpressionImpl) t).validate(dataTree, errors);
                }
            }
            return;
        }
        if (isAllData()) {
            return;
        }
        DFField field = getField();
        if (operator == Operators.ERROR) {
            errors.add(this, "Cannot understand the condition '" + (operands.size() > 1 ? operands.get(1) : "") + "'");
        } else if (field == null) {
            errors.add(this, "The condition has no field");
        } else if (dataTree != null && DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), field.getEntity()) == null) {
            errors.add(this, "Field " + field.getName() + " is not in the data tree");
        } else if (operands.size() < operator.getMinOperands() || operands.size() > operator.getMaxOperands()) {
            errors.add(this, "Operator " + operator.getDisplayName() + " needs " + (operator.getMinOperands() - 1)
                    + (operator.getMaxOperands() == operator.getMinOperands() ? "" : " or more") + " values");
        } else {
            for (int i = 1; i < operands.size(); i++) {
                String err = Operators.checkOperand(operator, field, operands.get(i), i);
                if (err != null) {
                    errors.add(this, err);
                    break;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DFTermExpressionImpl)) {
            return false;
        }
        DFTermExpressionImpl e = (DFTermExpressionImpl) o;
        return operator.equals(e.operator) && operands.equals(e.operands) && options.equals(e.options);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, operands);
    }

    @Override
    public String toString() {
        if (isAllData()) {
            return "ALL_DATA";
        }
        if (Operators.isLogical(operator)) {
            List<String> parts = new ArrayList<>();
            for (DFTerm t : operands) {
                parts.add("(" + t + ")");
            }
            return String.join(" " + operator + " ", parts);
        }
        StringBuilder b = new StringBuilder();
        b.append(operands.isEmpty() ? "" : operands.get(0)).append(' ');
        for (int i = 1; i <= Math.max(1, operands.size() - 1); i++) {
            b.append(operator.getToStringPart(operands, i));
            if (i < operands.size()) {
                b.append(operands.get(i));
            }
        }
        return b.toString().trim();
    }
}

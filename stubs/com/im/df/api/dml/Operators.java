/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The query operators and which of them fit a field. Substructure and full structure search are
 * done with the CDK (ChemUtils); similarity compares the structure text.
 */
public final class Operators {

    public static final String CASE_INSENSITIVE_OPTION = "query.option.caseInsensitiveSearch";

    private static final int MANY = Integer.MAX_VALUE;

    private enum Kind {
        EQ, NE, LT, LE, GT, GE, BETWEEN, CONTAINS, STARTS_WITH, IN, NOT_IN, NULL, NOT_NULL,
        SUBSTRUCTURE, FULL, SIMILAR, ERROR, AND, OR, ALL
    }

    public static final DFOperator EQUALS = new Op(Kind.EQ, "=", "equals", 2, 2);
    public static final DFOperator NOT_EQUALS = new Op(Kind.NE, "!=", "not equals", 2, 2);
    public static final DFOperator LESS_THAN = new Op(Kind.LT, "<", "less than", 2, 2);
    public static final DFOperator LESS_THAN_OR_EQUALS = new Op(Kind.LE, "<=", "less than or equals", 2, 2);
    public static final DFOperator GREATER_THAN = new Op(Kind.GT, ">", "greater than", 2, 2);
    public static final DFOperator GREATER_THAN_OR_EQUALS = new Op(Kind.GE, ">=", "greater than or equals", 2, 2);
    public static final DFOperator BETWEEN = new Op(Kind.BETWEEN, "between", "between", 3, 3);
    public static final DFOperator CONTAINS = new Op(Kind.CONTAINS, "contains", "contains", 2, 2);
    public static final DFOperator STARTS_WITH = new Op(Kind.STARTS_WITH, "starts with", "starts with", 2, 2);
    public static final DFOperator IN_LIST = new Op(Kind.IN, "in list", "in list", 2, MANY);
    public static final DFOperator NOT_IN_LIST = new Op(Kind.NOT_IN, "not in list", "not in list", 2, MANY);
    public static final DFOperator IS_NULL = new Op(Kind.NULL, "is null", "is null", 1, 1);
    public static final DFOperator IS_NOT_NULL = new Op(Kind.NOT_NULL, "is not null", "is not null", 1, 1);
    public static final DFOperator STRUCTURE_SUBSTRUCTURE = new Op(Kind.SUBSTRUCTURE, "substructure", "substructure", 2, 3);
    public static final DFOperator STRUCTURE_FULL = new Op(Kind.FULL, "full structure", "full structure", 2, 3);
    public static final DFOperator STRUCTURE_SIMILARITY = new Op(Kind.SIMILAR, "similarity", "similarity", 2, 3);
    /** Holds text that could not be parsed; never matches and never validates. */
    public static final DFOperator ERROR = new Op(Kind.ERROR, "?", "error", 1, MANY);
    public static final DFOperator AND = new Op(Kind.AND, "AND", "and", 1, MANY);
    public static final DFOperator OR = new Op(Kind.OR, "OR", "or", 1, MANY);
    /** The operator of {@link DFTermExpression#ALL_DATA}. */
    public static final DFOperator ALL_DATA = new Op(Kind.ALL, "all data", "all data", 0, 0);

    public static final ShortcutOperator IS_TRUE = new ShortcutOperator("true", EQUALS, Boolean.TRUE);
    public static final ShortcutOperator IS_FALSE = new ShortcutOperator("false", EQUALS, Boolean.FALSE);

    private Operators() {
    }

    /** A new, mutable list of the operators that fit the field. */
    public static List<DFOperator> getOperatorsAcceptableFor(DFField field) {
        List<DFOperator> ops = new ArrayList<>();
        if (DFFields.isStructure(field)) {
            ops.addAll(getAllStructural(field));
        } else if (DFFields.isBoolean(field)) {
            ops.addAll(Arrays.asList(EQUALS, NOT_EQUALS, IS_TRUE, IS_FALSE));
        } else if (DFFields.isInteger(field) || DFFields.isFloat(field) || DFFields.isDate(field)) {
            ops.addAll(Arrays.asList(EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN,
                    GREATER_THAN_OR_EQUALS, BETWEEN, IN_LIST, NOT_IN_LIST));
        } else if (DFFields.isTextArray(field)) {
            ops.add(CONTAINS);
        } else if (DFFields.isText(field) || DFFields.isURL(field)) {
            ops.addAll(Arrays.asList(EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, LESS_THAN, GREATER_THAN, IN_LIST, NOT_IN_LIST));
        }
        ops.add(IS_NULL);
        ops.add(IS_NOT_NULL);
        return ops;
    }

    public static DFOperator getDefaultOperatorFor(DFField field) {
        if (DFFields.isStructure(field)) {
            return STRUCTURE_SUBSTRUCTURE;
        }
        return DFFields.isText(field) || DFFields.isTextArray(field) ? CONTAINS : EQUALS;
    }

    public static Collection<DFOperator> getAllStructural(DFField field) {
        return Arrays.asList(STRUCTURE_SUBSTRUCTURE, STRUCTURE_FULL, STRUCTURE_SIMILARITY);
    }

    public static boolean isCaseInsensitive(Map<String, ?> options) {
        return options != null && Boolean.TRUE.equals(options.get(CASE_INSENSITIVE_OPTION));
    }

    static boolean isLogical(DFOperator op) {
        return op == AND || op == OR;
    }

    /** An error message when the operand does not fit the field, else null. */
    static String checkOperand(DFOperator op, DFField field, DFTerm operand, int index) {
        if (!(operand instanceof DFTermValue)) {
            return "Operand " + index + " is not a value";
        }
        Object v = ((DFTermValue) operand).getValue();
        Kind k = ((Op) unwrap(op)).kind;
        if (k == Kind.SUBSTRUCTURE || k == Kind.FULL || k == Kind.SIMILAR) {
            return index == 1 && !(v instanceof Structure) ? "Operand is not a structure" : null;
        }
        if (k == Kind.CONTAINS || k == Kind.STARTS_WITH || v == null) {
            return null;
        }
        try {
            field.getConvertor().convert(v, null);
            return null;
        } catch (IllegalArgumentException e) {
            return "Value '" + v + "' does not fit field " + field.getName() + ": " + e.getMessage();
        }
    }

    private static DFOperator unwrap(DFOperator op) {
        return op instanceof ShortcutOperator ? ((ShortcutOperator) op).getOperator() : op;
    }

    private static final class Op implements DFOperator {

        private final Kind kind;
        private final String symbol;
        private final String displayName;
        private final int min;
        private final int max;

        Op(Kind kind, String symbol, String displayName, int min, int max) {
            this.kind = kind;
            this.symbol = symbol;
            this.displayName = displayName;
            this.min = min;
            this.max = max;
        }

        @Override
        public String getToStringPart(List<DFTerm> operands, int index) {
            return index <= 1 ? symbol + " " : kind == Kind.BETWEEN ? " and " : ", ";
        }

        @Override
        public int getStartingWithOperator(String text) {
            return startsWith(text, symbol);
        }

        @Override
        public Object[] parseOperands(DFField field, String text) {
            text = text.trim();
            switch (kind) {
                case NULL:
                case NOT_NULL:
                    if (!text.isEmpty()) {
                        throw new IllegalArgumentException("No value expected after " + symbol);
                    }
                    return new Object[0];
                case SUBSTRUCTURE:
                case FULL:
                case SIMILAR:
                    return new Object[]{new MarvinStructure(text), ""};
                case ERROR:
                case ALL:
                case AND:
                case OR:
                    throw new IllegalArgumentException("Operator " + symbol + " takes no typed values");
                default:
            }
            if (text.isEmpty()) {
                throw new IllegalArgumentException("Value expected after " + symbol);
            }
            if (kind == Kind.CONTAINS || kind == Kind.STARTS_WITH) {
                return new Object[]{text};
            }
            List<String> parts;
            if (kind == Kind.BETWEEN) {
                parts = Arrays.asList(text.split("\\s*,\\s*|\\s+and\\s+"));
                if (parts.size() != 2) {
                    throw new IllegalArgumentException("Two values expected: " + text);
                }
            } else if (kind == Kind.IN || kind == Kind.NOT_IN) {
                parts = Arrays.asList(text.split("\\s*,\\s*"));
            } else {
                parts = Arrays.asList(text);
            }
            Object[] values = new Object[parts.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = field.getConvertor().convert(parts.get(i).trim(), null);
            }
            return values;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public int getMinOperands() {
            return min;
        }

        @Override
        public int getMaxOperands() {
            return max;
        }

        @Override
        public boolean matches(DFField field, Object value, Object[] values, Map<String, Object> options) {
            boolean ci = isCaseInsensitive(options);
            switch (kind) {
                case ALL:
                    return true;
                case ERROR:
                case AND:
                case OR:
                    return false;
                case NULL:
                    return isEmpty(value);
                case NOT_NULL:
                    return !isEmpty(value);
                default:
            }
            if (isEmpty(value) || values.length == 0) {
                return false;
            }
            if (kind != Kind.CONTAINS && kind != Kind.STARTS_WITH && !getAllStructural(field).contains(this)) {
                // Text values (a whole text typed with no operator) are compared as values of the
                // field; text that is none matches nothing.
                values = values.clone();
                for (int i = 0; i < values.length; i++) {
                    try {
                        values[i] = field.getConvertor().convert(values[i], null);
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                }
            }
            switch (kind) {
                case EQ:
                    return compare(value, values[0], ci) == 0;
                case NE:
                    return compare(value, values[0], ci) != 0;
                case LT:
                    return compare(value, values[0], ci) < 0;
                case LE:
                    return compare(value, values[0], ci) <= 0;
                case GT:
                    return compare(value, values[0], ci) > 0;
                case GE:
                    return compare(value, values[0], ci) >= 0;
                case BETWEEN:
                    return values.length > 1 && compare(value, values[0], ci) >= 0 && compare(value, values[1], ci) <= 0;
                case IN:
                case NOT_IN:
                    boolean in = false;
                    for (Object v : values) {
                        in |= compare(value, v, ci) == 0;
                    }
                    return kind == Kind.IN ? in : !in;
                case CONTAINS:
                case STARTS_WITH:
                    Object[] texts = value instanceof Object[] ? (Object[]) value : new Object[]{value};
                    String q = text(values[0], ci);
                    for (Object t : texts) {
                        String s = text(t, ci);
                        if (kind == Kind.CONTAINS ? s.contains(q) : s.startsWith(q)) {
                            return true;
                        }
                    }
                    return false;
                case SUBSTRUCTURE:
                    return ChemUtils.isSubstructure(values[0], value);
                case FULL:
                    return ChemUtils.isSameStructure(values[0], value);
                case SIMILAR:
                    return text(value, false).equals(text(values[0], false));
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    static int startsWith(String text, String symbol) {
        String t = text.trim();
        if (!t.toLowerCase(Locale.ROOT).startsWith(symbol.toLowerCase(Locale.ROOT))) {
            return 0;
        }
        boolean word = Character.isLetter(symbol.charAt(symbol.length() - 1));
        if (word && t.length() > symbol.length() && !Character.isWhitespace(t.charAt(symbol.length()))) {
            return 0;
        }
        return text.indexOf(t) + symbol.length();
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Structure && ((Structure) value).getText().trim().isEmpty())
                || (value instanceof Object[] && ((Object[]) value).length == 0);
    }

    private static String text(Object v, boolean ci) {
        String s = v instanceof Structure ? ((Structure) v).getText() : String.valueOf(v);
        return ci ? s.toLowerCase(Locale.ROOT) : s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, boolean ci) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Objects.equals(String.valueOf(a), String.valueOf(b)) ? 0 : 1;
        }
        if (a instanceof String || b instanceof String || a instanceof Structure) {
            String sa = text(a, ci);
            String sb = text(b, ci);
            return sa.compareTo(sb);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return Objects.equals(a, b) ? 0 : 1;
    }

    /** An operator that stands for another operator with fixed values, e.g. "true" for "= true". */
    public static final class ShortcutOperator implements DFOperator {

        private final String symbol;
        private final DFOperator operator;
        private final Object[] values;

        public ShortcutOperator(String symbol, DFOperator operator, Object... values) {
            this.symbol = symbol;
            this.operator = operator;
            this.values = values;
        }

        public DFOperator getOperator() {
            return operator;
        }

        public Object[] getValues() {
            return values.clone();
        }

        @Override
        public String getToStringPart(List<DFTerm> operands, int index) {
            return operator.getToStringPart(operands, index);
        }

        @Override
        public int getStartingWithOperator(String text) {
            return startsWith(text, symbol);
        }

        @Override
        public Object[] parseOperands(DFField field, String text) {
            return getValues();
        }

        @Override
        public String getDisplayName() {
            return symbol;
        }

        @Override
        public int getMinOperands() {
            return 1;
        }

        @Override
        public int getMaxOperands() {
            return 1;
        }

        @Override
        public boolean matches(DFField field, Object value, Object[] ignored, Map<String, Object> options) {
            return operator.matches(field, value, values, options);
        }

        @Override
        public String toString() {
            return symbol;
        }
    }
}

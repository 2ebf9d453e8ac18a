package com.im.ijc.widgets.checkbox;

/**
 * List of available operators that is used by search query. Holds expression
 * and view labels.
 *
 */
public enum OperatorVal {

    /**
     * Declaration order matters. QueryBooleanEditor uses ordinals as indexes and steps through the
     * values in this order, so reordering changes both.
     */
    FALSE("false", "= false"),
    TRUE("true", "= true"),
    NULL("Is null", "Is null"),
    NOT_NULL("Is not null", "Is not null"),
    /**
     * The empty expression means "no condition". An empty or blank query therefore matches IGNORE.
     */
    IGNORE("Ignore", "");
    private String label;
    private String expr;

    private OperatorVal(String label, String expr) {
        this.label = label;
        this.expr = expr;
    }

    /**
     * Returns user view label used in search query view
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns search expression that will be triggered in database query
     */
    public String getExpr() {
        return expr;
    }

    /** Returns view label */
    @Override
    public String toString() {
        return label;
    }

    /** Parses search expression and returns OperatorVal enum value */
    public static OperatorVal getOperator(String expr) {
        // Null input throws NullPointerException. Matching is case-insensitive after trimming, so
        // " = TRUE " gives TRUE. Text that matches nothing also gives IGNORE.
        expr = expr.trim();

        for (OperatorVal operatorVal : OperatorVal.values()) {
            if (operatorVal.getExpr().equalsIgnoreCase(expr)) {
                return operatorVal;
            }
        }
        return IGNORE;
    }
}

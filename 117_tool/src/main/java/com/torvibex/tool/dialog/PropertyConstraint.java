package com.torvibex.tool.dialog;

/**
 * Constraint on the values of a property, such as a list of values to choose from (type 2).
 */
public final class PropertyConstraint {

    /** Kind of constraint. */
    private final int type;

    /** Values allowed by the constraint. */
    private final Object[] values;

    /**
     * Create a constraint <br>
     * @param type Kind of constraint (2: choose one of the values)
     * @param values Values allowed by the constraint
     */
    public PropertyConstraint(int type, Object[] values) {
        this.type = type;
        this.values = values;
    }

    /**
     * Return the kind of constraint <br>
     * @return Type of the constraint
     */
    public int getType() {
        return type;
    }

    /**
     * Return the values allowed by the constraint <br>
     * @return Values
     */
    public Object[] getValues() {
        return values;
    }
}

package com.torvibex.orbit.core.render.modifier.query;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;

/**
 * A column of a query table.
 */
public final class QColumn {

    private final String name;
    private final String setName;
    private final AttributeDefinition attribute;

    /**
     * Creates a column.
     * @param name The column name.
     * @param setName The attribute set the column comes from (may be null).
     * @param attribute The attribute definition of the values (may be null for computed values).
     */
    public QColumn(String name, String setName, AttributeDefinition attribute) {
        this.name = name;
        this.setName = setName;
        this.attribute = attribute;
    }

    /** @return The column name. */
    public String getName() {
        return name;
    }

    /** @return The attribute set name (may be null). */
    public String getSetName() {
        return setName;
    }

    /** @return The attribute definition (may be null). */
    public AttributeDefinition getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return setName == null ? name : setName + "." + name;
    }
}

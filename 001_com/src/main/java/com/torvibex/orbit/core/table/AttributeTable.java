package com.torvibex.orbit.core.table;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;

import java.util.ArrayList;

/**
 * A table of attribute rows, for instance the source table of a join: its columns are
 * described by an attribute set definition, and each row holds one value per column.
 */
public final class AttributeTable {
    private final String name;
    private final AttributeSetDefinition columns;
    private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

    /**
     * @param name the table name
     * @param columns the columns
     */
    public AttributeTable(String name, AttributeSetDefinition columns) {
        this.name = name;
        this.columns = columns;
    }

    /** @return the table name */
    public String getName() {
        return name;
    }

    /** @return the columns */
    public AttributeSetDefinition getColumns() {
        return columns;
    }

    /**
     * Adds a row.
     * @param values one value per column, each null or of the column type
     */
    public void addRow(Object[] values) {
        if (values.length != columns.size())
            throw new IllegalArgumentException("AttributeTable : Row of " + values.length + " values for " + columns.size() + " columns in table '" + name + "'");
        for (int i = 0; i < values.length; i++)
            if (!columns.get(i).isTypeCompatible(values[i]))
                throw new IllegalArgumentException("AttributeTable : Value '" + values[i] + "' does not fit column " + columns.get(i));
        rows.add(values);
    }

    /** @return the number of rows */
    public int getRowCount() {
        return rows.size();
    }

    /** @return the values of a row */
    public Object[] getRow(int index) {
        return rows.get(index);
    }
}

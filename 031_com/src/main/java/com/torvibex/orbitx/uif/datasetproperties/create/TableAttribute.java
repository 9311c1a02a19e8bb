package com.torvibex.orbitx.uif.datasetproperties.create;

/**
 * A row of the attribute table: the values of the columns of an {@link AttributeModel}.
 */
final class TableAttribute {

    private final AttributeModel model;
    private final Object[] data;

    /**
     * @param model the columns
     * @param data a value for each column, in column order
     */
    TableAttribute(AttributeModel model, Object[] data) {
        if (data.length != model.getColumnCount()) {
            throw new IllegalArgumentException("TableAttribute : " + data.length + " values for "
                    + model.getColumnCount() + " columns");
        }
        this.model = model;
        this.data = data;
    }

    AttributeModel getModel() {
        return model;
    }

    /** Get the value of a column. */
    Object getValue(int column) {
        return data[column];
    }

    /** Get the value of the column with a key, or null when there is no such column. */
    Object getField(String key) {
        int column = model.indexOf(key);
        return (column < 0) ? null : data[column];
    }

}

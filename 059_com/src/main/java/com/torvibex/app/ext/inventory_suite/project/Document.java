package com.torvibex.app.ext.inventory_suite.project;

import com.torvibex.app.edl.util.DataObject;

/**
 * One document record of an inventory object: a row of values in the order of its
 * {@link DocumentModel}.
 */
public class Document {

    private final DocumentModel model;
    private final Object[] values;

    /**
     * @param model the columns of the row
     * @param values the row values; shorter rows are filled with null
     */
    public Document(DocumentModel model, Object[] values) {
        this.model = model;
        this.values = new Object[model.getColumnCount()];
        if (values != null) {
            System.arraycopy(values, 0, this.values, 0, Math.min(values.length, this.values.length));
        }
    }

    /** @return the columns of the row */
    public DocumentModel getModel() { return model; }

    /**
     * Gives a field by column name (either naming scheme).
     * @param name the column name
     * @return the value, or null for an unknown column
     */
    public Object getField(String name) {
        int index = model.getColumnIndex(name);
        return index < 0 ? null : values[index];
    }

    /**
     * Sets a field by column name.
     * @param name the column name
     * @param value the value
     * @throws IllegalArgumentException for an unknown column
     */
    public void setField(String name, Object value) {
        int index = model.getColumnIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown document column '" + name + "'");
        }
        values[index] = value;
    }

    /**
     * @return the row values, in column order (a copy)
     */
    public Object[] getObject() {
        return values.clone();
    }

    /**
     * @return the request part for the inventory server: a data object whose first element is
     *         the row
     */
    public DataObject getDataObject() {
        DataObject request = new DataObject(1);
        request.setDataObject(0, new DataObject(getObject()));
        return request;
    }
}

package com.torvibex.app.ext.inventory_suite.project;

import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;

/**
 * The columns of a document record of an inventory object. Each field is given as
 * {column name, column name in the second naming scheme}; a record row holds the values in the
 * order of {@link #COLUMNS}.
 */
public class DocumentModel {

    /** Theme of the object. */
    public static final String[] THEME = {RequiredAttributes.DOCUMENTS_THEME, RequiredAttributes.DOCUMENTS_THEME_2};
    /** Object id. */
    public static final String[] ID = {RequiredAttributes.DOCUMENTS_OBJ_ID, RequiredAttributes.DOCUMENTS_OBJ_ID_2};
    /** Document id. */
    public static final String[] DOCUMENTID = {RequiredAttributes.DOCUMENTS_DOCUMENT_ID, RequiredAttributes.DOCUMENTS_DOCUMENT_ID_2};
    /** State. */
    public static final String[] STATE = {RequiredAttributes.DOCUMENTS_STATE, RequiredAttributes.DOCUMENTS_STATE_2};
    /** Description. */
    public static final String[] DESCRIPTION = {RequiredAttributes.DOCUMENTS_DESCRIPTION, RequiredAttributes.DOCUMENTS_DESCRIPTION_2};
    /** File type. */
    public static final String[] FILETYPE = {RequiredAttributes.DOCUMENTS_FILETYPE, RequiredAttributes.DOCUMENTS_FILETYPE_2};
    /** Path of the file. */
    public static final String[] FILEPOINTER = {RequiredAttributes.DOCUMENTS_FILEPOINTER, RequiredAttributes.DOCUMENTS_FILEPOINTER_2};
    /** Extra information. */
    public static final String[] INFO = {RequiredAttributes.DOCUMENTS_INFO, RequiredAttributes.DOCUMENTS_INFO_2};

    /** All fields in row order. */
    public static final String[][] COLUMNS = {THEME, ID, DOCUMENTID, STATE, DESCRIPTION, FILETYPE, FILEPOINTER, INFO};

    /**
     * @return the number of columns of a document row
     */
    public int getColumnCount() {
        return COLUMNS.length;
    }

    /**
     * Finds the column of a name in either naming scheme.
     * @param name the column name
     * @return the column index, or -1
     */
    public int getColumnIndex(String name) {
        for (int i = 0; i < COLUMNS.length; i++) {
            for (String n : COLUMNS[i]) {
                if (n.equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param column a column index
     * @return the column name (first naming scheme)
     */
    public String getColumnName(int column) {
        return COLUMNS[column][0];
    }
}

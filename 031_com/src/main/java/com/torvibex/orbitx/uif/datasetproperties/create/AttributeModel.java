package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.tool.setting.Settings;

/**
 * The columns of the attribute table of the attribute editor. Each column is a pair
 * {key, title}: the key names the field of a {@link TableAttribute}, the title heads the column.
 */
final class AttributeModel {

    /** The attribute name */
    static final String[] NAME = { "Name",
        Settings.getLanguage("uif.createwizard.makeattributelist.editor.table.name", "Name") };
    /** The name shown to the user */
    static final String[] USER_NAME = { "UserName",
        Settings.getLanguage("uif.createwizard.makeattributelist.editor.table.username", "User name") };
    /** The attribute type */
    static final String[] TYPE = { "Type",
        Settings.getLanguage("uif.createwizard.makeattributelist.editor.table.type", "Type") };
    /** The input rule: value list or formula */
    static final String[] RULE = { "Rule",
        Settings.getLanguage("uif.createwizard.makeattributelist.editor.table.rule", "Rule") };

    private final String[][] columns = { NAME, USER_NAME, TYPE, RULE };

    /** Get the number of columns. */
    int getColumnCount() {
        return columns.length;
    }

    /** Get the key of a column. */
    String getKey(int column) {
        return columns[column][0];
    }

    /** Get the title of a column. */
    String getTitle(int column) {
        return columns[column][1];
    }

    /** Get the column of a key, or -1 when there is none. */
    int indexOf(String key) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i][0].equals(key)) {
                return i;
            }
        }
        return -1;
    }

}

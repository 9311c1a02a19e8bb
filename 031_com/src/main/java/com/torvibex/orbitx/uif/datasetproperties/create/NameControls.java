package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.ArrayList;

/**
 * Checks of the names given to new data sets, tables and attributes.
 */
public final class NameControls {

    /**
     * Names that may not be used: words of SQL, and names the data sets use for their own
     * columns.
     */
    private static final String[] NOT_USER_NAMES = { "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN",
        "BY", "CASE", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "DATABASE", "DEFAULT", "DELETE", "DESC",
        "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FOREIGN", "FROM", "GROUP", "HAVING", "IN", "INDEX",
        "INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NOT", "NULL", "ON", "OR",
        "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "ROWNUM", "SELECT", "SET", "TABLE", "THEN", "TOP",
        "TRUNCATE", "UNION", "UNIQUE", "UPDATE", "VALUES", "VIEW", "WHERE", "OBJECTID", "MODELID", "GEOMETRY",
        "SHAPE", "OID", "ROWID" };

    private NameControls() {
    }

    /** Get the names that may not be used. */
    public static String[] getNotUserNames() {
        return NOT_USER_NAMES.clone();
    }

    /** Return true if a name is not one of the names that may not be used (ignoring case). */
    public static boolean isNotUsedName(String name) {
        return isNotUsedName(NOT_USER_NAMES, name);
    }

    /** Return true if a name is not one of some reserved words (ignoring case). */
    public static boolean isNotUsedName(String[] reservedWords, String name) {
        if (name == null) {
            return false;
        }
        for (String word : reservedWords) {
            if (word != null && word.equalsIgnoreCase(name.trim())) {
                return false;
            }
        }
        return true;
    }

    /** Return true if no attribute of a list has a name (ignoring case). */
    public static boolean isUniqueAttribute(ArrayList<AttributeDefinition> definitions, String name) {
        return isUniqueAttribute(definitions, null, name);
    }

    /**
     * Return true if no attribute of a list, apart from one being edited, has a name (ignoring
     * case).
     *
     * @param definitions the attributes
     * @param current the attribute being edited, which may keep its name (may be null)
     * @param name the name
     */
    public static boolean isUniqueAttribute(ArrayList<AttributeDefinition> definitions, AttributeDefinition current,
            String name) {
        for (AttributeDefinition definition : definitions) {
            if (definition != current && name.equalsIgnoreCase(definition.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Find the characters a file or table name may not hold: only letters a-z and A-Z, digits,
     * '_' and '-' are allowed, and spaces when asked.
     *
     * @return the characters not allowed, each once, or null when the name is fine
     */
    public static String wrongCharacters(String name, boolean allowSpaces) {
        StringBuilder wrong = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                    || c == '-' || (allowSpaces && c == ' ');
            if (!ok && wrong.indexOf(String.valueOf(c)) < 0) {
                wrong.append(c);
            }
        }
        return (wrong.length() == 0) ? null : wrong.toString();
    }

    /**
     * Find the characters an attribute name may not hold: letters (also accented ones), digits,
     * '_' and spaces are allowed (spaces are refused separately where needed).
     *
     * @return the characters not allowed, each once, or null when the name is fine
     */
    public static String wrongCharacters2(String name) {
        StringBuilder wrong = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == ' ';
            if (!ok && wrong.indexOf(String.valueOf(c)) < 0) {
                wrong.append(c);
            }
        }
        return (wrong.length() == 0) ? null : wrong.toString();
    }

}

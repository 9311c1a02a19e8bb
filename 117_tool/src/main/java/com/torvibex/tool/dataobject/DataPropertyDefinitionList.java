package com.torvibex.tool.dataobject;

import java.util.ArrayList;

/**
 * The property definitions of a data object class, with a version number. Definitions of a base
 * class may be given as a base list; they come first. Read-only definitions are accepted when
 * data is read but are never written, for properties that older versions stored.
 */
public final class DataPropertyDefinitionList {
    private final int version;
    private final DataPropertyDefinition[] definitions;
    private final DataPropertyDefinition[] readOnlyDefinitions;

    /**
     * Creates a list.
     * @param version version of the definitions, stored with binary data
     * @param definitions the definitions, in the order they are written and read
     * @param baseList definitions of the base class, or null
     * @param readOnlyDefinitions definitions that are read but not written, or null
     */
    public DataPropertyDefinitionList(int version, DataPropertyDefinition[] definitions,
            DataPropertyDefinitionList baseList, DataPropertyDefinition[] readOnlyDefinitions) {
        this.version = version;
        ArrayList<DataPropertyDefinition> all = new ArrayList<DataPropertyDefinition>();
        ArrayList<DataPropertyDefinition> readOnly = new ArrayList<DataPropertyDefinition>();
        if (baseList != null) {
            for (DataPropertyDefinition d : baseList.definitions) {
                all.add(d);
            }
            for (DataPropertyDefinition d : baseList.readOnlyDefinitions) {
                readOnly.add(d);
            }
        }
        for (DataPropertyDefinition d : definitions) {
            all.add(d);
        }
        if (readOnlyDefinitions != null) {
            for (DataPropertyDefinition d : readOnlyDefinitions) {
                readOnly.add(d);
            }
        }
        this.definitions = all.toArray(new DataPropertyDefinition[all.size()]);
        this.readOnlyDefinitions = readOnly.toArray(new DataPropertyDefinition[readOnly.size()]);
    }

    /**
     * Returns the version.
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns the definitions that are written and read, base definitions first.
     * @return the definitions
     */
    public DataPropertyDefinition[] getDefinitions() {
        return definitions.clone();
    }

    /**
     * Returns the definitions that are only read.
     * @return the definitions
     */
    public DataPropertyDefinition[] getReadOnlyDefinitions() {
        return readOnlyDefinitions.clone();
    }
}

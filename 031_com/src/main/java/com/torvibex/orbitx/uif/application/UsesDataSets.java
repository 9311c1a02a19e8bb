package com.torvibex.orbitx.uif.application;

/**
 * An application extension that opens datasets of its own and can show or hide them.
 */
public interface UsesDataSets {

    /** Return true if the extension has opened the dataset with this name. */
    public boolean hasOpenedDataSet(String name);

    /** Return true if the dataset with this name is shown by the extension. */
    public boolean isDataSetVisible(String name);

    /** Show or hide the dataset with this name in the extension. */
    public void setDataSetVisible(String name, boolean visible);
}

package com.torvibex.app.ext.asset_inventory.listeners;

/**
 * A listener to fire event when the recordable data set changes.
 *
 */
public interface LinkRecordableDataSetListener {

    /**
     * Takes no arguments, so a listener has to look up the new data set itself.
     */
    void fireChangeRecordableDataSet();
}

package com.torvibex.orbitx.uif.datasetlist;

import java.awt.Component;

/**
 * Empty implementation of the list listener
 *
 */
public abstract class AbstractDataSetListListener implements DataSetList.Listener {

    /**
     * Subclasses override only the callbacks they need. Every other notification from the list is
     * silently ignored.
     */
    public AbstractDataSetListListener() {
    }

    @Override
    public void changedItems(DataSetList list) {
        // Override if you are interested
    }

    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem newItem) {
        // Override if you are interested
    }


    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem newItem) {
     // Override if you are interested
    }

    @Override
    public void changedPrimaryItem(DataSetList list, DataSetListItem newPrimary) {
     // Override if you are interested
    }

    @Override
    public void showContextMenu(DataSetList list, DataSetListItem item, Component source, int x, int y) {
        // Override if you are interested
    }

    @Override
    public void changedItem(DataSetList list, int which, DataSetListItem item) {
        // Override if you are interested
    }

    @Override
    public void moved(DataSetList list, DataSetListItem newLocation) {
      // Override if you are interested
    }

    /**
     * Saving does nothing here, so a subclass must override this for save requests to have any
     * effect.
     */
    @Override
    public void save(DataSetList list, DataSetListItem item) {
     // Override if you are interested
    }


}

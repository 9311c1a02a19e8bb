package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;

/**
 * Dataset list entry interface
 */
public interface I_DataSetHolder {

    /**
     * Title shown for the dataset.
     */
    String getTitle();

    /**
     * Returns the name of the dataset which may be an identifier
     *
     * @return the name of the dataset which may be an identifier
     */
    String getDataSetName(  );

    /**
     * The dataset is not closed yet and is accessible through a function call
     *
     * @return true if the dataset can be accessed
     */
    boolean hasDataSet(  );

    /**
     * Get the dataset
     *
     * @return the dataset that is associated with this dataset holder
     */
    I_DataSet getDataSet(  );

    /**
     * Replaces the dataset associated with this holder.
     */
    void setDataSet( I_DataSet dataSet);

    /**
     * Permissions the dataset was added with.
     */
    DataSetPermissions getPermissions( );

    boolean isVisible();

    /**
     * DocumentView shows a georeferenced document by calling this with true.
     */
    void setVisible(boolean visible);

    DataSetItem getItem(  );

    void addListener( Listener listener);

    void removeListener( Listener listener);

    /**
     * Has the dataset item been added to the dataset list
     * @return true if the i_dataset item has been added to the list
     */
    boolean hasBeenAdded();

    /**
     * Is the dataset closed ?
     * @return true if the dataset has been closed
     */
    boolean isClosed();

    /**
     * Implemented by parties that want to follow a holder's visibility.
     */
    interface Listener {

        /**
         * Called with the holder whose visibility changed.
         */
        void visibilityChanged(I_DataSetHolder dataSetHolder);
        
    }


}

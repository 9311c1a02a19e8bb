package com.torvibex.app.ext.orbit;

import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.message.Message;

/**
 * This class implements the dataset holder.
 *
 */
final class DataSetHolder
        implements
        I_DataSetHolder {

    /**
     * The dataset list.
     */
    private DataSetList dataSetList;
    /**
     * The dataset.
     */
    private I_DataSet dataSet;
    /**
     * Indicates if the dataset has been added or not.
     */
    private boolean added;
    /**
     * The orbit client.
     */
    private I_OrbitClient orbitClient;
    /**
     * The location of the dataset.
     */
    private DataSetLocation dataSetLocation;
    /**
     * The dataset name.
     */
    private String dataSetName;

    /**
     * Create a new DataSetHolder with a dataset list, an open dataset and the indicator if the dataset is added.
     *
     * @param dataSetList The dataset list.
     * @param dataSet The dataset.
     * @param added <tt>true</tt> if the dataset is/was added; <tt>false</tt> otherwise.
     */
    DataSetHolder( DataSetList dataSetList, I_DataSet dataSet, boolean added ) {
        
        // The constructor reads the client, location and name from the dataset, so a null list or
        // dataset fails here instead of on first use.
        if ( dataSetList == null ) {
            throw new IllegalArgumentException( "DataSetHolder : The dataset list is null" );
        }
        if ( dataSet == null ) {
            throw new IllegalArgumentException( "DataSetHolder : The dataset is null" );
        }
        this.dataSetList = dataSetList;
        this.dataSet = dataSet;
        this.added = added;
        // The client and name are cached so that a closed dataset can be looked up again by name
        // through the same client.
        this.orbitClient = dataSet.getOrbitClient();
        this.dataSetLocation = dataSet.getDataSetLocation();
        this.dataSetName = dataSet.getDataSetName();        
    }

    //**************************************************************************
    //Private methods
    //**************************************************************************
    /**
     * Get the dataset, looking it up again by name when it was closed.
     * 
     * @return dataset The dataset.
     */
    private I_DataSet openDataSet() {

        try {
            // A null field only arises after a failed lookup below. From then on every call
            // returns null and no further lookup is tried.
            if ( dataSet == null ) {
                return null;
            }
            else if (dataSet != null && !dataSet.isClosed()){
                return dataSet;
            }
            // The instance found replaces the field, so later calls reuse it until it is closed
            // again.
            dataSet = orbitClient.findDataSet( dataSetName );
            if ( dataSet == null ) {
                Message.printWarning( "DataSetHolder",
                        "Dataset '" + dataSetName + "' not found again after it was closed" );
                return dataSet;
            }

        }
        catch ( Exception e ) {
            Message.printError( "DataSetHolder",
                    e,
                    "Error while getting dataset '" + dataSetName + "'" );
            // Lookup failures are logged and rethrown unchecked, so the public getters need not
            // declare checked exceptions.
            throw new RuntimeException( "DataSetHolder : Error while getting dataset '" + dataSetName + "'",
                    e );
        }
        return dataSet;
    }

    @Override
    public final String getTitle() {

        try {
            return openDataSet().getDataSetDescription().getUserName();
        }
        catch ( Exception e ) {
            throw new RuntimeException( "DataSetHolder : Error while getting dataset title",
                    e );
        }
    }

    @Override
    public final String getDataSetName() {

        return dataSetName;
    }

    @Override
    public final boolean hasDataSet() {

        // Returns false once a lookup has failed. A closed dataset that is found again counts as
        // present.
        if ( openDataSet() != null ) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final I_DataSet getDataSet() {

        return openDataSet();
    }

    @Override
    public final void setDataSet( I_DataSet dataSet ) {
        // Only the instance currently held, compared by identity after any reopen, is accepted.
        // Any other instance throws, so the holder can never be repointed.
        if (dataSet != openDataSet()) {
            throw new RuntimeException( "DataSetHolder : Cannot set dataset holder to " + dataSet);
        }       
    }

    @Override
    public final DataSetPermissions getPermissions() {

        try {
            return openDataSet().getDataSetPermissions();
        }
        catch ( Exception e ) {
            throw new RuntimeException( "DataSetHolder : Error while getting dataset permissions",
                    e );
        }
    }

    @Override
    public final boolean isVisible() {

        DataSetItem dataSetItem;

        if ( ( dataSetItem = getItem() ) == null ) {
            return false;
        }
        return dataSetItem.isVisible();
    }

    @Override
    public final void setVisible( boolean visible ) {

        DataSetItem dataSetItem;

        // Does nothing when the dataset has no list item or the item is already in the requested
        // state.
        if ( ( dataSetItem = getItem() ) == null ) {
            return;
        }
        if ( dataSetItem.isVisible() == visible ) {
            return;
        }
        dataSetItem.setVisible( visible );
    }

    @Override
    public final DataSetItem getItem() {

        // Items are matched by dataset name. The result can be null, which isVisible and
        // setVisible treat as not shown.
        return openDataSet() == null ? null : dataSetList.find( dataSetName );
    }

    @Override
    public final void addListener( I_DataSetHolder.Listener listener ) {
        // Always throws; listeners cannot be registered.
        throw new RuntimeException("DataSetHolder : This feature has been deprecated");
    }

    @Override
    public final void removeListener( I_DataSetHolder.Listener listener ) {
        throw new RuntimeException("DataSetHolder : This feature has been deprecated");
    }

    @Override
    public final boolean hasBeenAdded() {
        return added;
    }

    @Override
    public final boolean isClosed() {
        // A closed dataset is looked up again first, so this reports the state of the reopened
        // instance when one is found, and closed otherwise.
        I_DataSet openedDataSet = openDataSet();
        return openedDataSet == null || openedDataSet.isClosed();
    }
}

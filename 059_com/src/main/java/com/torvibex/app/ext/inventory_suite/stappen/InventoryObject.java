package com.torvibex.app.ext.inventory_suite.stappen;

/**
 * The inventory object a registration step works on: its data set and its object id
 * (OG_OBJ_ID), so the object can be removed again when the registration is cancelled.
 */
public class InventoryObject {

    private final String dataSetName;
    private final String objId;

    /**
     * @param dataSetName the data set holding the object
     * @param objId the object id
     */
    public InventoryObject(String dataSetName, String objId) {
        this.dataSetName = dataSetName;
        this.objId = objId;
    }

    /** @return the data set holding the object */
    public String getDataSetName() { return dataSetName; }

    /** @return the object id */
    public String getObjId() { return objId; }

    @Override
    public String toString() {
        return dataSetName + " : " + objId;
    }
}

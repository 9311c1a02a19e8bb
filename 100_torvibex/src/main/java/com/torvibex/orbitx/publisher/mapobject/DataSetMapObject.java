/*
 * Wraps a DataSetObject in a MapObject, so a map object carries the data set it was built from and
 * returns it through the getter.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.object.DataSetObject;

import dalratra.mapping3d.sdk.viewer.MapObject;

public class DataSetMapObject extends MapObject {
    private DataSetObject dataSetObject;

    public DataSetMapObject(DataSetObject dataSetObject) {
        super();
        this.dataSetObject = dataSetObject;
    }

    public DataSetObject getDataSetObject() {
        return dataSetObject;
    }
}

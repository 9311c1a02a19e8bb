package com.torvibex.orbit.core.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.tool.message.Message;

/**
 * Base of data types: the location of the data.
 */
public abstract class AbstractDataType {
    private final DataSetLocation location;

    /** @param location the location of the data */
    protected AbstractDataType(DataSetLocation location) {
        if (location == null)
            throw new IllegalArgumentException("AbstractDataType : The location is null");
        this.location = location;
    }

    /** @return the location of the data */
    public DataSetLocation getLocation() {
        return location;
    }

    /** Ends the use of the data type; subclasses free their own resources first. */
    public void closeGroup() throws Exception {
        Message.print("AbstractDataType", "Closed data type at '" + location.getLocation() + "'");
    }
}

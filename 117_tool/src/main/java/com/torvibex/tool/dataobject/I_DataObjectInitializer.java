package com.torvibex.tool.dataobject;

/**
 * Source of the stored property values of a data object being created; the object's constructor
 * or newDataObject method passes the object to {@link #setPropertyValues(I_DataObject)}.
 */
public interface I_DataObjectInitializer {
    /**
     * Sets the stored properties of an object through its setPropertyValue method. A property
     * the object rejects fails with an unchecked exception whose cause is the object's exception.
     * @param object the object
     * @return the same object
     */
    I_DataObject setPropertyValues(I_DataObject object);
}

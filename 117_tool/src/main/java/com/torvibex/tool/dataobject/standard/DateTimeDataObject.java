/*
 * Adapts a single java.util.Date to the I_DataObject property protocol as one long property, the
 * millisecond count from Date.getTime. Reading hands that count to the setter. Writing builds a
 * new Date from the getter's long, so the full instant, including the time of day, comes back
 * unchanged. The initializer constructor fills the object by passing itself to the initializer,
 * which is expected to call setPropertyValue.
 */
package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.Date;

/**
 * Data object holding a point in time, stored as milliseconds since 1970-01-01 UTC.
 */
public final class DateTimeDataObject implements I_DataObject {
    /**
     * Matched by reference in both accessors. Any other definition instance throws
     * PropertyNotFoundException, even one built with the same arguments.
     */
    private static final DataPropertyDefinition timeDefinition = new DataPropertyDefinition("Time", "t", "5", false);
    private static final DataPropertyDefinition[] definitions = { timeDefinition };

    private Date date;

    /**
     * Wraps a date.
     * @param date the date and time
     */
    public DateTimeDataObject(Date date) {
        this.date = date;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public DateTimeDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the date and time.
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != timeDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // A null date makes no setter call, so nothing is written for this property.
        if (date != null) {
            setter.setLong(date.getTime());
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != timeDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // isNull is asked first, so a null value clears the date and getLong is read only for a
        // present value. For example, 1000 becomes one second after the epoch.
        date = getter.isNull() ? null : new Date(getter.getLong());
    }
}

/*
 * Adapts a single java.util.Date to the I_DataObject property protocol as one text property.
 * Reading formats the date as yyyy-MM-dd text, and writing parses that text back. The property
 * exchange runs through getPropertyValue and setPropertyValue. The initializer constructor fills
 * the object by handing itself to the initializer, which is expected to call setPropertyValue.
 * Only the day goes out as text, so a parsed date falls at midnight in the JVM's default time
 * zone.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data object holding a calendar day, stored as "yyyy-MM-dd" in the local time zone.
 */
public final class DateDataObject implements I_DataObject {
    /**
     * The one definition this class knows. Both accessors compare against it by reference, so any
     * other instance throws PropertyNotFoundException.
     */
    private static final DataPropertyDefinition dateDefinition = new DataPropertyDefinition("Date", "d", "9", false);
    private static final DataPropertyDefinition[] definitions = { dateDefinition };

    private Date date;

    /**
     * Wraps a date; only its day is stored.
     * @param date the date
     */
    public DateDataObject(Date date) {
        this.date = date;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public DateDataObject(I_DataObjectInitializer initializer) {
        // The date stays null unless the initializer calls setPropertyValue with a non-null text.
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the date.
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != dateDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // A null date makes no setter call at all.
        if (date != null) {
            setter.setString(new SimpleDateFormat("yyyy-MM-dd").format(date));
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != dateDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        String text = getter.getString();
        try {
            // A fresh SimpleDateFormat per call means no format state is shared between calls or
            // threads. Null text clears the date. Text that does not start with a yyyy-MM-dd
            // pattern raises ParseException, which is rethrown as InvalidPropertyValueException
            // quoting the text.
            date = (text == null) ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new InvalidPropertyValueException(definition, "'" + text + "' is not a yyyy-MM-dd date");
        }
    }
}

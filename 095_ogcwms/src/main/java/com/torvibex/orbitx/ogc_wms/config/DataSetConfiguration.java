/*
 * Configuration entry for one dataset, holding its name and abstract text as two string
 * properties. The data object framework reads and writes these through getPropertyValue and
 * setPropertyValue, which pick the field by comparing the definition object by identity.
 * ServiceConfiguration keeps a list of these and matches dataset names against them.
 */
package com.torvibex.orbitx.ogc_wms.config;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/*
 * Configuration of a dataset.
 *
 */
public class DataSetConfiguration implements I_DataObject {

    //
    // Definitions
    //

    private static final DataPropertyDefinition DATA_SET_NAME = new DataPropertyDefinition("DataSetName", "ds", "9", false);
    private static final DataPropertyDefinition ABSTRACT = new DataPropertyDefinition("Abstract", "a", "9", false);
    /**
     * The order of this array is the order in which the property definition list hands properties
     * to the framework.
     */
    private static final DataPropertyDefinition[] PROPERTIES = new DataPropertyDefinition[] {
        DATA_SET_NAME,
        ABSTRACT
    };

    //
    // Public fields (DataKey)
    //

    public  String                 dataSetName;
    public  String                 abstractText;


    //
    // Initialization
    //

    /*
     * Creates a new object.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Static factory through which an initializer fills the property values of a fresh
        // instance.
        return initializer.setPropertyValues(new DataSetConfiguration());
    }

    // Definitions
    //============

    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A new definition list is built on every call from the shared PROPERTIES array.
        return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        // Definitions are compared with ==, so only the two static instances above are recognised;
        // any other definition raises PropertyNotFoundException.
        if(property==DATA_SET_NAME) {
            valueSetter.setString(this.dataSetName);
        } else if(property==ABSTRACT) {
            valueSetter.setString(this.abstractText);
        } else {
            throw new PropertyNotFoundException(property);
        }
    }

    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(property==DATA_SET_NAME) {
            this.dataSetName = valueGetter.getString();
        } else if(property==ABSTRACT) {
            this.abstractText = valueGetter.getString();
        } else {
            throw new PropertyNotFoundException(property);
        }
    }

    // DataSet Utilities
    //==================

    /*
      * Returns the abstract
      */
    public String getAbstract() {
        // May return null when no abstract was set, since the field has no default.
        return this.abstractText;
    }

}

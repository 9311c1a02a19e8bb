/*
 * Wraps one java.util.Properties set as a data object with the single property Properties, short
 * name "p". Reads wrap the held set in a new PropertiesDataObject, writes unwrap one back, and
 * getProperties hands out the held reference.
 */
package com.torvibex.app.ext.catalog2.resources.server;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;

import java.util.Properties;

public final class MetadataResourceObject implements I_DataObject {
    
    private static final DataPropertyDefinition propertiesProperty = new DataPropertyDefinition("Properties", "p", PropertiesDataObject.class.getCanonicalName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{propertiesProperty};
    
    private Properties properties;
    
    /**
     * Stores the given reference as is, without copying.
     */
    public MetadataResourceObject(Properties properties){
        this.properties = properties;
    }
    
    /**
     * This constructor does not assign properties itself.
     */
    public MetadataResourceObject(I_DataObjectInitializer ini) throws Exception{
        ini.setPropertyValues(this);
    }
    
    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }
    
    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter pvs) throws PropertyNotFoundException {
        if (dpd == propertiesProperty) {
            // A fresh wrapper is built on each read around the current Properties reference.
            pvs.setObject(new PropertiesDataObject(properties));
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }
    
    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter pvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (dpd == propertiesProperty) {
            // The value read must be a non-null PropertiesDataObject: it is cast and unwrapped
            // with no check, so null throws NullPointerException and another type throws
            // ClassCastException.
            this.properties = ((PropertiesDataObject) pvg.getObject()).getProperties();
        } else {
            throw new PropertyNotFoundException(dpd);        }
    }
    
    public Properties getProperties(){
        return properties;
    }
    
}

/*
 * Holds a list of ContentResourceObject entries and exposes it to the data-object framework as the
 * single property Contents, short name "c". Reads give the framework the list as an array, writes
 * replace the list, and the array-based setters reject null before filling it.
 */
package com.torvibex.app.ext.catalog2.resources.server;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ContentResourceList implements I_DataObject {
    
    private static final DataPropertyDefinition contentsProperty = new DataPropertyDefinition("Contents", "c", ContentResourceObject.class.getCanonicalName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{contentsProperty};
    
    /**
     * Public and directly assignable; the initializer constructor does not assign it itself, so it
     * can be null, which setContents and setContent cover by creating a list.
     */
    public List<ContentResourceObject> contents;
    
    /**
     * Shallow copy: a new list holding the same element references, so edits to an element show in
     * both, while adding or removing entries does not.
     */
    public ContentResourceList(ContentResourceList cList){
        contents = new ArrayList<ContentResourceObject>(cList.contents.size());
        Iterator<ContentResourceObject> it = cList.contents.iterator();
        while(it.hasNext()){
            ContentResourceObject cro = it.next();
            contents.add(cro);
        }
    }
    
    public ContentResourceList(){
        contents = new ArrayList<ContentResourceObject>();
    }
    
    public ContentResourceList(ContentResourceObject[] newContents){
        contents = new ArrayList<ContentResourceObject>();
        setContents(newContents);
    }
    
    public ContentResourceList(I_DataObjectInitializer ini) throws Exception{
        ini.setPropertyValues(this);
    }
    
    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }
    
    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter pvs) throws PropertyNotFoundException {
        // Definitions are compared by identity, so only the static contentsProperty instance
        // matches; any other definition raises PropertyNotFoundException.
        if (dpd == contentsProperty) {
            pvs.setObjects(contents.toArray());
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }
    
    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter pvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (dpd == contentsProperty) {
            contents = Types.getTypedList(pvg.getObjects(), new ContentResourceObject[0]);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }
    
    /**
     * Returns a new array, so altering it leaves the list unchanged.
     */
    public ContentResourceObject[] getContents(){
        return contents.toArray(new ContentResourceObject[0]);
    }
    
    public void setContents(ContentResourceObject[] newContents){
        if(newContents==null)throw new RuntimeException("The list of contents cannot be null.");
        // An existing list is cleared and refilled in place rather than replaced, so every holder
        // of that list sees the new entries; null entries inside the array are not checked.
        if(contents==null)contents = new ArrayList<ContentResourceObject>();
        else contents.clear();
        contents.addAll(Arrays.asList(newContents));
    }
    
    /**
     * Appends one entry, keeping duplicates; only the argument itself is checked for null.
     */
    public void setContent(ContentResourceObject content){
        if(content == null)throw new RuntimeException("The content cannot be null.");
        if(contents == null)contents = new ArrayList<ContentResourceObject>();
        contents.add(content);
    }
}

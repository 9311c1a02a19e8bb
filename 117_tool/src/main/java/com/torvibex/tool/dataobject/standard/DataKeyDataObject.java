/*
 * Mirrors a DataKey tree as nested data objects so the tree can pass through the data object
 * readers and writers. The key constructor deep-copies the tree recursively. The Child property
 * exposes and accepts the nested copies as an array. getADataKey rebuilds a fresh DataKey tree
 * from them, while the reading path fills the three fields through the initializer constructor and
 * setPropertyValue.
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
import com.torvibex.tool.datakey.DataKey;

/**
 * Data object holding a DataKey tree: the name, the value and the children of the key.
 */
public final class DataKeyDataObject implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", "9", false);
    /**
     * Its element type is this class, so readers build each child as another DataKeyDataObject.
     */
    private static final DataPropertyDefinition childDefinition = new DataPropertyDefinition("Child", "c", DataKeyDataObject.class.getName(), true);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, valueDefinition, childDefinition };

    private String name;
    private String value;
    private DataKeyDataObject[] children;

    /**
     * Copies a key tree.
     * @param key the key
     */
    public DataKeyDataObject(DataKey key) {
        this.name = key.getName();
        this.value = key.getValue();
        // One copy per child, in order, recursing to the depth of the tree.
        this.children = new DataKeyDataObject[key.getChildCount()];
        for (int i = 0; i < children.length; i++) {
            children[i] = new DataKeyDataObject(key.getChildAt(i));
        }
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public DataKeyDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Builds the key tree held by an object.
     * @param object the object, or null
     * @return a new key tree, or null for a null object
     */
    public static DataKey getADataKey(DataKeyDataObject object) {
        if (object == null) {
            return null;
        }
        // A null name is replaced by an empty string; a null value is passed on as is.
        DataKey key = new DataKey(object.name == null ? "" : object.name, object.value);
        // A null children array and null entries are skipped, giving a key without those children.
        if (object.children != null) {
            for (DataKeyDataObject child : object.children) {
                if (child != null) {
                    key.addChild(getADataKey(child));
                }
            }
        }
        return key;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameDefinition) {
            setter.setString(name);
        } else if (definition == valueDefinition) {
            setter.setString(value);
        } else if (definition == childDefinition) {
            setter.setObjects(children);
        } else {
            // Any definition other than the three static instances, including an equal one created
            // elsewhere, is rejected.
            throw new PropertyNotFoundException(definition);
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition) {
            name = getter.getString();
        } else if (definition == valueDefinition) {
            value = getter.getString();
        } else if (definition == childDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // The getter returns an I_DataObject array, so elements are cast one by one into an
            // array of this class; an element of another class throws ClassCastException.
            children = (objects == null) ? null : new DataKeyDataObject[objects.length];
            for (int i = 0; objects != null && i < objects.length; i++) {
                children[i] = (DataKeyDataObject) objects[i];
            }
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}

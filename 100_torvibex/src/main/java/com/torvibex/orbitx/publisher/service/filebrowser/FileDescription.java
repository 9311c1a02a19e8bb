/*
 * Describes one file-system entry as a data object with four properties: name, length, directory
 * flag and path. Generic code reads and writes these properties through setter and getter
 * callbacks, and plain accessors read them directly. An instance is built either from values or by
 * an initializer that pushes values in through setPropertyValue. The static listFiles entry point
 * hands off to ListFiles, which produces arrays of these descriptions.
 */
package com.torvibex.orbitx.publisher.service.filebrowser;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class FileDescription implements I_DataObject {

    /**
     * Shared definitions that getPropertyValue and setPropertyValue match by reference. Callers
     * must therefore pass these exact instances, as exposed through getPropertyDefinitions, and
     * not equal copies.
     */
    private final static DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "n", "9", false);
    private final static DataPropertyDefinition lengthProperty = new DataPropertyDefinition("Length", "l", "5", false);
    private final static DataPropertyDefinition isDirectoryProperty = new DataPropertyDefinition("IsDirectory", "d", "1", false);
    private final static DataPropertyDefinition pathProperty = new DataPropertyDefinition("Path", "p", "9", false);
    /**
     * Callers see the properties from getPropertyDefinitions in this order.
     */
    private final static DataPropertyDefinition[] propertyDefinitions = {
             nameProperty,
             lengthProperty,
             isDirectoryProperty,
             pathProperty
    };

    private String name;
    private long length;
    private boolean directory;
    private String path;

    public FileDescription(String name, long length, boolean directory, String path) {
        this.name = name;
        this.length = length;
        this.directory = directory;
        this.path = path;
    }

    /**
     * Fields keep their Java defaults (null, 0, false) until the initializer calls
     * setPropertyValue for each property it carries.
     */
    public FileDescription(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list object is built on each call, but every one wraps the same static array.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (propertyDefinition == nameProperty) {
            setter.setString(this.name);
        }
        else if (propertyDefinition == lengthProperty) {
            setter.setLong(this.length);
        }
        else if (propertyDefinition == isDirectoryProperty) {
            setter.setBoolean(this.directory);
        }
        else if (propertyDefinition == pathProperty) {
            setter.setString(this.path);
        }
        else {
            // Any definition that is not one of the four static instances ends here, including a
            // null one, because every reference comparison above fails.
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == nameProperty) {
            this.name = getter.getString();
        } else if (propertyDefinition == lengthProperty) {
            this.length = getter.getLong();
        } else if (propertyDefinition == isDirectoryProperty) {
            this.directory = getter.getBoolean();
        } else if (propertyDefinition == pathProperty) {
            this.path = getter.getString();
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    public final String getName() {
        return this.name;
    }

    public final long getLength() {
        return this.length;
    }

    public final boolean isDirectory() {
        return this.directory;
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * Returns null when the path names no existing directory. ListFiles decides the order of the
     * entries and which files are kept.
     */
    public static FileDescription[] listFiles(String path, ResourceDriverInfo[] resourceDriverInfoList) {
        return ListFiles.listEntries(path, resourceDriverInfoList);
    }

}

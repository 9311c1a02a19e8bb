package com.torvibex.app.ext.catalog.generic.server;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Content.
 */
public final class ContentGenericResourceObject implements I_DataObject {

    /**
     * Resource data.
     */
    private ProjectDeclaration declaration;
    /**
     * Directory name in the content directory
     */
    private String internDirName;
    /**
     * Layer color.
     */
    private String color;

    /**
     * True if the resource is available.
     */
    private boolean available;

    /**
     * True if the resource is archive.
     */
    private boolean archive;

    /**
     * Properties of the resource.
     */
    private Properties properties;

    /**
     * Bounds of the resource in the resource CRS.
     */
    private CRSSpatialObject bounds;

    /**
     * List of files associated to this resource.
     */
    private ArrayList<String> associatedFiles;

    /** @see I_DataObject */
    static private final DataPropertyDefinition declarationProperty = new DataPropertyDefinition(
            "Declaration",
            "de",
            ProjectDeclaration.class.getName(),
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition internDirNameProperty = new DataPropertyDefinition(
            "InternDirName",
            "rd",
            "9",
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition colorProperty = new DataPropertyDefinition(
            "Color",
            "co",
            "9",
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition availableProperty = new DataPropertyDefinition(
            "Available",
            "av",
            "1",
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition archiveProperty = new DataPropertyDefinition(
            "Archive",
            "ar",
            "1",
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition propertiesProperty = new DataPropertyDefinition(
            "Properties",
            "pr",
            PropertiesDataObject.class.getCanonicalName(),
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition boundsProperty= new DataPropertyDefinition(
            "Bounds",
            "bo",
            CRSSpatialObject.class.getCanonicalName(),
            false);
    /** @see I_DataObject */
    static private final DataPropertyDefinition associatedFilesProperty = new
            DataPropertyDefinition(
            "AssociatedFiles",
            "af",
            "9",
            true);

    /** @see I_DataObject */
    static private final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
            declarationProperty,
            internDirNameProperty,
            colorProperty,
            availableProperty,
            archiveProperty,
            propertiesProperty,
            boundsProperty,
            associatedFilesProperty
    };

    /**
     * Creates a resource.
     * @param declaration Resource data.
     * @param internDirName Directory name in the content directory.
     * @param color Layer color.
     */
    public ContentGenericResourceObject(
            ProjectDeclaration declaration,
            String internDirName,
            String color)
    {
        // None of the arguments is checked, and a null declaration makes getName and
        // getResourceFile throw.
        this.declaration = declaration;
        this.internDirName = internDirName;
        this.color = color;

        // Only the declaration, directory name and color come from the caller. The resource starts
        // unavailable, not an archive, and without properties, bounds or associated files.
        available = false;
        archive = false;
        properties = null;
        bounds = null;
        associatedFiles = null;

    }

    /** @see I_DataObject */
    public ContentGenericResourceObject(I_DataObjectInitializer initializer) throws Exception {
        // Initialize properties from the specified values.
        initializer.setPropertyValues(this);
    }

    /** @see I_DataObject */
    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list object is built on each call around the same static definitions array, whose
        // entries are the instances matched by identity in the getter and setter.
        return new DataPropertyDefinitionList(
                0,
                propertyDefinitions,
                null,
                null);
    }

    /** @see I_DataObject */
    @Override
    public final void getPropertyValue(
            DataPropertyDefinition property,
            I_PropertyValueSetter setter)
            throws PropertyNotFoundException
    {
        // Definitions are matched by identity against the static instances, and any other instance
        // raises PropertyNotFoundException. The properties value is always wrapped in a new
        // PropertiesDataObject, even when the field is null.
        if (property == declarationProperty)
            setter.setObject(declaration);
        else if (property == internDirNameProperty)
            setter.setString(internDirName);
        else if (property == colorProperty)
            setter.setString(color);
        else if (property == availableProperty)
            setter.setBoolean(available);
        else if (property == archiveProperty)
            setter.setBoolean(archive);
        else if (property == propertiesProperty)
            setter.setObject(new PropertiesDataObject(properties));
        else if (property == boundsProperty)
            setter.setObject(bounds);
        else if (property == associatedFilesProperty){
            // A missing list is written as an empty array, so the written value does not tell a
            // null list from an empty one.
            if(associatedFiles == null){
                setter.setStrings(new String[0]);
            }
            else {
                setter.setStrings(associatedFiles.toArray(new String[0]));
            }
        }
        else
            throw new PropertyNotFoundException(property);
    }

    /** @see I_DataObject */
    @Override
    public final void setPropertyValue(
            DataPropertyDefinition property,
            I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Casting a null object is allowed, so a missing declaration leaves the field null, and
        // getName and getResourceFile then fail.
        if (property == declarationProperty)
            declaration = (ProjectDeclaration)getter.getObject();
        else if (property == internDirNameProperty)
            internDirName = getter.getString();
        else if (property == colorProperty)
            color= getter.getString();
        else if (property == availableProperty)
            available = getter.getBoolean();
        else if (property == archiveProperty)
            archive = getter.getBoolean();
        else if (property == propertiesProperty){
            I_DataObject dataObject;
            // A null object clears the properties. Any other object must be a
            // PropertiesDataObject, or the cast throws ClassCastException.
            if((dataObject = getter.getObject()) != null){
                properties = ((PropertiesDataObject)dataObject).getProperties();
            }
            else{
                properties = null;
            }
        }
        else if (property == boundsProperty){
            I_DataObject dataObject;
            // A null object clears the bounds. A non-null object that is not a CRSSpatialObject
            // makes the cast throw ClassCastException.
            if((dataObject = getter.getObject()) != null){
                bounds = (CRSSpatialObject)dataObject;
            }
            else{
                bounds = null;
            }
        }
        else if (property == associatedFilesProperty){
            // Replaces the whole list with the one read, and nothing is merged with earlier
            // entries.
            associatedFiles = getter.getStringList();
        }
        else
            throw new PropertyNotFoundException(property);
    }

    /**
     * Gets the resource data
     * @return ProjectDeclaration
     */
    public final ProjectDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Sets the resource data.
     * @param declaration Resource data.
     */
    public final void setDeclaration(ProjectDeclaration declaration) {
        this.declaration = declaration;
    }

    /**
     * Gets the resource name.
     * @return Resource name.
     */
    public final String getName() {
        // Requires a declaration. With none set, as after the initializer constructor when no
        // declaration value was given, this throws NullPointerException.
        return declaration.getName();
    }

    /**
     * Gets the resource file.
     * @return String.
     */
    public final String getResourceFile() {
        // Same precondition as getName: the declaration must not be null.
        return declaration.getProjectFile();
    }

    /**
     * Returns the directory name in the content directory.
     * @return name.
     */
    public final String getInternDirName() {
        return internDirName;
    }

    /**
     * Sets the directory name in the content directory.
     * @param internDirName Directory name.
     */
    @SuppressWarnings("unused")
    public final void setInternDirName(String internDirName) {
        this.internDirName = internDirName;
    }

    /**
     * Returns the resource color.
     * @return Color.
     */
    public final String getColor() {
        return color;
    }

    /**
     * Sets the resource color.
     * @param color Color.
     */
    @SuppressWarnings("unused")
    public final void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns whether the resource is available.
     * @return True if the resource is available.
     */
    public final boolean isAvailable() {
        return available;
    }

    /**
     * Sets whether the resource is available.
     * @param available True if the resource is available.
     */
    public final void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Returns whether the resource is archive.
     * @return True if the resource is archive.
     */
    @SuppressWarnings("unused")
    public final boolean isArchive() {
        return archive;
    }

    /**
     * Sets whether the resource is archive.
     * @param archive True if the resource is archive.
     */
    public final void setArchive(boolean archive) {
        this.archive = archive;
    }

    /**
     * Returns a property of the content contents.
     * @param key Property key.
     * @return Property.
     */
    public final String getProperty(String key) {
        // With no properties set, every key gives null, the same result as a key missing from the
        // properties.
        if(properties == null){
            return null;
        }

        return properties.getProperty(key);
    }

    /**
     * Sets the properties of this content contents.
     * @param properties Properties.
     */
    public final void setProperties(Properties properties) {
        // Stores the given object itself, so later changes made by the caller show up here and in
        // the written value.
        this.properties = properties;
    }

    /**
     * Returns the properties of this content contents.
     * @return Properties.
     */
    public final Properties getProperties() {
        // Returns the stored object itself, so changes to it alter this resource.
        return properties;
    }

    /**
     * Returns the bounds of the resource as a rectangle with the CRS.
     * @return Bounds of the resource as a rectangle with the CRS.
     */
    public final CRSSpatialObject getBounds() {
        return bounds;
    }

    /**
     * Sets the bounds of the resource as a rectangle with the CRS.
     * @param bounds Bounds of the resource as a rectangle with the CRS.
     */
    @SuppressWarnings("unused")
    public final void setBounds(CRSSpatialObject bounds) {
        this.bounds = bounds;
    }

    /**
     * Returns the list of files associated to this resource.
     * @return List of files.
     */
    @SuppressWarnings("unused")
    public final ArrayList<String> getAssociatedFiles() {
        // Returns the stored list itself, which may be null, and changes to it alter this
        // resource.
        return associatedFiles;
    }

    /**
     * Sets the list of files associated to this resource.
     * @param associatedFiles List of files.
     */
    public final void setAssociatedFiles(ArrayList<String> associatedFiles) {
        // Stores the given list itself. Null is accepted and is written as an empty array.
        this.associatedFiles = associatedFiles;
    }
}

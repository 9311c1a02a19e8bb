package com.torvibex.app.ext.catalog2.resources.server;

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

public final class ContentResourceObject implements I_DataObject {

    /**
     * Properties
     */
    private static final DataPropertyDefinition declarationProperty = new DataPropertyDefinition("Declaration", "de", ProjectDeclaration.class.getName(), false);
    /**
     * Each definition's short name, e.g. "rd", is its key in the property exchange. These keys and
     * the order of the array below belong to the exchanged form.
     */
    private static final DataPropertyDefinition resourceDirNameProperty = new DataPropertyDefinition("ResourceDirName", "rd", "9", false);
    private static final DataPropertyDefinition colorProperty = new DataPropertyDefinition("Color", "co", "9", false);
    private static final DataPropertyDefinition availableProperty = new DataPropertyDefinition("Available", "av", "1", false);
    private static final DataPropertyDefinition archiveProperty = new DataPropertyDefinition("Archive", "ar", "1", false);
    private static final DataPropertyDefinition propertiesProperty = new DataPropertyDefinition("Properties", "pr", PropertiesDataObject.class.getCanonicalName(), false);
    private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds", "bo", CRSSpatialObject.class.getCanonicalName(), false);
    private static final DataPropertyDefinition associatedFilesProperty = new DataPropertyDefinition("AssociatedFiles", "af", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions
            = new DataPropertyDefinition[]{declarationProperty, resourceDirNameProperty, colorProperty, availableProperty, archiveProperty, propertiesProperty, boundsProperty, associatedFilesProperty};

    /**
     * The associated project declaration
     */
    private ProjectDeclaration declaration;
    
    /**
     * The name of the resources directory which refer to this content
     */
    private String resourceDirName;
    
    /**
     * The color which refer to this content
     */
    private String color;

    /**
     * Is the resource with this content available
     */
    private boolean available;

    /**
     * Is an archive exists with this content
     */
    private boolean archive;

    /**
     * The properties associated to the resource
     */
    private Properties properties;

    /**
     * The Bounding of the resource with this content
     */
    private CRSSpatialObject bounds;

    /**
     * The associated files to the ressource
     */
    private ArrayList<String> associatedFiles;

    /**
     * Availability and archive start false. Properties, bounds and associated files stay null
     * until they are set.
     */
    public ContentResourceObject(ProjectDeclaration declaration, String resourceDirName, String color) {
        this.declaration = declaration;
        this.resourceDirName = resourceDirName;
        this.color = color;
        this.available = false;
        this.archive = false;
        this.properties = null;
        this.bounds = null;
        this.associatedFiles = null;
    }
    
    /**
     * Only the fields whose properties the initializer supplies are set. Any other field keeps its
     * Java default, e.g. declaration stays null.
     */
    public ContentResourceObject(I_DataObjectInitializer ini) throws Exception {
        ini.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter pvs) throws PropertyNotFoundException {
        // Definitions are compared by identity. Any other definition object, even one with the
        // same name, throws PropertyNotFoundException.
        if (dpd == declarationProperty) {
            pvs.setObject(declaration);
        } else if (dpd == resourceDirNameProperty) {
            pvs.setString(resourceDirName);
        } else if (dpd == colorProperty) {
            pvs.setString(color);
        } else if (dpd == availableProperty) {
            pvs.setBoolean(available);
        } else if (dpd == archiveProperty) {
            pvs.setBoolean(archive);
        } else if (dpd == propertiesProperty) {
            // Always wraps, even a null Properties, so the value written here is never a null
            // object.
            pvs.setObject(new PropertiesDataObject(properties));
        } else if (dpd == boundsProperty) {
            pvs.setObject(bounds);
        } else if (dpd == associatedFilesProperty) {
            // A null file list is written as an empty array, so the setter never receives null for
            // this property.
            if(associatedFiles==null){
                pvs.setStrings(new String[0]);
            }
            else{
                pvs.setStrings(associatedFiles.toArray(new String[0]));
            }
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter pvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (dpd == declarationProperty) {
            // Throws ClassCastException if the value is not a ProjectDeclaration.
            declaration = (ProjectDeclaration) pvg.getObject();
        } else if (dpd == resourceDirNameProperty) {
            resourceDirName = pvg.getString();
        } else if (dpd == colorProperty) {
            color = pvg.getString();
        } else if (dpd == availableProperty) {
            available = pvg.getBoolean();
        } else if (dpd == archiveProperty) {
            archive = pvg.getBoolean();
        } else if (dpd == propertiesProperty) {
            I_DataObject propertiesDObj = pvg.getObject();
            // A null value clears the properties rather than keeping the previous ones. The same
            // holds for bounds below.
            if (propertiesDObj != null)
                this.properties = ((PropertiesDataObject) propertiesDObj).getProperties();
            else
                this.properties = null;
        } else if (dpd == boundsProperty) {
            I_DataObject crsDObj = pvg.getObject();
            if(crsDObj!=null)
                this.bounds = (CRSSpatialObject) crsDObj;
            else
                this.bounds = null;
        } else if (dpd == associatedFilesProperty) {
            associatedFiles = pvg.getStringList();
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    /**
     * Get the associated project declaration
     *
     * @return
     */
    public final ProjectDeclaration getDeclaration() {
        return this.declaration;
    }

    public final void setDeclaration(ProjectDeclaration declaration) {
        this.declaration = declaration;
    }

    /**
     * Get the associated project name
     *
     * @return
     */
    public final String getName() {
        // Throws NullPointerException when no declaration is set, as can happen after an
        // initializer that omitted it. The same holds for getResourceFile.
        return declaration.getName();
    }

    /**
     * Get the associated '.project' file to the associated resource's content
     *
     * @return
     */
    public final String getResourceFile() {
        return declaration.getProjectFile();
    }

    /**
     * Get the directory's name used in the resources table
     * @return 
     */
    public final String getResourceDirName() {
        return resourceDirName;
    }

    /**
     * Set the directory's name in the resources table
     */
    public final void setResourceDirName(String name){
        this.resourceDirName = name;
    }
    
    /**
     * Get the color which refer to the resource
     * @return 
     */
    public final String getColor() {
        return color;
    }
    
    /**
     * Set the color in the resources table
     */
    public final void setColor(String color){
        this.color = color;
    }
    
    /**
     * Is the resource available
     *
     * @return
     */
    public final boolean isAvailable() {
        return available;
    }

    /**
     * Set the availability of the resource
     *
     * @param available
     */
    public final void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Does an archive exists
     *
     * @return
     */
    public final boolean isArchive() {
        return archive;
    }

    /**
     * Set the availability of an archive
     *
     * @param archive
     */
    public final void setArchive(boolean archive) {
        this.archive = archive;
    }

    /**
     * Get a property with key
     *
     * @param key
     * @return
     */
    public final String getProperty(String key) {
        // With no properties, every key reads as null, the same result as a missing key.
        if(properties==null)
            return null;
        return this.properties.getProperty(key);
    }

    /**
     * Set the data document properties
     *
     * @param properties
     */
    public final void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Get the data document properties
     *
     * @return
     */
    public final Properties getProperties() {
        // Returns the held Properties itself, so changes made by the caller reach this object.
        return this.properties;
    }

    /**
     * Get the associated bounds of the resource
     *
     * @return
     */
    public final CRSSpatialObject getBounds() {
        return this.bounds;
    }

    /**
     * Set the associated bounds to the resource
     *
     * @param bounds
     */
    public final void setBounds(CRSSpatialObject bounds) {
        this.bounds = bounds;
    }

    /**
     * Get all associated files to the resources
     *
     * @return
     */
    public final ArrayList<String> getAssociatedFiles() {
        // May be null when no files were ever set. Returns the held list, not a copy.
        return associatedFiles;
    }

    /**
     * Set associated files to the resource
     *
     * @param associatedFiles
     */
    public final void setAssociatedFiles(ArrayList<String> associatedFiles) {
        this.associatedFiles = associatedFiles;
    }
}

/*
 * Holds the settings of one content asset resource (a project declaration, an intern directory
 * name, a colour, available and archive flags, project names, a Properties set and bounds) and
 * exposes them through plain getters and setters and through the generic I_DataObject property
 * protocol. The static definitions describe each property, and getPropertyValue and
 * setPropertyValue map a definition to its field by reference identity, so callers must pass the
 * instances returned by getPropertyDefinitions. An object is built either directly from a
 * declaration, directory name and colour, or by handing itself to an initializer that fills its
 * fields through setPropertyValue.
 */
package com.torvibex.app.ext.catalog.asset.server;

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

import java.util.Properties;

public final class ContentAssetResourceObject implements I_DataObject {


    /**
     * Each definition pairs a long property name with a two-letter key. The instances themselves
     * are the lookup keys for the get and set methods below, so each must stay a single static
     * object.
     */
    private final static DataPropertyDefinition declarationDefinition =
        new DataPropertyDefinition("Declaration", "de", ProjectDeclaration.class.getName(), false);
    private final static DataPropertyDefinition internDirNameDefinition =
        new DataPropertyDefinition("InternDirName", "rd", "9", false);
    private final static DataPropertyDefinition colorDefinition =
        new DataPropertyDefinition("Color", "co", "9", false);
    private final static DataPropertyDefinition availableDefinition =
        new DataPropertyDefinition("Available", "av", "1", false);
    private final static DataPropertyDefinition archiveDefinition =
        new DataPropertyDefinition("Archive", "ar", "1", false);
    /**
     * The fourth constructor argument is true only here, on the one property read and written as a
     * string array.
     */
    private final static DataPropertyDefinition projectsDefinition =
        new DataPropertyDefinition("Projects", "pj", "9", true);
    private static final DataPropertyDefinition propertiesDefinition =
        new DataPropertyDefinition("Properties", "pr", PropertiesDataObject.class.getCanonicalName(), false);
     private static final DataPropertyDefinition boundsDefinition =
        new DataPropertyDefinition("Bounds", "bo", CRSSpatialObject.class.getCanonicalName(), false);
     
    /**
     * This array sets the order that getPropertyDefinitions reports. Every entry has a matching
     * branch in both getPropertyValue and setPropertyValue; a definition added here without those
     * branches makes both methods throw PropertyNotFoundException.
     */
    private final static DataPropertyDefinition[] propertyDefinitions = {
         declarationDefinition,
         internDirNameDefinition,
         colorDefinition,
         availableDefinition,
         archiveDefinition,
         projectsDefinition,
         propertiesDefinition,
         boundsDefinition
        };

    private ProjectDeclaration declaration;
    private String internDirName;
    private String color;
    private boolean available;
    private boolean archive;
    private String[] projects;
    private Properties properties;
    private CRSSpatialObject bounds;

    /**
     * Starts with both flags false and no projects, properties or bounds, so getProperty returns
     * null for any key until properties are set.
     */
    public ContentAssetResourceObject(ProjectDeclaration declaration, String internDirName, String color) {
        this.declaration = declaration;
        this.internDirName = internDirName;
        this.color = color;
        this.available = false;
        this.archive = false;
        this.projects = null;
        this.properties = null;
        this.bounds = null;
    }

    /**
     * Leaves all filling to the initializer, which calls back into setPropertyValue. Fields it
     * never sets keep the Java defaults of null and false, and any failure in the initializer
     * propagates as Exception.
     */
    public ContentAssetResourceObject(I_DataObjectInitializer dataObjectInitializer) throws Exception {
        dataObjectInitializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a new list on each call over the shared static array.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    /**
     * Pushes the field that matches the definition into the setter. It compares with == rather
     * than equals, so an equal but distinct definition object falls through to
     * PropertyNotFoundException. The Properties field is wrapped in a fresh PropertiesDataObject
     * on each call, including when it is null.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
        if (dataPropertyDefinition == declarationDefinition) {
            propertyValueSetter.setObject(declaration);
        } else if (dataPropertyDefinition == internDirNameDefinition) {
            propertyValueSetter.setString(internDirName);
        } else if (dataPropertyDefinition == colorDefinition) {
            propertyValueSetter.setString(color);
        } else if (dataPropertyDefinition == availableDefinition) {
            propertyValueSetter.setBoolean(available);
        } else if (dataPropertyDefinition == archiveDefinition) {
            propertyValueSetter.setBoolean(archive);
        } else if (dataPropertyDefinition == projectsDefinition) {
            propertyValueSetter.setStrings(projects);
        } else if (dataPropertyDefinition == propertiesDefinition) {
            propertyValueSetter.setObject(new PropertiesDataObject(properties));
        } else if (dataPropertyDefinition == boundsDefinition) {
            propertyValueSetter.setObject(bounds);
        }else {
            throw new PropertyNotFoundException(dataPropertyDefinition);
        }
    }

    /**
     * Mirrors getPropertyValue: it reads the value for the matched definition from the getter and
     * stores it. Object values are cast, so a getter that returns another I_DataObject type for
     * declaration, properties or bounds causes a ClassCastException.
     */
    @Override
    public void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (dataPropertyDefinition == declarationDefinition) {
            declaration = (ProjectDeclaration) propertyValueGetter.getObject();
        } else if (dataPropertyDefinition == internDirNameDefinition) {
            internDirName = propertyValueGetter.getString();
        } else if (dataPropertyDefinition == colorDefinition) {
            color = propertyValueGetter.getString();
        } else if (dataPropertyDefinition == availableDefinition) {
            available = propertyValueGetter.getBoolean();
        } else if (dataPropertyDefinition == archiveDefinition) {
            archive = propertyValueGetter.getBoolean();
        } else if (dataPropertyDefinition == projectsDefinition) {
            projects = propertyValueGetter.getStrings();
        } else if (dataPropertyDefinition == propertiesDefinition) {
            // A null object clears the properties; otherwise only the wrapped Properties are kept,
            // not the wrapper.
            I_DataObject data = propertyValueGetter.getObject();
            if (data != null) {
                properties = ((PropertiesDataObject) data).getProperties();
            } else {
                properties = null;
            }
        } else if (dataPropertyDefinition == boundsDefinition) {
            I_DataObject data = propertyValueGetter.getObject();
            if (data != null) {
                bounds = (CRSSpatialObject) data;
            } else {
                bounds = null;
            }

        }
        else {
            throw new PropertyNotFoundException(dataPropertyDefinition);
        }
    }

    public ProjectDeclaration getDeclaration() {
        return declaration;
    }

    public void setDeclaration(ProjectDeclaration declaration) {
        this.declaration = declaration;
    }

    /**
     * Reads through the declaration, so it needs a non-null declaration. The same holds for
     * getResourceFile.
     */
    public String getName() {
        return declaration.getName();
    }

    public String getResourceFile() {
        return declaration.getProjectFile();
    }

    public String getInternDirName() {
        return internDirName;
    }

    public void setInternDirName(String internDirName) {
        this.internDirName = internDirName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
    
    public boolean isArchive() {
        return archive;
    }
    
    public void setArchive(boolean close) {
        this.archive = close;
    }
    
    /**
     * Returns the stored array itself, so a caller's changes to its elements show in this object.
     */
    public String[] getProjects() {
        return projects;
    }
    
    public void setProjects(String[] projects) {
        this.projects = projects;
    }
    
    /**
     * Returns null both when no Properties are set and when the key is absent, so a caller cannot
     * tell the two cases apart.
     */
    public String getProperty(String key){
        if (properties == null) return null;
        return properties.getProperty(key);
    }
    public void setProperties(Properties properties){
        this.properties = properties;
    }
    
    public Properties getProperties(){
        return this.properties;
    }
    
    public CRSSpatialObject getBounds(){
        return this.bounds;
    }
    
     public void setBounds(CRSSpatialObject bounds){
        this.bounds = bounds;
    }
    
}

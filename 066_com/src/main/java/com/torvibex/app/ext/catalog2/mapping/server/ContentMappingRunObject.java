/*
 * Describes one content mapping run: its project declaration, a color string, available and
 * archive flags, spatial bounds and area, an object trajectory list, a metadata configuration list
 * and a log object. These nine values are exposed to the data-object framework as properties, read
 * and written by getPropertyValue and setPropertyValue. Both methods pick a field by comparing the
 * given definition by reference with the static definitions. Typed getters and setters serve Java
 * callers, and the metadata helpers return a default value or null instead of failing when no
 * metadata list is attached.
 */
package com.torvibex.app.ext.catalog2.mapping.server;

import com.torvibex.app.ext.catalog2.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.metadata.CloudObject;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.RelevantObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class ContentMappingRunObject implements I_DataObject {


    /**
     * All nine definitions are flagged false and exchanged one value at a time through setObject,
     * setString or setBoolean, unlike the array-based run list in ContentMappingRunGroupObject.
     */
    private final static DataPropertyDefinition declarationProperty = new DataPropertyDefinition(
            "Declaration",
            "de",
            ProjectDeclaration.class.getName(),
            false
    );

    private final static DataPropertyDefinition colorProperty = new DataPropertyDefinition(
            "Color",
            "co",
            "9",
            false
    );

    private final static DataPropertyDefinition availableProperty = new DataPropertyDefinition(
            "Available",
            "av",
            "1",
            false
    );

    private final static DataPropertyDefinition archiveProperty = new DataPropertyDefinition(
            "Archive",
            "ar",
            "1",
            false
    );

    private final static DataPropertyDefinition boundsEnvelopeProperty = new DataPropertyDefinition(
            "Envelope",
            "en",
            CRSSpatialBounds.class.getCanonicalName(),
            false
    );

    private final static DataPropertyDefinition areaEnvelopeProperty = new DataPropertyDefinition(
            "EnvelopeArea",
            "ea",
            CRSSpatialObject.class.getCanonicalName(),
            false
    );

    private final static DataPropertyDefinition objectTrajectoryListProperty = new DataPropertyDefinition(
            "ObjectTrajectoryList",
            "ot",
            ObjectTrajectoryList.class.getCanonicalName(),
            false
    );

    private final static DataPropertyDefinition metaDataProperty = new DataPropertyDefinition(
            "MetaData",
            "me",
            MetaDataConfigurationList.class.getCanonicalName(),
            false
    );

    private final static DataPropertyDefinition logProperty = new DataPropertyDefinition(
            "Log",
            "lo",
            LogObject.class.getCanonicalName(),
            false
    );

    /**
     * The order of this array is the order in which the definitions are handed to
     * DataPropertyDefinitionList.
     */
    private final static DataPropertyDefinition[] properties = new DataPropertyDefinition[]{
            declarationProperty, colorProperty, availableProperty, archiveProperty, boundsEnvelopeProperty, areaEnvelopeProperty, objectTrajectoryListProperty, metaDataProperty, logProperty
    };

    private ProjectDeclaration declaration;
    private String color;
    private boolean available;
    private boolean archive;
    private CRSSpatialBounds boundsEnvelope;
    private CRSSpatialObject areaEnvelope;
    private ObjectTrajectoryList objectTrajectoryList;
    private MetaDataConfigurationList metaDataConfigurationList;
    private LogObject logObject;

    /**
     * Only the declaration and color come from the caller; the flags start false and every
     * spatial, trajectory, metadata and log field starts null, so the metadata helpers return
     * their fallbacks until a list is set.
     */
    public ContentMappingRunObject(ProjectDeclaration declaration, String color) {
        this.declaration = declaration;
        this.color = color;
        this.available = false;
        this.archive = false;
        this.boundsEnvelope = null;
        this.areaEnvelope = null;
        this.objectTrajectoryList = null;
        this.metaDataConfigurationList = null;
        this.logObject = null;
    }

    /**
     * Sets nothing itself, so every field keeps its Java default until the initializer assigns it.
     */
    public ContentMappingRunObject(final I_DataObjectInitializer in) throws Exception {
        in.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, properties, null, null);
    }

    @Override
    public final void getPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueSetter out) throws PropertyNotFoundException {
        // Null fields are passed out as they are, without substitution.
        if (propertyDefinition == declarationProperty) {
            out.setObject(declaration);
        } else if (propertyDefinition == colorProperty) {
            out.setString(color);
        } else if (propertyDefinition == availableProperty) {
            out.setBoolean(available);
        } else if (propertyDefinition == archiveProperty) {
            out.setBoolean(archive);
        } else if (propertyDefinition == boundsEnvelopeProperty) {
            out.setObject(boundsEnvelope);
        } else if (propertyDefinition == areaEnvelopeProperty) {
            out.setObject(areaEnvelope);
        } else if (propertyDefinition == objectTrajectoryListProperty) {
            out.setObject(objectTrajectoryList);
        } else if (propertyDefinition == metaDataProperty) {
            out.setObject(metaDataConfigurationList);
        } else if(propertyDefinition == logProperty) {
            out.setObject(logObject);
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueGetter in) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationProperty) {
            // Each cast in this method throws ClassCastException if the initializer supplies an
            // object of another type, while a null value simply leaves the field null.
            declaration = (ProjectDeclaration) in.getObject();
        } else if (propertyDefinition == colorProperty) {
            color = in.getString();
        } else if (propertyDefinition == availableProperty) {
            available = in.getBoolean();
        } else if (propertyDefinition == archiveProperty) {
            archive = in.getBoolean();
        } else if (propertyDefinition == boundsEnvelopeProperty) {
            this.boundsEnvelope = (CRSSpatialBounds) in.getObject();
        } else if (propertyDefinition == areaEnvelopeProperty) {
            // Reads the value once; a null result clears the area, otherwise it is cast, so an
            // object that is not a CRSSpatialObject throws ClassCastException.
            I_DataObject object;
            if((object = in.getObject()) == null){
                this.areaEnvelope = null;
            }else{
                this.areaEnvelope = (CRSSpatialObject) object;
            }
        } else if (propertyDefinition == objectTrajectoryListProperty) {
            this.objectTrajectoryList = (ObjectTrajectoryList) in.getObject();
        } else if (propertyDefinition == metaDataProperty) {
            this.metaDataConfigurationList = (MetaDataConfigurationList) in.getObject();
        } else if (propertyDefinition == logProperty) {
            this.logObject = (LogObject) in.getObject();
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    public final ProjectDeclaration getDeclaration() {
        return this.declaration;
    }

    public final void setDeclaration(final ProjectDeclaration declaration) {
        this.declaration = declaration;
    }

    /**
     * Delegates to the declaration, so this method and getProjectFile throw NullPointerException
     * when no declaration is set.
     */
    public final String getName(){
        return this.declaration.getName();
    }

    public final String getProjectFile() {
        return this.declaration.getProjectFile();
    }

    public final String getColor() {
        return this.color;
    }

    public final void setColor(final String color) {
        this.color = color;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final void setAvailable(final boolean available) {
        this.available = available;
    }

    public final boolean isArchive() {
        return this.archive;
    }

    public final void setArchive(final boolean archive) {
        this.archive = archive;
    }

    /**
     * Returns the stored reference itself, so changes made through the returned bounds affect this
     * run.
     */
    public final CRSSpatialBounds getBoundsEnvelope(){
        return this.boundsEnvelope;
    }

    public final void setBoundsEnvelope(final CRSSpatialBounds boundsEnvelope){
        this.boundsEnvelope = boundsEnvelope;
    }

    public final CRSSpatialObject getAreaEnvelope(){
        return this.areaEnvelope;
    }

    /**
     * Accepts null, which getPropertyValue then reports as a null object.
     */
    public final void setAreaEnvelope(final CRSSpatialObject areaEnvelope){
        this.areaEnvelope = areaEnvelope;
    }

    /**
     * Returns the stored trajectory list reference, which is null until the setter or the
     * initializer assigns one.
     */
    public final ObjectTrajectoryList getObjectTrajectoryList(){
        return this.objectTrajectoryList;
    }

    public final void setObjectTrajectoryList(final ObjectTrajectoryList objectTrajectoryList){
        this.objectTrajectoryList = objectTrajectoryList;
    }

    public final MetaDataConfigurationList getMetaDataConfigurationList(){
        return this.metaDataConfigurationList;
    }

    /**
     * Setting null here makes getMetaData fall back to its default and the four metadata object
     * getters return null.
     */
    public final void setMetaDataConfigurationList(final MetaDataConfigurationList metaDataConfigurationList){
        this.metaDataConfigurationList = metaDataConfigurationList;
    }

    /**
     * Returns defaultValue in three cases: no metadata list, no configuration found for name, or a
     * value that is null or only whitespace. Otherwise the stored value comes back untrimmed, so "
     * x " is returned as " x " while "   " yields defaultValue.
     */
    public final String getMetaData(final String name, final String defaultValue){
        if(metaDataConfigurationList == null)
            return defaultValue;
        MetaDataConfiguration metaDataConfiguration;
        if((metaDataConfiguration = metaDataConfigurationList.findMetaDataConfiguration(name)) == null){
            return defaultValue;
        }else{
            String content = metaDataConfiguration.getValue();
            // trim() strips every leading and trailing character up to and including space, so a
            // value of only tabs also counts as blank.
            if(content == null || content.trim().length() == 0){
                return defaultValue;
            }else{
                return content;
            }
        }
    }

    /**
     * Returns null when no metadata list is attached, else whatever the list reports;
     * getCloudObject, getImageObject and getRelevantObject follow the same pattern.
     */
    public final InfoObject getInfoObject(){
        if(metaDataConfigurationList == null)
            return null;
        return metaDataConfigurationList.getInfoObject();
    }

    public final CloudObject getCloudObject(){
        if(metaDataConfigurationList == null)
            return null;
        return metaDataConfigurationList.getCloudObject();
    }

    public final ImageObject getImageObject(){
        if(metaDataConfigurationList == null)
            return null;
        return metaDataConfigurationList.getImageObject();
    }

    public final RelevantObject getRelevantObject(){
        if(metaDataConfigurationList == null)
            return null;
        return metaDataConfigurationList.getRelevantObject();
    }

    /**
     * The log object is held apart from the metadata list and stays null unless the setter or the
     * initializer assigns one.
     */
    public final LogObject getLogObject() {
        return logObject;
    }

    public final void setLogObject(LogObject logObject) {
        this.logObject = logObject;
    }

}

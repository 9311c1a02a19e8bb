package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * The metadata of a mapping resource, as stored in its metadata file: the metadata entries (one
 * for each type of MetaDataTypes) and the info, image, cloud and relevant-files objects.
 */
public final class MetaDataConfigurationList implements I_DataObject {

    private static final DataPropertyDefinition configurationsDefinition = new DataPropertyDefinition("metadata", "m", MetaDataConfiguration.class.getName(), true);
    private static final DataPropertyDefinition infoDefinition = new DataPropertyDefinition("info", "i", InfoObject.class.getName(), false);
    private static final DataPropertyDefinition imageDefinition = new DataPropertyDefinition("image", "g", ImageObject.class.getName(), false);
    private static final DataPropertyDefinition cloudDefinition = new DataPropertyDefinition("cloud", "c", CloudObject.class.getName(), false);
    private static final DataPropertyDefinition relevantDefinition = new DataPropertyDefinition("relevant", "r", RelevantObject.class.getName(), false);
    private static final DataPropertyDefinition[] definitions = {
            configurationsDefinition, infoDefinition, imageDefinition, cloudDefinition, relevantDefinition };

    /** The metadata entries. */
    private final ArrayList<MetaDataConfiguration> configurations = new ArrayList<MetaDataConfiguration>();
    /** The summary of the resource. */
    public InfoObject infoObject = new InfoObject();
    /** The image availability of the resource. */
    private ImageObject imageObject = new ImageObject();
    /** The result of the cloud upload check. */
    private CloudObject cloudObject = new CloudObject();
    /** The relevant files of the resource. */
    private RelevantObject relevantObject = new RelevantObject();

    /**
     * Creates a list with an empty entry for each metadata type and empty objects.
     */
    public MetaDataConfigurationList() {
        checkMetaDataConfigurationList(this);
    }

    /**
     * Creates the list from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public MetaDataConfigurationList(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == configurationsDefinition) {
            valueSetter.setObjects(configurations.toArray());
        }
        else if (definition == infoDefinition) {
            valueSetter.setObject(infoObject);
        }
        else if (definition == imageDefinition) {
            valueSetter.setObject(imageObject);
        }
        else if (definition == cloudDefinition) {
            valueSetter.setObject(cloudObject);
        }
        else if (definition == relevantDefinition) {
            valueSetter.setObject(relevantObject);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == configurationsDefinition) {
            configurations.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    configurations.add((MetaDataConfiguration) value);
                }
            }
        }
        else if (definition == infoDefinition) {
            infoObject = (InfoObject) valueGetter.getObject();
        }
        else if (definition == imageDefinition) {
            imageObject = (ImageObject) valueGetter.getObject();
        }
        else if (definition == cloudDefinition) {
            cloudObject = (CloudObject) valueGetter.getObject();
        }
        else if (definition == relevantDefinition) {
            relevantObject = (RelevantObject) valueGetter.getObject();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Complete a list as read from a file: an entry is added for each metadata type it lacks and
     * a missing object is replaced by an empty one.
     * @param list the list
     */
    public static void checkMetaDataConfigurationList(MetaDataConfigurationList list) {
        if (list == null) {
            return;
        }
        for (String type : MetaDataTypes.METADATA_TYPE_LIST) {
            if (list.findMetaDataConfiguration(type) == null) {
                list.configurations.add(new MetaDataConfiguration(type, ""));
            }
        }
        if (list.infoObject == null) {
            list.infoObject = new InfoObject();
        }
        if (list.imageObject == null) {
            list.imageObject = new ImageObject();
        }
        if (list.cloudObject == null) {
            list.cloudObject = new CloudObject();
        }
        if (list.relevantObject == null) {
            list.relevantObject = new RelevantObject();
        }
    }

    /**
     * Find the entry of a metadata type.
     * @param name the metadata type
     * @return the entry, or null when the list has none
     */
    public MetaDataConfiguration findMetaDataConfiguration(String name) {
        for (MetaDataConfiguration configuration : configurations) {
            if (configuration.getName() != null && configuration.getName().equals(name)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Get the metadata entries.
     * @return the entries, in the order stored
     */
    public MetaDataConfiguration[] getMetaDataConfigurations() {
        return configurations.toArray(new MetaDataConfiguration[0]);
    }

    /**
     * Get the summary of the resource.
     * @return the info object
     */
    public InfoObject getInfoObject() {
        return infoObject;
    }

    /**
     * Set the summary of the resource.
     * @param infoObject the info object
     */
    public void setInfoObject(InfoObject infoObject) {
        this.infoObject = infoObject;
    }

    /**
     * Get the image availability of the resource.
     * @return the image object
     */
    public ImageObject getImageObject() {
        return imageObject;
    }

    /**
     * Set the image availability of the resource.
     * @param imageObject the image object
     */
    public void setImageObject(ImageObject imageObject) {
        this.imageObject = imageObject;
    }

    /**
     * Get the result of the cloud upload check.
     * @return the cloud object
     */
    public CloudObject getCloudObject() {
        return cloudObject;
    }

    /**
     * Set the result of the cloud upload check.
     * @param cloudObject the cloud object
     */
    public void setCloudObject(CloudObject cloudObject) {
        this.cloudObject = cloudObject;
    }

    /**
     * Get the relevant files of the resource.
     * @return the relevant object
     */
    public RelevantObject getRelevantObject() {
        return relevantObject;
    }

    /**
     * Set the relevant files of the resource.
     * @param relevantObject the relevant object
     */
    public void setRelevantObject(RelevantObject relevantObject) {
        this.relevantObject = relevantObject;
    }
}

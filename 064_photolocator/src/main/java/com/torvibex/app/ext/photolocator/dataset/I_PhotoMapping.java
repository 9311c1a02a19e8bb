package com.torvibex.app.ext.photolocator.dataset;

import com.torvibex.app.ext.photolocator.I_PhotoLocatorSettings;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.Arrays;
import java.util.List;

/**
 * How a photo is stored as an object of a dataset: which attributes the object has, the values and
 * the geometry written for a photo, and how a photo is read back from its object.
 */
public interface I_PhotoMapping {

    /**
     * @param settings The settings of the photo locator (project, custom location, templates).
     */
    public void setSettings(I_PhotoLocatorSettings settings);

    /**
     * @param dataSet The name of the dataset the photos are stored in (may change the attributes).
     */
    public void setDataSet(String dataSet);

    /**
     * @return The name of the dataset set, or null.
     */
    public String getDataSet();

    /**
     * @param memo The memo whose fields are stored as attributes too (null for none).
     */
    public void setMemo(TextMemo memo);

    /**
     * @return The memo, or null.
     */
    public TextMemo getMemo();

    /**
     * @return The attributes an object of a photo has.
     */
    public AttributeDefinition[] getAttributes();

    /**
     * @return The attributes an object of a photo has, as a list.
     */
    public default List<AttributeDefinition> getListAttributes() {
        return Arrays.asList(getAttributes());
    }

    /**
     * @param name An attribute name.
     * @return The attribute of the mapping of that name, or null.
     */
    public AttributeDefinition findAttribute(String name);

    /**
     * @return True when a model can hold photos: a point model with all the attributes.
     */
    public boolean isValid(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition);

    /**
     * @return The geometry of the object of a photo, or null when the photo has no location.
     */
    public SpatialObject getSpatialObject(I_DataSet dataSet, ModelDefinition modelDefinition, Photo photo);

    /**
     * Reads the location of a photo back from the geometry of its object.
     */
    public void setSpatialObject(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialObject spatialObject, Photo photo);

    /**
     * @return The attribute values of the object of a photo, in the order of the attribute set.
     */
    public Object[] getValues(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition, Photo photo);

    /**
     * Reads the state of a photo (object id, direction...) back from its object.
     */
    public void setValues(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject info, AttributeSetDefinition attributeSetDefinition, Photo photo);

    /**
     * Called once the object of a photo has been stored, to add what needs its object id.
     */
    public void postSetupObject(ObjectWrapper wrapper, AttributeSetDefinition attributeSetDefinition, Photo photo);

    /**
     * @param fallback The attribute set to use when the mapping names none.
     * @return The attribute set holding the attribute that identifies the photo of an object.
     */
    public short getUniqueObjectAttributeSet(short fallback);

    /**
     * @return The attribute that identifies the photo of an object.
     */
    public String getUniqueObjectAttribute();

    /**
     * @return The value of the identifying attribute for a photo.
     */
    public String getUniquePhotoValue(I_DataSet dataSet, I_PhotoLocatorSettings settings, Photo photo);
}

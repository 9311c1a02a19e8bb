package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * The objects of a model (or of a block of a model) with their model definition. The bounds are
 * computed from the objects when first asked and kept until they are cleared.
 */
public final class Model implements I_DataObject {
    private static final DataPropertyDefinition definitionProperty = new DataPropertyDefinition("ModelDefinition", "d",
            ModelDefinition.class.getName(), false);
    private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("Object", "o",
            SpatialInformationObject.class.getName(), true);
    private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds", "b",
            SpatialBounds.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {definitionProperty, objectProperty, boundsProperty};

    private ModelDefinition definition;
    private ObjectList objects;
    private SpatialBounds bounds;

    /**
     * @param definition the model definition
     * @param objects the objects, kept (not copied)
     * @param bounds the known bounds of the objects, or null to compute them when asked
     */
    public Model(ModelDefinition definition, ObjectList objects, SpatialBounds bounds) {
        if (definition == null)
            throw new IllegalArgumentException("Model : The model definition is null");
        if (objects == null)
            throw new IllegalArgumentException("Model : The object list is null");
        this.definition = definition;
        this.objects = objects;
        this.bounds = bounds;
    }

    /** @return an empty model of a definition */
    public static Model create(ModelDefinition definition) {
        return new Model(definition, InsertOrderObjectList.create(16), null);
    }

    /** Creates a model filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        Model model = new Model(new ModelDefinition(ModelDefinition.DEFAULT_MODEL_ID, ModelDefinition.DEFAULT_MODEL_NAME,
                CoordinateModel.CM_2D, 1, ModelDefinition.POINT), InsertOrderObjectList.create(16), null);
        return initializer.setPropertyValues(model);
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (property == definitionProperty)
            setter.setObject(definition);
        else if (property == objectProperty)
            setter.setObjects(objects.getObjects());
        else if (property == boundsProperty)
            setter.setObject(bounds);
        else
            throw new PropertyNotFoundException(property);
    }

    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (property == definitionProperty)
            definition = (ModelDefinition)getter.getObject();
        else if (property == objectProperty) {
            I_DataObject[] values = getter.getObjects();
            objects = new InsertOrderObjectList(values == null ? new ArrayList<SpatialInformationObject>()
                    : Types.getTypedList(values, new SpatialInformationObject[0]));
        } else if (property == boundsProperty)
            bounds = (SpatialBounds)getter.getObject();
        else
            throw new PropertyNotFoundException(property);
    }

    /** @return the model definition */
    public ModelDefinition getDefinition() {
        return definition;
    }

    /** @return the model id */
    public long getId() {
        return definition.getId();
    }

    /** @return the definitions of models */
    public static ModelDefinition[] getDefinitions(Model[] models) {
        ModelDefinition[] definitions = new ModelDefinition[models.length];
        for (int i = 0; i < models.length; i++)
            definitions[i] = models[i].getDefinition();
        return definitions;
    }

    // Objects

    /** @return the number of objects */
    public int getObjectCount() {
        return objects.getObjectCount();
    }

    /** @return the object at an index */
    public SpatialInformationObject getObject(int index) {
        return objects.getObject(index);
    }

    /** @return the objects as an array */
    public SpatialInformationObject[] getObjects() {
        return objects.getObjects();
    }

    /** @return the objects as a new list */
    public ArrayList<SpatialInformationObject> listObjects() {
        ArrayList<SpatialInformationObject> list = new ArrayList<SpatialInformationObject>(objects.getObjectCount());
        for (int i = 0; i < objects.getObjectCount(); i++)
            list.add(objects.getObject(i));
        return list;
    }

    /** @return the index of the object with an id, or -1 */
    public int findObjectIndex(long objectId) {
        return objects.indexOf(objectId);
    }

    /** @return the object with an id, or null */
    public SpatialInformationObject findObject(long objectId) {
        int index = objects.indexOf(objectId);
        return index < 0 ? null : objects.getObject(index);
    }

    /** @return the highest object id, 0 for an empty model */
    public long getMaxObjectId() {
        long max = 0;
        for (int i = 0; i < objects.getObjectCount(); i++)
            max = Math.max(max, objects.getObject(i).getObjectId());
        return max;
    }

    /**
     * Adds an object.
     * @param object the object
     * @param check true to check that its geometry type and coordinate model match the definition
     */
    public void addObject(SpatialInformationObject object, boolean check) {
        if (check) {
            String error = definition.checkObject(object);
            if (error != null)
                throw new IllegalArgumentException("Model : " + error + " for object " + object.getObjectId() + " of model " + getId());
        }
        objects.add(object);
        if (bounds != null)
            bounds.add(object.getSpatialObjectBounds());
    }

    /**
     * Adds a new object: as {@link #addObject}, then the one-time attribute functions of the
     * registered libraries (creation date, unique id...) fill in its attributes.
     */
    public void addNewObject(SpatialInformationObject object, boolean check) {
        addObject(object, check);
        try {
            AttributeFunctionManager.checkOneTimeFunctions(null, definition, this, object);
        } catch (Exception e) {
            Message.printError("Model", e, "Error while setting the one-time attributes of object " + object.getObjectId());
        }
    }

    /** @return true when the object (same instance) was found and removed */
    public boolean removeObject(SpatialInformationObject object) {
        for (int i = 0; i < objects.getObjectCount(); i++) {
            if (objects.getObject(i) == object) {
                removeObjectAt(i);
                return true;
            }
        }
        return false;
    }

    /** Removes the object at an index. */
    public void removeObjectAt(int index) {
        objects.remove(index);
        bounds = null;
    }

    /** Removes every object. */
    public void clearObjects() {
        objects.clear();
        bounds = null;
    }

    // Bounds

    /** @return a copy of the bounds of the objects, computed when not known */
    public SpatialBounds getBounds() {
        if (bounds == null) {
            SpatialBounds b = new SpatialBounds();
            for (int i = 0; i < objects.getObjectCount(); i++)
                b.add(objects.getObject(i).getSpatialObjectBounds());
            bounds = b;
        }
        return bounds.copy();
    }

    /** @return the known bounds, or null when they are not computed yet */
    public SpatialBounds peekBounds() {
        return bounds;
    }

    /** Sets the known bounds, kept (not copied). */
    public void setBounds(SpatialBounds bounds) {
        this.bounds = bounds;
    }

    /** Forgets the bounds, after objects were changed. */
    public void clearBounds() {
        bounds = null;
    }

    /** Transforms the geometry of every object in place. */
    public void transform(CoordinateTransform transform, boolean fix) {
        for (int i = 0; i < objects.getObjectCount(); i++)
            objects.getObject(i).transform(transform, fix);
        bounds = null;
    }

    // Queries

    /**
     * Selects the objects of the model passing the given restrictions (null ones are ignored).
     * @throws Exception when an object cannot be tested
     */
    public SpatialInformationObject[] filterObjects(DataSet dataSet, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        for (int i = 0; i < objects.getObjectCount(); i++) {
            SpatialInformationObject object = objects.getObject(i);
            if (RestrictedModel.accepts(dataSet, definition, object, objectIdRestriction, spatialRestriction, attributeRestriction))
                result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    /**
     * Selects the objects of every block of a model iterator passing the given restrictions.
     * The iterator is read to its end, not closed.
     * @throws Exception when a block cannot be read or an object tested
     */
    public static SpatialInformationObject[] filterModelObjects(DataSet dataSet, ModelIterator iterator, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        Model block;
        while ((block = iterator.nextBlock()) != null) {
            for (SpatialInformationObject object : block.filterObjects(dataSet, objectIdRestriction, spatialRestriction, attributeRestriction))
                result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    /**
     * Gives the largest value of an attribute over the sets of that definition of all objects.
     * @param dataSet the dataset, for attribute tables; may be null
     * @param set the attribute set definition
     * @param attribute the attribute definition
     * @param index the index of the attribute in the set
     * @param defaultValue the value given, converted to the attribute type, when no object has one
     * @return the largest value
     * @throws Exception when the attribute sets cannot be read
     */
    public Object getMaxAttribute(DataSet dataSet, AttributeSetDefinition set, AttributeDefinition attribute, int index, int defaultValue) throws Exception {
        Object max = null;
        for (int i = 0; i < objects.getObjectCount(); i++) {
            SpatialInformationObject object = objects.getObject(i);
            for (AttributeSet attributeSet : object.getAttributeSets(dataSet, definition, set)) {
                Object value = attributeSet.getObjectAt(object, set, attribute, index, null);
                if (value != null && (max == null || AttributeValue.compare(value, max) > 0))
                    max = value;
            }
        }
        if (max == null)
            max = AttributeValue.convert(Integer.valueOf(defaultValue), attribute.getType(), null);
        return max;
    }

    /** @return a copy with copied objects */
    public Model copy() {
        return new Model(definition, objects.copy(true), bounds == null ? null : bounds.copy());
    }

    /** @return an estimate of the memory used, in bytes */
    public long getByteSize() {
        long size = Numbers.addLong(MemoryUse.getObjectSize(), Numbers.mulLongInt(MemoryUse.getPointerSize(), 3));
        size = Numbers.addLong(size, MemoryUse.getArraySize(objects.getObjectCount()));
        for (int i = 0; i < objects.getObjectCount(); i++)
            size = Numbers.addLong(size, objects.getObject(i).getByteSize());
        return size;
    }

    @Override
    public String toString() {
        return "[Model:id=" + getId() + ",objects=" + objects.getObjectCount() + "]";
    }
}

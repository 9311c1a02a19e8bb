package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.box.SpatialBoxObject;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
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

/**
 * SpatialInformatioObject records a spatial reference and attribute values.
 * <P>
 * Such object records a spatial reference, identified by a long reference
 * identifier (objectId), and attribute values organized into sets (AttributeSet
 * instances), described in related feature models (ModelDefinition).
 * <P>
 * Attribute values represent the diverse alphanumeric information that describe
 * the spatial location. They are organized in sets.
 * <P>
 * The spatial information can be missing, for logical or thematic information
 * that do not depends on a precise location.
 * 
 * @see com.torvibex.orbit.core.model.definition.ModelDefinition
 */
public final class SpatialInformationObject implements SpatialBoxObject, I_DataObject {
	/**
	 * These instances are the keys compared by identity in getPropertyValue and setPropertyValue,
	 * so they must stay single static instances.
	 */
	private static final DataPropertyDefinition objectIdDefinition = new DataPropertyDefinition("ObjectId", "i", "5",
			false);
	private static final DataPropertyDefinition spatialObjectDefinition = new DataPropertyDefinition("SpatialObject",
			"s", SpatialObject.class.getName(), false);
	private static final DataPropertyDefinition attributeSetDefinition = new DataPropertyDefinition("AttributeSet", "a",
			AttributeSet.class.getName(), true);
	private static final DataPropertyDefinition propertyDefinitions[] = { objectIdDefinition, spatialObjectDefinition,
			attributeSetDefinition };
	/*
	 * Identifier of this object.
	 * 
	 * Copies of the object keep the objectId.
	 */
	private long objectId;
	/**
	 * Main spatial information, related to the object.
	 */
	private SpatialObject spatialObject;
	/**
	 * Attribute information, related to the object.
	 */
	private AttributeSet[] attributeSets;

	/**
	 * Creates a new spatial information object instance.
	 */
	public SpatialInformationObject(long objectId, SpatialObject spatialObject, AttributeSet[] attributeSets) {
		// The given references are stored as they are, so the caller and this object share the
		// spatial object and the array.
		this.objectId = objectId;
		this.spatialObject = spatialObject;
		this.attributeSets = attributeSets;
	}

	/**
	 * Creates and initializes a new spatial information object from the given
	 * references.
	 * <P>
	 * Internal spatial information object references are kept (are not copied).
	 * 
	 * @return The created and initialized reference
	 */
	public static SpatialInformationObject create(long objectId, SpatialObject spatialObject, AttributeSet attributeSet) {
		// A null set leaves the list null, not empty, and getAttributeSetCount reports 0 for it.
		AttributeSet[] attributeSets = null;
		if (attributeSet != null)
			attributeSets = new AttributeSet[] { attributeSet };
		return new SpatialInformationObject(objectId, spatialObject, attributeSets);
	}

	/**
	 * Creates a new SpatialInformationObject instance - as the generic
	 * I_DataObject type - and lets the initializer set its property values.
	 * 
	 * @param initializer
	 *            The initializer setting the property values of the created
	 *            reference
	 * @return The created SpatialInformationObject instance, as a generic
	 *         I_DataObject instance
	 */
	public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
		// Starts with id 0 and no spatial object or sets; the initializer is expected to set the
		// real values through setPropertyValue.
		SpatialInformationObject spatialReference = new SpatialInformationObject(0, null, null);
		return initializer.setPropertyValues(spatialReference);
	}

	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// Each call builds a new list over the same static definition array.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValue)
			throws PropertyNotFoundException {
		// Properties are matched by reference identity, not by name, so callers must pass the
		// exact definition instances returned by getPropertyDefinitions; an equal but separate
		// definition throws PropertyNotFoundException.
		if (propertyDefinition == objectIdDefinition)
			propertyValue.setLong(objectId);
		else if (propertyDefinition == spatialObjectDefinition)
			propertyValue.setObject(spatialObject);
		else if (propertyDefinition == attributeSetDefinition)
			propertyValue.setObjects(attributeSets);
		else
			throw new PropertyNotFoundException(propertyDefinition);
	}

	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValue)
			throws PropertyNotFoundException, InvalidPropertyValueException {
		// Same identity matching as getPropertyValue, so only the three static definitions of this
		// class are accepted here.
		if (propertyDefinition == objectIdDefinition)
			objectId = propertyValue.getLong();
		else if (propertyDefinition == spatialObjectDefinition)
			spatialObject = (SpatialObject) propertyValue.getObject();
		else if (propertyDefinition == attributeSetDefinition)
			attributeSets = Types.getTypedArray(propertyValue.getObjects(), new AttributeSet[0]);
		else
			throw new PropertyNotFoundException(propertyDefinition);
	}

	/**
	 * Gets the unique identifier of this spatial information object.
	 * 
	 * @return The information object identifier
	 */
	public final long getObjectId() {
		return objectId;
	}

	/**
	 * Sets the unique identifier of this spatial information object.
	 */
	public final void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * Tests if this spatial information object has a spatial representation.
	 * 
	 * @return True if and only if the spatialObject is not null
	 */
	public final boolean hasSpatialObject() {
		if (spatialObject != null)
			return true;
		return false;
	}

	/**
	 * Gets the main spatial information, related to the spatial information
	 * object.
	 * 
	 * @return The spatial object.
	 */
	public final SpatialObject getSpatialObject() {
		return spatialObject;
	}

	/**
	 * Sets the spatial object related to this object.
	 * 
	 * @param spatialObject
	 *            The spatial object to set
	 */
	public final void setSpatialObject(SpatialObject spatialObject) {
		this.spatialObject = spatialObject;
	}

	/**
	 * Gets the bounds of the spatial object related to this object.
	 * <P>
	 * Returns empty bounds, for void rectangle, if no spatial object exists.
	 * 
	 * @return The spatial object bounds.
	 */
	public final SpatialBounds getSpatialObjectBounds() {
		// With no spatial object, fresh empty bounds are returned, so callers never receive null.
		if (spatialObject == null)
			return new SpatialBounds();
		return spatialObject.getBounds();
	}

	@Override
	public final SpatialBounds getBoundingBox() {
		return getSpatialObjectBounds();
	}

	@Override
	public final boolean hasBoundingBoxOverlap(SpatialBounds spatialBounds) {
		// An object without geometry never overlaps any box.
		if (spatialObject == null)
			return false;
		return spatialObject.hasBoundingBoxOverlap(spatialBounds);
	}

	/**
	 * Performs spatial transformation on the spatial object referenced by
	 * SpatialInformationObject instance.
	 * 
	 * @param spatialTransform
	 *            The spatial transformation method
	 */
	public final void transform(CoordinateTransform spatialTransform, boolean proportional) {
		// A null transform, or a missing spatial object, leaves the object unchanged.
		if (spatialTransform == null)
			return;
		if (spatialObject != null)
			spatialObject.transform(spatialTransform, proportional);
	}

	/**
	 * Gets the number of the AttributeSet instances of the
	 * SpatialInformationObject instance.
	 * <P>
	 * Returns 0 if no AttributeSet instances exist.
	 * 
	 * @return The number of attribute sets
	 */
	public final int getAttributeSetCount() {
		if (attributeSets == null)
			return 0;
		return attributeSets.length;
	}

	/**
	 * Gets an AttributeSet instance of the SpatialInformationObject instance at
	 * the given position in the set list.
	 * 
	 * @param index
	 *            The position of the attribute set
	 */
	public final AttributeSet getAttributeSetAt(int index) {
		// There is no null or range check, so callers must stay below getAttributeSetCount. On a
		// null list or a bad index, the array access throws.
		return attributeSets[index];
	}

	/**
	 * Returns an array containing all of the AttributeSet instances in this
	 * array in proper sequence (from first to last element).
	 * <P>
	 * Returns the original instance list, for quick access of read only
	 * elements.
	 * 
	 * @return The AttributeSet instance list
	 */
	public final AttributeSet[] listAttributeSets() {
		// The live internal array is returned, not a copy. Writing into it changes this object and
		// any shallow copy sharing it.
		return attributeSets;
	}

	/**
	 * Sets the AttributeSet instance at given position in the AttributeSet
	 * list.
	 */
	public final void setAttributeSet(int index, AttributeSet attributeSet) {
		// A null set is ignored. The index must already exist; this never grows the list, and a
		// null list fails on the array access.
		if (attributeSet == null)
			return;
		attributeSets[index] = attributeSet;
	}

	/**
	 * Sets the AttributeSet instance list.
	 */
	public final void setAttributeSets(AttributeSet[] attributeSets) {
		this.attributeSets = attributeSets;
	}

	/**
	 * Add an attribute set to the list of the attribute sets.
	 */
	public final void addAttributeSet(AttributeSet attributeSet) {
		if (attributeSet == null)
			return;
		// A null list starts as a one-element array.
		if (attributeSets == null) {
			attributeSets = new AttributeSet[] { attributeSet };
			return;
		}
		// Every add allocates a new array and copies the old one. For example, 3 sets become a
		// 4-slot array with the new set at index 3, so repeated adds cost quadratic copying.
		AttributeSet[] temp = attributeSets;
		attributeSets = new AttributeSet[temp.length + 1];
		for (int i = 0; i < temp.length; i++)
			attributeSets[i] = temp[i];
		attributeSets[temp.length] = attributeSet;
	}

	/**
	 * Replaces an attribute set from the list of the attribute sets.
	 * <P>
	 * Add the attribute set if not exist.
	 */
	public final void replaceAttributeSet(AttributeSet attributeSet) {
		if (attributeSet == null)
			return;
		// A null list starts as a one-element array, with no id check.
		if (attributeSets == null) {
			attributeSets = new AttributeSet[] { attributeSet };
			return;
		}
		// Matching uses getSetId, the identity of the set instance, not getSetDefinitionId, so two
		// sets of the same definition are kept side by side. Only the first match is replaced;
		// with no match the set is appended. Every stored element must be non-null, since getSetId
		// is called on each.
		for (int i = 0; i < attributeSets.length; i++)
			if (attributeSets[i].getSetId() == attributeSet.getSetId()) {
				attributeSets[i] = attributeSet;
				return;
			}
		AttributeSet[] temp = attributeSets;
		attributeSets = new AttributeSet[temp.length + 1];
		for (int i = 0; i < temp.length; i++)
			attributeSets[i] = temp[i];
		attributeSets[temp.length] = attributeSet;
	}

	/**
	 * Gets an attribute set from the list of the attribute sets with the id.
	 * Returns null if the attribute set does not exist.
	 */
	public final AttributeSet findAttributeSet(long id) {
		// The lookup uses getSetId, the instance id; the first match wins.
		if (attributeSets == null)
			return null;
		AttributeSet attributeSet;
		for (int i = 0; i < attributeSets.length; i++) {
			attributeSet = attributeSets[i];
			if (attributeSet.getSetId() == id)
				return attributeSet;
		}
		return null;
	}

	/**
	 * Removes an attribute set from the set list, at given position in the set
	 * list.
	 */
	public final void removeAttributeSet(int index) {
		// A null list and an out-of-range index both throw IllegalArgumentException, unlike the
		// array accessors, which let the array access fail.
		if (attributeSets == null)
			throw new IllegalArgumentException(
					"SpatialInformationObject : Invalid attribute set index " + index + ", no attribute sets exist");
		if (index < 0 || index >= attributeSets.length)
			throw new IllegalArgumentException("SpatialInformationObject : Invalid attribute set index " + index + ", "
					+ attributeSets.length + " attribute sets exist");
		// Shrinks by one and closes the gap. For example, with 4 sets and index 1, the new array
		// has 3 slots: the first loop copies slot 0, and the second copies old slots 2 and 3 into
		// new slots 1 and 2. Removing the only set leaves an empty array, not null.
		AttributeSet[] temp = attributeSets;
		attributeSets = new AttributeSet[temp.length - 1];
		for (int i = 0; i < index; i++)
			attributeSets[i] = temp[i];
		for (int i = 0; i < attributeSets.length - index; i++)
			attributeSets[index + i] = temp[index + 1 + i];
	}

	/**
	 * Clears the attribute set list, null it.
	 */
	public final void clearAttributeSets() {
		// The list becomes null rather than empty; every reader treats null as zero sets.
		attributeSets = null;
	}

	/**
	 * Filters the attribute of the list of the attribute sets with the given
	 * set id.
	 * <P>
	 * This method is especially useful for searching attribute sets of same
	 * type, described in the same AttributeSetDefinition.
	 * <P>
	 * Returns an empty array if no such attribute set exist.
	 */
	public final AttributeSet[] filterAttributeSetId(long setDefinitionId) {
		// first loop, counts similar attributes
		int count = 0;
		// Sets are matched here by getSetDefinitionId, unlike findAttributeSet and
		// replaceAttributeSet, which use getSetId. The first pass counts matches so the result can
		// be sized exactly; the second pass fills it in list order. A null or empty list, or no
		// match, gives an empty array, never null.
		int n = getAttributeSetCount();
		for (int i = 0; i < n; i++)
			if (getAttributeSetAt(i).getSetDefinitionId() == setDefinitionId)
				count++;
		if (count == 0)
			return new AttributeSet[0];
		// second loop, fills the array
		AttributeSet[] result = new AttributeSet[count];
		int position = 0;
		for (int i = 0; i < n; i++)
			if (getAttributeSetAt(i).getSetDefinitionId() == setDefinitionId)
				result[position++] = getAttributeSetAt(i);
		return result;
	}

	/**
	 * Gets an attribute value of the SpatialInformationObject instance.
	 * Retrieves the attribute value from the internal object representation and
	 * the given model definition of its attribute representation.
	 * <P>
	 * It performs an object navigation in memory, without access to the
	 * associated dataset.
	 * <P>
	 * Returns null if the attribute set does not correspond to the given
	 * ModelDefinition, or if no such attribute exist in the object.
	 * <P>
	 * As the extracted value can be null, the function is not able to
	 * discriminate null internal value from not existing internal value. You
	 * must write specialized methods to do this.
	 * 
	 * @param model
	 *            The related model definition
	 * @param setName
	 *            The name of the related attribute set definition
	 * @param attributeName
	 *            The name of the attribute definition
	 * @return The related attribute value
	 */
	public final Object getAttribute(ModelDefinition model, String setName, String attributeName) {
		// check for predefined meta-attribute
		if (ModelDefinition.isMetaAttributeSet(setName))
			return model.getMetaValue(this, attributeName);
		// Only sets held in memory by this object are searched; the dataset and any table manager
		// are never consulted. The meta-attribute check must come first, because meta sets have no
		// definition to find.
		AttributeSetDefinition attributeSet = model.findAttributeSet(setName);
		if (attributeSet == null)
			return null;
		// extracts the attribute based on attribute name
		int index = attributeSet.indexOf(attributeName);
		if (index < 0)
			return null;
		// extracts the object and its value itself
		int n = getAttributeSetCount();
		// Only the first set whose definition id matches is read. Later sets of the same
		// definition are ignored here; use getAttributeValuesAt to get all of them.
		for (int i = 0; i < n; i++) {
			AttributeSet att = getAttributeSetAt(i);
			if (att.getSetDefinitionId() == attributeSet.getId()) {
				// retrieve the object value at given position
				Object result = att.getObjectAt(this, attributeSet, attributeSet.get(index), index, null);
				return result;
			}
		}
		return null;
	}

	/**
	 * Gets the attribute sets of given definition and of index matching list,
	 * with eventually related joined table datasets (optional, null. if an
	 * application do not use AttributeTableManager).
	 * <P>
	 * The resulting array can contain joined and/or attribute set instances.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition of returned instances
	 * @param indexList
	 *            The index list of attribute of returned values, or null for
	 *            all of them
	 */
	public final AttributeSet[] getMaskedAttributeSets(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeNameList indexList) throws Exception {
		// Without a dataset, or when the dataset has no attribute table manager, the local manager
		// singleton answers the request instead.
		AttributeTableManager attributeTableManager = dataSet == null ? null : dataSet.getAttributeTableManager();
		if (attributeTableManager == null)
			attributeTableManager = LocalAttributeTableManager.getInstance();
		AttributeSet[] result = attributeTableManager.getAttributeSets(this, model, attributeSet, indexList);
		return result;
	}

	/**
	 * Gets the attribute set of given definition and of index matching list,
	 * with eventually related joined table dataset (optional, null. if an
	 * application do not use AttributeTableManager).
	 * <P>
	 * Returns null if no such attribute set exist or is not available.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition of returned instances
	 * @param indexList
	 *            The index list of attribute of returned values, or null for
	 *            all of them
	 */
	public final AttributeSet getMaskedAttributeSet(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeNameList indexList) throws Exception {
		AttributeSet[] result = getMaskedAttributeSets(dataSet, model, attributeSet, indexList);
		// Assumes the manager returns an array, possibly empty, never null; the first element
		// stands for all the matches.
		if (result.length == 0)
			return null;
		return result[0];
	}

	/**
	 * Gets the attribute sets of given definition, with eventually related
	 * joined table datasets (optional, null. if an application do not use
	 * AttributeTableManager).
	 * <P>
	 * The resulting array can contain joined and/or attribute set instances.
	 * <P>
	 * See the "getMaskedAttributeSets(DataSet dataSet, ModelDefinition model,
	 * AttributeSetDefinition attributeSet, AttributeNameList indexList)" method
	 * for details.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition of returned instances
	 */
	public final AttributeSet[] getAttributeSets(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet) throws Exception {
		return getMaskedAttributeSets(dataSet, model, attributeSet, null);
	}

	/**
	 * Gets the attribute set of given definition, with eventually related
	 * joined table dataset (optional, null. if an application do not use
	 * AttributeTableManager).
	 * <P>
	 * Returns null if no such attribute set exist or is not available.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition of returned instances
	 */
	public final AttributeSet getAttributeSet(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet) throws Exception {
		AttributeSet[] result = getAttributeSets(dataSet, model, attributeSet);
		if (result.length == 0)
			return null;
		return result[0];
	}

	/**
	 * Gets the attribute set of given definition and set name, with eventually
	 * related joined table datasets (optional, null. if an application do not
	 * use AttributeTableManager).
	 * <P>
	 * The resulting array can contain joined and/or attribute set instances.
	 * <P>
	 * Returns an empty array if the matching attribute set definition does not
	 * exist.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param setName
	 *            The name of the matching attribute set definition
	 */
	public final AttributeSet[] getNamedAttributeSets(DataSet dataSet, ModelDefinition model, String setName)
			throws Exception {
		AttributeSetDefinition attributeSet = model.findAttributeSet(setName);
		if (attributeSet == null)
			return new AttributeSet[0];
		return getAttributeSets(dataSet, model, attributeSet);
	}

	/**
	 * Gets the attribute set of given definition and set name, with eventually
	 * related joined table dataset (optional, null. if an application do not
	 * use AttributeTableManager).
	 * <P>
	 * Returns null if no such attribute set exist or is not available.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param setName
	 *            The name of the matching attribute set definition
	 */
	public final AttributeSet getNamedAttributeSet(DataSet dataSet, ModelDefinition model, String setName)
			throws Exception {
		AttributeSetDefinition attributeSet = model.findAttributeSet(setName);
		if (attributeSet == null)
			return null;
		return getAttributeSet(dataSet, model, attributeSet);
	}

	/**
	 * Gets an attribute values of the SpatialInformationObject instance, from
	 * the corresponding attribute set definition and given index.
	 * <P>
	 * If exists several attribute sets with same attribute set definition, it
	 * returns an attribute value of the array of related attribute sets.
	 * <P>
	 * The resulting array can contain joined and/or attribute set instances.
	 * <P>
	 * As the extracted attribute value can be null, or the attribute may not be
	 * available, null array element indicates the non-availability of extracted
	 * value.
	 * <P>
	 * Returns an empty array if no attribute sets correspond to the given
	 * definition.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition
	 * @param attribute
	 *            The matching attribute definition
	 * @param index
	 *            The index of the attribute in the attribute set definition
	 */
	public final Object[] getAttributeValuesAt(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeDefinition attribute, int index) throws Exception {
		// For a meta-attribute set, a null meta value yields null rather than an empty array, so
		// callers must test for both.
		if (ModelDefinition.isMetaAttributeSetId(attributeSet.getId())) {
			// meta-attributes have only a single value in the attribute set
			Object value = model.getMetaValue(this, attribute.getName());
			if (value == null)
				return null;
			return new Object[] { value };
		}
		// The name list restricts the manager to the one requested attribute of this set.
		AttributeSet[] temp = getMaskedAttributeSets(dataSet, model, attributeSet,
				AttributeNameList.create(attributeSet.getName(), attribute.getName()));
		// One entry per attribute set returned by the manager, in its order. An entry is null when
		// that set has no value for the attribute.
		Object[] result = new Object[temp.length];
		for (int i = 0; i < temp.length; i++)
			result[i] = temp[i].getObjectAt(this, attributeSet, attribute, index, null);
		return result;
	}

	/**
	 * Gets the first occurrence of an attribute value of the
	 * SpatialInformationObject instance, from the corresponding attribute set
	 * definition and given index.
	 * <P>
	 * If exists several attribute values with same index in several attribute
	 * sets with this attribute set definition, it returns the attribute value
	 * of the first one, of the array format of getAttributeValuesAt()
	 * <P>
	 * As the extracted attribute value can be null, or the attribute may not be
	 * available, null result indicates the non-availability of extracted value.
	 * <P>
	 * Returns null if the corresponding attribute set definition is not linked
	 * to (are not contained in) SpatialInformationObject instance.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition
	 * @param attribute
	 *            The matching attribute definition
	 * @param index
	 *            The index of the attribute in the attribute set definition
	 */
	public final Object getAttributeValueAt(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeDefinition attribute, int index) throws Exception {
		Object[] result = getAttributeValuesAt(dataSet, model, attributeSet, attribute, index);
		// Tests for null as well, because the meta-attribute path of getAttributeValuesAt can
		// return null.
		if (result == null || result.length == 0)
			return null;
		return result[0];
	}

	/**
	 * Gets an attribute values of the SpatialInformationObject instance, from
	 * the corresponding attribute set definition and an attribute definition.
	 * <P>
	 * If exists several attribute sets with same attribute set definition, it
	 * returns an attribute value of the array of related attribute sets.
	 * <P>
	 * As the extracted attribute value can be null, or the attribute may not be
	 * available, null array element indicates the non-availability of extracted
	 * value
	 * <P>
	 * Is less efficient than "getAttributeValuesAt" since it index is temporary
	 * retrieved.
	 * <P>
	 * Returns an empty array if no attribute set corresponds to the given
	 * definition.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition
	 * @param attribute
	 *            The matching attribute definition
	 */
	public final Object[] getAttributeValues(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeDefinition attribute) throws Exception {
		if (ModelDefinition.isMetaAttributeSetId(attributeSet.getId())) {
			// meta-attributes have only a single value in the attribute set
			Object value = model.getMetaValue(this, attribute.getName());
			if (value == null)
				return null;
			return new Object[] { value };
		}
		int index = attributeSet.indexOf(attribute.getName());
		return getAttributeValuesAt(dataSet, model, attributeSet, attribute, index);
	}

	/**
	 * Gets the first occurrence of an attribute value of the
	 * SpatialInformationObject instance, from the corresponding attribute set
	 * definition and an attribute definition.
	 * <P>
	 * If exists several attribute values with in several attribute sets with
	 * this attribute set definition, it returns the attribute value of the
	 * first one, of the array format of getAttributeValues()
	 * <P>
	 * As the extracted attribute value can be null, or the attribute may not be
	 * available, null result indicates the non-availability of extracted value.
	 * <P>
	 * Returns null if the corresponding attribute set definition is not linked
	 * to (are not contained in) SpatialInformationObject instance.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param attributeSet
	 *            The matching attribute set definition
	 * @param attribute
	 *            The matching attribute definition
	 */
	public final Object getAttributeValue(DataSet dataSet, ModelDefinition model,
			AttributeSetDefinition attributeSet, AttributeDefinition attribute) throws Exception {
		Object[] result = getAttributeValues(dataSet, model, attributeSet, attribute);
		// Tests for null as well, because the meta-attribute path of getAttributeValues can return
		// null.
		if (result == null || result.length == 0)
			return null;
		return result[0];
	}

	/**
	 * Gets an attribute values of the SpatialInformationObject instance, from
	 * the corresponding attribute set definition name and attribute name.
	 * <P>
	 * The attribute set definition and the attribute definition are searched
	 * from their names.
	 * <P>
	 * See the "getAttributeValues(DataSet dataSet, ModelDefinition model,
	 * AttributeSetDefinition attributeSet, AttributeDefinition attribute)"
	 * method for details.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param setName
	 *            The name of the matching attribute set definition
	 * @param attributeName
	 *            The name of the matching attribute definition
	 */
	public final Object[] getNamedAttributeValues(DataSet dataSet, ModelDefinition model, String setName,
			String attributeName) throws Exception {
		// check for predefined meta-attribute
		if (ModelDefinition.isMetaAttributeSet(setName)) {
			Object value = model.getMetaValue(this, attributeName);
			if (value == null)
				return null;
			return new Object[] { value };
		}
		// A missing set definition or attribute name yields null here, while getNamedAttributeSets
		// returns an empty array for a missing set.
		AttributeSetDefinition attributeSet = model.findAttributeSet(setName);
		if (attributeSet == null)
			return null;
		AttributeDefinition attribute = attributeSet.find(attributeName);
		if (attribute == null)
			return null;
		return getAttributeValues(dataSet, model, attributeSet, attribute);
	}

	/**
	 * Gets an attribute value of the SpatialInformationObject instance, from
	 * the associated attribute set definition name and attribute name.
	 * <P>
	 * See the "getNamedAttributeValues(DataSet dataSet, ModelDefinition model,
	 * String setName, String attributeName)" method for details.
	 * 
	 * @param dataSet
	 *            The main related dataset
	 * @param model
	 *            The model definition of the dataset containing attribute set
	 * @param setName
	 *            The name of the matching attribute set definition
	 * @param attributeName
	 *            The name of the matching attribute definition
	 */

	public final Object getNamedAttributeValue(DataSet dataSet, ModelDefinition model, String setName,
			String attributeName) throws Exception {
		Object[] result = getNamedAttributeValues(dataSet, model, setName, attributeName);
		// getNamedAttributeValues returns null for a missing definition or meta value, and an
		// empty array for no matching sets; both map to null.
		if (result == null || result.length == 0)
			return null;
		return result[0];
	}

	/**
	 * Creates a new spatial information object instance with same internal
	 * values.
	 * <P>
	 * The deep parameter indicates the copy mode, deep or shallow (see the
	 * "copySpatial()" method).
	 * <P>
	 * The previous object can be modified without affecting the returned
	 * instance, thanks to the deep copy.
	 * 
	 * @param deep
	 *            Indicates if it performs a deep instance's copy tree
	 * @return A spatial information object instance
	 */
	public final SpatialInformationObject copy(boolean deep) {
		// A deep copy duplicates the spatial object and every attribute set, so neither copy sees
		// later changes to the other. A shallow copy shares the spatial object and the attribute
		// set array itself. setAttributeSet or a transform on one instance is then visible in
		// both. add, replace-by-append, remove and clear assign a new array to one instance only,
		// and the two lists then diverge.
		if (deep) {
			SpatialObject spatialObjectCopy = spatialObject == null ? null : spatialObject.copy();
			AttributeSet[] attributeSetsCopy = attributeSets == null ? null : AttributeSet.copyList(attributeSets);
			return new SpatialInformationObject(objectId, spatialObjectCopy, attributeSetsCopy);
		}
		// shallow copy, references are shared
		return new SpatialInformationObject(objectId, spatialObject, attributeSets);
	}

	/**
	 * Creates a new spatial information object Java type instance, with the
	 * same objectId and attributeSets references, copies spatial object.
	 * <P>
	 * The shallow copy allows to transform original reference without affecting
	 * the returned reference.
	 * <P>
	 * Deep copy of all the references can be performed using the copy(true)
	 * method.
	 * 
	 * @return The copied spatial information object Java type instance
	 */
	public final SpatialInformationObject copySpatial() {
		// Only the spatial object is duplicated, so transform on either instance leaves the other
		// one's geometry alone. The attribute set array stays shared with this instance.
		SpatialInformationObject result = new SpatialInformationObject(objectId, spatialObject, attributeSets);
		if (spatialObject != null)
			result.spatialObject = spatialObject.copy();
		return result;
	}

	/**
	 * Creates a new spatial information object instance, with the same objectId
	 * and attributeSets references, and a new SpatialObject component (may be
	 * null).
	 * 
	 * @param spatialObject
	 *            The spatial object of the new created instance
	 * @return A new spatial information object instance, with a new spatial
	 *         object
	 */
	public final SpatialInformationObject replaceSpatial(SpatialObject spatialObject) {
		// The attribute set array is shared with this instance, as in a shallow copy; only the
		// spatial object differs.
		return new SpatialInformationObject(objectId, spatialObject, attributeSets);
	}

	/**
	 * Gets at low approximation of java reserved byte size of a spatial
	 * information object instance.
	 * 
	 * @return The reserved memory size of this instance in bytes
	 */
	public final long getByteSize() {
		// java standard object header
		long result = MemoryUse.getObjectSize();
		// object id attribute
		result = Numbers.addLong(result, 8);
		// spatial object attribute
		result = Numbers.addLong(result, MemoryUse.getPointerSize());
		// attribute vector pointer and length
		result = Numbers.addLong(result, MemoryUse.getArraySize(attributeSets == null ? 0 : attributeSets.length));
		// The geometry and each attribute set add their own estimates. Every stored set must be
		// non-null, since its size is queried.
		if (spatialObject != null)
			result = Numbers.addLong(result, spatialObject.getByteSize());
		// attribute set memory
		if (attributeSets != null) {
			for (int i = 0; i < attributeSets.length; i++)
				result = Numbers.addLong(result, attributeSets[i].getByteSize());
		}
		return result;
	}

	/**
	 * Prints some info about the spatial object.
	 * 
	 * @param datasetName
	 *            Related dataset name
	 * @param modelId
	 *            Related model definition identifier
	 */
	public final void printInfo(String datasetName, long modelId) {
		Message.print("SpatialInformationObject",
				"Spatial information object " + objectId + " in model " + modelId + " of dataset '" + datasetName + "'");
		// The spatial component is printed through its own string form, which may be null.
		Message.print("SpatialInformationObject", "Spatial component : " + spatialObject);
		int size;
		size = getAttributeSetCount();
		Message.print("SpatialInformationObject", "Attribute component : size = " + size);
		for (int i = 0; i < size; i++)
			Message.print("SpatialInformationObject",
					"Attribute component " + i + " (set " + getAttributeSetAt(i).getSetDefinitionId() + ") : "
							+ getAttributeSetAt(i));
	}

	@Override
	public final String toString() {
		// Only the id is shown, so two objects with the same id but different contents print
		// alike.
		return "[SpatialInformationObject:objectid=" + objectId + "]";
	}
}

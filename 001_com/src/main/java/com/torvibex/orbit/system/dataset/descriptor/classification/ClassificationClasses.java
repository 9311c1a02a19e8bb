/*
 * Holds the classification classes of a dataset as a data object, so generic data-object code can
 * read and write them through the single multi-valued CLASSIFICATION_CLASS property.
 * getPropertyValue hands the array to a setter, and setPropertyValue replaces it from a getter.
 * The plain getter and setter work on the same array field. The constructor and
 * setClassificationClasses keep that field non-null.
 */
package com.torvibex.orbit.system.dataset.descriptor.classification;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The classification classes of a point cloud dataset, in the order they were set.
 */
public final class ClassificationClasses implements I_DataObject {
	/**
	 * Property holding the classes; its name also tags each class in a resource descriptor.
	 */
	public static final DataPropertyDefinition CLASSIFICATION_CLASS = new DataPropertyDefinition("ClassificationClass", "cc", ClassificationClass.class.getName(), true);
	private static final DataPropertyDefinition[] PROPERTIES = new DataPropertyDefinition[] {
		CLASSIFICATION_CLASS
	};

	/**
	 * The array is stored and returned as is by the plain setter and getter, so a caller that
	 * changes its elements changes this object.
	 */
	private ClassificationClass[] classificationClasses;

	/**
	 * Creates an empty list of classes.
	 */
	public ClassificationClasses() {
		this.classificationClasses = new ClassificationClass[0];
	}

	public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
		return initializer.setPropertyValues(new ClassificationClasses());
	}

	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
	}

	public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Definitions are compared by identity, so only the CLASSIFICATION_CLASS constant matches;
		// any other definition, even one with the same name, throws PropertyNotFoundException.
		if (definition == CLASSIFICATION_CLASS) {
			setter.setObjects(classificationClasses);
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == CLASSIFICATION_CLASS) {
			// The target array is sized by getter.getCount(); a count of 3, for example, passes a
			// new ClassificationClass[3] with the getter's objects to Types.getTypedArray, and its
			// result replaces the classes.
			classificationClasses = Types.getTypedArray(getter.getObjects(), new ClassificationClass[getter.getCount()]);
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	/**
	 * @return The classes, never null
	 */
	public final ClassificationClass[] getClassificationClasses() {
		return classificationClasses;
	}

	/**
	 * Replaces the classes.
	 * @param classificationClasses New classes (null clears the list)
	 */
	public final void setClassificationClasses(ClassificationClass[] classificationClasses) {
		// Null becomes an empty array, so callers of getClassificationClasses can loop over the
		// result without a null check.
		this.classificationClasses = (classificationClasses == null) ? new ClassificationClass[0] : classificationClasses;
	}
}

/*
 * Holds one classification class as a code, an optional label and a point count, and exposes them
 * through the I_DataObject property interface, where every value travels as a string. The three
 * static definitions are matched by reference in getPropertyValue and setPropertyValue, and
 * PROPERTIES lists them for getPropertyDefinitions.
 */
package com.torvibex.orbit.system.dataset.descriptor.classification;

import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * One classification class.
 */
public final class ClassificationClass implements I_DataObject {
	public static final DataPropertyDefinition CODE = new DataPropertyDefinition("Code", "cd", "9", false);
	public static final DataPropertyDefinition LABEL = new DataPropertyDefinition("Label", "lb", "9", false);
	public static final DataPropertyDefinition POINT_COUNT = new DataPropertyDefinition("PointCount", "pc", "9", false);
	private static final DataPropertyDefinition[] PROPERTIES = new DataPropertyDefinition[] {
		CODE,
		LABEL,
		POINT_COUNT
	};

	private Integer classCode;

	private String classLabel;

	private Long pointCount;

	public ClassificationClass(Integer classCode, String classLabel, Long pointCount) {
		this.classCode = classCode;
		this.classLabel = classLabel;
		this.pointCount = pointCount;
	}

	/**
	 * Starts from code 0, no label and a count of 0, then lets the initializer overwrite whichever
	 * properties it sets.
	 */
	public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
		return initializer.setPropertyValues(new ClassificationClass(0, null, 0L));
	}

	// Methods to manage properties

	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// Builds a new list on each call from the shared PROPERTIES array.
		return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
	}

	public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Definitions are compared by identity, so only the static CODE, LABEL and POINT_COUNT
		// instances match; any other definition, even one with the same name, raises
		// PropertyNotFoundException.
		if (definition == CODE) {
			setter.setString(Strings.toString(classCode));
		}
		else if (definition == LABEL) {
			setter.setString(classLabel);
		}
		else if (definition == POINT_COUNT) {
			setter.setString(Strings.toString(pointCount));
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == CODE) {
			// Parses the incoming string, so a non-numeric or null value throws
			// NumberFormatException from Integer.valueOf here, or from Long.valueOf for
			// POINT_COUNT.
			classCode = Integer.valueOf(getter.getString());
		}
		else if (definition == LABEL) {
			classLabel = getter.getString();
		}
		else if (definition == POINT_COUNT) {
			pointCount = Long.valueOf(getter.getString());
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	// Getters and setters

	public final Integer getClassCode() {
		return classCode;
	}

	public final void setClassCode(Integer classCode) {
		this.classCode = classCode;
	}

	public final String getClassLabel() {
		return classLabel;
	}

	public final void setClassLabel(String classLabel) {
		this.classLabel = classLabel;
	}

	public final Long getPointCount() {
		return pointCount;
	}

	public final void setPointCount(Long pointCount) {
		this.pointCount = pointCount;
	}
}

/*
 * Represents one project entry of a publication, holding its type, name, published label, display
 * color and visibility, and exposes these through the I_DataObject property protocol. It is built
 * either directly, with defaults for label, color and visibility, or by an initializer that sets
 * its properties. Both paths fall back to the type "Panorama" when no type was given.
 * getPropertyValue and setPropertyValue match each definition by identity against the static ones,
 * and move the color to and from its string form with Colors.
 */
package com.torvibex.app.ext.publisher.model;

import com.torvibex.tool.Colors;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.Color;

public final class PublicationProject implements I_DataObject {
	private String projectType;
	
	private String projectName; // the name of the published project
	private String label; // the published label of the project
	private Color color;
	private boolean visibility;

	
	/**
	 * A null projectType is replaced by "Panorama" below, while projectName is stored as given,
	 * null included.
	 */
	public PublicationProject(String projectType, String projectName) {
		this.projectType = projectType;
		this.projectName = projectName;
		this.label = "Label";
		// The default color is parsed from a fixed hex string, with null passed as the fallback.
		this.color = Colors.parseColor("0x949494", (Color)null);
		this.visibility = true;
		if(this.projectType==null){
			this.projectType="Panorama";
		}
	}
	
	/**
	 * Unlike the other constructor, label, color and visibility get no defaults here, so any
	 * property the initializer leaves unset stays null or false; only the type gets the "Panorama"
	 * fallback afterwards.
	 */
	public PublicationProject(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
		if(this.projectType==null){
			this.projectType="Panorama";
		}
	}
	
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// A fresh list is built around the shared static array on each call; callers must pass
		// these same definition instances back, because lookup below compares with ==.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}
	
	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition==projectTypeProperty) {
			valueSetter.setString(projectType);
		} else if (propertyDefinition==projectNameProperty) {
			valueSetter.setString(projectName);
		} else if (propertyDefinition==labelProperty) {
			valueSetter.setString(label);
		} else if (propertyDefinition==colorProperty) {
			// The color is written in string form via Colors.toString and read back by
			// Colors.parseColor in setPropertyValue.
			valueSetter.setString(Colors.toString(color));
		} else if (propertyDefinition==visibilityProperty) {
			valueSetter.setBoolean(visibility);
		} else throw new PropertyNotFoundException(propertyDefinition);
	}
	
	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition==projectTypeProperty) {
			projectType = valueGetter.getString();
		} else if (propertyDefinition==projectNameProperty) {
			projectName = valueGetter.getString();
		} else if (propertyDefinition==labelProperty) {
			label = valueGetter.getString();
		} else if (propertyDefinition==colorProperty) {
			color = Colors.parseColor(valueGetter.getString(), (Color)null);
		} else if (propertyDefinition==visibilityProperty) {
			// Only an explicitly null value maps to true; if this setter is never called on the
			// initializer path, visibility keeps Java's default false.
			visibility = valueGetter.isNull() ? true : valueGetter.getBoolean();
		} else throw new PropertyNotFoundException(propertyDefinition);
	}
	
	public final String getProjectType() {
		return projectType;
	}
	
	public final String getProjectName() {
		return projectName;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final Color getColor() {
		return color;
	}
	
	public final boolean getVisibility() {
		return visibility;
	}
	
	// Property definitions - beginning
	private static final DataPropertyDefinition projectTypeProperty = new DataPropertyDefinition("ProjectType", "t", "9", false);
	private static final DataPropertyDefinition projectNameProperty = new DataPropertyDefinition("ProjectName", "p", "9", false);
	private static final DataPropertyDefinition labelProperty = new DataPropertyDefinition("Label", "l", "9", false);
	private static final DataPropertyDefinition colorProperty = new DataPropertyDefinition("Color", "c", "9", false);
	private static final DataPropertyDefinition visibilityProperty = new DataPropertyDefinition("Visibility", "v", "1", false);
	/**
	 * The definitions are static and shared by every instance; this array's order is the order
	 * handed out by getPropertyDefinitions.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		projectTypeProperty,
		projectNameProperty,
		labelProperty,
		colorProperty,
		visibilityProperty
	};	

}

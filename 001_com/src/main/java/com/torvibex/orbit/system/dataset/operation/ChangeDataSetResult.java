package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link ChangeDataSetOperation}: the changes that undo the applied ones, and whether
 * the dataset applied the list itself.
 */
public final class ChangeDataSetResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition undoListProperty = new DataPropertyDefinition("UndoChangeList","u",DataSetChangeList.class.getName(),false);
	private static final DataPropertyDefinition autoReadProperty = new DataPropertyDefinition("AutoRead","a","1",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { undoListProperty,autoReadProperty };

	private DataSetChangeList undoChangeList; private boolean autoRead;

	/**
	 * @param undoChangeList Changes that undo the applied ones
	 * @param autoRead True if the dataset applied the changes itself
	 */
	public ChangeDataSetResult(DataSetChangeList undoChangeList, boolean autoRead) {
		this.undoChangeList = undoChangeList; this.autoRead = autoRead;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new ChangeDataSetResult(null,false));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==undoListProperty) vs.setObject(undoChangeList);
		else if (property==autoReadProperty) vs.setBoolean(autoRead);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==undoListProperty) undoChangeList = (DataSetChangeList)vg.getObject();
		else if (property==autoReadProperty) autoRead = vg.getBoolean();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Changes that undo the applied ones */
	public final DataSetChangeList getUndoChangeList() { return undoChangeList; }
	/** @return True if the dataset applied the changes itself */
	public final boolean isAutoRead() { return autoRead; }
}

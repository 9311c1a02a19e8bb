/*
 * Copies one dataset of a group over another when the group runs the operation. The two names are
 * the operation's only state; the constructor sets them, or setPropertyValue does for a copy
 * rebuilt through newDataObject. runOperation looks up both datasets in the group and refuses a
 * target whose content cannot be replaced. It then hands the source to the target's setContent
 * with a fresh status list. Any status entry turns into an exception, and a successful copy
 * returns no result object.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

/**
 * Replaces the content of a target dataset by the content of a source dataset of the same group,
 * writing it through the target's resource.
 */
public final class CopyDataSetOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition sourceNameProperty = new DataPropertyDefinition("SourceDataSetName","s","9",false);
	/**
	 * Each property is matched by identity with these static instances in getPropertyValue and
	 * setPropertyValue, so only these exact objects are accepted; another definition with the same
	 * name throws PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition targetNameProperty = new DataPropertyDefinition("TargetDataSetName","t","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { sourceNameProperty,targetNameProperty };

	private String sourceDataSetName; private String targetDataSetName;

	/**
	 * @param sourceDataSetName Dataset whose content is copied
	 * @param targetDataSetName Dataset whose content is replaced
	 */
	public CopyDataSetOperation(String sourceDataSetName, String targetDataSetName) {
		this.sourceDataSetName = sourceDataSetName; this.targetDataSetName = targetDataSetName;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Both names start as null and stay so unless the initializer sets them, in which case
		// getDataSetNames reports null names.
		return init.setPropertyValues(new CopyDataSetOperation(null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==sourceNameProperty) vs.setString(sourceDataSetName);
		else if (property==targetNameProperty) vs.setString(targetDataSetName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==sourceNameProperty) sourceDataSetName = vg.getString();
		else if (property==targetNameProperty) targetDataSetName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { sourceDataSetName,targetDataSetName }; }
	/**
	 * Problems the target reports while writing make the copy fail.
	 * @return null: copying has no result
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet source = group.getDataSet(sourceDataSetName);
		DataSet target = group.getDataSet(targetDataSetName);
		// The check comes before the log line and the write, so a target that refuses replacement
		// gets no write call and nothing is printed.
		if (!target.canSetContent())
			throw new RuntimeException("CopyDataSetOperation : The content of dataset '"+targetDataSetName+"' cannot be replaced");
		Message.print("CopyDataSetOperation","Copying dataset '"+sourceDataSetName+"' to '"+targetDataSetName+"'");
		StatusList status = new StatusList();
		target.setContent(source,false,status);
		// Even a single status entry makes the copy fail; the entries go into the message through
		// the list's string form.
		if (status.size()>0)
			throw new RuntimeException("CopyDataSetOperation : Cannot copy dataset '"+sourceDataSetName+"' to '"+targetDataSetName+"' ("+status+")");
		return null;
	}
}

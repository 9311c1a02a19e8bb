/*
 * Applies a list of dataset changes to one named buffered dataset and returns the changes that
 * would undo them. runOperation picks one of three paths from two inputs: the list's readModels
 * flag and whether the dataset buffers its models. In the first path the dataset applies the whole
 * list itself. In the second the changes edit the buffered models and legend. In the third they
 * edit a fresh, empty unit. In the second and third paths each change edits one shared DataSetUnit
 * in list order and returns its own undo step; any changed models array or legend is then written
 * back and, when commit is set, the buffers are saved.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.BufferedDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;

public final class ChangeDataSetOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition changeListProperty = new DataPropertyDefinition("ChangeList","l",DataSetChangeList.class.getName(),false);
	private static final DataPropertyDefinition commitProperty = new DataPropertyDefinition("Commit","c","1",false);
	/**
	 * Handed whole to each DataPropertyDefinitionList from getPropertyDefinitions;
	 * getPropertyValue and setPropertyValue match these exact instances by reference, so callers
	 * must pass the definitions from that list.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		dataSetNameProperty,changeListProperty,commitProperty
	};
	
	/**
	 * changeList must be set before runOperation, which calls its methods without a null check;
	 * commit only decides whether the buffers are saved at the end of the unit paths.
	 */
	private String dataSetName; private DataSetChangeList changeList; private boolean commit;
	
	public ChangeDataSetOperation(String dataSetName, DataSetChangeList changeList, boolean commit) {
		this.dataSetName = dataSetName; this.changeList = changeList; this.commit =  commit;
	}

	// I_DataObject implementation ---------------------------------------
	public ChangeDataSetOperation(I_DataObjectInitializer init) throws Exception {
		// All three fields are filled only by the initializer here; this constructor sets no
		// values of its own.
		init.setPropertyValues(this);
	}
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Matching uses ==, so a different definition object with the same name still raises
	 * PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==changeListProperty) vs.setObject(changeList);
		else if (property==commitProperty) vs.setBoolean(commit);
		else throw new PropertyNotFoundException(property);
	}
	/**
	 * The change list arrives as a plain object and is cast, so a value of another type fails with
	 * ClassCastException rather than InvalidPropertyValueException.
	 */
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==changeListProperty) changeList = (DataSetChangeList)vg.getObject();
		else if (property==commitProperty) commit = vg.getBoolean();
		else throw new PropertyNotFoundException(property);
	}

	// Accessors ---------------------------------------------
	public final String getDataSetName() { return dataSetName; }
	public final DataSetChangeList getChangeList() { return changeList; }
	public final boolean isCommit() { return commit; }

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * Changes run in list order. If any change throws, the exception leaves this method, so no
	 * undo list is returned. Edits that earlier changes already made to the unit's models are not
	 * reverted here.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		// Verify the dataset
		DataSet ds = group.getDataSet(dataSetName);
		// A null result from getDataSet also fails this instanceof test and produces the same
		// message.
		if (!(ds instanceof BufferedDataSet))
			throw new RuntimeException("ChangeDataSetOperation : Only buffered datasets can be changed, not '"+dataSetName+"'");
		BufferedDataSet bds = (BufferedDataSet)ds;
		// Should the changes be undoable?
		boolean undoable = !bds.isModelBufferEnabled();
		// undoable is true only when the dataset does not buffer its models. On the buffered path
		// the undo list is still built but is reported as not undoable.
		DataSetUnit unit;
		// If models are read and not buffered, let the dataset apply the changes itself
		if (changeList.readModels() && undoable) {
			// Check if its possible to apply the changes
			if (!ds.canApplyChanges()) {
				throw new RuntimeException("ChangeDataSetOperation : Cannot make changes to auto-read dataset '"
					+dataSetName+"' ("+ds.getClass().getName()+")");
			} else {
				StatusList status = new StatusList();
				// On this path the dataset handles the whole list and returns the undo list
				// itself, so commit plays no part and the result is always marked undoable.
				DataSetChangeList undoList = ds.applyChanges(changeList,false,status);
				return new ChangeDataSetResult(undoList,true);
			}
		// If models are read and buffered, use the buffered models and legend
		} else if (changeList.readModels()) {
			DataSetDescription desc = bds.getDataSetDescription();
			Model[] models = bds.getModelBuffer();
			Legend legend = bds.getLegend();
			// The unit is built from the dataset's current description, model buffer and legend,
			// so changes look up models among the buffered ones.
			unit = new DataSetUnit(desc,models,legend);
		// If reading models is disabled it still might be possible to run these changes
		} else {
			// Only reached when no change in the list reads models; AddObject, RemoveObject and
			// RestoreObject never come here, since each reports readModels as true.
			DataSetDescription desc = new DataSetDescription(dataSetName);
			Model[] models = new Model[0];
			Legend legend = Legend.create();
			unit = new DataSetUnit(desc,models,legend);
		}
		// These references let the write-back below tell whether a change put a new models array
		// or legend into the unit; edits made inside the existing objects do not trip this test.
		Model[] oldModels = unit.getModels();
		Legend oldLegend = unit.getLegend();
		// Execute the changes one by one
		ArrayList undoChanges = new ArrayList();
		Message.print("ChangeDataSetOperation","Applying "+changeList.size()+" changes to dataset '"+dataSetName+"'");
		for (int i=0;i<changeList.size();i++) {
			DataSetChange change = changeList.get(i);
			// Each change gets the shared unit plus the real dataset and group; a null return
			// means the change has no undo step, and it is left out of the list.
			DataSetChange undoChange = change.change(unit,ds,group);
			if (undoChange!=null) undoChanges.add(undoChange);
		}
		// Modify the models and legend if changed
		if (unit.getModels()!=oldModels) bds.setModelBuffer(unit.getModels(),false);
		if (unit.getLegend()!=oldLegend) bds.setLegend(unit.getLegend());
		// Save the changes if commit is true
		if (commit) bds.saveBuffers();
		// Create an undo operation
		DataSetChange[] undoArray = (DataSetChange[])undoChanges.toArray(new DataSetChange[0]);
		// Undo steps keep the order in which their changes ran, and the new list is stamped with
		// the current user, host and time.
		DataSetChangeList undoList = DataSetChangeList.fromArray(undoArray);
		return new ChangeDataSetResult(undoList,undoable);
	}
}

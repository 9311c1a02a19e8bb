/*
 * Wraps a data set group opened by a DefaultClient and adds open/closed tracking, permission
 * checks and client notification on top of GroupDataSet. Model, object and save requests are sent
 * as operations through runOperation, keyed by the data set name cached at construction, and the
 * typed result is unpacked. Edits made through change or setModels pass through applyChangeList,
 * which checks structure, content and display permissions, runs the change and then fires client
 * event 5. applyChanges, setContent and setLegend go through the superclass instead but fire the
 * same event. The object counts as open while its client reference is set; release clears that
 * reference, and most methods begin with checkOpen.
 */
package com.torvibex.orbit.engine.client;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.GroupDataSet;
import com.torvibex.orbit.core.dataset.ServerDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.operation.ChangeDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.ChangeDataSetResult;
import com.torvibex.orbit.system.dataset.operation.FindObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FindObjectsResult;
import com.torvibex.orbit.system.dataset.operation.GetModelsOperation;
import com.torvibex.orbit.system.dataset.operation.GetModelsResult;
import com.torvibex.orbit.system.dataset.operation.ReadObjectOperation;
import com.torvibex.orbit.system.dataset.operation.ReadObjectResult;
import com.torvibex.orbit.system.dataset.operation.SaveDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.tool.status.StatusList;

/**
 * Data set opened through a {@link DefaultClient}.
 */
public final class DefaultDataSet extends GroupDataSet implements ServerDataSet, I_DataSet {
	/**
	 * Non-null while open; isClosed tests only this field, so release nulling it is what marks the
	 * data set closed.
	 */
	private DefaultClient client;
	private DataSetGroup dataSetGroup;
	private DataSet dataSet;
	private DataSetLocation dataSetLocation;
	/**
	 * Cached at construction and never cleared, so getDataSetName, toString and the operations
	 * keyed by name keep this value even after release.
	 */
	private String dataSetName;
	/**
	 * Only stored and returned here; nothing in this class reads the legend file itself.
	 */
	private String legendFileName;
	/**
	 * Set by applyChangeList, cleared by save and release, and reported by hasChanged.
	 */
	private boolean changed;

	/**
	 * Package-private, so instances are created from within the client package; the location and
	 * the name are read once here from the group and the wrapped data set.
	 */
	DefaultDataSet(DefaultClient client, DataSetGroup dataSetGroup, DataSet dataSet) {
		super(dataSetGroup, dataSet);
		this.client = client;
		this.dataSetGroup = dataSetGroup;
		this.dataSet = dataSet;
		this.dataSetLocation = dataSetGroup.getLocation();
		this.dataSetName = this.dataSet.getDataSetName();
	}

	/**
	 * Closes the superclass state and drops the client, group and data set references, while
	 * dataSetName and dataSetLocation are kept. Unlike close, it does not ask the client to close
	 * anything by name.
	 */
	final void release() throws Exception {
		super.close();
		client = null;
		dataSetGroup = null;
		dataSet = null;
		legendFileName = null;
		changed = false;
	}

	@Override
	public final String getDataSetName() {
		return dataSetName;
	}

	@Override
	public final DataSetChangeList applyChanges(final DataSetChangeList changes, boolean allowUndo, final StatusList statusList) throws Exception {
		checkOpen();
		final DataSetChangeList changeList = super.applyChanges(changes, allowUndo, statusList);
		// Listeners are notified only after the superclass has applied the changes, so an
		// exception there sends no event.
		client.fireEvent(5, this, null, null);
		return changeList;
	}

	@Override
	public final void setContent(final DataSet dataSet, final boolean repercute, final StatusList statusList) throws Exception {
		checkOpen();
		super.setContent(dataSet, repercute, statusList);
		client.fireEvent(5, this, null, null);
	}

	@Override
	public final void setLegend(final Legend legend) throws Exception {
		checkOpen();
		super.setLegend(legend);
		client.fireEvent(5, this, null, null);
	}

	@Override
	public final void close() throws Exception {
		// Repeated calls after release do nothing, because isClosed is then true and
		// getOrbitClient is never reached.
		if (isClosed() == false) {
			getOrbitClient().closeDataSet(getDataSetName());
		}
	}

	@Override
	public final boolean isClosed() {
		if (client == null) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public final I_OrbitClient getOrbitClient() {
		checkOpen();
		return client;
	}

	@Override
	public final DataSetGroup getDataSetServer() {
		checkOpen();
		return dataSetGroup;
	}

	/**
	 * Same group as getDataSetServer(), under the name some callers use.
	 */
	public final DataSetGroup getDataSetGroup() {
		return getDataSetServer();
	}

	@Override
	public final DataSetLocation getDataSetLocation() {
		return dataSetLocation;
	}

	@Override
	public final boolean isLocal() {
		checkOpen();
		return getDataSetLocation().isLocal();
	}

	@Override
	public final boolean isStructureEditable() {
		checkOpen();
		// The permission lookup may throw a checked exception, which is wrapped unchecked because
		// this method returns a plain boolean.
		try {
			return getDataSetPermissions().isStructureEditable();
		}
		catch (Exception e) {
			throw new RuntimeException("DefaultDataSet : Error while getting permissions", e);
		}
	}

	@Override
	public final boolean isContentEditable() {
		checkOpen();
		try {
			return getDataSetPermissions().isContentEditable();
		}
		catch (Exception e) {
			throw new RuntimeException("DefaultDataSet : Error while getting permissions", e);
		}
	}

	@Override
	public final boolean isDisplayEditable() {
		checkOpen();
		try {
			return getDataSetPermissions().isDisplayEditable();
		}
		catch (Exception e) {
			throw new RuntimeException("DefaultDataSet : Error while getting permissions", e);
		}
	}

	@Override
	public final String getUserName() {
		// Falls back to the data set name when the description carries no user name; any failure
		// while reading the description is rethrown unchecked.
		try {
			String userName;
			DataSetDescription dataSetDescription = getDataSetDescription();
			if ((userName = dataSetDescription.getUserName()) == null) {
				userName = getDataSetName();
			}
			return userName;
		}
		catch (Exception e) {
			throw new RuntimeException("DefaultDataSet : Error while getting dataset username", e);
		}
	}

	@Override
	public final Model getModel(long modelId) throws Exception {
		checkOpen();
		return getModel(modelId, null);
	}

	@Override
	public final Model getModel(long modelId, ViewDefinition viewDefinition) throws Exception {
		checkOpen();
		Model model = null;
		// Asks for one model by id and returns null unless the result holds exactly one model, so
		// both zero matches and several matches give null.
		GetModelsResult getModelsResult = (GetModelsResult)runOperation(new GetModelsOperation(dataSetName, false, modelId, viewDefinition));
		Model[] models = getModelsResult.getModels();
		if (models.length == 1) {
			model = models[0];
		}
		return model;
	}

	@Override
	public final Model[] getModels() throws Exception {
		checkOpen();
		// Requests every model by passing true and id 0 in place of a single model id, with no
		// view definition.
		GetModelsResult getModelsResult = (GetModelsResult)runOperation(new GetModelsOperation(dataSetName, true, 0L, null));
		return getModelsResult.getModels();
	}

	@Override
	public final void setModels(Model[] models) throws Exception {
		checkOpen();
		// Defaults allowUndo to true, so under the rule in applyChangeList such a change leaves
		// the changed flag false.
		setModels(models, true);
	}

	@Override
	public final void setModels(Model[] models, boolean allowUndo) throws Exception {
		checkOpen();
		// Wraps the models in a single SetModels change so that they go through the same
		// permission checks as any other change list.
		DataSetChangeList changes = DataSetChangeList.fromChange(new SetModels(models));
		applyChangeList(changes, allowUndo);
	}

	@Override
	public final void save() throws Exception {
		checkOpen();
		runOperation(new SaveDataSetOperation(dataSetName));
		// Cleared only after the save operation returns; if the operation throws, the flag keeps
		// its value.
		changed = false;
	}

	@Override
	public final String getLegendFileName() {
		checkOpen();
		return legendFileName;
	}

	@Override
	public final void setLegendFileName(String legendFileName) {
		checkOpen();
		this.legendFileName = legendFileName;
	}

	@Override
	public final ObjectHolder[] findObjects(AttributeRestriction restriction) throws Exception {
		checkOpen();
		FindObjectsResult findResult = (FindObjectsResult)runOperation(new FindObjectsOperation(dataSetName, restriction));
		return findResult.getObjects();
	}

	@Override
	public final SpatialInformationObject readObject(long modelId, long objectId) throws Exception {
		checkOpen();
		ReadObjectResult readResult = (ReadObjectResult)runOperation(new ReadObjectOperation(dataSetName, modelId, objectId));
		return readResult.getSpatialInformationObject();
	}

	@Override
	public final ObjectHolder[] getObjects(ObjectReference[] references) throws Exception {
		// Delegates to the two-argument overload with false as the second argument.
		return getObjects(references, false);
	}

	@Override
	public final ObjectHolder getObject(ObjectReference reference) throws Exception {
		checkOpen();
		ObjectHolder objectHolder = null;
		ObjectHolder[] objectHolders = getObjects(new ObjectReference[] {reference});
		// Returns null when the lookup gives null, no holder or more than one holder.
		if ((objectHolders != null) && (objectHolders.length == 1)) {
			objectHolder = objectHolders[0];
		}
		return objectHolder;
	}

	@Override
	public final Coord2dDouble[] getBounds(ObjectReference[] references) throws Exception {
		SpatialBounds spatialBounds = getObjectBounds(references);
		// Returns null for invalid bounds; otherwise returns a two-element array with the 2D
		// minimum at index 0 and the maximum at index 1.
		if (spatialBounds.isValid() == false) {
			return null;
		}
		return new Coord2dDouble[] {spatialBounds.getMin2D(), spatialBounds.getMax2D()};
	}

	@Override
	public final Object[] getAttributes(final long modelId, final long[] objectIds, final String setName, final String attributeName) throws Exception {
		return getAttributeValues(modelId, objectIds, setName, attributeName);
	}

	/**
	 * Each kind of change is checked against its own permission, so a list that mixes structure
	 * and content changes needs both permissions. The first failed check throws before any
	 * operation runs. On success the method returns the undo change list from the operation
	 * result.
	 */
	private DataSetChangeList applyChangeList(DataSetChangeList changes, boolean allowUndo) throws Exception {
		if (changes.isStructureChange() && (isStructureEditable() == false)) {
			throw new RuntimeException("DefaultDataSet : The structure of dataset '" + dataSetName + "' is not editable");
		}
		if (changes.isContentChange() && (isContentEditable() == false)) {
			throw new RuntimeException("DefaultDataSet : The content of dataset '" + dataSetName + "' is not editable");
		}
		if (changes.isDisplayChange() && (isDisplayEditable() == false)) {
			throw new RuntimeException("DefaultDataSet : The display of dataset '" + dataSetName + "' is not editable");
		}
		ChangeDataSetResult changeResult = (ChangeDataSetResult)runOperation(new ChangeDataSetOperation(getDataSetName(), changes, allowUndo));
		// When the operation reports auto-read, or the list holds only display changes, the flag
		// keeps its previous value.
		if ((changes.isStructureChange() || changes.isContentChange()) && (changeResult.isAutoRead() == false)) {
			// Only changes that cannot be undone mark the data set as modified
			changed = allowUndo == false;
		}
		// Fired only after the change succeeds; a failed permission check or an exception from the
		// operation skips it.
		client.fireEvent(5, this, null, null);
		return changeResult.getUndoChangeList();
	}

	@Override
	public final DataSetChangeList change(DataSetChangeList change, boolean allowUndo) throws Exception {
		checkOpen();
		return applyChangeList(change, allowUndo);
	}

	@Override
	public final void fireChangeEvent() {
		client.fireEvent(5, this, null, null);
	}

	@Override
	public final boolean hasChanged() {
		checkOpen();
		return changed;
	}

	@Override
	public final DataSetGroup getServerDataSetGroup() throws Exception {
		// After release dataSet is null, so the instanceof test fails and null is returned; a
		// wrapped data set that is not a ServerDataSet also gives null.
		if (dataSet instanceof ServerDataSet) {
			return ((ServerDataSet)dataSet).getServerDataSetGroup();
		}
		else {
			return null;
		}
	}

	/*-- Object --------------------------------------------------*/

	@Override
	public final String toString() {
		// Uses the cached name, so it still works after release.
		return "[DataSet:name='" + dataSetName + "']";
	}
}

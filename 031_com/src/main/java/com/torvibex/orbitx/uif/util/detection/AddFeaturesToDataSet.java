package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * Copies detected features into the recordable model of the data set list (the model being
 * recorded to), as new objects in the CRS of its data set.
 */
public final class AddFeaturesToDataSet {

	private final UIFDesktop desktop;

	/**
	 * @param desktop the desktop (its data set list gives the recordable model)
	 */
	public AddFeaturesToDataSet(UIFDesktop desktop) {
		this.desktop = desktop;
	}

	/**
	 * @return true if a model is recordable
	 */
	public boolean hasRecordableDataSet() {
		return desktop.getDataSetList().getRecordable() != null;
	}

	/**
	 * @param detectedGroup a detected group (may be null)
	 * @return true if the features of the group can be copied into the recordable model (same
	 *         geometry: points, lines or areas)
	 */
	public boolean canEnableActions(DetectedGroup detectedGroup) {
		ModelItem recordable = desktop.getDataSetList().getRecordable();
		if (detectedGroup == null || recordable == null || detectedGroup.getModelDefinition() == null) {
			return false;
		}
		return recordable.getModel().getSpatialGeometry() == detectedGroup.getModelDefinition().getSpatialGeometry();
	}

	/**
	 * Copy the feature of each group (its first object).
	 *
	 * @param detectedGroups the groups
	 */
	public void addDetectedGroups(ArrayList<DetectedGroup> detectedGroups) {
		ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
		String crs = null;
		for (DetectedGroup detectedGroup : detectedGroups) {
			if (detectedGroup.getSpatialInformationObject() != null) {
				objects.add(detectedGroup.getSpatialInformationObject());
				crs = detectedGroup.getCRS();
			}
		}
		add(objects, crs);
	}

	/**
	 * Copy features of a group.
	 *
	 * @param detectedGroup the group
	 * @param objects the features
	 */
	public void addDetectedFeatures(DetectedGroup detectedGroup, ArrayList<SpatialInformationObject> objects) {
		add(objects, detectedGroup.getCRS());
	}

	/** Add copies of the objects to the recordable model. */
	private void add(ArrayList<SpatialInformationObject> objects, String crs) {
		String title = Settings.getLanguage("core_uif.feature_detection.dialog.add_dataset.title", "Add to DataSet");
		ModelItem recordable = desktop.getDataSetList().getRecordable();
		if (recordable == null) {
			MessageDialog.showInfoDialog(null,
					Settings.getLanguage("core_uif.feature_detection.dialog.add_dataset.no_recordable",
							"Make a data set recordable first."), title);
			return;
		}
		if (objects.isEmpty()) {
			return;
		}
		CursorManager.setBusyCursor();
		try {
			I_DataSet dataSet = recordable.getDataSet();
			ModelDefinition modelDefinition = recordable.getModel();
			String targetCRS = (dataSet.getDataSetDescription() != null) ? dataSet.getDataSetDescription().getCRS() : null;
			CRSTransform transform = (crs == null || targetCRS == null || crs.equals(targetCRS)) ? null
					: new CRSTransform(crs, targetCRS);

			SpatialInformationObject[] copies = new SpatialInformationObject[objects.size()];
			for (int i = 0; i < copies.length; i++) {
				SpatialInformationObject spatial = objects.get(i).copySpatial();
				if (transform != null) {
					spatial.transform(transform, false);
				}
				copies[i] = new SpatialInformationObject(0L, spatial.getSpatialObject(), null);
				AttributeFunctionManager.checkOneTimeFunctions(dataSet, modelDefinition, null, copies[i]);
			}
			dataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {
					new AddObjects(modelDefinition.getId(), copies) }), true);
			Message.print("AddFeaturesToDataSet", "Added " + copies.length + " features to data set '"
					+ dataSet.getDataSetName() + "'");
		} catch (Exception e) {
			Message.printError("AddFeaturesToDataSet", e, "Error while adding the detected features");
			MessageDialog.showErrorDialog(null,
					Settings.getLanguage("core_uif.feature_detection.dialog.add_dataset.error",
							"The features could not be added.") + "\n" + e.getMessage(), title);
		} finally {
			CursorManager.clearBusyCursor();
		}
	}
}

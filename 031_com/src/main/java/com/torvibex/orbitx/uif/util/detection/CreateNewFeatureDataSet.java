package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes detected features to a new vector data set file chosen by the user, then opens it.
 */
public final class CreateNewFeatureDataSet {

	private final UIFDesktop desktop;

	/**
	 * @param desktop the desktop (its client opens the new data set)
	 */
	public CreateNewFeatureDataSet(UIFDesktop desktop) {
		this.desktop = desktop;
	}

	/**
	 * Write the feature of each group (its first object) to a new data set.
	 *
	 * @param featureType the feature type (names the file offered)
	 * @param detectedGroups the groups (of one model)
	 */
	public void addDetectedGroups(String featureType, ArrayList<DetectedGroup> detectedGroups) {
		if (detectedGroups.isEmpty()) {
			return;
		}
		ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
		for (DetectedGroup detectedGroup : detectedGroups) {
			if (detectedGroup.getSpatialInformationObject() != null) {
				objects.add(detectedGroup.getSpatialInformationObject());
			}
		}
		create(featureType, detectedGroups.get(0), objects);
	}

	/**
	 * Write features of a group to a new data set.
	 *
	 * @param featureType the feature type (names the file offered)
	 * @param detectedGroup the group
	 * @param objects the features
	 */
	public void addDetectedFeatures(String featureType, DetectedGroup detectedGroup,
			ArrayList<SpatialInformationObject> objects) {
		create(featureType, detectedGroup, objects);
	}

	/** Ask the file, write the data set and open it. */
	private void create(String featureType, DetectedGroup detectedGroup, ArrayList<SpatialInformationObject> objects) {
		String title = Settings.getLanguage("core_uif.feature_detection.menu_item.create_dataset", "Create new DataSet");
		String name = (featureType == null) ? "features" : featureType.replaceAll("[^A-Za-z0-9_.-]", "_");
		String initial = (FileSelection.getLastLocation() != null)
				? new File(FileSelection.getLastLocation(), name + ".ovf").getPath() : name + ".ovf";
		String path = FileSelection.selectWriteDataset(title, null, initial, new String[] { "ovf" }, null, false);
		if (path == null) {
			return;
		}
		CursorManager.setBusyCursor();
		try {
			ModelDefinition modelDefinition = detectedGroup.getModelDefinition();
			Model model = Model.create(modelDefinition);
			for (SpatialInformationObject object : objects) {
				model.addNewObject(object.copy(true), true);
			}
			MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(path), DataSetPermissions.FULL_EDITING,
					new Model[] { model }, null);
			dataSet.saveFile(path, false, false);
			dataSet.close();

			/* The descriptor gives the CRS of the detections. */
			DataSetDescription description = new DataSetDescription(path);
			description.setCRS(detectedGroup.getCRS());
			ResourceDescriptor.writeFile(path, description, new ModelDefinition[] { modelDefinition });

			desktop.getOrbitClient().openDataSet(path);
			DataSetItem item = desktop.getDataSetList().find(path);
			if (item != null) {
				item.setVisible(true);
				desktop.getDataSetList().refreshDisplay();
			}
			Message.print("CreateNewFeatureDataSet", "Created data set '" + path + "' with " + objects.size() + " features");
		} catch (Exception e) {
			Message.printError("CreateNewFeatureDataSet", e, "Error while creating the data set '" + path + "'");
			MessageDialog.showErrorDialog(null,
					Settings.getLanguage("core_uif.feature_detection.dialog.create_dataset.error",
							"The data set could not be created.") + "\n" + e.getMessage(), title);
		} finally {
			CursorManager.clearBusyCursor();
		}
	}
}

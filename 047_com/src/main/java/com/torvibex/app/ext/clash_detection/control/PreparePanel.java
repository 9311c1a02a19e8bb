/*
 * Prepares a clash detection run by letting the user pick a path dataset, whose length is shown
 * beside it, and a shape from a combo box, plus a toggle for placing the shape. Path, trajectory
 * and shape events arrive through the listener methods. The shape chosen is handed to the
 * ControlPanel, and the viewers are re-rendered. Picking a new path dataset clears hits and resets
 * the execute panel. Widget enabled states are recomputed from a fixed priority of conditions, and
 * most methods use components built in init, so init must run first.
 */
package com.torvibex.app.ext.clash_detection.control;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.model.SettingsItem;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.shapes.IShapeListener;
import com.torvibex.orbitx.interactive.path3D.shapes.ShapeComponent;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements all three listener interfaces itself, so one object receives path, trajectory and
 * shape callbacks.
 */
public final class PreparePanel implements IPathListener, ITrajectoryListener,
		IShapeListener {

	/**
	 * Shared owner that supplies the current clash detection data type, the extension, the
	 * panorama viewer and the execute panel.
	 */
	private ControlPanel controlPanel;

	private PathComponent pathComponent;

	private ShapeComponent shapeComponent;

	private JLabel lengthLabel;

	private JLabel pathLengthLabel;

	private JPanel shapePanel;

	private JPanel lengthPanel;

	public PreparePanel(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}

	public final void init() {

		// Built once with fixed flags; this panel registers as both path listener and trajectory
		// listener below.
		this.pathComponent = new PathComponent(controlPanel.getApplication(),
				ControlPanel.CLASH_DETECTION_DIALOG_TITLE, true, true, false,
				false, false, false, true, false, false, true, true);
		this.pathComponent.setSuffixName("Clash Detection");

		this.pathComponent.setZoomToDataSet(false);
		this.pathComponent.addPathListener(this);
		this.pathComponent.setTrajectoryListener(this);
		this.pathComponent.setTextToggleButtonsDrawOnMap();

		// --
		// Shape component
		this.shapeComponent = new ShapeComponent(this);

		// --
		// Length shape
		lengthLabel = ManageProjectUtils.getLabelLength();
		// Starts empty and is filled only by updatePathLengthLabel.
		pathLengthLabel = OrbitComponents.createLabel("");
		this.lengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
		lengthPanel.add(this.lengthLabel, HorizontalLayout.place(0));
		lengthPanel.add(this.pathLengthLabel, HorizontalLayout.place(0));

		// Set Shape
		final JPanel toogleButtonsPanel = OrbitComponents
				.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		toogleButtonsPanel.add(controlPanel.getToggleButtonPositionShape());
		final JPanel result;
		result = OrbitLookAndFeel.createSideBarPanel();
		result.setLayout(new VerticalLayout());
		result.add(this.shapeComponent.getComponent(), VerticalLayout.place(0,
				true));
		result
				.add(toogleButtonsPanel, VerticalLayout.place(
						2, true));
		// The sidebar panel stacks the shape chooser above the position-shape toggle before being
		// wrapped for display.
		shapePanel = ManageProjectUtils.getPanelShape(result);

		// --
		// Set combobox with shapes
		try {
			Message.print(PreparePanel.class.getSimpleName(),
					"- Set combobox with shapes -");
			// Selected shapes are cleared before the combo box is refilled; applySelectedShape
			// then hands back whatever entry ends up selected, possibly null.
			controlPanel.setSelectedShapes(null);
			shapeComponent.fillComboBoxShapes();
			shapeComponent.selectFirstShapeInComboBox();
			applySelectedShape();
		} catch (Exception ex) {
			// Failures are only logged, and the components built above stay in place.
			Message.printError(PreparePanel.class.getSimpleName(), ex,
					"Error while create prepare-components");
		}
	}

	// --
	// ComboBox shapes update
	// --

	public final void refreshComboBoxShapes() {
		Message.print(PreparePanel.class.getSimpleName(),
				"- Refresh combobox with shapes -");
		// Remembers the selection by dataset name because refilling replaces the combo entries;
		// for example, if "box" was selected and no longer exists after the refill,
		// setShapeInComboBox returns false and the first shape is chosen.
		String nameSelectedShape = null;
		ShapeDataSet shapeSelected = shapeComponent.getSelectedShapeDataSet();
		if (shapeSelected != null) {
			nameSelectedShape = shapeSelected.getDataSetName();
		}
		controlPanel.setSelectedShapes(null);
		shapeComponent.fillComboBoxShapes();
		boolean itemWork = false;
		if (nameSelectedShape != null) {
			itemWork = shapeComponent.setShapeInComboBox(nameSelectedShape);
		}
		// Previous shape no longer available => select first shape
		if (!itemWork) {
			shapeComponent.selectFirstShapeInComboBox();
		}
		// A selection made here is not reported by the combo box: the shape is applied here.
		refreshShape();
	}

	// --
	// Path
	// --

	private void updatePathLengthLabel() {

		// The label is blank when there is no data type or no path directory; otherwise it shows
		// the length string from the path component.
		if (controlPanel.getClashDetectionDataType() == null) {
			pathLengthLabel.setText("");
			return;
		}

		File pathDirectory = pathComponent.getPathDirectory();

		if (pathDirectory == null) {
			pathLengthLabel.setText("");
			return;
		}

		pathLengthLabel.setText(pathComponent.getStringPathLength());
	}

	public final void refreshPathComponent() {
		pathComponent.refreshPanel(true, true, true, true, false, false, false,
				false, false, false, false);
	}

	public final void setDirectoyPathAndPointCloudFile(
			final ClashDetectionDataType lastClashDetectionDataType) {
		// A null data type clears both the path directory and the point cloud file, so the
		// following label update blanks the length.
		if (lastClashDetectionDataType == null) {
			pathComponent.setPathDirectory(null);
			pathComponent.setPointCloudFile(null);
		} else {
			pathComponent
					.setPathDirectory(lastClashDetectionDataType
							.getPathDirectory());
			pathComponent.setPointCloudFile(lastClashDetectionDataType
					.getPointCloudFile());
		}
		updatePathLengthLabel();
	}

	// --
	// Shape
	// --

	public final JPanel getShapePanel() {
		return shapePanel;
	}

	public final JPanel getLengthPanel() {
		return lengthPanel;
	}

	// --
	// Getter
	// --

	public final ControlPanel getControlPanel() {
		return controlPanel;
	}

	public final ExecutePanel getExecutePanel() {
		return getControlPanel().getExecutePanel();
	}

	public final PathComponent getPathComponent() {
		return pathComponent;
	}

	// Shape

	public final ShapeDataSet getSelectedShapeDataSet() {
		return shapeComponent.getSelectedShapeDataSet();
	}

	public final String getNameSelectedShapeDataSetInList() {
		ShapeDataSet shape_selected = getSelectedShapeDataSet();
		if (shape_selected == null)
			return null;
		// The dataset name is treated as a path and only its last element is returned, e.g.
		// "shapes/box.shp" gives "box.shp".
		final String name = shape_selected.getDataSetName();
		final File file = new File(name);
		return file.getName();
	}

	public final double getValueTrajectoryHeightAdjustment() {
		// Uses the same argument as getDataSetPathLines, so both read the same height adjustment.
		return controlPanel.getHeightAdjustment(2.2);
	}

	// **
	// Enabled components
	// **

	public final void enabledComponents() {

		// Conditions are checked in priority order: while executing everything is disabled,
		// including slicing. In position-shape mode, path and shape are disabled and the slice
		// state is left unchanged. With no data type, only the shape chooser is enabled. The first
		// three cases return early; the last two fall through to enable the shape chooser.
		if (getExecutePanel().isExecuting()) {

			controlPanel.enabledSliceComponent(false);

			pathComponent.enabledComponents(false);

			shapeComponent.enabledComponents(false);
			lengthLabel.setEnabled(false);
			pathLengthLabel.setEnabled(false);
			return;

		} else if (controlPanel.isModePositionShapeActivated()) {

			pathComponent.enabledComponents(false);
			shapeComponent.enabledComponents(false);
			lengthLabel.setEnabled(false);
			pathLengthLabel.setEnabled(false);
			return;

		} else if (controlPanel.getClashDetectionDataType() == null) {

			getSelectedShapeDataSet();
			controlPanel.enabledSliceComponent(false);

			pathComponent.enabledComponents(false);
			lengthLabel.setEnabled(false);
			pathLengthLabel.setEnabled(false);

			shapeComponent.enabledComponents(true);
			return;

		} else if (getSelectedShapeDataSet() == null) {

			// With a path but no shape, slicing stays disabled because it needs a selected shape.
			controlPanel.enabledSliceComponent(false);

			pathComponent.enabledComponents(true);
			lengthLabel.setEnabled(true);
			pathLengthLabel.setEnabled(true);
		} else {

			controlPanel.enabledSliceComponent(true);

			pathComponent.enabledComponents(true);
			lengthLabel.setEnabled(true);
			pathLengthLabel.setEnabled(true);
		}

		shapeComponent.enabledComponents(true);

	}

	/**
	 * Both branches differ only in the file-options menu state; the enabled states of this panel
	 * and the execute panel are then recomputed.
	 */
	public final void setComponentsWhenPositionShapeOnPath(boolean onPath) {
		if (onPath) {
			controlPanel.enabledFileOptionsMenuSideBar(true);
			enabledComponents();
			getExecutePanel().enabledComponents();
		} else {
			controlPanel.enabledFileOptionsMenuSideBar(false);
			enabledComponents();
			getExecutePanel().enabledComponents();
		}
	}

	// **
	// Set project
	// **

	public final void setProject(SettingsItem settingsItem) {

		Message.print(PreparePanel.class.getSimpleName(),
				"Set project in this panel");

		// With no data type, only the enabled states are reset and the shape selection is
		// untouched.
		if (controlPanel.getClashDetectionDataType() == null) {
			Message.print(PreparePanel.class.getSimpleName(),
					"Clear this panel");

			try {
				enabledComponents();

			} catch (Exception ex) {
				Message.printError(PreparePanel.class.getSimpleName(), ex,
						"Error while set project");
			}

		} else {

			Message.print(PreparePanel.class.getSimpleName(), "Set this panel");

			try {

				enabledComponents();

				// ****** Shape Dataset ******
				if (settingsItem != null) {
					String shapeFileName = settingsItem.getShape();
					final File shapesDirectory = controlPanel.getExtension()
							.getShapesDirectory();
					// The stored shape name is resolved inside the shapes directory and kept only
					// if that file exists; a missing name, directory or file leaves the current
					// selection as is.
					File shapeFile = (shapeFileName != null && shapesDirectory != null) ? ((shapeFile = new File(
							shapesDirectory, shapeFileName)).exists() ? shapeFile
							: null)
							: null;
					if (shapeFile != null) {
						shapeComponent.setShapeInComboBox(shapeFile);
						// Applies the restored shape and re-renders, as a programmatic selection
						// is not reported back.
						refreshShape();
					}
				}

			} catch (Exception ex) {

				Message.printError(PreparePanel.class.getSimpleName(), ex,
						"Error while set project");
			}
		}
	}

	// **
	// Path Listener
	// **

	@Override
	public final void selectTrajectory(PathComponent source,
			boolean isCheckTrajectories) {
	}

	/**
	 * Always answers false, whatever the timestamps.
	 */
	@Override
	public final boolean checkTimestamp(PathComponent source, double startS,
			double lengthS) {
		return false;
	}

	/**
	 * Only events with selectedDataSet true act. The label is updated, the hits directory is
	 * emptied and the trajectory manager updated. The execute panel then reloads its saved list
	 * and refreshes, slice parameters are reset, and the first path point and enabled states
	 * follow. Errors are logged, not thrown.
	 */
	@Override
	public final void changedDataSet(PathComponent source,
			I_DataSet changed_dataset, boolean selectedDataSet,
			final double summitHeight) {
		try {
			if (selectedDataSet) {
				updatePathLengthLabel();
				controlPanel.deleteAllFilesInHitsDirectory(true);
				controlPanel.updateTrajectManager();

				getExecutePanel().setSavedList();
				getExecutePanel().refreshPanel();
				controlPanel.setSliceParameters();

				getExecutePanel().setFirstPointPath();
				getExecutePanel().enabledComponents();
			}

		} catch (Exception ex) {

			Message.printError(PreparePanel.class.getSimpleName(), ex,
					"Error while changed path dataset");
		}
	}

	// *******************************************************
	// Trajectory
	// *******************************************************

	public final ArrayList<DataSetPathLine> getDataSetPathLines(
			final boolean flagOnly) {
		final IPanoramaViewer panoramaViewer = controlPanel
				.getPanoramaViewer();
		// Trajectories come from the panorama viewer; flagOnly is passed through and the height
		// adjustment matches getValueTrajectoryHeightAdjustment.
		return SimplifiedTrajectory.getDataSetPathLines(
				MoMaDataType.getTrajectories(panoramaViewer),
				null, flagOnly, controlPanel.getHeightAdjustment(2.2));
	}

	public final boolean hasTrajectories() {
		final IPanoramaViewer panoramaViewer = controlPanel
				.getPanoramaViewer();
		return MoMaDataType.hasTrajectories(panoramaViewer);
	}

	public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
		final IPanoramaViewer panoramaViewer = controlPanel
				.getPanoramaViewer();
		// A missing viewer yields null rather than an empty list, so callers must check for null.
		if (panoramaViewer == null) {
			return null;
		}
		return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer
				.getProject());
	}

	public final boolean hasAreaTrajectoryObjects() {
		final IPanoramaViewer panoramaViewer = controlPanel
				.getPanoramaViewer();
		if (panoramaViewer == null) {
			// A missing viewer counts as having no area trajectories.
			return false;
		}
		return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer
				.getProject());
	}

	// *******************************************************
	// Render
	// *******************************************************

	private void applySelectedShape() {
		// Copies the position stored in the settings onto the shape before handing it over, so a
		// reloaded project keeps its placement.
		final ShapeDataSet shapeDataSet = getSelectedShapeDataSet();
		if (shapeDataSet != null) {
			final ClashDetectionDataType clashDetectionDataType = controlPanel
					.getClashDetectionDataType();
			if (clashDetectionDataType != null) {
				final SettingsItem settingsItem = clashDetectionDataType
						.getSettingsItem();
				if (settingsItem != null) {
					shapeDataSet.setPositionOnPath(settingsItem
							.getPositionShape());
				}
			}
		}
		// Reached with null too, which clears the ControlPanel's selected shape.
		controlPanel.setSelectedShapes(shapeDataSet);
		enabledComponents();
	}

	public final void refreshShape() {
		applySelectedShape();
		// The shape is applied before rendering so the viewers draw the current selection.
		getExecutePanel().getExecuteClashDetection().renderViewers(true);
	}

	// -------------------
	// *** IShapeListener
	// -------------------

	@Override
	public final File getShapesDirectory() {
		// Reads the directory from the extension on each call, not a cached value.
		return controlPanel.getExtension().getShapesDirectory();
	}

	@Override
	public final File getSelectedShapeFile() {
		// Always null; no shape file is reported from here.
		return null;
	}

	@Override
	public final void shapeChanged() {
		// Combo box changes take the same path as a manual refresh.
		refreshShape();
	}
}

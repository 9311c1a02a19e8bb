package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawBoxUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * Drives the edit, update, cancel and delete buttons used with the measure manager. Edit loads the
 * selected feature's geometry into the measure manager, and update writes the measured geometry
 * back through a transaction. State is held in two pairs of fields: the selection
 * (selectedWrapper, viewCRS) and the object being edited (editWrapper, editCRS).
 */
public final class EditFeature implements DataSetList.Listener, ObjectListListener, MeasureListener, ToolAction.Listener {

    /** UIFDesktop */
    private UIFDesktop desktop;
    /** MeasureManager */
    private MeasureManager measureManager;
    /**
     * Applies one-time measure attribute functions when an edited object is updated.
     */
    private MeasureAttributeFunctionLibrary attributeLibrary;

    /** The result of selected objects */
    private ObjectWrapper selectedWrapper;
    /** Selected object crs */
    private String viewCRS;

    /** The result of edited objects */
    private ObjectWrapper editWrapper;
    /** Edited object crs */
    private String editCRS;

    /** Edit action */
    private ToolAction editAction;
    /** Update action */
    private ToolAction updateAction;
    /** Cancel action */
    private ToolAction cancelAction;
    /** Delete action */
    private ToolAction deleteAction;

    /**
     *
     * @param desktop UIFDesktop
     * @param measureManager MeasureManager
     */
    public EditFeature(UIFDesktop desktop, MeasureManager measureManager) {
        this.desktop = desktop;
        this.measureManager = measureManager;
        this.attributeLibrary = new MeasureAttributeFunctionLibrary();

        /*
         * Create edit action
         */
        editAction = ToolActionFactory.create("edit_object", "core_uif.edit_object.button", "Edit", null, this);
        this.desktop.getKeyboardManager().add(editAction);
        // All four actions start disabled. enabledButtons later sets them from the current state.
        editAction.setEnabled(false);

        /*
         * Create update action
         */
        updateAction = ToolActionFactory.create("update_object", "core_uif.update_object.button", "Update", null, this);
        this.desktop.getKeyboardManager().add(updateAction);
        updateAction.setEnabled(false);

        /*
         * Create cancel action
         */
        cancelAction = ToolActionFactory.create("cancel_object", "core_uif.cancel_object.button", "Cancel", null, this);
        this.desktop.getKeyboardManager().add(cancelAction);
        cancelAction.setEnabled(false);

        /*
         * Create delete action
         */
        deleteAction = ToolActionFactory.create("delete_object", "core_uif.delete_object.button", "Delete", null, this);
        this.desktop.getKeyboardManager().add(deleteAction);
        deleteAction.setEnabled(false);

        // Selection, dataset list and measure events all lead back to enabledButtons.
        this.desktop.getSelectedObjectList().addListener(this);
        this.desktop.getDataSetList().addListener(this);
        this.measureManager.addMeasureListener(this);
    }

    /**
     * Get the edit, update, cancel and delete buttons
     *
     * @return Panel holding the buttons
     */
    public JPanel getButtons() {
        JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        panel.add(editAction.createButton());
        panel.add(updateAction.createButton());
        panel.add(cancelAction.createButton());
        panel.add(deleteAction.createButton());
        return (panel);
    }

    /**
     * Get the spatial object being edited
     *
     * @return SpatialObject that is being edited
     */
    private SpatialObject getEditedSpatialObject() {
        // Returns null when no edit is in progress. The wrapped object must be a
        // SpatialInformationObject, or the cast fails.
        if (editWrapper == null) {
            return (null);
        }
        SpatialInformationObject spatialInformationObject =
                editWrapper.getObject();
        SpatialObject spatialObject =
                spatialInformationObject.getSpatialObject();
        return (spatialObject);
    }

    /**
     * Get a measure object for editing based on given object requirements
     *
     * @param spatialObjectType Object Type
     * @return MeasureObject if any
     */
    private MeasureObject getMeasureObject(int spatialObjectType) {
        // With no edit CRS there is no measure object. Box objects are looked up by object type
        // and CRS, all others by CRS only.
        if (editCRS == null) {
            return (null);
        }
        SpatialObject spatialObject = getEditedSpatialObject();
        if (DrawBoxUtil.isSpatialBoxObject(spatialObject)) {
            return (measureManager.getSpatialObject2(spatialObjectType, editCRS));
        }
        return (measureManager.getSpatialObject(editCRS));
    }

    /**
     * Clears the state.
     */
    public void clear() {
        // Clears both the selection state and the edit state, then rebuilds the selection from the
        // desktop's current list.
        resetState();
        updateSelection(desktop.getSelectedObjectList());
    }

    /**
     * Reset the state.
     */
    private void resetState() {
        selectedWrapper = null;
        viewCRS = null;
        editWrapper = null;
        editCRS = null;
    }

    /**
     * Sets the state of the buttons based on internal state.
     */
    public void enabledButtons() {

        // When the manager forbids editing, every button is disabled regardless of selection or
        // edit state.
        if (measureManager.canEditFeatures() == false) {
            Message.print("EditFeature",
                    "Can't edit features");
            editAction.setEnabled(false);
            updateAction.setEnabled(false);
            cancelAction.setEnabled(false);
            deleteAction.setEnabled(false);
            return;
        }

        /*
         * Edit button is disabled if no object is selected
         */
        if (selectedWrapper == null) {
            editAction.setEnabled(false);
        } else {
            /*
             * Edit button is disabled if the measure manager has no view CRS
             */
            String viewCRS = measureManager.getViewCRS();
            // This reads the measure manager's view CRS, not the field of the same name. The field
            // is set only from the selected object's dataset.
            if (viewCRS == null) {
                editAction.setEnabled(false);
            } else {
                editAction.setEnabled(true);
            }
        }

        /*
         * Enabled update and cancel button only if object is editable and
         * object type matches measurement.
         */
        if (editWrapper != null) {
            // Update and cancel need all of the following: an edit in progress on a
            // content-editable dataset, a current measure object, and the same geometry kind on
            // both sides (point with point, line with line, area with area). Every other case
            // disables both buttons.
            I_DataSet dataSet = editWrapper.getDataSet();
            if ((dataSet != null) && (dataSet.isContentEditable() == true)) {
                SpatialObject spatialObject = getEditedSpatialObject();
                if (spatialObject != null) {
                    MeasureObject mo =
                            getMeasureObject(editWrapper.getModelDefinition().getSpatialObjectType());
                    if (mo != null) {
                        if (spatialObject instanceof SpatialPoint &&
                                mo.isSpatialPoint() == true) {
                            updateAction.setEnabled(true);
                            cancelAction.setEnabled(true);
                        } else if (spatialObject instanceof SpatialLine &&
                                mo.isSpatialLine() == true) {
                            updateAction.setEnabled(true);
                            cancelAction.setEnabled(true);
                        } else if (spatialObject instanceof SpatialArea &&
                                mo.isSpatialArea() == true) {
                            updateAction.setEnabled(true);
                            cancelAction.setEnabled(true);
                        } else {
                            updateAction.setEnabled(false);
                            cancelAction.setEnabled(false);
                        }
                    } else {
                        updateAction.setEnabled(false);
                        cancelAction.setEnabled(false);
                    }
                } else {
                    updateAction.setEnabled(false);
                    cancelAction.setEnabled(false);
                }
            } else {
                updateAction.setEnabled(false);
                cancelAction.setEnabled(false);
            }
        } else {
            updateAction.setEnabled(false);
            cancelAction.setEnabled(false);
        }

        /*
         * Delete button is enable if there is something selected
         */
        ObjectList selectedObjectList = desktop.getSelectedObjectList();
        // Delete depends only on the selection size. Objects in non-editable datasets are skipped
        // when the delete runs.
        if (selectedObjectList.size() == 0) {
            deleteAction.setEnabled(false);
        } else {
            deleteAction.setEnabled(true);
        }
    }

    /**
     * Action has been performed
     *
     * @param action ToolAction
     */
    @Override
    public void actionPerformed(ToolAction action) {

        I_DataSet dataSet;
        SpatialObject spatialObject;

        if (action == editAction) {

            /*
             * Edit selected object
             */
            if (selectedWrapper != null) {
                /*
                 * Save edit information
                 */
                editWrapper = new ObjectWrapper(selectedWrapper.getDataSet(),
                        selectedWrapper.getModelDefinition(), selectedWrapper.getObject());
                // The edit CRS is the selected object's dataset CRS, as stored by updateSelection.
                editCRS = viewCRS;

                spatialObject = getEditedSpatialObject();
                // Loads the selected geometry into the measure manager so it can be reshaped.
                measureManager.startMeasuringSpatialObject(spatialObject, viewCRS);

                /*
                 * Replace list of selected objects with the edited object
                 */
                ObjectList selectedObjectList = desktop.getSelectionManager().getSelectedObjects();
                ObjectWrapper[] objects = new ObjectWrapper[1];
                objects[0] = editWrapper;
                // Edit state is set before the selection is replaced. Any selection callback that
                // runs enabledButtons therefore already sees the edit in progress.
                selectedObjectList.replace(objects);
                return;
            }
        } else if (action == updateAction) { 
            /*
             * Updated edited object
             */
            try {
                // Any exception in this block is logged and leaves the edit state in place, so the
                // user can retry or cancel.
                dataSet = editWrapper.getDataSet();
                ModelDefinition editModelDefn = editWrapper.getModelDefinition();
                MeasureObject mo = getMeasureObject(editModelDefn.
                        getSpatialObjectType());
                spatialObject = mo.getSpatialObject();
                // The measured geometry is converted to the model's coordinate model before it is
                // stored.
                spatialObject.changeCoordinateModel(editModelDefn.getCoordinateModel());

                /*
                 * Update orbit object
                 */
                SpatialInformationObject sio = 
                        editWrapper.getObject().copy(true);
                // Only the copy receives the new geometry. The wrapped object stays unchanged
                // until the transaction commits.
                sio.setSpatialObject(spatialObject);

				/*
				 * Update one time attribute functions.
				 */
                attributeLibrary.checkOneTimeMeasureFunctions(
                        dataSet,
                        editModelDefn,
                        null, // no default attribute values provided
                        sio,
                        true, // this is an update
                        -1);

                /*
                 * Create and commit update
                 */
                Transaction transaction = new Transaction(
                        desktop.getDataSetEditor(), "Update Object");
                ObjectWrapper updateWrapper = new ObjectWrapper(dataSet, editModelDefn, sio);
                UpdateObject updateObject = new UpdateObject(updateWrapper);
                updateObject.setUpdated();
                transaction.getUpdateList().add(new UpdateObject[]{updateObject});
                // The update reaches the dataset only on commit. A failure there skips the state
                // reset below.
                transaction.commit();

                /*
                 * Reset state and stop measure manager
                 */
                resetState();
                // Edit state is cleared and measuring stopped before the selection is replaced
                // with the updated object.
                measureManager.stop();
                measureManager.setMeasureFunctionActivated(false);

                /*
                 * Replace selected
                 */
                ObjectList selectedObjectList = desktop.getSelectionManager().getSelectedObjects();
                ObjectWrapper[] objects = new ObjectWrapper[1];
                objects[0] = updateWrapper;
                selectedObjectList.replace(objects);

                return;
            } catch (Exception e) {
                Message.printError("EditFeature",
                        e, "Error while update selected object.");
            }
        } else if (action == cancelAction) {
            /*
             * Cancel edit
             */
            measureManager.stop();
            measureManager.setMeasureFunctionActivated(false);
            // Cancel discards the measurement without writing anything, then rebuilds the
            // selection from the current list.
            clear();
        } else if (action == deleteAction) {
            /*
             * Delete selected objects
             */
            try {
                ObjectList selectedObjectList = desktop.getSelectedObjectList();
                ObjectWrapper[] wrappers = selectedObjectList.list();
                Message.print("EditFeature",
                        "Delete " + wrappers.length + " objects from measure sidebar");
                for (int i = 0; i < wrappers.length; i++) {
                    ObjectWrapper ow = wrappers[i];
                    dataSet = ow.getDataSet();
                    if (dataSet.isContentEditable() == false) {
                        Message.printWarning("EditFeature", "DataSet " + dataSet.getDataSetName() + " is not content editable!");
                        continue;
                    }
                    ObjectWrapper[] s = new ObjectWrapper[1];
                    s[0] = ow;
                    // Objects are deleted one at a time, so a non-editable dataset skips only its
                    // own objects.
                    desktop.getDataSetEditor().deleteObjects(s, true);
                }
                // Any edit in progress is dropped as well, even if its object was not deleted.
                if (editWrapper != null) {
                    measureManager.stop();
                    measureManager.setMeasureFunctionActivated(false);
                }
                resetState();
                enabledButtons();
                desktop.getViewportComponent().render(true);
                return;
            } catch (Exception e) {
                Message.printError("EditFeature",
                        e, "Error while delete selected objects.");
            }
        }
    }

    /* ObjectListListener */
    /**
     * Objects in the list have been changed
     *
     * @param list Changed object list
     */
    @Override
    public void changedObjects(ObjectList list) {
        updateSelection(list);
    }

    /**
     * Update current selection
     *
     * @param objectList ObjectList
     */
    private void updateSelection(ObjectList objectList) {
        try {
            // Selection fields are cleared first, so every early return below leaves nothing
            // selected.
            viewCRS = null;
            selectedWrapper = null;

            if (editWrapper != null) {
                I_DataSet editDS = editWrapper.getDataSet();
                // An edit whose dataset has been closed is abandoned.
                if (editDS.isClosed()) {
                    editCRS = null;
                    editWrapper = null;
                }
            }

            // Buttons are refreshed here so they match the cleared state even when a check below
            // returns early.
            enabledButtons();

            // Any count other than one, including zero, leaves no selection.
            if (objectList.size() != 1) {
                Message.print("EditFeature",
                        "Multiple objects selected.");
                return;
            }
            ObjectWrapper ow = objectList.getActiveObject();
            if (ow == null) {
                return;
            }
            SpatialInformationObject objectSpatialInformationObject =
                    ow.getObject();
            if (objectSpatialInformationObject == null) {
                return;
            }
            SpatialObject spatialObject = objectSpatialInformationObject.
                    getSpatialObject();
            if (spatialObject == null) {
                return;
            }
            I_DataSet dataSet = ow.getDataSet();
            if (dataSet == null) {
                return;
            }
            DataSetDescription dsd = dataSet.getDataSetDescription();
            if (dsd == null) {
                return;
            }
            String dataSetCRS = dsd.getCRS();
            if (dataSetCRS == null) {
                return;
            }
            // Box objects are accepted first. Otherwise only points, lines and areas can be
            // selected, and any other geometry leaves the edit button disabled.
            if (DrawBoxUtil.isSpatialBoxObject(spatialObject) == true) {
                viewCRS = dataSetCRS;
                selectedWrapper = ow;
            } else if (spatialObject instanceof SpatialPoint) {
                viewCRS = dataSetCRS;
                selectedWrapper = ow;
            } else if (spatialObject instanceof SpatialLine) {
                viewCRS = dataSetCRS;
                selectedWrapper = ow;
            } else if (spatialObject instanceof SpatialArea) {
                viewCRS = dataSetCRS;
                selectedWrapper = ow;
            }
            // Second refresh, now with the selection set.
            enabledButtons();
        } catch (Exception e) {
            Message.printError("EditFeature",
                    e, "Error while get selected object wrapper.");
        }
    }

    /**
     * Active object in the list has been changed
     *
     * @param list Changed object list
     */
    @Override
    public void changedActiveObject(ObjectList list) {
    }

    /* DataSetList Listener */
    /**
     * A DataSet in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param row Row position
     * @param item DataSet item
     */
    @Override
    public void changedItem(DataSetList list, int row, DataSetListItem item) {
    }

    /**
     * List of DataSet items has been changed
     *
     * @param list Changed DataSet list
     */
    @Override
    public void changedItems(DataSetList list) {
    }

    /**
     * Recordable item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Recordable item
     */
    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem item) {
        // A change of the recordable item refreshes the buttons.
        enabledButtons();
    }

    /**
     * Primary item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Primary item
     */
    @Override
    public void changedPrimaryItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * A DataSet in the DataSet list has been moved
     *
     * @param list DataSetList
     * @param item DataSet item
     */
    @Override
    public void moved(DataSetList list, DataSetListItem item) {
    }

    /**
     * DataSet item has been modified and should be saved.
     *
     * @param list DataSetList
     * @param item DataSet item to be saved
     */
    @Override
    public void save(DataSetList list, DataSetListItem item) {
    }

    /**
     * Show a context menu for a DataSet item within the DataSet list
     *
     * @param list DataSetList
     * @param item Selected DataSet item (may be null if no item under pointer)
     * @param component Component for showing context menu
     * @param x X-coord
     * @param y Y-coord
     */
    @Override
    public void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y) {
    }

    /**
     * Selected item in the DataSet list has been changed
     *
     * @param list DataSetList
     * @param item Selected item
     */
    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem item) {
    }

    /* MeasureListener */
    /**
     * A point was measured
     *
     * @param measureManager MeasureManager that fired event
     * @param viewerMeasurement Measurement of the point
     */
    @Override
    public void measuredPoint(MeasureManager measureManager, ViewerMeasurement viewerMeasurement) {
    }

    /**
     * New measured positions can change whether the measure geometry matches the edited object, so
     * the buttons are refreshed.
     */
    @Override
    public void measuredPositions(MeasureManager measureManager) {
        enabledButtons();
    }

    /**
     * A finished measured object can enable or disable update and cancel, so the buttons are
     * refreshed.
     */
    @Override
    public void measuredObject(MeasureManager measureManager) {
        enabledButtons();
    }

    @Override
    public void startedMeasure(MeasureManager measureManager) {
    }

    @Override
    public void stoppedMeasure(MeasureManager measureManager) {
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager manager) {
    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
        return true;
    }

    @Override
    public void replaceMeasure(MeasureManager manager) {
    }

}

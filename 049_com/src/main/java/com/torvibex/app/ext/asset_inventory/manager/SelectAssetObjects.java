package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.listeners.SelectAssetObjectListener;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.ObjectChangeListener;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfo;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Tracks which asset object matches the active Orbit object and cleans up asset data when Orbit
 * objects are deleted. It only receives events between start and stop.
 */
public class SelectAssetObjects implements ObjectChangeListener, ObjectListListener {

    private AssetInventoryClient client;
    private ArrayList<SelectAssetObjectListener> listeners;
    /**
     * Null when the active object does not belong to an open asset resource.
     */
    private AssetObject assetObject;
    /**
     * While true, selection changes are ignored and assetObject keeps its previous value.
     */
    private boolean ignoreSelectingObjects;

    /**
     * Creates a new instance of {@code SelectAssetObjects}.
     *
     * @param client Asset inventory client. Can't be <code>null</code>.
     */
    public SelectAssetObjects(AssetInventoryClient client) {
        this.client = client;
        this.listeners = new ArrayList();
    }

    /**
     * Registers with both the selection list and the dataset editor. stop must undo both.
     */
    public void start() {
        this.client.getSelectedObjectList().addListener(this);
        this.client.getDataSetEditor().addListener(this);
    }

    public void stop() {
        this.client.getSelectedObjectList().removeListener(this);
        this.client.getDataSetEditor().removeListener(this);
    }

    /**
     * Adds a new listener.
     *
     * @param listener Listener.
     */
    public void addListener(final SelectAssetObjectListener listener) {
        // Duplicates are ignored, so a listener is notified at most once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes the specified listener.
     *
     * @param listener Listener.
     */
    public void removeListener(final SelectAssetObjectListener listener) {
        // Removing a listener that was never added does nothing.
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notify listeners.
     *
     * @param isThroughFileSelector <code>true</code> if the selection has been made through the file selector;
     *                              otherwise <code>false</code> if the selection has been made graphically in Orbit.
     */
    private void notifyListeners(boolean isThroughFileSelector) {
        // The size is read again each pass, so a listener added during notification is called too,
        // and removal does not throw ConcurrentModificationException.
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).fireSelectAssetObject(isThroughFileSelector);
        }
    }

    /**
     * Event fired when a new asset object is selected.
     */
    public void fireSelectAssetObject() {
        // Always notifies, without the id comparison that changedActiveObject makes.
        notifyListeners(true);
    }

    /**
     * Sets the parameter to ignore or not selecting Orbit objects.
     *
     * @param isIgnore
     */
    public void setParameterIgnoreSelectingObjects(boolean isIgnore) {
        ignoreSelectingObjects = isIgnore;
    }

    /**
     * Returns the asset object that is selected.
     *
     * @return The asset object that is selected.
     */
    public AssetObject getAssetObject() {
        return this.assetObject;
    }

    /**
     * Adds properties in the viewinfo.
     *
     * @param vi ViewInfo.
     * @throws Exception
     */
    public void checkViewInfo(ViewInfo vi) throws Exception {
        // Each early return leaves vi unchanged and not marked updated.
        if (assetObject == null) {
            return;
        }
        ObjectWrapper objectWrapper = assetObject.findObject(client);
        if (objectWrapper == null) {
            return;
        }

        //Retrieve the Attributeset Definition from the ModelDefinition
        I_DataSet iDs = objectWrapper.getDataSet();
        if (iDs == null) {
            return;
        }
        ModelDefinition modelDef = objectWrapper.getModelDefinition();
        if (modelDef == null) {
            return;
        }
        AttributeSetDefinition attsetDef = AssetControls.getAttributeSetDefinition(modelDef);
        if (attsetDef == null) {
            return;
        }

        SpatialInformationObject spO = objectWrapper.getObject();
        //For each AttributeDefinition retrieve the value of this attribute for the object
        //and add it to the properties
        boolean isHeaderAdded = false;
        for (int i = 0; i < attsetDef.size(); i++) {
            AttributeDefinition attribute = attsetDef.get(i);
            // System attributes are hidden. The header row is added only before the first shown
            // attribute, so it is absent when every attribute is a system one.
            if (AssetControls.isSystemAssetAttributeDefinition(attribute)) {
                continue;
            }
            if (!isHeaderAdded) {
                vi.addProperty(" Attribute", "Value ");
                isHeaderAdded = true;
            }
            Object value = spO.getAttributeValue(iDs, modelDef, attsetDef, attribute);
            String displayedObject = "";
            // Null values are shown as an empty string.
            if (value != null) {
                displayedObject = value.toString();
            }
            vi.addProperty(attribute.getName(), displayedObject);
        }
        // Marked updated whenever all lookups succeed, even if no rows were added.
        vi.setUpdated(true);
    }

    //#{GEN}:start(SelectAssetObjects.ChangedActiveObject)

    /**
     * The selected objects in the Orbit editor have been changed.
     *
     * @param source Object list. Can't be <code>null</code>.
     */
    @Override
    public void changedObjects(ObjectList source) {

    }

    /**
     * The active object of the Orbit editor has been changed.
     *
     * @param source Object list. Can't be <code>null</code>.
     */
    @Override
    public void changedActiveObject(ObjectList source) {
        if (ignoreSelectingObjects) {
            return;
        }
        // -1 stands for "no asset object", so a change from none to none does not notify.
        int previousObjectId = -1;
        // Captured before the reset so the sidebar check below can compare against the previous
        // object's files.
        File[] previousPointCloudFiles = null;
        if (assetObject != null) {
            previousObjectId = assetObject.getObjectId();
            previousPointCloudFiles = assetObject.getPointCloudSelectionFiles();
        }

        //Reset selection.
        assetObject = null;
        // The selection is cleared first, so any failed lookup leaves assetObject null.
        ObjectWrapper ow = source.getActiveObject();
        if (ow != null) {
            Message.print(SelectAssetObjects.class.getSimpleName(), "Try to get asset object via active object");
            if (AssetControls.isAssetResourceOpenInOrbit(client.getDesktop(), ow.getDataSetName())) {
                AssetResource assetResource = client.findOpenedAssetResourceViaDataSetName(ow.getDataSetName());
                if (assetResource != null) {
                    String objectIdAttributeName = assetResource.getObjectIdAttributeName();
                    // The id is read from the attribute that the resource names as its object id.
                    int objectIdAsInt = AssetControls.getAssetObjectId(ow, objectIdAttributeName);
                    assetObject = new AssetObject(assetResource.getDirectory(), assetResource.getExistingDataSetFile(), assetResource.getName(), objectIdAttributeName, objectIdAsInt);
                }
            }
            Message.print(SelectAssetObjects.class.getSimpleName(), "Has asset object? " + (assetObject != null));
        }

        //Notify only when the selected asset object id has changed
        int currentObjectId = -1;
        if (assetObject != null) {
            currentObjectId = assetObject.getObjectId();
        }

        // Only ids are compared. Moving between two resources whose objects share an id does not
        // notify.
        if (previousObjectId != currentObjectId) {
            notifyListeners(false);

            //Check if must clear point cloud file selected in sidebar
            AssetObjectManager.checkIfPointCloudSelectionMustBeClearedInSidebar(client, previousPointCloudFiles);
        }
    }

    /**
     * Some asset wrapper objects has been deleted from Orbit dataset.
     *
     * @param objects Objects deleted. Can be <code>null</code>.
     */
    @Override
    public void objectsHaveBeenDeleted(ObjectWrapper[] objects) {
        // A null array is ignored. Objects outside open asset resources are skipped silently.
        if (objects == null) {
            return;
        }
        ArrayList<Integer> assetDataIdDeletedArr = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            ObjectWrapper ow = objects[i];
            //Retrieve asset directory info about the resource via its dataset name associated to the wrapper object.
            AssetResource assetResource = null;
            if (AssetControls.isAssetResourceOpenInOrbit(client.getDesktop(), ow.getDataSetName())) {
                assetResource = client.findOpenedAssetResourceViaDataSetName(ow.getDataSetName());
            }
            if (assetResource != null) {
                File assetDirectory = assetResource.getDirectory();
                if (assetDirectory != null) {
                    int assetObjectId = AssetControls.getAssetObjectId(ow, assetResource.getObjectIdAttributeName());

                    // First, close opened point cloud datasets of the object
                    AssetPointCloudManager.closeOpenedPointCloudDataSets(client.getOrbitClient(), assetDirectory, assetObjectId);

                    Message.print(SelectAssetObjects.class.getSimpleName(), "Try to delete asset data id directory from asset object id '" + assetObjectId + "' (" + assetResource.getDataSetName() + ")");
                    boolean deleted = AssetUtils.deleteDataIdDirectory(assetDirectory, assetObjectId);
                    Message.print(SelectAssetObjects.class.getSimpleName(), "Asset data id directory deleted? " + deleted);
                    if (deleted) {
                        // Only ids whose directory was actually deleted are reported.
                        assetDataIdDeletedArr.add(assetObjectId);
                    }
                } else {
                    Message.printWarning(SelectAssetObjects.class.getSimpleName(), "No asset directory available!");
                }
            }
        }
        // The wizard check runs only when at least one directory was deleted.
        if (assetDataIdDeletedArr.size() > 0) {
            client.checkWizardsWhenDeletingAssetObjects(assetDataIdDeletedArr);
        }
    }
    //#{GEN}:end(SelectAssetObjects.ChangedActiveObject)

}

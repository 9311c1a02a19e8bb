/*
 * Catalog-tab actions on asset resources, each taking resources from the asset tab and acting on
 * them through the catalog extension's Orbit client, the application's named actions or the
 * desktop's asset inventory wizards. Every single-resource action resolves the resource's existing
 * dataset file first and stops quietly when it is absent. The list actions change each resource's
 * project declaration entry, then refresh the tab's asset table and rebuild its overlay object
 * list, in that order. Exceptions inside the try blocks are logged with Message.printError, not
 * rethrown.
 */
package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.CatalogExtension;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public final class AssetActions {

    /**
     * Owning tab, kept for its control center, desktop and archive checkbox.
     */
    private AssetTab tab;

    public AssetActions(AssetTab tab) {

        this.tab = tab;
    }

    private CatalogExtension getCatalogExtension() {

        // Reached through the tab on each call, so it is not cached.
        return tab.getControlCenter().getExtension();
    }

    /**
     * Tri-state result: null when the resource is null, has no dataset file or the lookup throws;
     * true when Orbit has no dataset under the file path; false when one is already loaded.
     */
    protected static Boolean canBeOpenedInOrbit(ControlCenter control, AssetResource resource) {

        if (resource == null) {
            return null;
        }

        try {

            File file = resource.getExistingDataSetFile();
            if (file == null) {
                return null;
            }

            // Uses the control center passed in rather than the tab's, since this method is
            // static.
            I_OrbitClient orbitClient = control.getExtension().getOrbitClient();
            I_DataSet dataSet = orbitClient.findDataSet(file.getPath());

            if (dataSet == null) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            Message.printError("AssetActions", e, "Error while open in orbit.");
            return null;
        }
    }

    protected final void openAssetResource(AssetResource resource) {

        if (resource == null) {
            return;
        }

        try {

            File file = resource.getExistingDataSetFile();
            if (file == null) {
                return;
            }

            // The open flag is set before the dropFile action is dispatched, so it stays set even
            // if the dispatch throws.
            resource.setResourceOpenInOrbit(true);
            // Opening goes through the application's dropFile action with the absolute path, not
            // through the Orbit client directly.
            getCatalogExtension().getApplication().doAction("dropFile", new Object[]{file.getAbsolutePath()});

        } catch (Exception e) {
            Message.printError("AssetActions", e, "Error while opening asset resource.");
        }
    }

    protected final void closeAssetResource(AssetResource resource) {

        if (resource == null) {
            return;
        }

        try {

            File file = resource.getExistingDataSetFile();
            if (file == null) {
                return;
            }

            I_OrbitClient orbitClient = getCatalogExtension().getOrbitClient();

            // The dataset is looked up and closed by the same path string, so the flag is cleared
            // only for a dataset Orbit actually holds.
            String name = file.getPath();
            I_DataSet dataSet = orbitClient.findDataSet(name);

            if (dataSet != null) {
                resource.setResourceOpenInOrbit(false);
                orbitClient.closeDataSet(name);
            }

        } catch (Exception e) {
            Message.printError("AssetActions", e, "Error while closing asset resource.");
        }
    }

    protected final void duplicateStructure(AssetResource resource) {

        if (resource == null) {
            return;
        }

        // The resource file, not the dataset file, is handed to the create-asset wizard, and only
        // when it exists on disk.
        File target = resource.getResourceFile();

        if (!target.exists()) {
            return;
        }

        AssetInventoryManager inventory = tab.getDesktop().getAssetInventoryManager();
        inventory.showCreateAssetResourceWizard(target);
    }

    protected final void generateData(ControlCenter control, AssetResource resource) {

        if (resource == null) {
            return;
        }

        try {

            File dir = resource.getResourceFile();
            if (!dir.exists()) {
                return;
            }

            File file = resource.getExistingDataSetFile();
            if (file == null) {
                return;
            }

            I_OrbitClient orbitClient = control.getExtension().getOrbitClient();
            // If the dataset is not yet loaded it is opened by its path before the generate-data
            // wizard is shown for the resource directory.
            I_DataSet dataSet = orbitClient.findDataSet(file.getPath());

            if (dataSet == null) {
                orbitClient.openDataSet(file.getPath());
            }

            AssetInventoryManager inventory = tab.getDesktop().getAssetInventoryManager();
            inventory.showGenerateDataWizard(dir);

        } catch (Exception e) {
            Message.printError("AssetActions", e, "Error while generating data.");
        }
    }

    protected final void convertPointCloudToObjects(AssetResource resource) {

        // Registers the dataset name with its directory path for point cloud conversion; a missing
        // name or directory skips it.
        String name = resource.getDataSetName();
        if (name == null) {
            return;
        }

        File directory = resource.getDirectory();
        if (directory == null) {
            return;
        }

        ConvertPointCloudToObject.setPointCloudDirectory(name, directory.getPath());

    }

    protected final void archiveAssetResources(ArrayList<AssetResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("AssetActions", "Archiving Asset Resources : " + resources.size());

        boolean activateArchive = tab.isSelectedCheckBoxListArchive();

        Message.print("AssetActions", "Selected checkbox list archive : " + activateArchive);

        // The archive flag passed on is the inverse of the checkbox state: with the checkbox
        // selected, each resource is updated with false.
        activateArchive = !activateArchive;

        for (int i = 0; i < resources.size(); i++) {

            AssetResource asset = resources.get(i);
            ProjectDeclaration declaration = asset.getProjectDeclaration();
            String relativePath = asset.getInternDirName();

            getCatalogExtension().updateArchiveAssetResource(declaration, activateArchive, relativePath);
        }

        // Runs after the loop, so the table and overlay list reflect every resource at once.
        tab.setAssetTableAfterUpdating(resources);

        tab.createOverlayObjectList();
    }

    protected final void removeAssetResources(ArrayList<AssetResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("AssetActions", "Removing Asset Resources : " + resources.size());

        for (int i = 0; i < resources.size(); i++) {

            AssetResource asset = resources.get(i);
            // Each resource is closed in Orbit before its content is removed from the project
            // declaration.
            closeAssetResource(asset);

            ProjectDeclaration declaration = asset.getProjectDeclaration();
            String relativePath = asset.getInternDirName();

            getCatalogExtension().removeContentAssetResource(declaration, relativePath);
        }

        tab.setAssetTableAfterRemoving(resources);

        tab.createOverlayObjectList();
    }

    protected final void updateAssetResources(ArrayList<AssetResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("AssetActions", "Updating Asset Resources : " + resources.size());

        for (int i = 0; i < resources.size(); i++) {

            AssetResource asset = resources.get(i);
            ProjectDeclaration declaration = asset.getProjectDeclaration();
            String relativePath = asset.getInternDirName();

            // Re-reads each resource's content by its project declaration and internal directory
            // name.
            getCatalogExtension().updateContentAssetResource(declaration, relativePath);
        }

        tab.setAssetTableAfterUpdating(resources);

        tab.createOverlayObjectList();
    }
}

/*
 * Catalog-tab actions on generic resources, passing them to Orbit, to the application's dropFile,
 * optimizeResource and convertResource actions, or to the catalog extension's project declaration
 * updates. Single-resource actions build a File from the resource's path string. The list actions
 * change each resource, then refresh the tab's resource table and rebuild its overlay object list.
 * Exceptions are logged through Message.printError and not rethrown; when optimizing or converting
 * is not possible, a localized error dialog is shown instead.
 */
package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.CatalogExtension;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

public final class GenericActions {

    /**
     * Owning tab, giving access to the control center and the archive checkbox state.
     */
    private GenericTab tab;

    public GenericActions(GenericTab tab) {

        this.tab = tab;
    }

    private CatalogExtension getCatalogExtension() {

        return tab.getControlCenter().getExtension();
    }


    protected final void openGenericResource(GenericResource resource) {

        if (resource == null) {
            return;
        }

        try {

            // No existence check is made here; the path goes straight to the dropFile action.
            File file = new File(resource.getResourceFile());

            // The open flag is set before dispatch, in the same way as in the asset actions.
            resource.setResourceOpenInOrbit(true);
            getCatalogExtension().getApplication().doAction("dropFile", new Object[]{file.getAbsolutePath()});

        } catch (Exception e) {
            Message.printError("GenericActions", e, "Error while open generic resource.");
        }
    }

    protected final void closeGenericResource(GenericResource resource) {

        if (resource == null) {
            return;
        }

        try {

            // A resource whose file no longer exists is left as it is, and its open flag is not
            // changed.
            File file = new File(resource.getResourceFile());
            if (!file.exists()) {
                return;
            }

            I_OrbitClient orbitClient = getCatalogExtension().getOrbitClient();

            String name = file.getPath();
            // Orbit holds non-.obj mesh files under a placeholder dataset name, so their path is
            // mapped through GLUtils before lookup; .obj files and non-mesh files are looked up by
            // their path as given.
            if (!Strings.endsWith(name, ".obj")) {
                if (MeshUtils.isMeshFile(name)) {
                    name = GLUtils.getPlaceholderDataSetName(name);
                }
            }

            I_DataSet dataSet = orbitClient.findDataSet(name);

            // Only a dataset found under the resolved name clears the open flag and is closed.
            if (dataSet != null) {
                resource.setResourceOpenInOrbit(false);
                orbitClient.closeDataSet(name);
            }

        } catch (Exception e) {
            Message.printError("GenericActions", e, "Error while close generic resource.");
        }
    }

    protected final void optimizeGenericResource(GenericResource resource) {

        if (resource == null) {
            return;
        }

        try {

            File file = new File(resource.getResourceFile());
            if (!file.exists()) {
                return;
            }

            // The filter chooses the optimization type from the resource; null means it cannot be
            // optimized.
            String type = CatalogGenericFilter.getTypeToOptimize(resource);
            if (type != null) {
                getCatalogExtension().getApplication().doAction("optimizeResource", new Object[]{type, file.getAbsolutePath()});
            } else {

                // Localized texts fall back to the given English defaults when no translation key
                // is set.
                String title = Settings.getLanguage("catalog.optimize.resource.dialog.title", "Optimize Generic Resource");
                // A null parent is passed to the dialog.
                MessageDialog.showErrorDialog(null, Settings.getLanguage("catalog.optimize.resource.dialog.message", "Generic resource cannot be optimized."), title);
            }

        } catch (Exception e) {
            Message.printError("GenericActions", e, "Error while optimize generic resource.");
        }
    }


    protected final void convertGenericResource(GenericResource resource) {

        if (resource == null) {
            return;
        }

        try {

            File file = new File(resource.getResourceFile());
            if (!file.exists()) {
                return;
            }

            // Same pattern as optimizing: a non-null type is sent with the absolute path to the
            // convertResource action, and otherwise an error dialog is shown.
            String type = CatalogGenericFilter.getTypeToConvert(resource);
            if (type != null) {
                getCatalogExtension().getApplication().doAction("convertResource", new Object[]{type, file.getAbsolutePath()});
            } else {

                String title = Settings.getLanguage("catalog.convert.resource.dialog.title", "Convert Generic Resource");
                MessageDialog.showErrorDialog(null, Settings.getLanguage("catalog.convert.resource.dialog.message", "Generic Resource cannot be converted."), title);
            }

        } catch (Exception e) {
            Message.printError("GenericActions", e, "Error while convert generic resource.");
        }
    }


    protected final void archiveGenericResources(ArrayList<GenericResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("GenericActions", "Archiving Generic Resources : " + resources.size());

        boolean activateArchive = tab.isSelectedCheckBoxListArchive();

        Message.print("GenericActions", "Selected checkbox list archive : " + activateArchive);

        // The checkbox value is inverted: when it is not selected, true is passed to each archive
        // update.
        activateArchive = !activateArchive;

        for (int i = 0; i < resources.size(); i++) {

            GenericResource generic = resources.get(i);
            ProjectDeclaration declaration = generic.getProjectDeclaration();
            String relativePath = generic.getInternDirName();

            getCatalogExtension().updateArchiveGenericResource(declaration, activateArchive, relativePath);
        }

        // Called once after all declarations are updated, followed by the overlay rebuild.
        tab.setResourceTableAfterUpdating(resources);

        tab.createOverlayObjectList();
    }


    protected final void removeGenericResources(ArrayList<GenericResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("GenericActions", "Removing Generic Resources : " + resources.size());

        for (int i = 0; i < resources.size(); i++) {

            GenericResource generic = resources.get(i);
            // The resource is closed in Orbit before its content is removed, and the close is
            // skipped when the file is already gone.
            closeGenericResource(generic);

            ProjectDeclaration declaration = generic.getProjectDeclaration();
            String relativePath = generic.getInternDirName();

            getCatalogExtension().removeContentGenericResources(declaration, relativePath);
        }

        tab.setResourceTableAfterRemoving(resources);

        tab.createOverlayObjectList();
    }


    protected final void updateGenericResources(ArrayList<GenericResource> resources) {

        if (resources == null || resources.size() == 0) {
            return;
        }

        Message.print("GenericActions", "Updating Generic Resources : " + resources.size());

        for (int i = 0; i < resources.size(); i++) {

            GenericResource generic = resources.get(i);
            ProjectDeclaration declaration = generic.getProjectDeclaration();
            String relativePath = generic.getInternDirName();

            // Updates each resource in its project declaration by its internal directory name, and
            // the table is refreshed after the loop.
            getCatalogExtension().updateContentGenericResource(declaration, relativePath);
        }

        tab.setResourceTableAfterUpdating(resources);

        tab.createOverlayObjectList();
    }

}

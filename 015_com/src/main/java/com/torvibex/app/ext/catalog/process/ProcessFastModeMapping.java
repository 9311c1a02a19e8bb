/*
 * Turns off the Mapping tab's fast mode on a separate thread and reloads every mapping resource
 * the tab holds. startProcess starts a thread that runs run. run clears fast mode, enters process
 * mode and updates the components, then calls process. Unlike the asset and generic variants,
 * process fetches each resource again by its catalog type and project declaration, not by an
 * intern dir name. In finally, run leaves process mode, updates the components, reselects
 * resourceName, rebuilds the overlay list and control panels, and refreshes uploads if
 * refreshUpload is set.
 */
package com.torvibex.app.ext.catalog.process;

import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.tabs.MappingTab;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Background process that leaves the fast mode of the Mapping tab by reloading all its mapping
 * resources, then restores the tab's components.
 */
public final class ProcessFastModeMapping implements Runnable {

    private MappingTab mappingTab;
    /**
     * Selected in the table by selectResourceInTable after the reload, whether it succeeded or
     * not.
     */
    private String resourceName;
    /**
     * When true, doRefreshUploadResources runs as the last step of the finally block.
     */
    private boolean refreshUpload;

    public ProcessFastModeMapping(MappingTab mappingTab, String resourceName, boolean refreshUpload) {
        this.mappingTab = mappingTab;
        this.resourceName = resourceName;
        this.refreshUpload = refreshUpload;
    }

    /**
     * Reloads every mapping resource of the tab and sets the ones that are to be shown
     */
    protected static void process(MappingTab mappingTab) {
        try {
            Message.print("ProcessFastModeMapping", "--- Process the fast mode option ---");

            MappingResource mappingResource;
            ProjectDeclaration projectDeclaration;
            MappingTab mappingTabCur = mappingTab;

            // Entries are overwritten with set by index, so the loop never changes the list's
            // length or order.
            ArrayList mappingResourceList = mappingTab.getAllMappingResources();

            Message.print("ProcessFastModeMapping", "Number of Mapping Resources : " + mappingResourceList.size());

            for (int i = 0; i < mappingResourceList.size(); i++) {
                mappingResource = (MappingResource) mappingResourceList.get(i);
                // The declaration is used both for the log line and as the lookup key. If
                // getProjectDeclaration returns null, getProjectFile throws, and the catch below
                // ends the loop.
                projectDeclaration = mappingResource.getProjectDeclaration();
                Message.print("ProcessFastModeMapping", "Load Mapping Resource : " + projectDeclaration.getProjectFile());
                MappingResource resultResource;
                // The fresh resource is found by catalog type plus declaration. A null result is
                // logged and the old entry is kept.
                resultResource = mappingTabCur.getMappingResource(mappingResource.getCatalogType(), projectDeclaration);

                if (resultResource == null) {
                    Message.printError("ProcessFastModeMapping", "Error while get Mapping Resource");
                } else {
                    mappingResourceList.set(i, resultResource);

                    // Each non-null result replaces its entry, but only those that
                    // showMappingResource accepts are passed to setNewMappingResource.
                    if (mappingTabCur.showMappingResource(resultResource)) {
                        mappingTabCur.setNewMappingResource(resultResource);
                    }
                }
            }
        } catch (Exception e) {
            // Stops at the failing index, and entries replaced before it stay replaced. The
            // exception is logged here and not rethrown, so it never reaches run's catch.
            Message.printError("ProcessFastModeMapping", e, "Error while processing fast mode");
        }
    }

    @Override
    public final void run() {
        try {
            Message.print("ProcessFastModeMapping", "Start Thread");

            // Process mode is set true before the first setComponentsWhenProcessThread call, and
            // false before the second one in finally.
            mappingTab.setFastMode(false);
            mappingTab.setProcessMode(true);
            mappingTab.setComponentsWhenProcessThread();

            process(mappingTab);

        } catch (Exception e) {
            Message.printError("ProcessFastModeMapping", e, "Error while processing");
        } finally {
            // Runs even when setup or process throws, so the tab always leaves process mode and
            // gets its selection, overlays and panels back.
            mappingTab.setProcessMode(false);
            mappingTab.setComponentsWhenProcessThread();
            mappingTab.selectResourceInTable(resourceName);
            mappingTab.createOverlayObjectList();
            mappingTab.setControlPanels();

            if (refreshUpload) {
                mappingTab.doRefreshUploadResources();
            }
        }
    }

    public final void startProcess() {
        // Each call starts a separate thread, and repeat calls are not blocked, so reloads of one
        // tab can overlap.
        new Thread(this).start();
    }
}

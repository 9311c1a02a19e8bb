/*
 * Turns off the Generic tab's fast mode on a separate thread and reloads every generic resource
 * the tab holds. startProcess launches a new thread that runs run. run clears fast mode, switches
 * process mode on and updates the components, then calls process. process swaps each list entry
 * for a resource fetched again by its intern dir name. In finally, run switches process mode off,
 * updates the components again, reselects resourceName, rebuilds the overlay list and control
 * panels, and refreshes uploads when refreshUpload is true. All calls on the tab come from that
 * thread.
 */
package com.torvibex.app.ext.catalog.process;

import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.tabs.GenericTab;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Background process that leaves the fast mode of the Generic tab by reloading all its generic
 * resources, then restores the tab's components.
 */
public final class ProcessFastModeGeneric implements Runnable {

    private GenericTab genericTab;
    /**
     * Passed to selectResourceInTable once processing ends, on success or failure.
     */
    private String resourceName;
    /**
     * When true, doRefreshUploadResources is called as the last step of the finally block.
     */
    private boolean refreshUpload;

    public ProcessFastModeGeneric(GenericTab genericTab, String resourceName, boolean refreshUpload) {
        this.genericTab = genericTab;
        this.resourceName = resourceName;
        this.refreshUpload = refreshUpload;
    }

    /**
     * Reloads every generic resource of the tab and sets the ones that are to be shown
     */
    protected static void process(GenericTab genericTab) {
        try {
            Message.print("ProcessFastModeGeneric", "--- Process the fast mode option ---");

            GenericResource genericResource;
            GenericTab genericTabCur = genericTab;

            // The list is updated in place with set by index, so its size and order never change
            // during the loop.
            ArrayList genericResourceList = genericTab.getAllGenericResources();

            Message.print("ProcessFastModeGeneric", "Number of Generic Resources : " + genericResourceList.size());

            for (int i = 0; i < genericResourceList.size(); i++) {
                genericResource = (GenericResource) genericResourceList.get(i);
                // The log line uses the declaration name, while the lookup below uses the intern
                // dir name.
                Message.print("ProcessFastModeGeneric", "Load Generic Resource : " + genericResource.getDeclarationName());
                GenericResource resultResource;
                // The old entry's intern dir name is the only key used for the reload. A null
                // result is logged and the old entry is left as it was.
                resultResource = genericTabCur.getGenericResourceViaInternDirName(genericResource.getInternDirName());

                if (resultResource == null) {
                    Message.printError("ProcessFastModeGeneric", "Error while get Generic Resource");
                } else {
                    genericResourceList.set(i, resultResource);

                    // Each non-null result is stored in the list. Only those that
                    // showGenericResource accepts reach setNewGenericResource.
                    if (genericTabCur.showGenericResource(resultResource)) {
                        genericTabCur.setNewGenericResource(resultResource);
                    }
                }
            }
        } catch (Exception e) {
            // Ends the loop at the failing index and keeps the replacements already made. The
            // exception is logged here and not rethrown, so run's catch only sees errors from its
            // own setup calls.
            Message.printError("ProcessFastModeGeneric", e, "Error while processing fast mode");
        }
    }

    @Override
    public final void run() {
        try {
            Message.print("ProcessFastModeGeneric", "Start Thread");

            // Process mode is switched on before the first setComponentsWhenProcessThread call,
            // and off before the second one in finally.
            genericTab.setFastMode(false);
            genericTab.setProcessMode(true);
            genericTab.setComponentsWhenProcessThread();

            process(genericTab);

        } catch (Exception e) {
            Message.printError("ProcessFastModeGeneric", e, "Error while processing");
        } finally {
            // Runs even when setup or process throws, so the tab never stays in process mode and
            // is always rebuilt.
            genericTab.setProcessMode(false);
            genericTab.setComponentsWhenProcessThread();
            genericTab.selectResourceInTable(resourceName);
            genericTab.createOverlayObjectList();
            genericTab.setControlPanels();

            if (refreshUpload) {
                genericTab.doRefreshUploadResources();
            }
        }
    }

    public final void startProcess() {
        // Each call starts one more thread; no check stops two reloads of the same tab from
        // overlapping.
        new Thread(this).start();
    }
}

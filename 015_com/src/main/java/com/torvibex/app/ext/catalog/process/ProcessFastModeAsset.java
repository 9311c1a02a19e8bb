/*
 * Turns off the Asset tab's fast mode on a separate thread and reloads every asset resource the
 * tab holds. startProcess starts a new thread that runs run. run clears fast mode, puts the tab
 * into process mode, then calls process, which swaps each list entry for a resource fetched again
 * by its intern dir name. A finally block then takes the tab out of process mode, reselects
 * resourceName, rebuilds the overlay list and control panels, and refreshes uploads if
 * refreshUpload is set. Every call on the tab is made from that new thread.
 */
package com.torvibex.app.ext.catalog.process;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.tabs.AssetTab;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Background process that leaves the fast mode of the Asset tab by reloading all its asset
 * resources, then restores the tab's components.
 */
public final class ProcessFastModeAsset implements Runnable {

    private AssetTab assetTab;
    /**
     * Passed to selectAssetResourceInTable after the reload, whether the reload succeeded or
     * failed.
     */
    private String resourceName;
    /**
     * When true, the finally block also calls doRefreshUploadResources as its last step.
     */
    private boolean refreshUpload;

    public ProcessFastModeAsset(AssetTab assetTab, String resourceName, boolean refreshUpload) {
        this.assetTab = assetTab;
        this.resourceName = resourceName;
        this.refreshUpload = refreshUpload;
    }

    /**
     * Reloads every asset resource of the tab and sets the ones that are to be shown
     */
    protected static void process(AssetTab assetTab) {
        try {
            Message.print("ProcessFastModeAsset", "--- Process the fast mode option ---");

            AssetResource assetResource;
            AssetTab assetTabCur = assetTab;

            // Entries are replaced by index with set, so the list keeps its size and order while
            // the loop walks it.
            ArrayList assetResourceList = assetTab.getAllAssetResources();

            Message.print("ProcessFastModeAsset", "Number of Asset Resources : " + assetResourceList.size());

            for (int i = 0; i < assetResourceList.size(); i++) {
                assetResource = (AssetResource) assetResourceList.get(i);
                Message.print("ProcessFastModeAsset", "Load Asset Resource : " + assetResource.getName());
                AssetResource resultResource;
                // Fetches a fresh resource by the old entry's intern dir name. A null result is
                // only logged, and the old entry stays in the list.
                resultResource = assetTabCur.getAssetResourceViaInternDirName(assetResource.getInternDirName());

                if (resultResource == null) {
                    Message.printError("ProcessFastModeAsset", "Error while get Asset Resource");
                } else {
                    assetResourceList.set(i, resultResource);
                    // Every non-null result replaces its list entry, but only those that
                    // showAssetResource accepts are passed to setNewAssetResource.
                    if (assetTabCur.showAssetResource(resultResource)) {
                        assetTabCur.setNewAssetResource(resultResource);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop at the current index, so entries already replaced stay
            // replaced. It is logged here and not rethrown, so run's catch never receives it.
            Message.printError("ProcessFastModeAsset", e, "Error while processing fast mode");
        }
    }

    @Override
    public final void run() {
        try {
            Message.print("ProcessFastModeAsset", "Start Thread");

            // setComponentsWhenProcessThread is called once after process mode is switched on
            // here, and again in finally after it is switched off.
            assetTab.setFastMode(false);
            assetTab.setProcessMode(true);
            assetTab.setComponentsWhenProcessThread();

            process(assetTab);

        } catch (Exception e) {
            Message.printError("ProcessFastModeAsset", e, "Error while processing");
        } finally {
            // Runs even when setup or process throws, so the tab always leaves process mode and
            // its selection, overlays and control panels are rebuilt.
            assetTab.setProcessMode(false);
            assetTab.setComponentsWhenProcessThread();
            assetTab.selectAssetResourceInTable(resourceName);
            assetTab.createOverlayObjectList();
            assetTab.setControlPanels();

            if (refreshUpload) {
                assetTab.doRefreshUploadResources();
            }
        }
    }

    public final void startProcess() {
        // Nothing guards against repeat calls: each call starts another thread over the same tab.
        new Thread(this).start();
    }
}

/*
 * Refreshes every mapping run, mapping-run-group and resource known to a CatalogTab, then rebuilds
 * the tab's views. startProcess runs this work on a new thread. run first turns fast mode off and
 * disables the refresh button, then calls process, and enables the button again afterwards.
 * Because process catches its own exceptions, a failure during the refresh still lets the button
 * be re-enabled.
 */
package com.torvibex.app.ext.catalog2.process;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/*
 * Process the fast mode option in the thread
 */
public final class ProcessFastMode
        implements Runnable {

    /**
     * Set once by the constructor and read only by run, on the thread started by startProcess.
     */
    private CatalogTab catalogTab;

    public ProcessFastMode( CatalogTab pCatalogTab) {
        catalogTab=pCatalogTab;
    }

    /**
     * Process the fast mode option
     * @param pCatalogTab catalog tab
     */
    protected static void process( CatalogTab pCatalogTab) {
        int index;
        int i;
        ArrayList list;
        MappingRunData mappingRunData;
        MappingRunGroupData mappingRunGroupData;
        ResourceData resourceData;

        try {
            Message.print("ProcessFastMode","--- Process the fast mode option ---");

            // process all mapping resources
            list=pCatalogTab.getAllMappingRuns();
            Message.print("ProcessFastMode","Number of Mapping Resources : "+list.size());
            // Each entry serves only as a lookup key (catalog type plus project declaration) for
            // fresh data from the tab. If the lookup returns null, the error is logged and the old
            // entry is left in place.
            for(i=0;i<list.size();i++) {
                mappingRunData=(MappingRunData)list.get(i);
                mappingRunData=pCatalogTab.getMappingRunData( mappingRunData.getCatalogType(), mappingRunData.getProjectDeclaration());
                if(mappingRunData==null)
                    Message.printError("ProcessFastMode","Error while get Mapping Resource data");
                else {
                    // Replaces the entry at the same index, so the list size and the loop bound
                    // stay unchanged.
                    list.set(i,mappingRunData);
                    // Fresh data is installed with setNewMappingRunData only when
                    // showMappingRunData accepts it.
                    if(pCatalogTab.showMappingRunData(mappingRunData))
                        pCatalogTab.setNewMappingRunData(mappingRunData);
                }
            }

            // process all mapping-run-groups
            list=pCatalogTab.getAllMappingRunGroups();
            Message.print("ProcessFastMode","Number of mapping-run-groups : "+list.size());
            for(i=0;i<list.size();i++) {
                mappingRunGroupData=(MappingRunGroupData)list.get(i);
                // Follows the same fetch, replace and show pattern as the mapping-run loop, keyed
                // the same way.
                mappingRunGroupData=pCatalogTab.getMappingRunGroupData( mappingRunGroupData.getCatalogType(), mappingRunGroupData.getProjectDeclaration());
                if(mappingRunGroupData==null)
                    Message.printError("ProcessFastMode","Error while get mapping-run-group data");
                else {
                    list.set(i,mappingRunGroupData);
                    if(pCatalogTab.showMappingRunGroupData(mappingRunGroupData))
                        pCatalogTab.setNewMappingRunGroupData(mappingRunGroupData);
                }
            }

            // process all resources
            list=pCatalogTab.getAllResources();
            Message.print("ProcessFastMode","Number of resources : "+list.size());
            for(i=0;i<list.size();i++) {
                resourceData=(ResourceData)list.get(i);
                // Resources are looked up by catalog type and resource directory name rather than
                // by project declaration.
                resourceData=pCatalogTab.getResourceData( resourceData.getCatalogType(), resourceData.getResourceDirName());
                if(resourceData==null)
                    Message.printError("ProcessFastMode","Error while get resource data");
                else {
                    list.set(i,resourceData);
                    if(pCatalogTab.showResourceData(resourceData))
                        pCatalogTab.setNewResourceData(resourceData);
                }
            }

            // Runs after all three loops, so the list, detail panel and map canvas are rebuilt
            // once from the refreshed data.
            pCatalogTab.createList2();
            pCatalogTab.getControlCenter().changeDetailPanel();
            pCatalogTab.getControlCenter().repaintMapcanvas();

            // select the resource which is saved in catalog tab
            index=pCatalogTab.getSavedRowIndexFromResourceTable();
            // A negative index means no resource row was saved. After a saved row is reselected,
            // it is cleared with null so a later run does not select it again.
            if(index>=0) {
                pCatalogTab.selectResource( index, true);
                pCatalogTab.saveRowIndexFromResourceTable( null);}
        }
        catch(Exception pException) {
            Message.printError("ProcessFastMode",pException,"Error while processing fast mode");
        }
        return;
    }

    /**
     * Run the process
     */
    @Override
    public final void run() {
        try {
            Message.print("ProcessFastMode","Start Thread");
            catalogTab.setFastMode( false);
            catalogTab.enabledRefreshButton( false);
            process(catalogTab);
            catalogTab.enabledRefreshButton( true);
        }
        catch(Exception pException) {
            Message.printError("ProcessFastMode",pException,"Error while processing");
        }
        return;
    }

    /**
     * Start the process in a new thread
     */
    public final void startProcess() {
        // The caller returns immediately, and the refresh continues on the new thread.
        new Thread(this).start();

        return;
    }
}

/*
 * Opens one document view for a linked document through the orbit client's document view manager.
 * The constructor resolves the file through the asset object, then passes the description, numeric
 * file type, file path and configured dataset group name to the manager. The document id is kept
 * so that ContainerDocumentViewer can match this viewer to a LinkDocument later; show and hide
 * forward to the view.
 */
package com.torvibex.app.ext.asset_inventory.document;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetInventoryProperties;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkDocument;
import com.torvibex.app.ext.orbit.publics.DocumentView;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.tool.message.Message;

import java.io.File;

/**
 * Document viewer
 *
 */
public class DocumentViewer {

    /**
     * Copied from the link document at construction; isDocumentViewer compares against it.
     */
    private String documentId;
    /**
     * Stays null if construction fails, in which case show and hide throw, and
     * ContainerDocumentViewer logs that error.
     */
    private DocumentView documentView;

    public DocumentViewer(AssetInventoryClient client, AssetObject assetObject, LinkDocument linkDocument) {
        // Every exception here, including the one raised for a missing file, is logged and
        // swallowed, so the constructor returns normally even when no view was obtained.
        try {
            String fileName;
            fileName = linkDocument.getFilePointer();
            File file;
            file = assetObject.getDocumentFile(fileName);
            if (file == null) {
                throw new RuntimeException("DocumentViewer : Unable to get document file '" + fileName + "'");
            }

            String fullFileName;
            fullFileName = file.getPath();

            this.documentId = linkDocument.getDocumentId();

            String description;
            description = linkDocument.getDescription();

            int type;
            // Uses the same numeric file type codes that ContainerDocumentViewer.mustDocumentShown
            // tests.
            type = Integer.parseInt(linkDocument.getFileType());

            String groupsDataSets;
            // Read from the DATASETGROUPNAME setting, "Alles" when unset.
            groupsDataSets = AssetInventoryProperties.getGroupsName(client);

            Message.print("DocumentViewer", "Show document : " + fullFileName);

            I_OrbitModuleClient orbitClient;
            orbitClient = client.getOrbitModuleClient();

            this.documentView = orbitClient.getClientManager().getDocumentViewManager()
                    .get(orbitClient, description, type, fullFileName, groupsDataSets, null);
        } catch (Exception ex) {
            Message.printError("DocumentViewer", ex, "Error while opening a document view.");
        }
    }

    public boolean isDocumentViewer(LinkDocument linkDocument) {
        // Only a non-null view that is currently visible can match; a hidden viewer never does.
        if (this.documentView != null && this.documentView.isVisible()) {
            String id;
            id = linkDocument.getDocumentId();
            return id.equals(this.documentId);
        }
        return false;
    }

    /**
     * x and y are unused.
     */
    public void show(int x, int y) throws Exception {
        this.documentView.show();
    }

    public void hide() throws Exception {
        this.documentView.hide();
    }
}

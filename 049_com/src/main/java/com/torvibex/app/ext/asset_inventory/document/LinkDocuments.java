/*
 * Bridges an asset object's linked-documents file and LinkDocument objects. updateLinks loads the
 * AssetDocuments from that file, storeLinks writes them back to it, and getLinks wraps each
 * currently loaded entry in a new LinkDocument.
 */
package com.torvibex.app.ext.asset_inventory.document;

import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkDocument;
import com.torvibex.tool.asset.AssetDocument;
import com.torvibex.tool.asset.AssetDocuments;

import java.util.ArrayList;

/**
 * Class to manage an asset inventory links.
 */
public class LinkDocuments {

    private AssetObject assetObject;
    private AssetDocuments documents;

    public LinkDocuments(AssetObject assetObject) {
        this.assetObject = assetObject;
        this.documents = new AssetDocuments();
    }

    /**
     * The file location is asked of the asset object on each call rather than cached.
     */
    public void updateLinks() {
        this.documents.updateDocuments(this.assetObject.getLinkedDocumentsFile());
    }

    public void storeLinks() {
        this.documents.storeDocuments(this.assetObject.getLinkedDocumentsFile());
    }

    /**
     * Builds a fresh list on every call, so adding or removing items in it does not change the
     * loaded documents.
     */
    public ArrayList<LinkDocument> getLinks() {
        ArrayList<LinkDocument> items = new ArrayList<>();
        ArrayList<AssetDocument> documents = this.documents.getDocuments();
        for (int i = 0; i < documents.size(); i++) {
            items.add(new LinkDocument(documents.get(i)));
        }
        return items;
    }
}

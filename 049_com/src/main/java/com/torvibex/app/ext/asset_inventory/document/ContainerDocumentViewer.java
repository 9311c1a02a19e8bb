/*
 * Keeps the open document viewers in a list and finds them by linked document. addDocumentViewer
 * stores a viewer before showing it, so a viewer that fails to show is still tracked.
 * removeDocumentViewer hides the first matching viewer and then drops it. mustDocumentShown uses
 * the same lookup so that a document of type 1 or 2 is not opened a second time while a visible
 * viewer exists for it.
 */
package com.torvibex.app.ext.asset_inventory.document;

import com.torvibex.app.ext.asset_inventory.model.LinkDocument;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage list of document viewer
 *
 */
public class ContainerDocumentViewer {

    private List<DocumentViewer> viewers;

    public ContainerDocumentViewer() {
        this.viewers = new ArrayList<>();
    }

    public void addDocumentViewer(DocumentViewer viewer) {
        this.viewers.add(viewer);
        try {
            // DocumentViewer.show ignores these coordinates.
            viewer.show(100, 100);
        } catch (Exception ex) {
            Message.printError("ContainerDocumentViewer", ex, "Error while showing the document viewer.");
        }
    }

    public void removeDocumentViewer(LinkDocument linkDocument) {
        DocumentViewer viewer = getDocumentViewer(linkDocument);
        if (viewer != null) {
            try {
                viewer.hide();
                // The viewer leaves the list only when hide succeeds; if hide throws, the error is
                // logged and the viewer stays tracked.
                this.viewers.remove(viewer);
            } catch (Exception ex) {
                Message.printError("ContainerDocumentViewer", ex, "Error while removing document viewer.");
            }
        }
    }

    /**
     * Scans in insertion order and returns the first viewer whose isDocumentViewer accepts the
     * link, meaning a visible view with the same document id. Returns null when none matches.
     */
    public DocumentViewer getDocumentViewer(LinkDocument linkDocument) {
        for (int i = 0; i < this.viewers.size(); i++) {
            DocumentViewer viewer;
            viewer = this.viewers.get(i);
            if (viewer.isDocumentViewer(linkDocument)) {
                return viewer;
            }
        }
        return null;
    }

    public boolean mustDocumentShown(LinkDocument linkDocument) {
        // A non-numeric file type throws NumberFormatException to the caller. Type 0 is always
        // shown, types 1 and 2 only when no matching viewer exists, and any other type never. For
        // example, type "2" with a visible viewer for the same id gives false.
        int type = Integer.parseInt(linkDocument.getFileType());
        if (type == 0) {
            return true;
        } else if (type == 1) {
            DocumentViewer viewer;
            viewer = getDocumentViewer(linkDocument);
            if (viewer == null) {
                return true;
            } else {
                return false;
            }
        } else if (type == 2) {
            DocumentViewer viewer;
            viewer = getDocumentViewer(linkDocument);
            if (viewer == null) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}

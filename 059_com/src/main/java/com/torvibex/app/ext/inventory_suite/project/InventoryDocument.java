package com.torvibex.app.ext.inventory_suite.project;

/**
 * A document (photo or panorama snapshot) kept with an inventory object.
 */
public class InventoryDocument {

    private final String documentType;
    private final String path;

    /**
     * @param documentType "Photo" or "Panorama"
     * @param path the path of the document
     */
    public InventoryDocument(String documentType, String path) {
        this.documentType = documentType;
        this.path = path;
    }

    /** @return "Photo" or "Panorama" */
    public String getDocumentType() { return documentType; }

    /** @return the path of the document */
    public String getPath() { return path; }

    @Override
    public String toString() {
        return documentType + " : " + path;
    }
}

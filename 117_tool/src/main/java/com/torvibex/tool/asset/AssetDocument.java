package com.torvibex.tool.asset;

/**
 * The metadata of a document linked to assets: one record of the documents file (see
 * {@link AssetDocuments}).
 */
public final class AssetDocument {

    private String documentId;
    private final String state;
    private final String description;
    private final String fileType;
    private final String filePointer;
    private final String info;
    private final String created;

    /**
     * Create the metadata of a document.
     *
     * @param documentId  the document identifier
     * @param state       the state of the document
     * @param description the description
     * @param fileType    the type of the document file
     * @param filePointer where the document file is
     * @param info        further information
     * @param created     the creation date
     */
    public AssetDocument(String documentId, String state, String description, String fileType,
                         String filePointer, String info, String created) {
        this.documentId = documentId;
        this.state = state;
        this.description = description;
        this.fileType = fileType;
        this.filePointer = filePointer;
        this.info = info;
        this.created = created;
    }

    /** @return the document identifier */
    public String getDocumentId() {
        return documentId;
    }

    /** @param documentId the new document identifier */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /** @return the state of the document */
    public String getState() {
        return state;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the type of the document file */
    public String getFileType() {
        return fileType;
    }

    /** @return where the document file is */
    public String getFilePointer() {
        return filePointer;
    }

    /** @return further information */
    public String getInfo() {
        return info;
    }

    /** @return the creation date */
    public String getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "[AssetDocument:" + documentId + "]";
    }
}

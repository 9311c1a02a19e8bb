package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.tool.asset.AssetDocument;

/**
 * A simple utility object for case to manage a link to document
 */
public final class LinkDocument {

    /**
     * The id of the document
     */
    private String documentId;

    /**
     * The state
     */
    private String state;

    /**
     * The description
     */
    private String description;

    /**
     * The file type
     */
    private String fileType;

    /**
     * The file pointer
     */
    private String filePointer;

    /**
     * complementary information
     */
    private String info;


    /**
     * The constructor by default
     *  @param documentId The id of the document
     * @param state The state
     * @param description The description
     * @param fileType The file type
     * @param filePointer The file pointer
     * @param info complementary information
     */
    public LinkDocument( String documentId,  String state, String description, String fileType, String filePointer, String info){
        // Plain holder that is never changed after construction. Values are stored as given and
        // any of them may be null.
        this.documentId=documentId;
        this.state=state;
        this.description=description;
        this.fileType=fileType;
        this.filePointer=filePointer;
        this.info=info;
    }

    /**
     * The constructor from an asset document
     * @param document The asset document
     */
    public LinkDocument(AssetDocument document){
        // Copies the six fields of the document once. Later changes to the document are not
        // reflected here.
        this(document.getDocumentId(),document.getState(),document.getDescription(),document.getFileType(),document.getFilePointer(),document.getInfo());
    }

    /**
     * Get the id of the document
     * @return The id of the document
     */
    public final String getDocumentId(){
        return this.documentId;
    }

    /**
     * Get the state
     * @return The state
     */
    public final String getState(){
        return this.state;
    }

    /**
     * Get the description
     * @return The description
     */
    public final String getDescription(){
        return this.description;
    }

    /**
     * Get the file type
     * @return The file type
     */
    public final String getFileType(){
        return this.fileType;
    }

    /**
     * Get the file pointer
     * @return The file pointer
     */
    public final String getFilePointer(){
        return this.filePointer;
    }

    /**
     * Get the complementary information
     * @return complementary information
     */
    public final String getInfo(){
        return this.info;
    }
}

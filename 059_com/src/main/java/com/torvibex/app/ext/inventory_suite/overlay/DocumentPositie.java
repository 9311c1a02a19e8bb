package com.torvibex.app.ext.inventory_suite.overlay;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

/**
 * Position of a photo or cyclo document of an inventory object: id, orientation in degrees,
 * place and name, as drawn by the inventory overlay.
 */
public class DocumentPositie {

    private final String documentId;
    private final double orientation;
    private final Coord2dDouble position;
    private final String documentName;

    /**
     * @param documentId the document id
     * @param orientation the view direction in degrees
     * @param position the place of the document
     * @param documentName the document (file) name
     */
    public DocumentPositie(String documentId, double orientation, Coord2dDouble position, String documentName) {
        this.documentId = documentId;
        this.orientation = orientation;
        this.position = position;
        this.documentName = documentName;
    }

    /** @return the document id */
    public String getDocumentId() { return documentId; }

    /** @return the view direction in degrees */
    public double getOrientation() { return orientation; }

    /** @return the place of the document */
    public Coord2dDouble getPosition() { return position; }

    /** @return the document name */
    public String getDocumentName() { return documentName; }
}

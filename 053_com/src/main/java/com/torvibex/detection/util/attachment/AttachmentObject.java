package com.torvibex.detection.util.attachment;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * An attachment detected on a feature (for example on a pole): its id and its position.
 */
public final class AttachmentObject {

    /** Id of the attachment */
    private final String id;
    /** Position of the attachment */
    private final CRSCoordinate position;

    /**
     * @param id       id of the attachment
     * @param position position with its CRS
     */
    public AttachmentObject(String id, CRSCoordinate position) {
        this.id = id;
        this.position = position;
    }

    /**
     * @return the id of the attachment
     */
    public String getId() {
        return id;
    }

    /**
     * Get the position in a given CRS.
     *
     * @param crs target CRS
     * @return coordinate
     */
    public Coordinate getCoordinate(String crs) {
        return position.transformTo(crs).getCoordinate();
    }
}

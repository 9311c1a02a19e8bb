package com.torvibex.app.ext.cross_sections.models;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * One point of a profile as it is stored in the profile dataset: its object id, its coordinate
 * (in the metric CRS of the sections) and who created it when.
 */
public final class ProfileSIO {
    private final int objectId;
    private final Coord3dDouble coord;
    private final String createdUser;
    private final String createdDate;

    /**
     * Create a profile point.
     *
     * @param objectId    Object id of the point in the profile dataset.
     * @param coord       Coordinate of the point.
     * @param createdUser User who created the point (may be null).
     * @param createdDate Date the point was created (may be null).
     */
    public ProfileSIO(int objectId, Coord3dDouble coord, String createdUser, String createdDate) {
        this.objectId = objectId;
        this.coord = coord;
        this.createdUser = createdUser;
        this.createdDate = createdDate;
    }

    /**
     * @return The object id of the point in the profile dataset.
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * @return The coordinate of the point.
     */
    public Coord3dDouble getCoord() {
        return coord;
    }

    /**
     * @return The user who created the point.
     */
    public String getCreatedUser() {
        return createdUser;
    }

    /**
     * @return The date the point was created.
     */
    public String getCreatedDate() {
        return createdDate;
    }
}

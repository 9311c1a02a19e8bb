/*
 * Holds one chosen neighbour for a navigation direction (its photo id, photo object and CRS
 * position, used to place the arrow), with values set once in the constructor and only read
 * afterwards.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.geom.OPoint3D;

public final class NearbyAerialPhotoOption {

    /** Photo ID. */
    private String photoId;

    /** Photo Object. */
    private PhotoObject photo;

    /** Photo position. */
    private OPoint3D photoPosition;

    public NearbyAerialPhotoOption(String photoId, PhotoObject photo, OPoint3D photoPosition) {
        this.photoId = photoId;
        this.photo = photo;
        this.photoPosition = photoPosition;
    }

    public final String getPhotoId() {
        return photoId;
    }

    public final PhotoObject getPhoto() {
        return photo;
    }

    public final OPoint3D getPhotoPosition() {
        return photoPosition;
    }

}

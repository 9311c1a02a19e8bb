package com.torvibex.app.ext.softcopy.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * One photo of an aerial project as the softcopy uses it: its id, the position of the camera, the
 * north pan angle of the photo (degrees) and the height of the ground below the camera.
 */
public final class SoftCopyObject {

    private final String photoId;
    private final CRSCoordinate position;
    private final double pan;
    private final double groundHeight;

    /**
     * Create a softcopy object.
     *
     * @param photoId      Id of the photo.
     * @param position     Position of the camera.
     * @param pan          North pan angle of the photo in degrees.
     * @param groundHeight Height of the ground below the camera, in the CRS of the position.
     */
    public SoftCopyObject(String photoId, CRSCoordinate position, double pan, double groundHeight) {
        this.photoId = photoId;
        this.position = position;
        this.pan = pan;
        this.groundHeight = groundHeight;
    }

    /**
     * @return The id of the photo.
     */
    public String getPhotoId() {
        return photoId;
    }

    /**
     * @return The position of the camera.
     */
    public CRSCoordinate getPosition() {
        return position;
    }

    /**
     * @return The north pan angle of the photo in degrees.
     */
    public double getPan() {
        return pan;
    }

    /**
     * @return The height of the ground below the camera.
     */
    public double getGroundHeight() {
        return groundHeight;
    }

    /**
     * @return The height of the camera above the ground.
     */
    public double getFlyingHeight() {
        return position.getCoordinate().getZ() - groundHeight;
    }

    /**
     * The flight direction of the photo against a reference pan: "N" within 45 degrees of the
     * reference, "E", "S" and "W" a quarter turn further each. A photo exactly between two
     * directions has none (null).
     *
     * @param referencePan The reference pan in degrees.
     * @return The direction, or null.
     */
    public String getDirection(double referencePan) {
        /* The angle against the reference, in ]-180, 180]. */
        double angle = (pan - referencePan) % 360.0;
        if (angle > 180.0) angle -= 360.0;
        if (angle <= -180.0) angle += 360.0;
        if (Math.abs(angle) < 45.0) return "N";
        if (Math.abs(angle - 90.0) < 45.0) return "E";
        if (Math.abs(angle + 90.0) < 45.0) return "W";
        if (Math.abs(angle) > 135.0) return "S";
        return null;
    }

    /**
     * The horizontal distance between the cameras of this photo and another one (the stereo base),
     * in the CRS of this photo.
     *
     * @param other The other photo.
     * @return The distance.
     */
    public double getBase(SoftCopyObject other) {
        Coordinate a = position.getCoordinate();
        Coordinate b = other.position.transformTo(position.getCRS()).getCoordinate();
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }

    @Override
    public String toString() {
        return "SoftCopyObject[" + photoId + "]";
    }
}

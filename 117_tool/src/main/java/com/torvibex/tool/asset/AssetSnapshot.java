package com.torvibex.tool.asset;

import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Structure for snapshot portal data.
 */
public final class AssetSnapshot {

    /** The name of the snapshot. */
    private String name;

    /** The view orientation of the snapshot. */
    private double orientation;

    /** The view tilt of the snapshot. */
    private double tilt;

    /** The view field of view of the snapshot. */
    private double fov;

    /** The image file of the snapshot. */
    private File originalImageFile;

    /** The resource id of the snapshot. */
    private String orbitResourceId;

    /** The photo id of the snapshot. */
    private String orbitPhotoId;

    /** The pixel coordinate of the snapshot. */
    private Rectangle2D.Double pixelBounds;

    /** The date the snapshot was created. */
    private String created;

    /** The X coordinate of the snapshot. */
    private double coordX;

    /** The Y coordinate of the snapshot. */
    private double coordY;

    /** The Z coordinate of the snapshot. */
    private double coordZ;

    /** The type of camera used to take the picture of the snapshot. */
    private String type;

    /**
     * Constructor for configuring the snapshot structure.
     * 
     * @param name
     *            The name of the snapshot.
     * @param orientation
     *            The orientation of the snapshot.
     * @param tilt
     *            The tilt of the snapshot.
     * @param fov
     *            The field of view of the snapshot.
     * @param originalImageFile
     *            The image file of the snapshot.
     * @param orbitResourceId
     *            The resource id of the snapshot.
     * @param orbitPhotoId
     *            The photo id of the snapshot.
     * @param pixelCoord
     *            The pixel coordinates of the snapshot.
     * @param created
     *            The creation date of the snapshot.
     * @param coordX
     *            The X coordinate of the snapshot.
     * @param coordY
     *            The Y coordinate of the snapshot.
     * @param coordZ
     *            The Z coordinate of the snapshot.
     * @param type
     *            The type of camera with which the snapshot picture was taken.
     */
    public AssetSnapshot(String name, double orientation, double tilt, double fov, File originalImageFile,
            String orbitResourceId, String orbitPhotoId, Rectangle2D.Double pixelCoord, String created, double coordX,
            double coordY, double coordZ, String type) {

        // All values are stored as given, with no range or null checks. Only the name and the
        // resource id have setters; every other field is fixed once constructed.
        this.name = name;
        this.orientation = orientation;
        this.tilt = tilt;
        this.fov = fov;
        this.originalImageFile = originalImageFile;
        this.orbitResourceId = orbitResourceId;
        this.orbitPhotoId = orbitPhotoId;
        // The rectangle is kept by reference, not copied, so later changes the caller makes to it
        // also change this snapshot.
        this.pixelBounds = pixelCoord;
        this.created = created;
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordZ = coordZ;
        this.type = type;
    }

    /**
     * Get the snapshot name.
     * 
     * @return The snapshot name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the snapshot name.
     * 
     * @param name
     *            the snapshot name.
     */
    public final void setName(String name) {
        // Renaming does not touch the image file or the photo id, which keep whatever the
        // constructor set.
        this.name = name;
    }

    /**
     * Get the snapshot orientation.
     * 
     * @return The snapshot orientation.
     */
    public final double getOrientation() {
        return orientation;
    }

    /**
     * Get the snapshot tilt.
     * 
     * @return The snapshot tilt.
     */
    public final double getTilt() {
        return tilt;
    }

    /**
     * Get the snapshot fov.
     * 
     * @return The snapshot fov.
     */
    public final double getFov() {
        return fov;
    }

    /**
     * Get the snapshot original image file.
     * 
     * @return The snapshot original image file.
     */
    public final File getOriginalImageFile() {
        // Returned as stored, so it is null if the constructor was given null.
        return originalImageFile;
    }

    /**
     * Get the snapshot resource id.
     * 
     * @return The snapshot resource id.
     */
    public final String getOrbitResourceId() {
        return orbitResourceId;
    }

    /**
     * Set the snapshot resource id.
     * 
     * @param orbitResourceId
     *            the snapshot resource id.
     */
    public final void setOrbitResourceId(String orbitResourceId) {
        this.orbitResourceId = orbitResourceId;
    }

    /**
     * Get the snapshot photo id.
     * 
     * @return The snapshot photo id.
     */
    public final String getOrbitPhotoId() {
        return orbitPhotoId;
    }

    /**
     * Get the snapshot pixel bounds.
     * 
     * @return The snapshot pixel bounds.
     */
    public final Rectangle2D.Double getPixelBounds() {
        // Returns the stored rectangle itself, so changing its fields changes this snapshot's
        // bounds.
        return pixelBounds;
    }

    /**
     * Get the snapshot creation date.
     * 
     * @return The snapshot creation date.
     */
    public final String getCreated() {
        return created;
    }

    /**
     * Get the snapshot X coordinate.
     * 
     * @return The snapshot X coordinate.
     */
    public final double getCoordX() {
        return coordX;
    }

    /**
     * Get the snapshot Y coordinate.
     * 
     * @return The snapshot Y coordinate.
     */
    public final double getCoordY() {
        return coordY;
    }

    /**
     * Get the snapshot Z coordinate.
     * 
     * @return The snapshot Z coordinate.
     */
    public final double getCoordZ() {
        return coordZ;
    }

    /**
     * Get the snapshot type camera.
     * 
     * @return The snapshot type camera.
     */
    public final String getType() {
        return type;
    }
}

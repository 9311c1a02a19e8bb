package com.torvibex.app.ext.mapping.model;

/**
 * The attributes of a camera of a mapping resource: its name, description and CRS.
 */
public final class CameraAttributes {

    /** The camera name. */
    private final String cameraName;
    /** The camera description. */
    private final String cameraDescription;
    /** The CRS of the camera positions, may be null. */
    private final String cameraCRS;

    /**
     * Creates the attributes.
     * @param cameraName the camera name
     * @param cameraDescription the camera description
     * @param cameraCRS the CRS of the camera positions, may be null
     */
    public CameraAttributes(String cameraName, String cameraDescription, String cameraCRS) {
        this.cameraName = cameraName;
        this.cameraDescription = cameraDescription;
        this.cameraCRS = cameraCRS;
    }

    /**
     * Get the camera name.
     * @return the camera name
     */
    public String getCameraName() {
        return cameraName;
    }

    /**
     * Get the camera description.
     * @return the camera description
     */
    public String getCameraDescription() {
        return cameraDescription;
    }

    /**
     * Get the CRS of the camera positions.
     * @return the CRS, or null when unknown
     */
    public String getCameraCRS() {
        return cameraCRS;
    }
}

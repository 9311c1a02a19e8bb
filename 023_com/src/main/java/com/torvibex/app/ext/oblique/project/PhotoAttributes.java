/*
 * Gathers the string keys that name photo attributes, such as identifiers, timestamp, orientation
 * angles, ground offset and center and origin coordinates. A private constructor keeps the class
 * from being instantiated.
 */
package com.torvibex.app.ext.oblique.project;

/**
 * Common attributes type
 */
public final class PhotoAttributes {

    public static final String PHOTOID = "PhotoId";
    public static final String PHOTO_NAME = "PhotoName";
    public static final String RUN_NAME = "RunName";
    public static final String TIMESTAMP = "Timestamp";
    public static final String NORTH_PAN = "NorthPan";
    public static final String NORTH_TILT = "NorthTilt";
    public static final String NORTH_ROLL = "NorthRoll";
    public static final String VEHICLE_PAN = "VehiclePan";
    public static final String GROUND_LEVEL_OFFSET = "GroundLevelOffset";
	
    /**
     * The center has X, Y and Z keys, while the origin has only X and Y.
     */
    public static final String PHOTO_CENTER_X = "PhotoCenterX";
    public static final String PHOTO_CENTER_Y = "PhotoCenterY";
    public static final String PHOTO_CENTER_Z = "PhotoCenterZ";

    public static final String PHOTO_ORIGIN_X = "PhotoOriginX";
    public static final String PHOTO_ORIGIN_Y = "PhotoOriginY";
	

    private PhotoAttributes() {
        
    }

}

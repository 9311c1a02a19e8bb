package com.torvibex.app.ext.gps_fotografie.client;

/**
 * This class contains the names of the required attributes
 *
 */
public class RequiredAttributes {

    /**
     * Name of the ID-field of the fotografie-gps-fotos in the dataset.
     */
    public static String GPS_PHOTO_ID = "ID";

    /**
     * Name of the COORD_X-field of the fotografie-gps-fotos in the dataset.
     */
    public static String GPS_PHOTO_COORD_X = "COORD_X";

    /**
     * Name of the COORD_Y-field of the fotografie-gps-fotos in the dataset.
     */
    public static String GPS_PHOTO_COORD_Y = "COORD_Y";
	
    /**
     * Required columns for a GPS-photo.
     */
    public static final String[] COLUMNS_GPS_PHOTOS = new String[]
		{
			"Name", "Image", "Orientation", "Oriented", "Theme", "Created", GPS_PHOTO_COORD_X, GPS_PHOTO_COORD_Y
		};
}

package com.torvibex.detection.detector.dataset;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.tool.start.Start;

import java.util.Date;

/**
 * One entry of an annotated dataset: the annotations (items) of one photo, at the position of
 * the photo. The user and date are those of its creation.
 */
public final class AnnotatedDataSetObject {

    /** The photo file name */
    private final String orbitFileName;
    /** The camera name */
    private final String orbitCameraName;
    /** The type (see the TYPE_ constants of {@link AnnotatedDataSet}) */
    private final String type;
    /** The position of the photo */
    private final CRSCoordinate coordinate;
    /** The number of annotated items */
    private final int numberOfItems;
    /** The user who created the entry */
    private final String user;
    /** The creation date and time */
    private final String date;

    /**
     * Create an entry of type {@link AnnotatedDataSet#TYPE_IMAGE}.
     *
     * @param orbitFileName   photo file name
     * @param orbitCameraName camera name
     * @param coordinate      position of the photo
     * @param numberOfItems   number of annotated items
     */
    public AnnotatedDataSetObject(String orbitFileName, String orbitCameraName, CRSCoordinate coordinate,
                                  int numberOfItems) {
        this(orbitFileName, orbitCameraName, AnnotatedDataSet.TYPE_IMAGE, coordinate, numberOfItems);
    }

    /**
     * Create an entry.
     *
     * @param orbitFileName   photo file name
     * @param orbitCameraName camera name
     * @param type            type
     * @param coordinate      position of the photo
     * @param numberOfItems   number of annotated items
     */
    public AnnotatedDataSetObject(String orbitFileName, String orbitCameraName, String type, CRSCoordinate coordinate,
                                  int numberOfItems) {
        this.orbitFileName = orbitFileName;
        this.orbitCameraName = orbitCameraName;
        this.type = type;
        this.coordinate = coordinate;
        this.numberOfItems = numberOfItems;
        this.user = Start.getUsername();
        this.date = AttributeContentTypes.DATETIME_FORMAT.format(new Date());
    }

    /**
     * @return the photo file name
     */
    public String getOrbitFileName() {
        return orbitFileName;
    }

    /**
     * @return the camera name
     */
    public String getOrbitCameraName() {
        return orbitCameraName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the user who created the entry
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the creation date and time
     */
    public String getDate() {
        return date;
    }

    /**
     * @return the number of annotated items
     */
    public int getNumberOfItems() {
        return numberOfItems;
    }

    /**
     * @return the CRS of the position
     */
    public String getCRS() {
        return coordinate.getCRS();
    }

    /**
     * Get the position in a given CRS.
     *
     * @param crs target CRS
     * @return position
     */
    public CRSCoordinate getCoordinate(String crs) {
        return coordinate.transformTo(crs);
    }

    /**
     * Get the attribute values in the order of the annotated dataset: file name, camera name,
     * type, user, creation date, count.
     *
     * @return values
     */
    public String[] getValues() {
        return new String[]{orbitFileName, orbitCameraName, type, user, date, "" + numberOfItems};
    }
}

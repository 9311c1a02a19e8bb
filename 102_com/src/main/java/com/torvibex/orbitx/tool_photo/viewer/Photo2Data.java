package com.torvibex.orbitx.tool_photo.viewer;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;

/**
 * Contains a reference to the user data associated with a stereo photo.
 */
public final class Photo2Data {
    /**
     * Reference to the data type
     */
    private PhotoSetDataType dataType;
    /**
     * Reference to the photo project
     */
    private PhotoProject project;
    /**
     * Reference to the left photo
     */
    private DataSetObject leftPhoto;
    /**
     * Reference to the right photo
     */
    private DataSetObject rightPhoto;
    /**
     * Reference to the left photo image
     */
    private PhotoImage leftPhotoImage;
    /**
     * Reference to the right photo image
     */
    private PhotoImage rightPhotoImage;
    /**
     * Reference to the initial focus point
     */
    private OPoint3D initialFocusPoint;

    // ************************************************************************************************************
    // ** CONSTRUCTOR
    // ************************************************************************************************************

    /**
     * Constructor
     *
     * @param dataType          reference to the data type
     * @param project           reference to the photo project
     * @param leftPhoto         reference to the left photo
     * @param rightPhoto        reference to the right photo
     * @param leftPhotoImage    reference to the left photo image
     * @param rightPhotoImage   reference to the right photo image
     * @param initialFocusPoint initial focus point
     */
    public Photo2Data(PhotoSetDataType dataType,
                      PhotoProject project,
                      DataSetObject leftPhoto,
                      DataSetObject rightPhoto,
                      PhotoImage leftPhotoImage,
                      PhotoImage rightPhotoImage,
                      OPoint3D initialFocusPoint) {
        //
        // Remember data sources
        this.dataType = dataType;
        // Fields are stored as given, with no null checks.
        this.project = project;
        // The left and right photos and their images pair up by argument position. Swapping
        // arguments of the same type compiles, but it silently swaps the sides.
        this.leftPhoto = leftPhoto;
        this.rightPhoto = rightPhoto;
        this.leftPhotoImage = leftPhotoImage;
        this.rightPhotoImage = rightPhotoImage;
        // Must be non-null before Photo2SpatialViewer.activatePhoto runs, which places the camera
        // 100 units above this point in Z.
        this.initialFocusPoint = initialFocusPoint;
    }

    // ************************************************************************************************************
    // ** PUBLIC GETTERS
    // ************************************************************************************************************

    /**
     * Get a reference to the data type
     *
     * @return data type
     */
    public final PhotoSetDataType getDataType() {
        return dataType;
    }

    /**
     * Get a reference to the photo project
     *
     * @return photo project
     */
    public final PhotoProject getProject() {
        // Its CRS is the coordinate system in which the stereo viewer interprets the initial focus
        // point.
        return project;
    }

    /**
     * Get a reference to the left photo
     *
     * @return reference to the left photo
     */
    public final DataSetObject getLeftPhoto() {
        return leftPhoto;
    }

    /**
     * Get a reference to the right photo
     *
     * @return reference to the right photo
     */
    public final DataSetObject getRightPhoto() {
        return rightPhoto;
    }

    /**
     * Get a reference to the left photo image
     *
     * @return reference to the left photo image
     */
    public final PhotoImage getLeftPhotoImage() {
        return leftPhotoImage;
    }

    /**
     * Get a reference to the right photo image
     *
     * @return reference to the right photo image
     */
    public final PhotoImage getRightPhotoImage() {
        return rightPhotoImage;
    }

    /**
     * Get a reference to the initial focus point
     *
     * @return reference to the initial focus point
     */
    public final OPoint3D getInitialFocusPoint() {
        // Returns the stored point itself, not a copy.
        return initialFocusPoint;
    }

    // ************************************************************************************************************
    // ** PUBLIC ACTIONS
    // ************************************************************************************************************

    /**
     * Close
     */
    public final void close() {

    }
}

package com.torvibex.orbitx.tool_photo.viewer;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;

/**
 * Contains a reference to the user data associated with a particular 2D photo.
 */
public final class Photo1Data {
    /**
     * Reference to the data type
     */
    private PhotoSetDataType dataType;
    /**
     * Reference to the photo project
     */
    private PhotoProject project;
    /**
     * Reference to the photo
     */
    private DataSetObject photo;
    /**
     * Reference to the photo image
     */
    private PhotoImage photoImage;
    /**
     * Reference to the initial viewing angles
     */
    private OPoint3D viewAngles;

    // ************************************************************************************************************
    // ** CONSTRUCTOR
    // ************************************************************************************************************

    /**
     * Constructor
     *
     * @param dataType   reference to the data type
     * @param project    reference to the photo project
     * @param photo      reference to the photo
     * @param photoImage reference to the photo image
     * @param viewAngles initial viewing angles
     */
    public Photo1Data(PhotoSetDataType dataType,
                      PhotoProject project,
                      DataSetObject photo,
                      PhotoImage photoImage,
                      OPoint3D viewAngles) {
        //
        // Remember data sources
        this.dataType = dataType;
        // Fields are stored as given, with no null checks, so any of them may be null here.
        this.project = project;
        this.photo = photo;
        this.photoImage = photoImage;
        // May be null, in which case Photo1SpatialViewer.activatePhoto keeps the viewer's current
        // pan, tilt and field of view. When set, X is the pan, Y the tilt and Z the field of view.
        this.viewAngles = viewAngles;
    }

    // ************************************************************************************************************
    // ** PUBLIC GETTERS
    // ************************************************************************************************************

    /**
     * Get a reference to the data type
     *
     * @return reference to the data type
     */
    public final PhotoSetDataType getDataType() {
        return dataType;
    }

    /**
     * Get a reference to the photo project
     *
     * @return reference to the photo project
     */
    public final PhotoProject getProject() {
        return project;
    }

    /**
     * Get a reference to the photo
     *
     * @return reference to the photo
     */
    public final DataSetObject getPhoto() {
        return photo;
    }

    /**
     * Get a reference to the photo image
     *
     * @return reference to the photo image
     */
    public final PhotoImage getPhotoImage() {
        // Its projection supplies the camera position and CRS when the photo is activated.
        return photoImage;
    }

    /**
     * Get a reference to the initial viewing angles
     *
     * @return reference to the initial viewing angles
     */
    public final OPoint3D getViewAngles() {
        // Returns the stored point itself, so changing it alters the angles used by every later
        // activation.
        return viewAngles;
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

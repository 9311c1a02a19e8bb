package com.torvibex.orbitx.tool_photo.viewer;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

/**
 * Spatial viewer for 2D photo viewing.
 */
public final class Photo1SpatialViewer {

    // ************************************************************************************************************
    // ** FIELDS
    // ************************************************************************************************************

    /**
     * Reference to the spatial viewer
     */
    private Viewer spatialViewer;

    // ************************************************************************************************************
    // ** CONSTRUCTOR
    // ************************************************************************************************************

    /**
     * Constructor
     *
     * @param spatialViewer reference to the spatial viewer
     */
    public Photo1SpatialViewer(Viewer spatialViewer) {
        this.spatialViewer = spatialViewer;
    }

    // ************************************************************************************************************
    // ** PUBLIC GETTERS
    // ************************************************************************************************************

    /**
     * Get a reference to the spatial viewer
     *
     * @return reference to the spatial viewer
     */
    public final Viewer getSpatialViewer() {
        return spatialViewer;
    }

    /**
     * Get the associated photo data
     *
     * @return photo data (null, if not associated)
     */
    public final Photo1Data getPhotoData() {
        Object data;
        // The data is kept as a viewer property under "PhotoData", the same key
        // Photo2SpatialViewer uses. The instanceof test yields null when the property is absent or
        // holds stereo data.
        return ((data = spatialViewer.getProperty("PhotoData")) instanceof Photo1Data) ?
                (Photo1Data) data : null;
    }

    /**
     * Set the associated photo data
     *
     * @param photoData photo data
     */
    public final void setPhotoData(Photo1Data photoData) {
        // Replaces whatever is stored under "PhotoData", including a Photo2Data set by the stereo
        // viewer.
        spatialViewer.setProperty("PhotoData", photoData);
    }

    // ************************************************************************************************************
    // ** PUBLIC ACTIONS
    // ************************************************************************************************************

    /**
     * Activate the photo
     */
    public final void activatePhoto() {
        // getPhoto dereferences getPhotoData(), so activating without associated Photo1Data throws
        // a NullPointerException.
        Message.print("Photo1SpatialViewer", "Activating photo '" + getPhoto() + "'");
        //
        // Remove stereo and set position mode to fixed
        spatialViewer.setStereo(false);
        // Stereo is switched off explicitly because Photo2SpatialViewer turns it on, and a single
        // photo has no second image.
        spatialViewer.setFixedPosition();
        //
        // Set angles
        OPoint3D viewAngles;
        // With no stored angles, the current pan, tilt and field of view are reused, so only the
        // position changes. They are packed into X, Y and Z in that order.
        if ((viewAngles = getPhotoData().getViewAngles()) == null)
            viewAngles = new OPoint3D(spatialViewer.getViewPan(),
                    spatialViewer.getViewTilt(),
                    spatialViewer.getViewFOV(), false);
        //
        // Set position and view direction
        PhotoProjection projection = getPhotoImage().getProjection();
        // The camera is placed at the photo's projection position, in the projection's own CRS
        // rather than the project CRS.
        spatialViewer.setViewPosition(projection.getPositionCRS(),
                projection.getPosition(),
                viewAngles.getX(),
                viewAngles.getY(),
                viewAngles.getZ(), false);
        //
        // Repaint
        spatialViewer.getViewComponent().render(true);
    }

    // ************************************************************************************************************
    // ** AUXILIARY METHODS
    // ************************************************************************************************************

    /**
     * Get the associated photo project
     *
     * @return photo project
     */
    public final PhotoProject getProject() {
        // This and the two getters below throw a NullPointerException when no Photo1Data is
        // associated.
        return getPhotoData().getProject();
    }


    /**
     * Get the associated photo
     *
     * @return photo (null, if not available)
     */
    public final DataSetObject getPhoto() {
        return getPhotoData().getPhoto();
    }

    /**
     * Get the associated photo image
     *
     * @return photo image
     */
    public final PhotoImage getPhotoImage() {
        return getPhotoData().getPhotoImage();
    }
}

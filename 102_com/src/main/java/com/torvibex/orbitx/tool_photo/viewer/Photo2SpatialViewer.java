package com.torvibex.orbitx.tool_photo.viewer;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

/**
 * Spatial viewer for stereo photo viewing.
 */
public final class Photo2SpatialViewer {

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
    public Photo2SpatialViewer(Viewer spatialViewer) {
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
    public final Photo2Data getPhotoData() {
        Object data;
        // Shares the "PhotoData" key with Photo1SpatialViewer, so this returns null when
        // single-photo data is stored.
        return ((data = spatialViewer.getProperty("PhotoData")) instanceof Photo2Data) ?
                (Photo2Data) data : null;
    }


    /**
     * Set associated photo data
     *
     * @param photoData photo data
     */
    public final void setPhotoData(Photo2Data photoData) {
        spatialViewer.setProperty("PhotoData", photoData);
    }

    // ************************************************************************************************************
    // ** PUBLIC ACTIONS
    // ************************************************************************************************************

    /**
     * Activate the photo
     */
    public final void activatePhoto() {
        // String concatenation prints missing data as "null" without failing. The next dereference
        // of getPhotoData() throws instead.
        Message.print("Photo2SpatialViewer", "Activating photo-pair '" + getPhotoData() + "'");
        //
        // Enable stereo
        spatialViewer.setStereo(true);
        //
        // Set position and view direction
        OPoint3D spatialPosition = getPhotoData().getInitialFocusPoint()
                .move(0.0, 0.0, 100.0);
        // Fixed angles in the same pan, tilt, field-of-view order as the single-photo viewer: pan
        // 0, tilt -90, field of view 90. They do not depend on the current view.
        OPoint3D viewAngles = new OPoint3D(0.0, -90.0, 90.0, false);
        // The focus point is taken in the project CRS, unlike the single-photo viewer, which uses
        // the photo projection's CRS.
        String crs = getPhotoData().getProject().getCRS();
        spatialViewer.setViewPosition(crs,
                spatialPosition,
                viewAngles.getX(),
                viewAngles.getY(),
                viewAngles.getZ(), false);
        //
        // Repaint
        spatialViewer.getViewComponent().render(true);
    }
}

package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

/**
 * Fast mode of FuturePanorama
 */
public final class FuturePanoramaFast implements Runnable {

    /** Photospatial viewer */
    private PhotoSpatialViewer photoSpatialViewer;
    /** Panorama generator */
    private PanoramaGeneratorFast generator;
    /** Point to center view */
    private OPoint3D point;

    /**
     * Constructor
     * @param viewer Orbit viewer
     * @param generator Panorama generator
     * @param point 
     */
    public FuturePanoramaFast(Viewer viewer, PanoramaGeneratorFast generator, OPoint3D point) {
        // Compared with FuturePanorama there is no busy cursor, no cancellation and no from/to pan
        // computation. The view keeps its current pan unless a point is given.
        this.photoSpatialViewer = new PhotoSpatialViewer(viewer);
        this.generator = generator;
        this.point = point;
    }

    /**
     * Load the photo and activate it
     *
     * @throws Exception
     */
    public final void load() throws Exception {

        // Check if we are still the unique loader
        if (photoSpatialViewer.getFuturePanoramaFast() != this) {
            Message.print("FuturePanoramaFast", "Discarding background panorama");
            return;
        }


        long time = System.currentTimeMillis();

        ObjectWrapper panorama = generator.getPhoto();
        Message.print("FuturePanoramaFast", "Loading panorama photo " + panorama);

        PhotoImage panoramaImage = generator.getPanorama();

        Project project = generator.getPhotoProject();

        // Create proper panorama photo data class
        Viewer viewer = photoSpatialViewer.getSpatialViewer();
        OPoint3D usePoint = point;
        if (usePoint == null) {
            // Point not defined: use current view definition
            usePoint = new OPoint3D(viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewFOV(), false);
        }
        MoMaDataType momaDataType = generator.getDataType();
        PanoramaPhotoData panoramaPhotoData = PanoramaPhotoData.createPanoramaData(momaDataType, project, panorama, panoramaImage, usePoint);
        photoSpatialViewer.setPhotoData(panoramaPhotoData);
        // Alternatives are always cleared in fast mode.
        photoSpatialViewer.clearAlternativePhotos();
        photoSpatialViewer.activatePanoramaPhoto();

        Message.print("FuturePanoramaFast", "Loaded panorama photo " + panorama + " (" + (System.currentTimeMillis() - time) + " ms)");

        // Update render label: no panorama available
        if (panoramaImage == null) {
            // When the image is missing, the photo is still set and activated, and the label for
            // this viewer reports that no image was found.
            momaDataType.getParameterOverlayParameters().addRenderLabelNoImageFound("" + photoSpatialViewer.getViewerId());
        } else {
            momaDataType.getParameterOverlayParameters().clearRenderLabelNoImageFound("" + photoSpatialViewer.getViewerId());
        }

        // Render
        viewer.getViewComponent().render(true);
    }

    /**
     * Implement: Load data
     */
    @Override
    public final void run() {
        try {
            // Errors are only logged; the viewer keeps whatever state load reached.
            load();
        } catch (Exception e) {
            Message.printError("FuturePanoramaFast", e, "Error while loading panorama");
        }
    }

    /**
     * Start thread for loading of panorama
     */
    public final void startLoading() {
        new Thread(this).start();
    }


}

package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.tool_photo.debugger.PhotoDebuggerDialog;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.BusyCursorFunction;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;

/**
 * Future panorama photo. After loading, the panorama will be added.
 */
public final class FuturePanorama implements Runnable {

    /** Photospatial viewer */
    private PhotoSpatialViewer photoSpatialViewer;
    /** Panorama generator */
    private PanoramaGenerator generator;
    /** Reverses the from/to pan order when set */
    private Boolean reverseOrder;
    /** Coordinate */
    private CRSCoordinate coordinate;
    /** Point to center view */
    private OPoint3D point;
    /** Forward coordinate */
    private CRSCoordinate coordinate1;
    /** Forward coordinate */
    private CRSCoordinate coordinate2;
    /** Pan */
    private Double pan;
    /** Show after load */
    private boolean showAfterLoad;
    /** Activate after load */
    private boolean activateAfterLoad;
    /** Clear alternatives */
    private boolean clearAlternatives;
    /** Alternative photos */
    private ObjectWrapper[] alternativePhotos;
    /** Use default function after load */
    private boolean useDefaultFunction;
    /** Progress monitor */
    private DefaultProgressMonitor progressMonitor;

    /**
     * Constructor
     * @param viewer
     * @param generator
     * @param reverseOrder
     * @param coordinate
     * @param point
     * @param showAfterLoad
     */
    public FuturePanorama(Viewer viewer, PanoramaGenerator generator, Boolean reverseOrder, CRSCoordinate coordinate, OPoint3D point, CRSCoordinate coordinate1, CRSCoordinate coordinate2,
            Double pan, boolean showAfterLoad, boolean activateAfterLoad,
            boolean clearAlternatives, ObjectWrapper[] alternativePhotos, boolean useDefaultFunction, DefaultProgressMonitor progressMonitor) {

        this.photoSpatialViewer = new PhotoSpatialViewer(viewer);
        this.generator = generator;
        this.reverseOrder = reverseOrder;
        this.coordinate = coordinate;
        this.point = point;
        this.coordinate1 = coordinate1;
        this.coordinate2 = coordinate2;
        this.pan = pan;
        this.showAfterLoad = showAfterLoad;
        this.activateAfterLoad = activateAfterLoad;
        this.clearAlternatives = clearAlternatives;
        this.alternativePhotos = alternativePhotos;
        this.useDefaultFunction = useDefaultFunction;
        this.progressMonitor = progressMonitor;
    }

    /**
     * Constructor
     * @param viewer
     * @param generator
     * @param reverseOrder
     * @param coordinate
     * @param point
     * @param showAfterLoad
     */
    public FuturePanorama(Viewer viewer, PanoramaGenerator generator, Boolean reverseOrder, CRSCoordinate coordinate, OPoint3D point, CRSCoordinate coordinate1, CRSCoordinate coordinate2,
            Double pan, boolean showAfterLoad, boolean activateAfterLoad, boolean clearAlternatives, ObjectWrapper[] alternativePhotos, boolean useDefaultFunction) {
        this(viewer, generator, reverseOrder, coordinate, point, coordinate1, coordinate2, pan, showAfterLoad, activateAfterLoad, clearAlternatives, alternativePhotos, useDefaultFunction, null);
    }

    /**
     * Constructor
     * @param viewer
     * @param generator
     * @param reverseOrder
     * @param coordinate
     * @param point
     * @param showAfterLoad
     */
    public FuturePanorama(Viewer viewer, PanoramaGenerator generator, Boolean reverseOrder, CRSCoordinate coordinate, OPoint3D point, CRSCoordinate coordinate1, CRSCoordinate coordinate2,
            boolean showAfterLoad) {
        // Short form: no pan and no alternatives. Existing alternatives are cleared, the photo is
        // not activated, and the previous viewer function is kept.
        this(viewer, generator, reverseOrder, coordinate, point, coordinate1, coordinate2, null, showAfterLoad, false, true, null, false, null);
    }

    /**
     * Constructor
     * @param viewer
     * @param generator
     * @param reverseOrder
     * @param point
     * @param showAfterLoad
     */
    public FuturePanorama(Viewer viewer, PanoramaGenerator generator, Boolean reverseOrder,
            OPoint3D point, boolean showAfterLoad) {

        this(viewer, generator, reverseOrder, null, point, null, null, null, showAfterLoad, false, true, null, false, null);
    }

    /**
     * Load the photo and activate it
     *
     * @throws Exception
     */
    public final void load() throws Exception {
        // Loads on the calling thread. Every early return clears the busy cursor itself, because
        // run still goes on to restore the viewer function afterwards.
        long time = System.currentTimeMillis();

        ObjectWrapper panorama = generator.getPhoto();
        Message.print("FuturePanorama", "Loading panorama photo " + panorama);

        // Cancellation is checked after each slow step: image, nearby planar photos and group
        // lookup. With no progressMonitor, none of the checks apply.
        PhotoImage panoramaImage = generator.getPanorama(photoSpatialViewer.isNavigationPlaying());

        // Cancel before we do all the other work
        if (progressMonitor != null && progressMonitor.shouldCancel()) {
            Message.print("FuturePanorama", "Cancelling background panorama");
            CursorManager.clearBusyCursor();
            return;
        }

        Project project = generator.getPhotoProject();

        // Find nearby planar photos for this panorama photo in the project
        ObjectWrapper[] nearbyPlanarPhotos = project.findNearbyPlanarPhotos(panorama);

        // Cancel
        if (progressMonitor != null && progressMonitor.shouldCancel()) {
            Message.print("FuturePanorama", "Cancelling background panorama");
            CursorManager.clearBusyCursor();
            return;
        }

        ObjectWrapper panoramaPhotoWithSameGroupId = project.findPanoramaPhotoWithSameGroupId(panorama);

        // Cancel
        if (progressMonitor != null && progressMonitor.shouldCancel()) {
            Message.print("FuturePanorama", "Cancelling background panorama");
            CursorManager.clearBusyCursor();
            return;
        }

        // We have the data ready: Check if we are still the unique loader
        if (photoSpatialViewer.getFuturePanorama() != this) {
            // Discard all the loaded data
            Message.print("FuturePanorama", "Discarding background panorama");

            CursorManager.clearBusyCursor();
            return;
        }

        // From/to pan: pan is current view pan
        Viewer viewer = photoSpatialViewer.getSpatialViewer();
        double panAngle = viewer.getViewPan();
        // With null the current view pan is kept. True takes the angle from the next photo to the
        // current one, and false from current to next. This must run before setPhotoData, while
        // getPhoto still returns the previous photo.
        if (reverseOrder != null) {
            // Compute from/to pan order
            ObjectWrapper currentPhoto = photoSpatialViewer.getPhoto();
            ObjectWrapper nextPhoto = generator.getPhoto();
            panAngle = reverseOrder ? Project.getAngle(project, nextPhoto, currentPhoto) : Project.getAngle(project, currentPhoto, nextPhoto);
        }

        OPoint3D usePoint = point;
        if (usePoint == null) {
            // Point not defined: use current view definition
            usePoint = new OPoint3D(panAngle, viewer.getViewTilt(), viewer.getViewFOV(), false);
        }
        // Create proper panorama photo data class
        PanoramaPhotoData panoramaPhotoData = PanoramaPhotoData.create(generator.getDataType(), project, panorama, panoramaImage, coordinate, usePoint, coordinate1, coordinate2, pan);
        // Set nearby planar photos
        panoramaPhotoData.setNearbyPlanarPhotos(nearbyPlanarPhotos);
        photoSpatialViewer.setPhotoData(panoramaPhotoData);
        panoramaPhotoData.setPanoramaPhotoWithSameGroupId(panoramaPhotoWithSameGroupId);

        // A non-null alternatives array takes precedence; clearAlternatives is only consulted when
        // it is null.
        if (alternativePhotos != null) {
            Message.print("FuturePanorama", "Update alternative photos : " + alternativePhotos.length);
            // Update alternatives
            photoSpatialViewer.updateAlternativePhotos(coordinate2, alternativePhotos);
        } else {
            // Clear alternatives
            Message.print("FuturePanorama", "Clear alternative photos? " + clearAlternatives);
            if (clearAlternatives) {
                photoSpatialViewer.clearAlternativePhotos();
            }
        }

        photoSpatialViewer.activatePhoto(showAfterLoad, activateAfterLoad);


        // Show photo marker in TorviBex
        I_ViewportComponent mapComponent = viewer.getMainMapComponent();
        if (mapComponent != null) {
            // Repaint
            mapComponent.getComponent().repaint();
        }
        // The map marker is skipped while maps are synchronizing or in oblique mapping, and when
        // there is no main map component.
        if (panorama != null && !generator.getDataType().busyWithSynchronizeMaps() && !generator.getDataType().isObliqueMapping() && mapComponent != null) {
            Project proj = photoSpatialViewer.getProject();
            // Get location of image in the active project, view in the active viewer
            boolean ok = PhotoSpatialViewer.showPhotoMarkerInTorviBex(mapComponent, panorama.getDataSet().getDataSetDescription().getCRS(), proj.getPhotoPosition(panorama));
            // Nearby panoramas are only fetched for projects with online photos, within the map's
            // current work set bounds.
            if (ok && proj.getType().hasOnlinePhotos()) {
                // Obtain nearby photos
                ViewDefinition viewDef = mapComponent.getViewDefinition();
                ObjectWrapper[] nearby = proj.getType().findPhotos("Panorama", null, viewDef.getCRS(), viewDef.getWorkSet().getSpatialBounds(), false);
                // Store nearby photos
                photoSpatialViewer.getPhotoData().setNearbyPhotos(nearby);
                // Update map view
                viewer.getViewComponent().render();
            }
        }

        // Reset busy cursor
        CursorManager.clearBusyCursor();

        Message.print("FuturePanorama", "Loaded panorama photo " + panorama + " (" + (System.currentTimeMillis() - time) + " ms)");

        if (panoramaImage != null) {
            // Inform calibration listener
            generator.getDataType().informCalibrationListener(panoramaImage, viewer);
        }

        /* Show photo debugger */
        if (panoramaImage != null && Settings.get("mobile.mapping.show.photo.debugger", "false").equalsIgnoreCase("true")) {
            try {
                new PhotoDebuggerDialog(panoramaImage, viewer);
            } catch (Exception e) {
                Message.printError("FuturePanorama", e, "Error while showing photo debugger");
            }
        }

        // Add photo image to reload its pixel data
        ImagePixelUtils.addReloadPixelObjects(panoramaPhotoData.getPhotoImageFileName());

        // The "no image found" label is keyed by viewer id, so each viewer shows or clears its own
        // label.
        if (panoramaImage == null) {
            generator.getDataType().getParameterOverlayParameters().addRenderLabelNoImageFound("" + photoSpatialViewer.getViewerId());
        } else {
            generator.getDataType().getParameterOverlayParameters().clearRenderLabelNoImageFound("" + photoSpatialViewer.getViewerId());
        }

        // Render
        viewer.getViewComponent().render(true);

    }

    /**
     * Implement: Load data while a busy cursor function is set in the viewer
     */
    @Override
    public final void run() {
        try {
            Viewer viewer = photoSpatialViewer.getSpatialViewer();
            // Has busy cursor function set?
            ViewportFunction activeFunction = viewer.getActiveFunction();
            // A BusyCursorFunction is already active, so whoever set it is responsible for
            // restoring the previous function. It is not replaced here.
            if (activeFunction instanceof BusyCursorFunction) {
                // Busy loading, don't change function!
                load();
            } else {
                Cursor oldHotSpot = null;
                // The hotspot gesture cursor is saved because setting the busy function can
                // replace it.
                if (viewer.getViewComponent().getMouseController().hasGestureCursor("hotspot")) {
                    oldHotSpot = viewer.getMouseController().getGestureCursor();
                }
                // For now: Set busy cursor for map, not mouse
                viewer.setActiveFunction(new BusyCursorFunction(viewer));

                // Load photo
                try {
                    load();
                } catch (Exception e) {
                    CursorManager.clearBusyCursor();
                    throw e;
                } finally {
                    // Restore rule: useDefaultFunction selects the default function (only if one
                    // exists). Otherwise, with no previous function, the 3D pan function is used; else
                    // the previous function comes back.
                    if (useDefaultFunction || activeFunction == null) {
                        ViewportFunctionManager functionManager = viewer.getViewFunctionManager();
                        if (useDefaultFunction) {
                            // Set default function
                            ViewportFunction defaultFunction = functionManager.getDefaultFunction();
                            if (defaultFunction != null) {
                                viewer.setActiveFunction(defaultFunction);
                            }
                        } else {
                            // Set pan function
                            viewer.setActiveFunction((PanFunction3D) functionManager.findFunction(PanFunction3D.class));
                        }
                    } else {
                        // Reset previous active function
                        viewer.setActiveFunction(activeFunction);
                    }
                    if (oldHotSpot != null) {
                        viewer.getMouseController().setGestureCursor("hotspot", oldHotSpot);
                    }
                }

            }
        } catch (Exception e) {
            Message.printError("FuturePanorama", e, "Error while loading panorama");
        } finally {
            if (progressMonitor != null) {
                // The stop request is cleared after every run, including cancelled and failed
                // ones, so the monitor can serve the next load.
                progressMonitor.resetStop();
            }
        }
    }

    /**
     * Start thread for loading of panorama
     */
    public final void startLoading() {
        // Each call starts a new thread. load runs off the caller's thread, and overlapping loads
        // are resolved by the staleness check in load.
        new Thread(this).start();
    }
}

package com.torvibex.app.ext.clash_detection.execute;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.manager.HitsManager;
import com.torvibex.app.ext.clash_detection.model.ClearanceResult;
import com.torvibex.app.ext.clash_detection.overlay.ClearancePanoViewerOverlay;
import com.torvibex.app.ext.clash_detection.overlay.ExecuteShapePanoViewerOverlay;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceChecker;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.Timer;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JProgressBar;

/**
 * @class ExecuteClashDetection 
 * @brief Includes methods to execute the ClearanceChecker.
 */
public final class ExecuteClashDetection implements Timer.Listener, Runnable {

    private ControlPanel controlPanel;
    private boolean hitEnabled;
    private boolean nearHitEnabled;
    private boolean watchListEnabled;
    private boolean cutBottomEnabled;
    private int clearanceSamples;
    
    private double marginNearHits;
    private double marginWatchList;
    private JProgressBar progressBar;
    
    private String pointcloudName;
    private String pointcloudCRS;
    private SPath[] trajectories;
    private File dataSetFile;
    
    /* ClearanceChecker + Refresh-Timer */
    private ClearanceChecker clearanceChecker;
    private Timer refreshTimer;
    
    /* Result-Regions */
    private ArrayList<ClearanceObject> hitObjects;
    private ArrayList<ClearanceObject> nearHitObjects;
    private ArrayList<ClearanceObject> watchListObjects;
    
    /* Pano-Viewers */
    private ArrayList<Viewer> viewers;
    
    /* Metric projection-point on the path */
    private OPoint3D metricPointPath;
    
    /* Center of the current view-position */
    private CRSCoordinate centerCoordinate;
    
    private boolean initialized;

    /**
     * @brief Constructs and initializes the 'ExecuteClashDetection'.
     * @param controlPanel  link to the 'ControlPanel'
     */
    public ExecuteClashDetection(ControlPanel controlPanel) {
     
        this.controlPanel = controlPanel;
    }
    
    /**
     * @brief Initializes the 'ExecuteClashDetection'. Set all parameters 
     * and initialize the refresh-timer for the updating of the
     * clearance-objects in the panorama-viewer and the information-area
     * (e.g. hit-list).
     * 
     * @param hitEnabled            is HIT enabled?
     * @param nearHitEnabled        is NEAR HIT enabled?
     * @param watchListEnabled      is WATCH LIST enabled?
     * @param cutBottomEnabled      cut the bottom?
     * @param clearanceSamples      number of clearance-samples
     * @param marginNearHits        margin for 'NEAR HIT's
     * @param marginWatchList       margin for 'WATCH LIST'
     * @param pointcloudName        name of the point-cloud to be processed
     * @param pointcloudCRS         CRS of the point-cloud
     * @param trajectories          all trajectories of the project
     * @param dataSetFile           file of the data-sets to be closed and
     *                              reopened around the execution
     * @param progressBar           progress-bar of the clearance-checker
     */
    public final void initialize(boolean hitEnabled, boolean nearHitEnabled,
                                 boolean watchListEnabled, boolean cutBottomEnabled,
                                 int clearanceSamples, 
                                 double marginNearHits, double marginWatchList,
                                 String pointcloudName, String pointcloudCRS,
                                 SPath[] trajectories, File dataSetFile,
                                 JProgressBar progressBar) {
        
        /* Set all parameters */
        this.hitEnabled = hitEnabled;
        this.nearHitEnabled = nearHitEnabled;
        this.watchListEnabled = watchListEnabled;
        this.cutBottomEnabled = cutBottomEnabled;
        this.clearanceSamples = clearanceSamples;
        this.marginNearHits = marginNearHits;
        this.marginWatchList = marginWatchList;
        this.pointcloudName = pointcloudName;
        this.pointcloudCRS = pointcloudCRS;
        this.trajectories = trajectories;        
        this.dataSetFile = dataSetFile;
        this.progressBar = progressBar;
        
        /* Create and initialize the refresh-timer. */
        int refreshValueSeconds = 5;
        Message.print("ExecuteClashDetection", "Refresh-value is '" + refreshValueSeconds + "'");
        // 5 s × 1000 = 5000 ms between refresh events.
        refreshTimer = new Timer(refreshValueSeconds * 1000L, "ClearanceCheckerTimer");
        // timerEvent checks that the event comes from this timer before collecting.
        refreshTimer.addListener(this);  
        
        // Set last, once every parameter and the timer are in place.
        initialized = true;
    }

    /**
     * @brief Initializes the 'ExecuteClashDetection' - just renewal of the 
     * parameters.
     * @param hitEnabled            is HIT enabled?
     * @param nearHitEnabled        is NEAR HIT enabled?
     * @param watchListEnabled      is WATCH LIST enabled?
     * @param cutBottomEnabled      cut the bottom?
     * @param clearanceSamples      number of clearance-samples
     * @param marginNearHits        margin for 'NEAR HIT's
     * @param marginWatchList       margin for 'WATCH LIST'
     */
    public final void initialize(boolean hitEnabled, boolean nearHitEnabled,
                                 boolean watchListEnabled, boolean cutBottomEnabled,
                                 int clearanceSamples, 
                                 double marginNearHits, double marginWatchList) {
        
        /* Set all parameters */
        this.hitEnabled = hitEnabled;
        this.nearHitEnabled = nearHitEnabled;
        this.watchListEnabled = watchListEnabled;
        this.cutBottomEnabled = cutBottomEnabled;
        this.clearanceSamples = clearanceSamples;
        this.marginNearHits = marginNearHits;
        this.marginWatchList = marginWatchList;

        initialized = true;
    }
    
    /**
     * @brief Returns 'true' if the parameters are initialized - else 'false'.
     * @return true or false
     */
    public final boolean getInitialized() {
        
        return initialized;
    }
    
    /**
     * @brief Clears 'initialized' - parameters are no longer initialized.
     */
    public final void clearInitialized() {
        
        initialized = false;
    }
    
    /**
     * @brief Returns the file-name for HIT, NEAR HIT and WATCH LIST.
     * @param type: HIT, NEAR HIT or WATCH LIST ?
     * 
     * @return file-name or 'null' if the type not exist.
     */
    public static String getFileName(String type) {
        
        // type must not be null. Matching is exact and case-sensitive against "Hit", "Near" and
        // "Watch".
        if (type.equals("Hit"))
        
            return "hits.ops";
        
        else if (type.equals("Near"))
            
            return "near_hits.ops";
        
        else if (type.equals("Watch"))

            return "watch_list.ops";

        else
            
            return null;
    }
    
    /**
     * @brief Returns true is the bottom must be cut.
     * @return true or false
     */
    public final boolean cutBottom() {
        
        return cutBottomEnabled;
    }
    
    /**
     * @brief Returns the margin for 'NEAR HIT's.
     * @return near-hits-margin
     */
    public final double getMarginNearHits() {
        
        return marginNearHits;
    }
    
    /**
     * @brief Returns the margin for 'WATCH LIST's.
     * @return watch-hits-margin
     */
    public final double getMarginWatchList() {
        
        return marginWatchList;
    }
    
    /**
     * @brief Sets the current metric path point (3D).
     * @param metricPointPath to be stored
     */
    public final void setMetricPointPath(OPoint3D metricPointPath) {
        
        this.metricPointPath = metricPointPath;
    }
    
    /**
     * @brief Returns the latest metric path point (3D).
     * @return latest metric path point or 'null'
     */
    public final OPoint3D getMetricPointPath() {
        
        return metricPointPath;
    }
    
    /**
     * @brief Run this thread - execute the ClearanceChecker.
     */
    @Override
    public final void run() {
        
        try {

            boolean dataSetsClosed = false;

            try {
                
                /* Get the current hit-shape. */
                SPath hitShape;
                
                // Without a selected hit shape there is nothing to check, and no state has been
                // changed yet.
                if ((hitShape = controlPanel.getSelectedShapeHit()) == null) {

                    /* Leave execute. */
                    refreshTimer.stop();
                    return;
                }
                
                /* Get the metric CRS. */
                String metricCRS;

                // The metric CRS is needed both for the pass factors and for the checker itself.
                if ((metricCRS = controlPanel.getTrajectManager().getMetricCRS()) == null) {

                    /* Leave execute. */
                    refreshTimer.stop();
                    return;
                }

                /* Close DataSets. */
                HitsManager.closeDataSets(controlPanel.getOrbitClient(), dataSetFile);
                dataSetsClosed = true;
                
                /* Check pass-factors (from metric CRS to 4326). */
                boolean pclCRSProjected;
                // Both factors stay 1.0 when the point-cloud CRS is projected, so the margins
                // reach the checker unscaled.
                double dirPassFactorX = 1.0;
                double dirPassFactorY = 1.0;
                CRS crs = CRSFactory.findCRS(pointcloudCRS);
                pclCRSProjected = crs.isProjected();

                Message.print("ExecuteClashDetection", "Is pointcloud CRS projected ? " + pclCRSProjected);

                if (!pclCRSProjected) {

                    /* Transform first metric-point to 4326. */
                    OPoint3D metricPoint = controlPanel.getTrajectManager().getFirstMetricPoint();
                    // The factors are computed only at the first metric trajectory point and then
                    // used for the whole run, so they drift with distance from that point.
                    CRSCoordinate crsCoord = new CRSCoordinate(metricCRS, metricPoint.getCoordinate());
                    CRSCoordinate metricCoord = crsCoord.transformTo("4326");
                    // Builds a local plane at the first trajectory point, transformed to 4326, to
                    // read the metres-per-radian values there.
                    LocalGeoGraphicPlane crsTransform = new LocalGeoGraphicPlane("4326", metricCoord.getCoordinate().getX(), metricCoord.getCoordinate().getY());

                    /* Calculate pass-factors */
                    dirPassFactorX = 1.0 / (crsTransform.getMeterPerRadLon() / (180 / Math.PI));
                    // Same conversion for latitude. The checker receives these factors so that
                    // metric margins can be applied to a point cloud stored in geographic
                    // coordinates.
                    dirPassFactorY = 1.0 / (crsTransform.getMeterPerRadLat() / (180 / Math.PI));
                }
                
                /* Delete all files of the hit-directory. */
                controlPanel.deleteOPSFiles();
                // Clears previous results before the checker writes new ones into the hit
                // directories.
                controlPanel.deleteAllFilesInHitsDirectory(false);
                
                /* Initialize the clearance-checker - and go ! */
                Message.print("ExecuteClashDetection", "Start clearance checker");
                String clearanceObjectsHitPath = controlPanel.getHitsDirectory();
                String clearanceObjectsNearHitPath = controlPanel.getNearHitsDirectory(); 
                String clearanceObjectsWatchListPath = controlPanel.getWatchListDirectory(); 
                
                clearanceChecker = new ClearanceChecker(pointcloudName, trajectories, metricCRS, pointcloudCRS,
                                                                                           hitShape, hitEnabled, nearHitEnabled,
                                                                                           watchListEnabled, cutBottomEnabled,
                                                                                           marginNearHits,
                                                                                           marginWatchList, 
                                                                                           progressBar,
                                                                                           dirPassFactorX, dirPassFactorY, 1.0,
                                                                                           clearanceSamples,
                                                                                           clearanceObjectsHitPath,
                                                                                           clearanceObjectsNearHitPath,
                                                                                           clearanceObjectsWatchListPath,
                                                                                           "not defined");
                
                // The steps below run only once this call has returned.
                clearanceChecker.startClearanceChecker();
                
                /* Stop the refresh-timer. */
                refreshTimer.stop();
                
                /* Collect finally all clearance-objects and delete the folder  
                 * if the clearance-checker was stopped - else store the items
                 * in the hits-folder.
                 */
                collectClearanceObjects();

                // A stopped run leaves its hit directory deleted. Only a completed run is saved
                // and switches the table to the hit list.
                if (clearanceChecker.stop()) {

                    /* Delete the hits-directory. */
                    controlPanel.deleteAllFilesInHitsDirectory(true);
                } 
                else {

                    /* Store items in the hits-folder. */
                    controlPanel.saveItemsInTheHitsFolder(hitEnabled, nearHitEnabled, watchListEnabled);

                    /* Switch to 'hit-list'-view. */
                    controlPanel.getExecutePanel().setTableModel(true);
                }

                /* Clear execute-panel. */
                controlPanel.getExecutePanel().clearExecute();

                /* Open DataSets. */
                HitsManager.openDataSets(controlPanel.getOrbitClient(), dataSetFile);
                dataSetsClosed = false;

            } catch (Exception ex) {
                Message.printError("ExecuteClashDetection", ex, "Error while execute");
                refreshTimer.stop();

                if (dataSetsClosed)
                    HitsManager.openDataSets(controlPanel.getOrbitClient(), dataSetFile);
            }

        } catch (Exception ex) {
            Message.printError("ExecuteClashDetection", ex, "Error while execute the clearance checker");
        }
    }
    
    /**
     * @brief Start the execution - set the overlays, start this thread and
     * the refresh-timer.
     * @return always true
     */
    public final boolean startExecute() {
        
        /* Create the shape-overlay on the panorama-viewer. */
        setOverlayOn3DPanoViewer();
        
        clearanceChecker = null;
        // Requires the full initialize overload, which creates refreshTimer. While the thread
        // runs, the timer polls results every 5 s.
        refreshTimer.start();
        // run() executes the checker on its own thread, so the caller returns at once.
        new Thread(this).start();
        return true;
    }
    
    /**
     * @brief Stop the execution.
     */
    public final void stopExecute() {
        
        // clearanceChecker is assigned only inside run() after its early checks pass. Before that
        // it is null.
        if (clearanceChecker != null)
            clearanceChecker.requestStop();
        refreshTimer.stop();
    }

    /**
     * @brief Collect all clearance-objects if the clearance-tool is activated.
     */
    private void collectClearanceObjects() {
        
        // Only enabled categories are refreshed. A disabled category keeps its previous list, or
        // null after clearClearanceObjects.
        if (hitEnabled) {
            // Called from both the timer thread and the worker thread. Each call replaces the
            // stored list with the checker's current one.
            hitObjects = clearanceChecker.getClearanceObjectsHit();
            Message.print("ExecuteClashDetection", "-Number of 'HIT' clearance-objects : " + hitObjects.size());
        }
        
        if (nearHitEnabled) {
            nearHitObjects = clearanceChecker.getClearanceObjectsNearHit();
            Message.print("ExecuteClashDetection", "-Number of 'NEAR HIT' clearance-objects : " + nearHitObjects.size());
        }
        
        if (watchListEnabled) {
            watchListObjects = clearanceChecker.getClearanceObjectsWatchList();
            Message.print("ExecuteClashDetection", "-Number of 'WATCH LIST' clearance-objects : " + watchListObjects.size());
        }
        
        // The table is refreshed on every collection, so the list grows while the check runs.
        controlPanel.getExecutePanel().setTableModel(true);
        
        /* Re-render all associated viewers. */
        renderViewers(true);
    }
    
    public final void timerEvent(Timer timer) {
        
        // Events from any other timer are ignored.
        if (timer == refreshTimer && clearanceChecker != null) {

            /* Collect all clearance-objects if the clearance-tool is activated.*/
            collectClearanceObjects();
        }
    }
    
    /**
     * @brief Returns an array-list with all HIT clearance-objects.
     * @return clearance-objects-HIT or 'null'
     */
    public final ArrayList<ClearanceObject> getClearanceObjectsHit() {
        
        return hitObjects;
    }
    
    /**
     * @brief Returns an array-list with all NEAR HIT clearance-objects.
     * @return clearance-objects-NEAR-HIT or 'null'
     */
    public final ArrayList<ClearanceObject> getClearanceObjectsNearHit() {
        
        return nearHitObjects;
    }
    
    /**
     * @brief Returns an array-list with all WATCH LIST clearance-objects.
     * @return clearance-objects-WATCH-LIST or 'null'
     */
    public final ArrayList<ClearanceObject> getClearanceObjectsWatchList() {
        
        return watchListObjects;
    }
    
    /**
     * @brief Clear all clearance-objects.
     */
    public final void clearClearanceObjects() {
        
        // Getters return null after this until the next collection.
        hitObjects = null;
        nearHitObjects = null;
        watchListObjects = null;
    }

    /**
     * @brief Re-render all associated viewers.
     */
    public final void renderViewers(boolean hardDataUpdate) {
        
        // viewers is null until setPanoViewers has run. The maps below are repainted either way.
        if (viewers != null) {
                
            for (int v = 0; v < viewers.size(); ++v) {

                Viewer viewer = viewers.get(v);

                // Skips null viewers and viewers without a view component.
                if (viewer != null && viewer.getViewComponent() != null) {

                    /* Re-render the viewer. */
                    if (hardDataUpdate)
                        viewer.getViewComponent().render(true);
                    else 
                        viewer.getViewComponent().render();
                }
            }
        }

        /* Re-render the 2D/3D-map. */
        controlPanel.repaint2DMap(hardDataUpdate);
        controlPanel.repaint3DMap(hardDataUpdate);
    }
    
    /**
     * @brief Set a new view-position in the pano-viewer(s) for an entry out of 
     * the table-model and to the position on the 2D/3D-map (if exists).
     * 
     * @param clearanceRes      clearance object of the selected table-line.
     * @param hardFocus         should be focused on an object  ?
     */
    public final void setNewViewPosition(ClearanceResult clearanceRes,
                                         boolean hardFocus) {

        /* Do not set a new view-position if there is no result. */
        if (clearanceRes == null)
            return;
        
        try {
            
            /* Do not set a new view-position if the CRS of the pointcloud is
             * not available.
             */
            String pclCRS;
            
            // Every transform below starts from the point-cloud CRS.
            if ((pclCRS = controlPanel.getPointcloudCRS()) == null)
                return;
            
            /* Do not set a new view-position if there is no metric CRS. */
            String metricCRS;
            
            if ((metricCRS = controlPanel.getTrajectManager().getMetricCRS()) == null) 
                return;

            /* Get the center 3D-coordinate of the clearance-result. */
            SpatialBounds spatialBounds = clearanceRes.getSpatialBounds();
            Coord3dDouble centerPclCRS = spatialBounds.getCenter3D();
            
            /* Transform this coordinate to metric CRS. */
            CRSCoordinate centerPclCRSCoord = new CRSCoordinate(pclCRS, centerPclCRS);
            // The result centre is moved into the metric CRS because trajectory lines and
            // projections are metric.
            CRSCoordinate centerMetricCRSCoord = centerPclCRSCoord.transformTo(metricCRS);  

            /* Get this coordinate as metric 3D-point. */
            OPoint3D centerMetricCRSPoint = OPoint3D.fromCoordinate(centerMetricCRSCoord.getCoordinate(), false);

            /* Get the metric projection-line of the trajectory. */
            OLine3D clearanceLine;
            
            // No projection line means no point on the path for this result, so the view is left
            // unchanged.
            if ((clearanceLine = controlPanel.getTrajectManager().getMetricProjectionLine(centerMetricCRSPoint)) == null) {
                
                Message.printError("ExecuteClashDetection", "Can't get projection line");
                return;
            }
            
            /* Get the projection-point in the clearance-line. */ 
            OPoint3D projectionPoint = clearanceLine.getProjectionPoint(centerMetricCRSPoint);

            /* Set the path-point in memory. */
            setMetricPointPath(projectionPoint);
            
            Message.print("ExecuteClashDetection", "Hard focus? " + hardFocus);
            
            if (hardFocus) {

                // Direction for placing the camera, from the projection point toward the line's
                // point 1.
                OLine3D orientationLine = new OLine3D(projectionPoint, clearanceLine.getPoint1(), false);
                double theta = 45;                          /* Tilt */
                double spaceBetweenPoints = 10.0;           /* Space between measurement-point and camera. */

                /* Calculate the position for the camera (metric-point). */
                double delY  = spaceBetweenPoints / Math.tan(Math.toRadians(theta));
                OPoint3D lineViewer;
                // Negative distance, so the point lies on the opposite side of the projection
                // point from the direction the orientation line takes.
                OPoint3D tempPoint = orientationLine.getPointAtDistance(-spaceBetweenPoints);
                OPoint3D viewerPosition = new OPoint3D(tempPoint.getX(), tempPoint.getY(), tempPoint.getZ() + delY, true);

                /* Calculate the view-position for the 3D-overlay (apply the new 
                 * pan-angle and the tilt.
                 */
                OLine3D viewLine = new OLine3D(viewerPosition, projectionPoint, false);
                // Pan and tilt come from the direction camera → projection point. The free-moving
                // viewers and the 3D map then share the same view angles.
                lineViewer = viewLine.getDirection();
                double panAngle = ViewProjection.getPanAngle(lineViewer);
                double tiltAngle = ViewProjection.getTiltAngle(lineViewer);

                /* Set view */
                if (viewers != null) {

                    for (int v = 0; v < viewers.size(); ++v) {

                        Viewer viewer = viewers.get(v);

                        // Unlike renderViewers, the viewer itself is not null-checked here.
                        if (viewer.getViewComponent() != null) {

                            String viewCRS = viewer.getViewCRS();

                            /* Set the new view-position for the 3D-viewer and re-
                             * render the viewer.
                             */
                            if (viewer.isFreeMoving()) {
                                
                                /* Calculate the view-position for the 3D-
                                 * overlay - transform it to the viewer's CRS.
                                 */
                                OPoint3D centerViewerMetric = new OPoint3D(viewerPosition.getX(), viewerPosition.getY(), viewerPosition.getZ(), true);
                                // The camera position is computed in metric units and then
                                // transformed into each viewer's own CRS.
                                CRSCoordinate centerViewerMetricCoord = new CRSCoordinate(metricCRS, centerViewerMetric.getCoordinate());
                                CRSCoordinate centerViewerCRSCoord = centerViewerMetricCoord.transformTo(viewCRS);
                                centerViewerMetric.set(OPoint3D.fromCoordinate(centerViewerCRSCoord.getCoordinate(), false));

                                Message.print("ExecuteClashDetection", "-Set view position : " + centerViewerMetric + " (free moving)");

                                viewer.setViewPosition(viewCRS, centerViewerMetric, panAngle, tiltAngle);
                                viewer.getViewComponent().render(true);

                            } else {
                                
                                /** Step into image. */
                                /* Get the point-cloud-path-center-position 
                                 * (centerPclCRS) in the current viewer's CRS.
                                 */
                                CRSCoordinate centerPclCRSCoord1 = new CRSCoordinate(pclCRS, centerPclCRS);
                                CRSCoordinate centerViewerCRSCoord = centerPclCRSCoord1.transformTo(viewCRS);
                                OPoint3D centerViewerPoint = OPoint3D.fromCoordinate(centerViewerCRSCoord.getCoordinate(), false);
                                Message.print("ExecuteClashDetection", "-Set view position : " + centerViewerPoint + " (image view)");

                                /** Step into near photo and set view perspective.
                                 */
                                IPanoramaViewer panoViewer = controlPanel.getPanoramaViewer();

                                /** Step into near photo and set view perspective.
                                 */
                                Project project = panoViewer.getProject();
                                // An empty default keeps the length checks valid when neither
                                // photo type exists.
                                ObjectWrapper[] nearPhotos = new ObjectWrapper[0];
                                // Search radius in the units of viewCRS, the CRS in which the
                                // nearby-photo search is made.
                                double searchDist = 10.0;

                                /* Check if photo-types "Panorama" and "Planar" exist. */
                                I_DataSet dataSet = project.getType().getDataSet("Panorama");
                                if (dataSet != null)
                                    nearPhotos = project.getNearbyPhotos("Panorama", dataSet, viewCRS, centerViewerPoint, searchDist, null);

                                // Planar photos are searched only when no panorama photo was
                                // found, so Panorama takes precedence.
                                dataSet = project.getType().getDataSet("Planar");
                                if (dataSet != null) {
                                    if (nearPhotos.length == 0)
                                        nearPhotos = project.getNearbyPhotos("Planar", dataSet, viewCRS, centerViewerPoint, searchDist, null);
                                }

                                if (nearPhotos.length > 0) {

                                    // The first photo returned is used, whatever order
                                    // getNearbyPhotos gives.
                                    ObjectWrapper wrapperAkt = nearPhotos[0];
                                    CRSCoordinate photoPos = project.getPhotoPosition2(wrapperAkt);
                                    CRSCoordinate photoPosCoord = photoPos.transformTo(viewCRS);
                                    Coordinate photoCoord = photoPosCoord.getCoordinate();

                                    // The arguments are atan2(dx, dy), not (dy, dx), so the result
                                    // is a compass bearing clockwise from the +Y axis. A target
                                    // due +Y of the photo gives 0°, and due +X gives 90°.
                                    double viewerAngle = Angles.radToDeg(Math.atan2(centerViewerPoint.getX() - photoCoord.getX(), centerViewerPoint.getY() - photoCoord.getY()));
                                    
                                    /* Tilt */
                                    lineViewer = centerViewerPoint.subtract(OPoint3D.fromCoordinate(photoCoord, false));
                                    double photoTiltAngle = ViewProjection.getTiltAngle(lineViewer);
                                    Message.print("ExecuteClashDetection", "Viewer tilt is '" + photoTiltAngle + "'");

                                    // Packs pan, tilt and the viewer's current field of view into
                                    // x, y and z for stepIntoPanorama.
                                    OPoint3D angles = new OPoint3D(viewerAngle, photoTiltAngle, viewer.getViewFOV(), false);

                                    /* Step into image. */
                                    LayerPanorama.stepIntoPanorama(viewer, panoViewer.getProjectDataType(), project, wrapperAkt, angles, null, false);
                                }
                            }
                        }
                    }
                }

                /* Focus position in maps. */
                /* Focus the 2D-view on the metric center-coordinate. */
                if (!controlPanel.isView3D())
                    controlPanel.zoomToPoint2DMap(centerMetricCRSCoord.getCoordinate(), metricCRS);
                else
                    controlPanel.zoomToPoint3DMap(viewerPosition.getCoordinate(), metricCRS, null, panAngle, tiltAngle);

                /* Get the center-point of the current view-position. */
                centerCoordinate = new CRSCoordinate(pclCRS, centerPclCRS);

            } else {

                // centerCoordinate is also set by setOverlayOn3DPanoViewer. This branch is reached
                // only when no centre has been stored yet.
                if (centerCoordinate == null) {

                    /* Without a previous center-point - look along the
                     * projection-line from a point in front of the
                     * projection-point.
                     */

                    Message.print("ExecuteClashDetection", "Center 3D is 'null'");
                    
                    OPoint3D lineOnePoint = clearanceLine.getPoint0();
                    OPoint3D lineTwoPoint = clearanceLine.getPoint1();
                    
                    // Mathematical angle of the trajectory line, counter-clockwise from +X, in
                    // radians.
                    double directionAngle = Math.atan2(lineTwoPoint.getY() - lineOnePoint.getY(), lineTwoPoint.getX() - lineOnePoint.getX());
                    // Converts to a compass-style pan in degrees. A line along +Y gives atan2 =
                    // π/2 and a pan of 0. A line along +X gives 0 and a pan of 90.
                    double panAngle = 90 - (directionAngle / Math.PI) * 180;

                    /** Apply the direction-vector on the current point-path-point. */
                    OLine3D lineViewPoint = new OLine3D(projectionPoint, lineTwoPoint, false);
                    // The camera is placed getDistanceToPoint() back along the line from the
                    // projection point toward point 1, with the sign reversed.
                    OPoint3D metricHitPoint = lineViewPoint.getPointAtDistance(-controlPanel.getDistanceToPoint());
                
                    // Fixed 10° tilt when there is no earlier view to derive one from.
                    double tiltAngle = 10;

                    if (viewers != null) {

                        for (int v = 0; v < viewers.size(); ++v) {

                            Viewer viewer = viewers.get(v);

                            if (viewer.getViewComponent() != null) {

                                String viewCRS = viewer.getViewCRS();

                                /* Set the new view-position for the 3D-viewer and re-
                                 * render the viewer.
                                 */
                                if (viewer.isFreeMoving()) {

                                    /* Calculate the view-position for the 3D-
                                     * overlay - transform it to the viewer's CRS.
                                     */
                                    OPoint3D centerViewerMetric = new OPoint3D(metricHitPoint.getX(), metricHitPoint.getY(), metricHitPoint.getZ(), true);
                                    CRSCoordinate centerViewerMetricCoord = new CRSCoordinate(metricCRS, centerViewerMetric.getCoordinate());
                                    CRSCoordinate centerViewerCRSCoord = centerViewerMetricCoord.transformTo(viewCRS);
                                    centerViewerMetric.set(OPoint3D.fromCoordinate(centerViewerCRSCoord.getCoordinate(), false));

                                    Message.print("ExecuteClashDetection", "-Set view position : " + centerViewerMetric + " (free moving)");

                                    viewer.setViewPosition(viewCRS, centerViewerMetric, panAngle, tiltAngle);
                                    viewer.getViewComponent().render(true);

                                } else {
                                    
                                    /** Step into image. */
                                    /* Get the point-cloud-path-center-position 
                                     * (centerPclCRS) in the current viewer's CRS.
                                     */
                                    CRSCoordinate centerPclCRSCoord1 = new CRSCoordinate(pclCRS, centerPclCRS);
                                    CRSCoordinate centerViewerCRSCoord = centerPclCRSCoord1.transformTo(viewCRS);
                                    OPoint3D centerViewerPoint = OPoint3D.fromCoordinate(centerViewerCRSCoord.getCoordinate(), false);
                                    Message.print("ExecuteClashDetection", "-Set view position : " + centerViewerPoint + " (image view)");

                                    /** Step into near photo and set view perspective.
                                     */
                                    IPanoramaViewer panoViewer = controlPanel.getPanoramaViewer();
                                    
                                    /** Step into near photo and set view perspective.
                                     */
                                    Project project = panoViewer.getProject();
                                    ObjectWrapper[] nearPhotos = new ObjectWrapper[0];
                                    double searchDist = 10.0;

                                    /* Check if photo-types "Panorama" and "Planar" exist. */
                                    I_DataSet dataSet = project.getType().getDataSet("Panorama");
                                    if (dataSet != null)
                                        nearPhotos = project.getNearbyPhotos("Panorama", dataSet, viewCRS, centerViewerPoint, searchDist, null);

                                    dataSet = project.getType().getDataSet("Planar");
                                    if (dataSet != null) {
                                        if (nearPhotos.length == 0)
                                            nearPhotos = project.getNearbyPhotos("Planar", dataSet, viewCRS, centerViewerPoint, searchDist, null);
                                    }

                                    if (nearPhotos.length > 0) {

                                        ObjectWrapper wrapperAkt = nearPhotos[0];
                                        CRSCoordinate photoPos = project.getPhotoPosition2(wrapperAkt);
                                        CRSCoordinate photoPosCoord = photoPos.transformTo(viewCRS);
                                        Coordinate photoCoord = photoPosCoord.getCoordinate();

                                        double viewerAngle = Angles.radToDeg(Math.atan2(centerViewerPoint.getX() - photoCoord.getX(), centerViewerPoint.getY() - photoCoord.getY()));
                                        
                                        /* Tilt */
                                        OPoint3D lineViewer = centerViewerPoint.subtract(OPoint3D.fromCoordinate(photoCoord, false));
                                        double photoTiltAngle = ViewProjection.getTiltAngle(lineViewer);
                                        Message.print("ExecuteClashDetection", "Viewer tilt is '" + photoTiltAngle + "'");

                                        OPoint3D angles = new OPoint3D(viewerAngle, photoTiltAngle, viewer.getViewFOV(), false);

                                        /* Step into image. */
                                        LayerPanorama.stepIntoPanorama(viewer, panoViewer.getProjectDataType(), project, wrapperAkt, angles, null, false);
                                    }

                                }
                            }
                        }
                    }

                    /* Focus position in maps. */
                    if (!controlPanel.isView3D()) {

                        /* Focus the 2D-view on the metric center-coordinate. */
                        controlPanel.zoomToPoint2DMap(centerMetricCRSCoord.getCoordinate(), metricCRS);
                    } else {

                        /* Focus the 3D-view. */
                        controlPanel.zoomToPoint3DMap(metricHitPoint.getCoordinate(), metricCRS, null, panAngle, tiltAngle);
                    }

                    /* Get the center-point of the current view-position. */
                    centerCoordinate = new CRSCoordinate(pclCRS, centerPclCRS);

                } else {
                    
                    /* Move the view by the shift of the center-point. */
                    Message.print("ExecuteClashDetection", "Center 3D is : " + centerCoordinate);

                    if (viewers != null) {

                        for (int v = 0; v < viewers.size(); ++v) {

                            Viewer viewer = viewers.get(v);

                            if (viewer.getViewComponent() != null) {

                                String viewCRS = viewer.getViewCRS();

                                /* Set the new view-position for the viewer and re-
                                 * render the viewer.
                                 */
                                if (viewer.isFreeMoving()) {
                                    
                                    // Current camera position, assumed to be in viewCRS like the
                                    // transformed centres.
                                    OPoint3D viewPosition = viewer.getViewPosition();
                                    OPoint3D oldCalculatedCenter = OPoint3D.create();

                                    CRSCoordinate centerPclCRSCoord1 = new CRSCoordinate(pclCRS, centerPclCRS);
                                    CRSCoordinate centerViewerCRSCoord1 = centerPclCRSCoord1.transformTo(viewCRS);
                                    Coordinate centerOldCRSCoord = centerViewerCRSCoord1.getCoordinate();

                                    CRSCoordinate centerViewerCRSCopy = centerCoordinate.copy();
                                    CRSCoordinate centerViewerCRSCoord2 = centerViewerCRSCopy.transformTo(viewCRS);
                                    Coordinate centerViewerCoord = centerViewerCRSCoord2.getCoordinate();
                                    
                                    // Offset of the viewer's camera from the previously focused
                                    // centre. Both are expressed in the viewer's CRS.
                                    oldCalculatedCenter.setXYZ(viewPosition.getX()-centerViewerCoord.getX(),
                                                               viewPosition.getY()-centerViewerCoord.getY(),
                                                               viewPosition.getZ()-centerViewerCoord.getZ());

                                    OPoint3D newCalculatedCenter = OPoint3D.create();
                                    // Adds that offset to the new result centre, so the camera
                                    // keeps its relative placement. For example, camera
                                    // (100,200,30), old centre (110,205,0) and new centre
                                    // (150,205,0) give offset (-10,-5,30) and a new camera
                                    // position of (140,200,30).
                                    newCalculatedCenter.setXYZ(oldCalculatedCenter.getX()+centerOldCRSCoord.getX(),
                                                               oldCalculatedCenter.getY()+centerOldCRSCoord.getY(),
                                                               oldCalculatedCenter.getZ()+centerOldCRSCoord.getZ());

                                    Message.print("ExecuteClashDetection", "-Set view position : " + newCalculatedCenter + " (free moving)");

                                    // Only the position changes here; the viewer keeps its current
                                    // pan and tilt.
                                    viewer.setViewPosition(viewCRS, newCalculatedCenter);
                                    viewer.getViewComponent().render(true);

                                } else {
                                    
                                    /** Step into image. */
                                    /* Get the point-cloud-path-center-position 
                                     * (centerPclCRS) in the current viewer's CRS.
                                     */
                                    CRSCoordinate centerPclCRSCoord1 = new CRSCoordinate(pclCRS, centerPclCRS);
                                    CRSCoordinate centerViewerCRSCoord = centerPclCRSCoord1.transformTo(viewCRS);
                                    OPoint3D centerViewerPoint = OPoint3D.fromCoordinate(centerViewerCRSCoord.getCoordinate(), false);
                                    Message.print("ExecuteClashDetection", "-Set view position : " + centerViewerPoint + " (image view)");

                                    /** Step into near photo and set view perspective.
                                     */
                                    IPanoramaViewer panoViewer = controlPanel.getPanoramaViewer();

                                    /** Step into near photo and set view perspective.
                                     */
                                    Project project = panoViewer.getProject();
                                    ObjectWrapper[] nearPhotos = new ObjectWrapper[0];
                                    double searchDist = 10.0;

                                    /* Check if photo-types "Panorama" and "Planar" exist. */
                                    I_DataSet dataSet = project.getType().getDataSet("Panorama");
                                    if (dataSet != null)
                                        nearPhotos = project.getNearbyPhotos("Panorama", dataSet, viewCRS, centerViewerPoint, searchDist, null);

                                    dataSet = project.getType().getDataSet("Planar");
                                    if (dataSet != null) {
                                        if (nearPhotos.length == 0)
                                            nearPhotos = project.getNearbyPhotos("Planar", dataSet, viewCRS, centerViewerPoint, searchDist, null);
                                    }

                                    if (nearPhotos.length > 0) {

                                        ObjectWrapper wrapperAkt = nearPhotos[0];
                                        CRSCoordinate photoPos = project.getPhotoPosition2(wrapperAkt);
                                        CRSCoordinate photoPosCoord = photoPos.transformTo(viewCRS);
                                        Coordinate photoCoord = photoPosCoord.getCoordinate();

                                        double viewerAngle = Angles.radToDeg(Math.atan2(centerViewerPoint.getX() - photoCoord.getX(), centerViewerPoint.getY() - photoCoord.getY()));
                                        
                                        /* Tilt */
                                        OPoint3D lineViewer = centerViewerPoint.subtract(OPoint3D.fromCoordinate(photoCoord, false));
                                        double tiltAngle = ViewProjection.getTiltAngle(lineViewer);
                                        Message.print("ExecuteClashDetection", "Viewer tilt is '" + tiltAngle + "'");

                                        OPoint3D angles = new OPoint3D(viewerAngle, tiltAngle, viewer.getViewFOV(), false);

                                        /* Step into image. */
                                        LayerPanorama.stepIntoPanorama(viewer, panoViewer.getProjectDataType(), project, wrapperAkt, angles, null, false);
                                    }                                    
                                }
                            }
                        }
                    }

                    /* Focus position in maps. */
                    if (!controlPanel.isView3D()) {

                        /* Focus the 2D-view on the metric center-coordinate. */
                        controlPanel.zoomToPoint2DMap(centerMetricCRSCoord.getCoordinate(), metricCRS);
                    } else {

                        /* Focus the 3D-view relative to the previous center-point. */
                        controlPanel.zoomToPoint3DMap(centerPclCRS, pclCRS, centerCoordinate.getCoordinate(), 0, 0);
                    }
                    
                    /* Get the center-point of the current view-position. */
                    centerCoordinate = new CRSCoordinate(pclCRS, centerPclCRS);
                }
            }

        } catch (Exception ex) {
            Message.printError("ExecuteClashDetection", ex, "Error while set new view position");
        }
    }
    
    /**
     * @brief Sets the shape (including offsets) as an overlay on position over
     * the pano-viewer.
     */
    public final void setOverlayOn3DPanoViewer() {
        
        try {
            
            /* Get the IPanoramaViewer. */
            IPanoramaViewer panoViewer;
            
            if ((panoViewer = controlPanel.getPanoramaViewer()) == null) {
                
                /* Leave setOverlay. */
                return;
            }

            /* Do not perform if there is no MoMaDataType. */
            MoMaDataType dataType;
            
            if ((dataType = panoViewer.getProjectDataType()) == null) {
                
                /* Leave setOverlay. */
                return;
            }
            
            /* Do not perform if there is no shape. */
            SPath hitShape;
            
            if ((hitShape = controlPanel.getSelectedShapeHit()) == null) {
                
                /* Leave setOverlay. */
                return;
            }
                
            /* Do not perform if there is no metric CRS. */
            String metricCRS;
            
            if ((metricCRS = controlPanel.getTrajectManager().getMetricCRS()) == null) {
                
                /* Leave setOverlay. */
                return;
            }
            
            /* Get the first metric trajectory-line. */
            OLine3D line;
            
            // The first trajectory line provides the start position and the heading of the opening
            // view.
            if ((line = controlPanel.getTrajectManager().getFirstMetricLine()) == null) {
                
                /* Leave setOverlay. */
                return;
            }
            
            /* Get both far-points from the first trajectory-line. */
            OPoint3D pathLineFarPoint0 = line.getPoint0();
            Coordinate path0Coord = pathLineFarPoint0.getCoordinate();
            OPoint3D pathLineFarPoint1 = line.getPoint1();
            Coordinate path1Coord = pathLineFarPoint1.getCoordinate();
            
            /* Transform the first point of the trajectory-line to the CRS of the point-cloud. */
            CRSCoordinate path0MetricCRSCoord = new CRSCoordinate(metricCRS, path0Coord);
            String pclCRS = controlPanel.getPointcloudCRS();
            CRSCoordinate path0PanoCRSCoord = path0MetricCRSCoord.transformTo(pclCRS);
            Coordinate path0PanoCoord = path0PanoCRSCoord.getCoordinate();
            
            /* Get the center-point of the current view-position. */
            centerCoordinate = new CRSCoordinate(pclCRS, path0PanoCoord);
            
            /* Calculate an angle for the look-at of the viewer. */
            double directionAngle = Math.atan2(path1Coord.getY() - path0Coord.getY(), path1Coord.getX() - path0Coord.getX());
            
            // Compass-style pan along the first trajectory line, the same conversion as in
            // setNewViewPosition.
            double panAngle = 90 - (directionAngle / Math.PI) * 180;
        
            /** Apply the direction-vector on the current point-path-point. */
            OLine2D pathLine = OLine2D.fromCoordinates(path0Coord, path1Coord);
            // The 3D view opens getDistanceToPoint() back along the first trajectory line. Its
            // height is taken from the first point's Z.
            OPoint2D shapeCenter2D = pathLine.getPointAtDistance(-controlPanel.getDistanceToPoint());
            Coord2dDouble shapeCenter2DCoord = new Coord2dDouble(shapeCenter2D.getX(), shapeCenter2D.getY());
            
            CRSCoordinate shapeCenter2DCRSCoord = new CRSCoordinate(metricCRS, shapeCenter2DCoord);
            double shapeHeight = path0Coord.getZ();
            
            /* Show the 3D-view at this center-point with the calculated 
             * pan-angle if no viewer is open.
             */
            panoViewer.toFront();
            
            /* Get the number of open viewers. */
            int numberViewers;
            
            // The count is read before show3D. When it is 0, setPanoViewers steps the newly opened
            // viewers out of the panorama.
            if ((numberViewers = panoViewer.getPhotoViewerCount()) ==  0) {
                
                /* Show the 3D-view at the calculated position. */
                panoViewer.show3D(shapeCenter2DCRSCoord, panAngle, shapeHeight);
            }
            
            /* Set the overlays on all open photo-viewers. */
            setPanoViewers(panoViewer, numberViewers);
            
        } catch (Exception ex) {
            Message.printError("ExecuteClashDetection", ex, "Error while set overlay on 3D pano-viewer");
        }
    }
    
    /**
     * @brief Returns the layer of type 'LayerPanorama' out of the viewer. 
     * @param viewer to be searched
     * 
     * @return panorama-layer or 'null'
     */
    @SuppressWarnings("unchecked")
    private static LayerPanorama findPanoramaLayer(Viewer viewer) {
        
        // The list is cast through ArrayList<?> to reach ArrayList<Layer>; the cast is unchecked.
        ArrayList<Layer> layers = (ArrayList<Layer>) (ArrayList<?>) viewer.getViewportLayers();
        Layer layer;
        
        for (int i = 0; i < layers.size(); ++i) {
            
            layer = layers.get(i);
            
            // Returns the first panorama layer, or null if the viewer has none.
            if (layer instanceof LayerPanorama)
                return (LayerPanorama)layer;
        }
        
        return null;
    }

    /**
     * @brief Adds the clearance- and shape-overlays to all photo-viewers of
     * the panoramic viewer and re-renders them.
     * 
     * @param PanoViewer the panoramic viewer belonging to the panoramic view
     * @param numberOfExistedViewer the number of viewers open before.
     */
    public final void setPanoViewers(IPanoramaViewer PanoViewer, int numberOfExistedViewer) {
        
        // Without a panorama viewer, viewers keeps its previous value.
        if (PanoViewer == null)
            return;
        
        /* Get the number of open photo-viewers. */
        int numberViewers = PanoViewer.getPhotoViewerCount();
        IPhotoViewer photoViewer;
        
        Viewer viewer;
        
        /* Build an array-list with all associated viewers. */
        viewers = new ArrayList<Viewer>();

        for (int i = 0; i < numberViewers; ++i) {
            
            /* Get the associated pano-viewer. */
            if ((photoViewer = PanoViewer.getPhotoViewer(i)) != null) {
                
                /* Get the viewer. */
                viewer = photoViewer.getSpatialViewer();
                
                /* Step out of the panorama if no viewer was open before. */
                if (numberOfExistedViewer == 0) {
                    
                    Message.print("ExecuteClashDetection", "Step out of panorama");
                    // Applies only to viewers opened by this call: tilt is set to 10 and the
                    // viewer leaves panorama mode, so the overlays show in the free 3D view.
                    viewer.setViewTilt(10);
                    LayerPanorama layer = findPanoramaLayer(viewer);

                    if (layer != null)
                        layer.stepOutOfPanorama();
                }
            
                /* Check if the associated overlay is already set. */
                boolean clearanceObjectsOverlayAdded = false;
                boolean executeShapeOverlayAdded = false;
                // Overlays are added at most once per viewer. Repeated calls, such as a new start,
                // do not stack duplicate overlays.
                I_ViewportOverlay[] overlays = viewer.getViewComponent().getDynamicViewOverlays();

                for (int o = 0; o < overlays.length; ++o) {

                    if (overlays[o] instanceof ClearancePanoViewerOverlay)
                        clearanceObjectsOverlayAdded = true;
                    
                    if (overlays[o] instanceof ExecuteShapePanoViewerOverlay)
                        executeShapeOverlayAdded = true;
                }

                if (!clearanceObjectsOverlayAdded) {

                    /* Create the clearance-objects-overlay with reference
                     * to the 'ControlPanel'.
                     */
                    Message.print("ExecuteClashDetection", "Add dynamic view overlay " +
                                                             "'ClearancePanoViewerOverlay'");
                    // Overlays keep the ControlPanel reference and draw whatever results it
                    // currently holds.
                    ClearancePanoViewerOverlay viewOverlay = new ClearancePanoViewerOverlay(controlPanel);
                    viewer.getViewComponent().addDynamicViewOverlay(viewOverlay);
                } 
                
                if (!executeShapeOverlayAdded) {

                    /* Create the shape-overlay with reference to the 
                     * 'ControlPanel'.
                     */
                    Message.print("ExecuteClashDetection", "Add dynamic view overlay " +
                                                             "'ExecuteShapePanoViewerOverlay'");
                    ExecuteShapePanoViewerOverlay viewOverlay = new ExecuteShapePanoViewerOverlay(controlPanel);                        
                    viewer.getViewComponent().addDynamicViewOverlay(viewOverlay);
                }
                
                /* Add the viewer to the array-list. */
                viewers.add(viewer);
            }
        }

        /* Re-render the viewers. */
        renderViewers(true);
    }
}

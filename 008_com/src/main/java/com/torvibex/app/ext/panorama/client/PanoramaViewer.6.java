package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.wizard.OpenRunWizard;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.wizard2.StandardWizard;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.event.ChangeListener;

/**
 * This single object acts as viewer group and preferences source. It is also the listener for
 * tasks, viewport functions, point placement, tool actions, cursor, action and change events, so
 * every interface method runs on the same shared state.
 */
public final class PanoramaViewer implements
        IPanoramaViewer,
        LayerUseContext,
        ITaskListener,
        ViewerGroup,
        ViewerPreferences,
        PlacePointFunction3DListener,
        ViewGroundPositionProvider,
        ViewPointFunctionListener,
        ViewportFunctionManager.FunctionListener,
        PlacePointFunctionListener,
        ToolAction.ConsumerListener,
        CursorManager.I_CursorSetter,
        ActionListener,
        ChangeListener {

    /**
     * The context in which the panorama viewer is operating.
     */
    private Context context;

    private UIFDesktop desktop;

    /**
     * The wizard context associated with the viewer.
     */
    private StandardWizard.Context wizardContext;

    private ToolAction toolAction;

    private ToolAction switchPointCloudVisibilityAction;

    private ToolAction removeAction;

    private JButton activateViewButton;

    private JButton resetAllButton;

    /**
     * The wizard used to open a mapping resource.
     */
    private StandardWizard mappingWizard;

    // **********
    // IPanoramaViewer
    // **********


    @Override
    public final String focusPanoViewerToPosition(
            CRSCoordinate position,
            Double direction,
            OLine2D viewForCrossing,
            double maxDistanceForOpenImage,
            boolean clear,
            boolean using2D ,
            Map<String,Object> parameters){


        // Returns null on success and a short message on each failure, so callers check for null
        // instead of catching an exception. Exceptions raised while opening or focusing are caught
        // and turned into such messages.
        Message.print("PanoramaViewer", "Focus pano viewer to a position");
        // Load current position
        if(position == null) {
            return "No position";
        }
        // Retrieve the current datatype
        MoMaDataType moMaDatatype;
        // The data type and its project are both required. These checks run before clear is
        // applied, so an early return here leaves the open viewers untouched.
        if((moMaDatatype = getProjectDataType()) == null) {
            return "No datatype";
        }
        // Retrieve the associated project
        Project project;
        if((project = moMaDatatype.getProject()) == null) {
            return "No project";
        }

        // Clear the viewer list if needed
        if(clear) {
            // Clearing runs before the viewers are counted. With clear set, the count below is
            // therefore zero and a fresh viewer is always opened at the position.
            removeAllPhotoViewers();
        }
        // Retrieve the list of panorama viewers
        int n;
        // The spatial viewers are copied once here, and only the first is used when a viewer
        // already exists.
        Viewer[] viewers = new Viewer[n = getPhotoViewerCount()];
        for(int i = 0; i < n; i++) {
            viewers[i] = getPhotoViewer(i).getSpatialViewer();
        }
        // No viewer is open yet, so one is opened with show3D. The count is read again afterwards,
        // because show3D may open none.
        if(n == 0) {

            Message.print("PanoramaViewer", "We have no pano-viewer available");

            try {
                if(!using2D) {
                    Message.print("PanoramaViewer", "Show one pano-viewer (3D View)");

                    Coordinate cr = position.getCoordinate();
                    double x = cr.getX();
                    // The 3D camera is placed behind and above the target, 7 units lower in Y and
                    // 3 units higher in Z, in the position's own CRS. A target at (100, 200, 10)
                    // puts the camera at (100, 193, 13).
                    double y2 = cr.getY() - 7;
                    double z2 = cr.getZ() + 3;
                    CRSCoordinate cc = new CRSCoordinate(position.getCRS(), new Coord3dDouble(
                            x,y2,
                            z2));
                    show3D(cc, 0.0, z2);
                    // The viewer count is re-read after show3D; only the first viewer receives the
                    // tilt.
                    if((n = getPhotoViewerCount()) > 0) {

                        IPhotoViewer panoramaViewer = getPhotoViewer(0);
                        Viewer viewer = panoramaViewer.getSpatialViewer();

                        // A "tilt" parameter overrides the default of -25, which is also passed as
                        // the fallback to Numbers.getDouble. The value must be a String: any other
                        // type fails the cast, and the whole call returns the error message.
                        double tilt = -25;
                        if(parameters != null) {
                            Object tiltValue = parameters.get("tilt");
                            if(tiltValue != null) {
                                tilt = Numbers.getDouble((String)tiltValue, -25.0d);
                            }
                        }
                        Message.print("PanoramaViewer", "Set view tilt : " + tilt);
                        viewer.setViewTilt(tilt);
                        return null;
                    } else {
                        // Reached only when show3D opened no viewer. With clear set, the viewer
                        // list is emptied once more before reporting.
                        if(clear) {
                            removeAllPhotoViewers();
                        }
                        return "No viewer opened";
                    }
                }
                // The image view uses the position unshifted, unlike the 3D view above.
                Message.print("PanoramaViewer", "Show one pano-viewer (Image View)");

                Coordinate cr = position.getCoordinate();
                double x = cr.getX();
                double y2 = cr.getY();
                double z2 = cr.getZ();
                CRSCoordinate cc = new CRSCoordinate(position.getCRS(), new Coord3dDouble(
                        x,y2,
                        z2));
                show3D(cc, 0.0, z2);
                if((n = getPhotoViewerCount()) <= 0) {
                    return "No viewer opened";
                }
                IPhotoViewer panoramaViewer = getPhotoViewer(0);
                Viewer viewer = panoramaViewer.getSpatialViewer();
                // The lookup may find no photo viewer. The point cloud is shown only when its
                // image option is on.
                PhotoViewer photoViewer = findPhotoViewerOf(viewer);
                if(photoViewer != null && photoViewer.isPointCloudImageOn()) {
                    photoViewer.showPointCloud();
                }
                // The photo search runs in the viewer's view CRS, so the position is transformed
                // first.
                Coordinate cs =
                        position.transformTo(viewer.getViewCRS()).getCoordinate();
                OPoint3D op3d = OPoint3D.fromCoordinate(cs, false);
                ObjectWrapper[] wrappers = new ObjectWrapper[0];
                I_DataSet dataSet;
                // Panorama photos take priority. Planar photos are searched only when no panorama
                // matched within maxDistanceForOpenImage.
                if((dataSet = project.getType().getDataSet("Panorama")) != null) {
                    wrappers = findMatchingPhotos(project, viewer, "Panorama",
                            dataSet, op3d, maxDistanceForOpenImage, direction, parameters);
                }
                if((dataSet = project.getType().getDataSet("Planar")) != null && wrappers.length == 0) {
                    wrappers = findMatchingPhotos(project, viewer, "Planar",
                            dataSet, op3d, maxDistanceForOpenImage, direction, parameters);
                }

                // With clear set, the viewer opened above is removed again, so a failed search
                // leaves no empty viewer behind.
                if(wrappers.length == 0) {
                    Message.print("PanoramaViewer", "List with nearby photos is empty");
                    if(clear) {
                        removeAllPhotoViewers();
                    }
                    return "No Mapping image found.";
                }

                // The first match is stepped into; the order comes from findMatchingPhotos.
                stepIntoPhoto(
                        moMaDatatype,
                        project,
                        viewer,
                        wrappers[0],
                        op3d,
                        parameters);
                return null;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e,
                        "Error while show one pano-viewer");
                return "Error while show one viewer";
            }
        }
        Message.print("PanoramaViewer", "We have a pano-viewer");
        try {
            // Transform the current position into the view CRS
            Viewer viewer = viewers[0];
            // The existing first viewer is reused, and the position is brought into its view CRS
            // before anything is moved.
            CRSCoordinate cp =
                    position.transformTo(viewer.getViewCRS());
            Coordinate cr = cp.getCoordinate();
            boolean using3D;
            // Check if the viewer is 3D
            if(using3D = viewer.isFreeMoving()) {
                // Update the position
                Message.print("PanoramaViewer", "Focus one pano-viewer (3D View)");
                double x = cr.getX();
                double y = cr.getY() - 7;
                double z = cr.getZ() + 3;
                OPoint3D o3d = new OPoint3D(x, y, z, false);
                double tilt = -25;
                if(parameters != null) {
                    Object tiltValue = parameters.get("tilt");
                    if(tiltValue != null) {
                        tilt = Numbers.getDouble((String)tiltValue, -25.0d);
                    }
                }
                Message.print("PanoramaViewer", "Set view position with tilt : " + tilt);
                // Pan stays 0.0 and the viewer's current field of view is kept; only position and
                // tilt change.
                viewer.setViewPosition(null, o3d, 0.0, tilt, 0.0, viewer.getViewFOV(), true);
                return null;
            }
            Message.print("PanoramaViewer", "Focus one pano-viewer (Image View)");
            double x = cr.getX();
            double y = cr.getY();
            double z = cr.getZ();
            OPoint3D o3d = new OPoint3D(x, y, z, false);
            ObjectWrapper[] wrappers = new ObjectWrapper[0];
            I_DataSet dataSet;
            if((dataSet = project.getType().getDataSet("Panorama")) != null) {
                wrappers = findMatchingPhotos(project, viewer, "Panorama", dataSet,
                        o3d, maxDistanceForOpenImage, direction, parameters);
            }
            if((dataSet = project.getType().getDataSet("Planar")) != null && wrappers.length == 0) {
                wrappers = findMatchingPhotos(project, viewer, "Planar", dataSet,
                        o3d, maxDistanceForOpenImage, direction, parameters);
            }
            // This path is reached only with clear unset, because clearing empties the list above.
            // The existing viewer therefore stays open when nothing is found.
            if(wrappers.length == 0) {
                Message.print("PanoramaViewer", "List with nearby photos is empty");
                return "No Mapping image found.";
            }
            // Check if we have a view line and if we
            // can find a matching photo oriented towards the view line
            Message.print("PanoramaViewer", "View line 2D? " + viewForCrossing);
            // With a view line, the first photo in match order whose position lies to the right of
            // the line is stepped into. If none lies to the right, nothing changes and success is
            // still returned.
            if(viewForCrossing != null) {
                // Find the best photograph
                ObjectWrapper bestPhoto = null;
                Message.print("PanoramaViewer", "Number of photos : " + wrappers.length);
                for(int i = 0; i < wrappers.length; i++) {
                    ObjectWrapper photo = wrappers[i];
                    // Each photo position is moved into the view CRS so it is compared with the
                    // line in the same coordinates.
                    cp = project.getPhotoPosition2(photo);
                    cp = cp.transformTo(viewer.getViewCRS());
                    cr = cp.getCoordinate();
                    OPoint2D o2d = OPoint2D.fromCoordinate(cr, false);
                    boolean ok;
                    if(ok = viewForCrossing.isRight(o2d)) {
                        bestPhoto = photo;
                        break;
                    }
                }
                if(bestPhoto != null) {
                    LayerPanorama.stepIntoPanorama(viewer, moMaDatatype, project, bestPhoto, null, null,
                            false);
                }
                return null;
            }
            // Without a view line, the first match is used, as on the new-viewer path.
            stepIntoPhoto(
                    moMaDatatype,
                    project,
                    viewer,
                    wrappers[0],
                    o3d,
                    parameters);
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e,
                    "Error while focus one pano-viewer");
            return "Can't open a viewer";
        }
    }


    /**
     * Add nearby photos to the view at the given location.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location) throws Exception {
        // Delegates with withTilt false: no angle, no FOV and no point cloud are applied.
        addPhotos(location, false);
    }

    /**
     * Add nearby photos to the view at the given location oriented towards the given angle.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     * @param angle The angle of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, Double angle) throws Exception {
        // Tilt stays off, the default field of view is used and no point cloud is added.
        addPhotosAtCoordinate(location, angle, false, null, false, null);
    }

    /**
     * Add nearby photos to the view at the given location, optionally using the tilt.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     * @param withTilt  TRUE if the tilting option must be used, FALSE otherwise.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, boolean withTilt) throws Exception {
        addPhotosAtCoordinate(location, null, withTilt, null, false, null);
    }

    /**
     * Add nearby photos to the view at the given location oriented towards
     * the given angle and with the specified field of view.
     *
     * @param location  The location of the photos.
     * @param angle The angle of the photos.
     * @param fov   The field of view of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, Double angle, Double fov) throws Exception {
        addPhotosAtCoordinate(location, angle, false, fov, false, null);
    }

    /**
     * Add photos at the given location, taking the point cloud state and the
     * view raster pixel size from the specified viewer (if found).
     *
     * @param location  The location of the photos.
     * @param viewerId  The unique number of the viewer.
     *
     * @throws Exception
     */
    private void addPhotoAt(CRSCoordinate location, boolean withTilt, Double fov, String viewerId) throws Exception {
        // These defaults apply when no viewer id is given or none matches: no point cloud and no
        // pixel size.
        boolean mustAddPointCloud = false;
        Double viewRasterPixelSize = null;

        PhotoViewer viewer;
        // viewerId must be a decimal integer; any other text makes Integer.parseInt throw
        // NumberFormatException to the caller.
        if(viewerId != null && (viewer = findViewer(Integer.parseInt(viewerId))) != null) {
            // Check if the viewer has a point cloud layer
            mustAddPointCloud = viewer.isPointCloudImageOn();
            // Retrieve the spatial view for the view raster pixel size
            viewRasterPixelSize = new Double(viewer.getSpatialViewer().getViewRasterPixelSize());
        }

        addPhotosAtCoordinate(location, null, withTilt, fov, mustAddPointCloud, viewRasterPixelSize);
    }

    /**
     * Add photos at the given location using
     * the specified viewing parameters (if any).
     *
     * @param location  The location of the photos to add.
     * @param angle The angle at which photos must be oriented.
     *              If NULL, the default orientation will be used.
     * @param showTilt  TRUE if the we must use the tilting option, FALSE otherwise.
     * @param fieldOfView   The field of view of the photo to add. If NULL
     *                      the default field of view value will be used.
     * @param addPointCloundImage   TRUE if we must add the point cloud image, FALSE otherwise.
     * @param viewRasterPixelSize   The size of a view pixel (if available).
     *
     * @throws Exception
     */
    private void addPhotosAtCoordinate(
            CRSCoordinate location,
            Double angle,
            boolean showTilt,
            Double fieldOfView,
            boolean addPointCloundImage,
            Double viewRasterPixelSize) throws Exception {

        // ****
        // Get the current location and retrieve the current viewer component and view definition,
        // if any
        // ****
        String nc = location.getCRS();
        // The first viewer whose view CRS equals the location's CRS supplies the component and
        // view definition; later matches are ignored.
        Viewer[] vs = getViewers();
        Component viewerComponent = null;
        ViewDefinition viewDefinition = null;
        for(int i = 0; i < vs.length; i++) {
            Viewer vc;
            if((vc = vs[i]).getViewCRS().equals(nc)) {
                viewerComponent = vc.getViewComponent().getComponent();
                viewDefinition = vc.getViewComponent().getViewDefinition();
                break;
            }
        }
        // Chek if there is a view definition
        if(viewDefinition == null) {
            // No viewer uses that CRS, so this group's own component and definition are used, and
            // the tilt option is dropped.
            addPhotosAtLocation(
                    getViewComponent(),
                    getViewDefinition(),
                    location,
                    null,
                    false,
                    angle,
                    false,
                    fieldOfView,
                    addPointCloundImage,
                    viewRasterPixelSize);
        } else {
            addPhotosAtLocation(
                    viewerComponent,
                    viewDefinition,
                    location,
                    null,
                    false,
                    angle,
                    showTilt,
                    fieldOfView,
                    addPointCloundImage,
                    viewRasterPixelSize);
        }
    }

    /**
     * Add photos in the current view at the given location with nice defaults.
     *
     * @param viewerComponent   The current viewer component.
     * @param viewDefinition    The view definition associated to the viewer component.
     * @param location  The location
     * @param showTilt  Not used; the tilt option follows the 3D state of the view definition.
     * @param angle     Not used.
     * @param fov       Not used.
     *
     * @throws Exception
     */
    private void addPhotosInView(
            Component viewerComponent,
            ViewDefinition viewDefinition,
            CRSCoordinate location,
            boolean showTilt,
            Double angle,
            Double fov) throws Exception {
        // Runs as a single click (inView true) with no box size. Tilt follows whether the view is
        // 3D, and angle, FOV, point cloud and pixel size stay at their defaults.
        addPhotosAtLocation(
                viewerComponent,
                viewDefinition,
                location,
                null,
                true,
                null,
                viewDefinition.is3D(),
                null,
                false,
                null);
    }
    
    
    /**
     * Filter the specified wrapper array according to the navigation option
     * defined by the user.
     *
     * @param wrappers  The array of matching wrappers (NULL if uinitialized).
     *
     * @return  The wrappers (an empty array instead of NULL) if navigation is enabled,
     *          NULL otherwise.
     */
    private ObjectWrapper[] filterNavigableWrappers(ObjectWrapper[] wrappers) {
        // Check if navigation is enabled
        if(getPreferencesPanel().isNavigationEnable()) {
            // When navigation is on, null becomes an empty array. Callers can then tell
            // "navigation on, no neighbours" (empty) from "navigation off" (null). Every call in
            // this class passes null, so the result is either an empty array or null.
            if(wrappers == null) {
                return new ObjectWrapper[0];
            }
            return wrappers;
        }
        return null;
    }

    /**
     * Calculate the heading focus to the next photo ID if there
     * is one, null otherwise.
     *
     * @param viewDefinition A view definition if any.
     * @param project   The current project.
     * @param dataSetName   The name of the dataset containing the photos.
     * @param dataSet   The dataset containing the photos.
     * @param location  The current location.
     * @param selectedWrapper   The current selected photo wrapper.
     * @param using3D   TRUE if the location is a 3D location, FALSE otherwise.
     * @param radius The search radius.
     *
     * @return  A heading if the photo is navigable or NULL.
     */
    private static Double calculateHeadingToNextPhoto(
            ViewDefinition viewDefinition,
            Project project,
            String dataSetName,
            I_DataSet dataSet,
            CRSCoordinate location,
            ObjectWrapper selectedWrapper,
            boolean using3D,
            double radius) {
        // Any failure in the search, the sequence lookup or the angle calculation is logged and
        // yields null, which callers treat as "no heading".
        try {
            Message.print("PanoramaViewer", "Calculate the heading focus to next photo ID");
            ObjectWrapper[] wrappers;
            // Look for close-by photos
            if((wrappers = findNearPhotos(project, dataSetName, dataSet, location,
                    null, viewDefinition, using3D , -1.0, radius)).length == 0) {
                return null;
            }
            // Find the ID of a following photo, if any and if it exist,
            // calculate the nagivation angle
            ObjectWrapper nextWrapper =
                    project.getSequencePhoto(
                            selectedWrapper,
                            wrappers);
            // The selected photo has no following photo among the nearby ones, so there is no
            // heading.
            if(nextWrapper == null) {
                return null;
            }
            return Project.getAngle(project, selectedWrapper, nextWrapper);
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e,
                    "Calculate the heading focus to next photo ID");
        }
        return null;
    }

    /**
     * Add photos to the current viewer near the given location.
     *
     * @param viewerComponent   The current viewer component.
     * @param viewDefinition    The current view definition.
     * @param location  The location.
     * @param boxSize   Second coordinate passed on to the image selection.
     * @param inView    TRUE for a single click, FALSE otherwise.
     * @param angle The angle of view
     * @param showTilt  TRUE if the we must use the tilting option, FALSE otherwise.
     * @param fov   The field of view
     * @param addPointCloundImage   TRUE if we must add the point cloud image, FALSE otherwise.
     *
     * @throws Exception
     */
    private void addPhotosAtLocation(
            Component viewerComponent,
            ViewDefinition viewDefinition,
            CRSCoordinate location,
            CRSCoordinate boxSize,
            boolean inView,
            Double angle,
            boolean showTilt,
            Double fov,
            boolean addPointCloundImage,
            Double viewRasterPixelSize) throws Exception {

        // ****
        // Get the project
        // ****
        Project project;
        // Without a project the call returns silently. The project comes from the context here,
        // while the datasets below come from getProject().
        if((project = context.getProject()) == null) {
            return;
        }
        Message.print("PanoramaViewer", "Adding photos at " + location + " with pan " + angle);
        // A 2D coordinate is not a 3D location
        boolean using3D = true;
        // Only Coord2dDouble counts as 2D; any other coordinate type is treated as a 3D location.
        if(location.getCoordinate() instanceof Coord2dDouble) {
            using3D = false;
        }
        Message.print("PanoramaViewer", "3D location? " + using3D);
        // Get the current datasets
        I_DataSet panoramaDataSet;
        // Which of the three photo datasets exist selects the branch below. Each combination with
        // at least one dataset has its own branch.
        boolean haveScene180 = (panoramaDataSet = getProject().getPhotoDataSet(
                "Panorama")) != null;
        Message.print("PanoramaViewer", "Have panorama photos? " + haveScene180);

        I_DataSet planarDataSet;
        boolean havePhotos = (planarDataSet = getProject().getPhotoDataSet(
                "Planar")) != null;
        Message.print("PanoramaViewer", "Have planar photos? " + havePhotos);

        I_DataSet pointCloudImageDataSet;
        boolean havePointCloudImages = (pointCloudImageDataSet = getProject().getPhotoDataSet(
                "PointCloud")) != null;
        Message.print("PanoramaViewer", "Have pointcloud? " + havePointCloudImages);

        Message.print("PanoramaViewer", "Single click? " + inView);
        Message.print("PanoramaViewer", "Get tilt? " + showTilt);
        Message.print("PanoramaViewer", "FOV? " + fov);
        Message.print("PanoramaViewer", "Show Point Cloud? " + addPointCloundImage);
        Message.print("PanoramaViewer", "View raster pixelsize? " + viewRasterPixelSize);

        // Panoramas always open with tilt 0, unlike planar photos, whose tilt is computed.
        if(haveScene180 && !havePhotos && !havePointCloudImages) {

            // ****
            // Case 1: We have only panoramic images. In this case we must look for the nearest
            // photo
            // ****
            // We must check if we can launch immediatly a panoramic image
            ObjectWrapper selectedWrapper = findNearestPhoto2(
                    project, "Panorama",
                    panoramaDataSet, location, viewDefinition);
            if(selectedWrapper != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                // A given angle is never overridden. Only when it is null is it taken from the 3D
                // view's current pan or from the heading to the next photo, and that heading can
                // still come back null.
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // No panorama nearby, open the image selection dialog
                openImagesAt(
                        viewerComponent,
                        viewDefinition,
                        showTilt,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        location,
                        boxSize,
                        "Panorama",
                        panoramaDataSet,
                        project,
                        using3D);
            }

        } else if(!haveScene180 && havePhotos && !havePointCloudImages) {

            // ****
            // Case 2: We have only planar photos. In this case we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            // Planar photos get a tilt from computeTiltAngle, not the fixed 0 used for panoramas.
            if((selectedWrapper = findNearestPhoto2(
                    project, "Planar",
                    planarDataSet, location, viewDefinition)) == null) {
                // No photos nearby, open the image selection dialog
                openImagesAt(
                        viewerComponent,
                        viewDefinition,
                        showTilt,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        location,
                        boxSize,
                        "Planar",
                        planarDataSet,
                        project,
                        using3D);
            } else {
                // A photo is nearby - compute the tilt
                addPhotoViewer2(
                        selectedWrapper,
                        "Planar",
                        null,
                        angle,
                        computeTiltAngle(
                                showTilt,
                                viewDefinition.getCRS(),
                                location,
                                project,
                                selectedWrapper),
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            }

        } else if(haveScene180 && !havePhotos && havePointCloudImages) {

            // ****
            // Case 3: We have only panoramic images and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // With point-cloud images and an explicit angle, a viewer is opened straight at
                // the position instead of the selection dialog.
                if(angle != null) {
                    addPhotoViewerAtPosition(location, angle);
                } else {
                    // No photos nearby, open the image selection dialog
                    if(viewDefinition.is3D() && inView) {
                        // A single click in a 3D view turns the tilt option on for the dialog,
                        // whatever value the caller passed.
                        showTilt = true;
                    }
                    openImagesAt(
                            viewerComponent,
                            viewDefinition,
                            showTilt,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            location,
                            boxSize,
                            "Panorama",
                            panoramaDataSet,
                            project,
                            using3D);
                }
            }

        } else if(!haveScene180 && havePhotos && havePointCloudImages) {

            // ****
            // Case 4: We have only planar and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Planar",
                    planarDataSet,
                    location,
                    viewDefinition)) != null) {
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Planar",
                        null,
                        angle,
                        computeTiltAngle(
                                showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                if(angle != null) {
                    addPhotoViewerAtPosition(location, angle);
                } else {
                    // No photos nearby, open the image selection dialog
                    if(viewDefinition.is3D() && inView) {
                        showTilt = true;
                    }
                    openImagesAt(
                            viewerComponent,
                            viewDefinition,
                            showTilt,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            location,
                            boxSize,
                            "Planar",
                            planarDataSet,
                            project,
                            using3D);
                }
            }

        } else if(haveScene180 && havePhotos && havePointCloudImages) {

            // ****
            // Case 5: We have panoramic, planar and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // Panoramas are preferred. Planar photos are searched only when no panorama is
                // near.
                if((selectedWrapper = findNearestPhoto2(
                        project,
                        "Planar",
                        planarDataSet,
                        location,
                        viewDefinition)) != null) {
                    // Add a default photo viewer
                    addPhotoViewer2(
                            selectedWrapper,
                            "Planar",
                            null,
                            angle,
                            computeTiltAngle(
                                    showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                            null,
                            null,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            filterNavigableWrappers(null),
                            null);
                } else {
                    if(angle != null) {
                        addPhotoViewerAtPosition(location, angle);
                    } else {
                        // No photos nearby, open the image selection dialog
                        if(viewDefinition.is3D() && inView) {
                            showTilt = true;
                        }
                        // The dialog is opened on the panorama dataset, even though planar photos
                        // exist too.
                        openImagesAt(
                                viewerComponent,
                                viewDefinition,
                                showTilt,
                                fov,
                                addPointCloundImage,
                                viewRasterPixelSize,
                                location,
                                boxSize,
                                "Panorama",
                                panoramaDataSet,
                                project,
                                using3D);
                    }
                }
            }
        } else if(haveScene180 && havePhotos && !havePointCloudImages) {

            // ****
            // Case 6: We have panoramic and planar images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                if((selectedWrapper = findNearestPhoto2(
                        project,
                        "Planar",
                        planarDataSet,
                        location,
                        viewDefinition)) != null) {
                    // Add a default photo viewer
                    addPhotoViewer2(
                            selectedWrapper,
                            "Planar",
                            null,
                            angle,
                            computeTiltAngle(
                                    showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                            null,
                            null,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            filterNavigableWrappers(null),
                            null);
                } else {
                    // Without point-cloud images there is no position-only viewer, so a given
                    // angle with no nearby photo opens nothing here.
                    if(angle == null) {
                        // No photos nearby, open the image selection dialog
                        if(viewDefinition.is3D() && inView) {
                            showTilt = true;
                        }
                        openImagesAt(
                                viewerComponent,
                                viewDefinition,
                                showTilt,
                                fov,
                                addPointCloundImage,
                                viewRasterPixelSize,
                                location,
                                boxSize,
                                "Panorama",
                                panoramaDataSet,
                                project,
                                using3D);
                    }
                }
            }

        } else if(!haveScene180 && !havePhotos && havePointCloudImages) {
            // With only point-cloud images, no photo search runs. A viewer opens directly at the
            // location, and the angle may be null.
            addPhotoViewerAtPosition(location, angle);
        } else {
            // Reached only when none of the three photo datasets exists.
            Message.printWarning("PanoramaViewer",
                    "Can't open photos at a certain location");
        }
    }


    /*******************
                                     Open and edit
     ********************/

    /**
     * Run the mapping resource opening wizard.
     */
    public final void openRun() {
        try {
            // The wizard is created once and kept; later calls reuse the same instance.
            if(mappingWizard == null) {
                mappingWizard = OpenRunWizard.createOpenRunWizard(
                        wizardContext, this);
            }
            // It is re-initialised on every call, so each showing starts from a fresh state.
            OpenRunWizard.initialiseOpenRunWizard(mappingWizard);
            wizardContext.showWizard(mappingWizard, mappingWizard.getComponent());
            // Focus is set only after the wizard has been shown.
            OpenRunWizard.setFocusOnComponent(mappingWizard);
        } catch (Exception e) {
            // Errors are logged and not passed on to the caller.
            Message.printError("PanoramaViewer", e,
                    "Error while opening Mapping Resource");
        }
    }

}

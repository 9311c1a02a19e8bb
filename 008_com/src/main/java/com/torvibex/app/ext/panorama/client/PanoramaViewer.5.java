package com.torvibex.app.ext.panorama.client;
import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.AnnotationsStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import javax.swing.event.ChangeListener;

public final class PanoramaViewer implements IPanoramaViewer,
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
        ActionListener, ChangeListener {

    private Context context;

    private Properties properties;

    private UIFDesktop desktop;

    private ToolAction firstToolAction;

    private ToolAction secondToolAction;

    private ToolAction thirdToolAction;

    private ArrayList<PhotoViewer> photoViewers;

    private NavigationAlternativeCouples alternativeCouples;

    private MeasureManager measureManager;

    public final ObjectWrapper[] getAlternativePhotosFromNearbyPhotos(
            final ObjectWrapper[] list) {

        // A null list gives null, not an empty array.
        if (list == null) {
            return null;
        } else {
            try {
                // While the viewer is open for forward intersection, no alternatives are offered
                // and null is returned.
                final boolean open = openForForwardIntersection();
                if (!open) {
                    // At most 5 photos are kept before the non-navigable ones are dropped.
                    final ObjectWrapper[] clipped = clipPhotos(
                            list, 5);
                    final ObjectWrapper[] onlynavigable = filterNavigableWrappers(
                            clipped);
                    return onlynavigable;
                } else {
                    return null;
                }
            } catch (Exception e) {
                Message.printError("PanoramaViewer", e,
                        "Error while getting the list of alternative photos.");
                return null;
            }
        }
    }

    protected final void navigateTo(
            final ForwardIntersectionCouple couple,
            final CRSCoordinate focusPosition)
            throws Exception {

        boolean foundphoto1 = false;

        boolean foundphoto2 = false;

        // Viewers without a map object are skipped. The first viewer that has one receives photo1
        // and the second receives photo2. Any later viewers are left as they are.
        for (int i = 0; i < photoViewers.size(); i++) {
            final PhotoViewer currentviewer = photoViewers.get(i);
            final ObjectWrapper wrapper = currentviewer.getMapObject();
            if (wrapper != null) {
                if (!foundphoto1) {
                    final ObjectWrapper photo1 = couple.getPhoto1();
                    currentviewer.navigateTo(photo1, focusPosition);
                    foundphoto1 = true;
                } else if (!foundphoto2) {
                    final ObjectWrapper photo2 = couple.getPhoto2();
                    currentviewer.navigateTo(photo2, focusPosition);
                    foundphoto2 = true;
                }

                if (foundphoto1 && foundphoto2) {
                    break;
                }
            }
        }

        Message.print("PanoramaViewer", "Navigate Photo 1 = " + foundphoto1);
        Message.print("PanoramaViewer", "Navigate Photo 2 = " + foundphoto2);

        // Add a viewer for each photo that no existing viewer could show
        if (!foundphoto1) {
            final Project project = getProject();
            final ObjectWrapper photo1 = couple.getPhoto1();
            final String type = Project.getPhotoType(project, photo1);
            final I_DataSet dataset = photo1.getDataSet();
            final CRSCoordinate crs = project.getPhotoPosition2(photo1);
            addPhotoViewer(
                    project, type, dataset, crs,
                    photo1, focusPosition);
        }

        if (!foundphoto2) {
            final Project project = getProject();
            final ObjectWrapper photo2 = couple.getPhoto2();
            final String type = Project.getPhotoType(project, photo2);
            final I_DataSet dataset = photo2.getDataSet();
            final CRSCoordinate crs = project.getPhotoPosition2(photo2);
            addPhotoViewer(
                    project, type, dataset, crs,
                    photo2, focusPosition);
        }
    }

    public final boolean canAddButtonsAlternativeCouples(
            final PhotoViewer currentPhotoViewer) {
        // With no alternative couples, no viewer gets the buttons.
        if (alternativeCouples == null) {
            return false;
        }

        // Only the first two viewers that show a photo get the buttons
        int photocount = 0;
        // Only viewers showing a map object are counted. For example, if viewers A (empty), B and
        // C (showing) are listed, B counts as 1 and C as 2, and A never gets buttons.
        for (int i = 0; i < photoViewers.size(); i++) {
            final PhotoViewer photoviewer = photoViewers.get(i);
            final ObjectWrapper wrapper = photoviewer.getMapObject();
            if (wrapper != null) {
                photocount = photocount + 1;
                final boolean sameaccent = photoviewer == currentPhotoViewer;
                if (sameaccent && (photocount == 1 || photocount == 2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean canBePreviousCouple() {
        return alternativeCouples.canBePreviousCouple();
    }

    public final boolean canBeNextCouple() {
        return alternativeCouples.canBeNextCouple();
    }

    public final void previousAlternativeCouple() {
        // Does nothing when there are no couples or when there is no previous couple.
        // nextAlternativeCouple below follows the same rule for the next couple.
        if (alternativeCouples != null) {
            if (alternativeCouples.canBePreviousCouple()) {
                alternativeCouples.previousCouple();
            }
        }
    }

    public final void nextAlternativeCouple() {
        if (alternativeCouples != null) {
            if (alternativeCouples.canBeNextCouple()) {
                alternativeCouples.nextCouple();
            }
        }
    }

    /**
     * True whenever the couple navigator exists, even if its list is empty.
     */
    @Override
    public final boolean hasAlternativeCouples() {
        if (alternativeCouples != null) {
            return true;
        }
        return false;
    }

    @Override
    public final ForwardIntersectionCouple[] getAlternativeCouples() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getCoupleList();
    }

    @Override
    public final ForwardIntersectionCouple getActiveCouple() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getActiveCouple();
    }

    @Override
    public final void selectCoupleFromSidebar(
            final ForwardIntersectionCouple couple) {
        if (alternativeCouples == null) {
            return;
        }
        alternativeCouples.selectCoupleFromSidebar(couple);
    }

    @Override
    public final CRSCoordinate getFocusCoordinateAlternativeCouple() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getFocusCoordinate();
    }

    @Override
    public final void createImagePixelFiles(
            final ArrayList<AssetSnapshot> selectedelements,
            final boolean createdirectory,
            final ProgressMonitor progress) {
        AnnotationsStep.createImagePixelFiles(
                this,
                selectedelements,
                createdirectory,
                progress);
    }

//===========================ADD VIEWER AT POSITION=========================
    private void addPhotoViewerAtPosition(
            final CRSCoordinate focusposition,
            final Double zoomvalue)
            throws Exception {
        // 1. Get viewer position
        final Project project = getProject();
        final I_DataSet pccollection = project.getPhotoDataSet("PointCloud");
        final CRSCoordinate viewerstartpos = MoMaDataType.getViewerStartPosition(
                pccollection,
                focusposition);
        // Without a start position, no viewer is added and only a warning is logged.
        if (viewerstartpos == null) {
            Message.printWarning("PanoramaViewer",
                    "Failed to find a start position for "
                    + focusposition);
            return;
        }

        //2. Get photo to view
        final ObjectWrapper[] onlynavigable = filterNavigableWrappers(
                (ObjectWrapper[]) null
        );

        // 3. Add viewer
        addPhotoViewer2(null, null, viewerstartpos,
                zoomvalue, null, null, null, null,
                false, null, onlynavigable, null);
    }

    @Override
    public final void show3D(
            final CRSCoordinate focusposition,
            final Double zoomvalue,
            final Double elevation) throws Exception {

        Message.print("PanoramaViewer", "Show 3D-viewer");

        //1. Check that a project is available
        final Project project = context.getProject();
        // Without a project, nothing is shown and nothing is logged beyond the first message.
        if (project == null) {
            return;
        }
        Message.print("PanoramaViewer",
                "Adding photo at " + focusposition + " with pan " + zoomvalue
                + " and z " + elevation);

        final I_DataSet pccollection = project.getPhotoDataSet("PointCloud");
        final boolean pointcolud = pccollection != null;
        Message.print("PanoramaViewer",
                "Have pointcloud? " + (pointcolud));

        // 2. Get the start position
        if (pointcolud) {
            final CRSCoordinate viewerstartpos = MoMaDataType.getViewerStartPosition(
                    pccollection,
                    focusposition);
            if (viewerstartpos == null) {
                Message.printWarning("PanoramaViewer",
                        "Failed to find a start position for "
                        + focusposition);
                return;
            }

            // 2. Create PhotoViewer with the first free viewer number
            int viewerno = 1;
            while (true) {
                final PhotoViewer pv = findViewer(viewerno);
                if (pv == null) {
                    break;
                }
                viewerno = viewerno + 1;
            }

            final PhotoViewer photoviewer = new PhotoViewer(
                    this,
                    viewerno,
                    null,
                    viewerstartpos,
                    null,
                    null,
                    null, null);

            //3. Apply pan
            if (zoomvalue != null) {
                // A viewer with a fixed projection gets no pan angle
                boolean isfisheye = false;
                final Viewer viewer = photoviewer.getSpatialViewer();
                // For a viewer with a fixed projection, zoomvalue is ignored.
                isfisheye = viewer.hasFixedProjection();
                boolean setpan = true;
                if (isfisheye) {
                    setpan = false;
                }
                if (setpan) {
                    final double panvalue = zoomvalue;
                    setViewerPanAngle(photoviewer, panvalue);
                }
            }

            //4. Apply elevation (if relevant)
            if (elevation != null) {
                // Only the height is replaced. X and Y stay those of the start position, in its
                // own CRS.
                final Coordinate coord = viewerstartpos.getCoordinate();
                final OPoint3D crsviewercentre = new OPoint3D(
                        coord.getX(),
                        coord.getY(),
                        elevation,
                        false);
                final Viewer viewer = photoviewer.getSpatialViewer();
                viewer.setViewPosition(
                        viewerstartpos.getCRS(),
                        crsviewercentre);
            }

            // 5. Add PhotoViewer to list
            photoViewers.add(photoviewer);

            // 6. Manage toolbar and sidebar
            refreshViewersAndSidebar();

            // 7. Inform viewer listeners
            informViewerListeners();

            // 8. Set Layout
            setComponents();

            // 9. Refresh layout
            repaintViewport();

            //10. Update Toggle button state
            updateToolbarViewers();

            //11. Add viewer to measure manager
            measureManager.addViewer(
                    photoviewer.getSpatialViewer());

            //12. Add properties to viewer
            photoviewer.getSpatialViewer().setProperty("Viewing", Boolean.TRUE);
        }
    }

//===========================PRIVATE METHODS================================
    /**
     * Returns the photo with the "photo_id" given in the options, else the
     * photo closest to the given timestamp, else the photos near the given
     * position.
     */
    private static ObjectWrapper[] findMatchingPhotos(
            final Project project,
            final Viewer viewer,
            final String i_String,
            final I_DataSet dataSet,
            final OPoint3D position,
            final double dist,
            final Double timestamp,
            final Map<String, Object> options)
            throws Exception {
        ObjectWrapper[] tf = new ObjectWrapper[0];
        // A "photo_id" option decides the outcome by itself. When no photo has that id, the result
        // is an empty array, and the timestamp and nearby searches are not tried.
        if (options != null
                && options.get("photo_id") != null) {

            final String photoid = (String) options.get("photo_id");
            Message.print("PanoramaViewer", "We have a photo id : " + photoid);

            //1. Iterate through all photos of all the models parts of this dataset
            for (final ModelDefinition md : dataSet.getModelDefinitions()) {

                //3. Iterate through all the features in the model
                final ModelIterator iter = dataSet.getModel(
                        md.getId(), null, true, true, null);

                Model model;
                while ((model = iter.nextBlock()) != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        // Create base tf
                        final ObjectWrapper work = new ObjectWrapper(dataSet, md, model.getObject(i));
                        //2. Get the photoId
                        final String workid = project.getPhotoId(work);
                        // Photos without an id are skipped, so they can never match.
                        if (workid == null) {
                            continue;
                        }
                        if (workid.equals(photoid)) {
                            tf = new ObjectWrapper[1];
                            tf[0] = work;
                            // This break leaves only the loop over the current block's objects.
                            // Later blocks of the same model are still read, and a later object
                            // with the same id replaces this one.
                            break;
                        }
                    }
                }
                iter.close();

                // Searching stops after the first model definition that produced a match.
                if (tf.length > 0) {
                    break;
                }
            }
            return tf;
        }
        if (timestamp != null) {
            ObjectWrapper closesttf = null;

            double dif = 0.0;
            final long timestampval = timestamp.longValue();
            Message.print("PanoramaViewer", "We have a timestamp : " + timestampval);
            //1. Iterate through all photos of all the models parts of this dataset
            for (final ModelDefinition md : dataSet.getModelDefinitions()) {

                //3. Iterate through all the features in the model
                final ModelIterator iter = dataSet.getModel(
                        md.getId(), null, true, true, null);

                Model model;
                while ((model = iter.nextBlock()) != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        // Create base tf
                        final ObjectWrapper work = new ObjectWrapper(
                                dataSet,
                                md,
                                model.getObject(i));
                        //2. Get the timestamp of the photo
                        final String timestampstr = project.getRawTimestamp(work);
                        // A timestamp that does not parse counts as 0, so its difference equals
                        // the requested timestamp itself.
                        final long timestampphoto = Numbers.getLong(timestampstr, 0L);
                        // The subtraction is done on longs and only the result becomes a double.
                        final double absdif = Math.abs(timestampphoto - timestampval);
                        if (closesttf == null) {
                            closesttf = work;
                            dif = absdif;
                        } else if (dif > absdif) {
                            closesttf = work;
                            dif = absdif;
                        }
                    }
                }
                iter.close();

                // The method returns after the first model definition that has any objects. Later
                // definitions are only compared when every earlier one is empty. If no definition
                // has objects, the nearby search below runs.
                if (closesttf != null) {
                    tf = new ObjectWrapper[1];
                    tf[0] = closesttf;
                    return tf;
                }
            }
        }
        tf = project.getNearbyPhotos(i_String,
                dataSet,
                viewer.getViewCRS(),
                position,
                dist,
                null);

        return tf;
    }

    /**
     * Puts a viewer in 'photo mode' using the given ObjectWrapper for the photo
     * parameters, looking from the photo towards the given location. The tilt
     * comes from the "tilt" option, or from the location when it has a
     * positive height.
     */
    private static void stepIntoPhoto(
            final MoMaDataType type,
            final Project project,
            final Viewer view,
            final ObjectWrapper tf,
            final OPoint3D location,
            final Map<String, Object> tilt)
            throws Exception {
        // The photo position is transformed into the viewer's CRS before its X and Y are
        // subtracted from the location, so both sides of the bearing use the same coordinates.
        final CRSCoordinate crs = project.getPhotoPosition2(tf);
        final CRSCoordinate crs2 = crs.transformTo(view.getViewCRS());
        final Coordinate c = crs2.getCoordinate();

        // atan2 takes the X difference first, so the angle is measured from +Y, turning toward +X.
        // A location 10 units along +X with the same Y gives atan2(10, 0) = π/2, or 90°. A
        // location straight along +Y gives 0°.
        final double localbearing = Math.atan2(
                location.getX() - c.getX(),
                location.getY() - c.getY());

        final double bearing = Angles.radToDeg(localbearing);
        // The default tilt of -20 degrees is used when there are no options, no "tilt" entry, or
        // an entry that does not parse as a number.
        double elevation = -20;
        if (tilt != null) {
            final Object objtilt = tilt.get("tilt");
            if (objtilt != null) {
                // The "tilt" option must be a String. Any other value type throws a
                // ClassCastException here.
                final String strtilt = (String) objtilt;
                elevation = Numbers.getDouble(strtilt, -20.0);
            }
        }

        // A positive location height overrides the "tilt" option. The tilt is then taken from the
        // vector between the photo position and the location. A height of zero or below keeps the
        // option or the default.
        if (location.getZ() > 0.0) {
            final OPoint3D pointerworld = location.subtract(OPoint3D.fromCoordinate(c, false));
            elevation = ViewProjection.getTiltAngle(pointerworld);
        }

        Message.print("PanoramaViewer", "Viewer tilt is '" + elevation + "'");

        // This OPoint3D carries bearing, tilt and field of view, not a position.
        LayerPanorama.stepIntoPanorama(
                view,
                type,
                project,
                tf,
                new OPoint3D(bearing, elevation, view.getViewFOV(), false),
                null,
                false);
    }
}

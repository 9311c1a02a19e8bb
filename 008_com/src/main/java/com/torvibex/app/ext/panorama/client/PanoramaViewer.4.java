package com.torvibex.app.ext.panorama.client;
import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.app.ext.panorama.project.PlanarPhotos;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.DistanceComparator;
import com.torvibex.app.ext.panorama.util.DistanceComparator3D;
import com.torvibex.app.ext.panorama.util.ForwardIntersectionCoupleComparator;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Angles;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.wizard2.I_Wizard;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Panorama extension.
 *
 */
public final class PanoramaViewer implements IPanoramaViewer,
        LayerUseContext, ITaskListener, ViewerGroup, ViewerPreferences,
        PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener,
        ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener,
        CursorManager.I_CursorSetter, ActionListener, ChangeListener {

    /** The context of the PanoramaViewer. */
    private Context context;
    
    /** The configuration element of this PanoramaViewer. */
    private Element configElement;

    /** The tool action of this PanoramaViewer. */
    private ToolAction toolAction;

    /** A helper class to compute and use all the data produced by an oblique acquisition. */
    private ObliqueManager obliqueManager;

    /** The navigation between the alternative forward intersection couples. */
    private NavigationAlternativeCouples alternativeCouples;

    /**
     * Add the wrapper photo at the first place inside the array if it should
     * not exists.
     * 
     * @param photos the array of photos
     * @param wrapper the wrapper to add if not exists
     * @return the new array
     */
    private static ObjectWrapper[] addWrapperIfAbsent(ObjectWrapper[] photos, 
            ObjectWrapper wrapper) {
        // Returns the same array when the wrapper is already present. Otherwise it returns a new
        // array with the wrapper at index 0, followed by the photos in their original order.
        boolean exist = false;
        for (int i = 0; i < photos.length; i++) {
            ObjectWrapper onePhoto = photos[i];
            if (PanoramaViewer.checkTwoWrappersIfTheSame(onePhoto, wrapper)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            ArrayList list = new ArrayList();
            // Add the focus photo at first place...
            list.add(wrapper);
            // ... then add all others afterwards
            for (int i = 0; i < photos.length; i++) {
                list.add(photos[i]);
            }
            // Transform the list to an array of ObjectWrapper
            photos = (ObjectWrapper[]) list
                    .toArray(new ObjectWrapper[0]);
        }
        return photos;
    }
    
    /**
     * Find all photo located around the specified coordinate.
     * 
     * @param project the current project
     * @param ds the dataset
     * @param coordinate the central coordinate
     * @param wrapperPhoto the photo to exclude from the result, or null
     * @param minimumSearchDistance the minimum distance filter
     * @param searchMargin the margin in meters around coordinate to search
     *      for images
     * @return the list of photos
     * @throws Exception
     */
    private static ObjectWrapper[] findNearbyPhotos(Project project, I_DataSet ds, 
            final CRSCoordinate coordinate, ObjectWrapper wrapperPhoto,
            double minimumSearchDistance, double searchMargin) throws Exception{
        String dsCrs = coordinate.getCRS();
        // Convert unit coordinates to metric system (in meters) to compute distances
        String toCRS = LocalGeoGraphicPlane.createMetricCRS(dsCrs, 
                coordinate.getCoordinate());
        CRSCoordinate metricCoordinate = coordinate.transformTo(toCRS);
        // Build the search margin
        double widthDiv2 = searchMargin / 2d;
        SpatialBounds margin = SpatialBounds.fromCoordinate(
                metricCoordinate.getCoordinate(), widthDiv2, widthDiv2, 
                widthDiv2);
        // The box is built in meters and converted back, because the dataset filter expects its
        // own CRS.
        SpatialBounds marginInDataSet = margin.transformToCRS(toCRS, 
                dsCrs); // In the dataset
        ObjectHolder[] ohs = ds.filterObjects(new AreaFilter(
                marginInDataSet));
        if (ohs.length == 0)
            return new ObjectWrapper[0];
        
        ObjectWrapper[] photos = ObjectWrapper.create(ds.getOrbitClient(), 
                ohs);
        
        // Now filter with minimum distance preference
        photos = PanoramaViewer.filterPhotosByDistance(
                project, photos, metricCoordinate, minimumSearchDistance);
        if (photos.length == 0)
            return new ObjectWrapper[0];
        
        // Exclude the photo currently open
        String nPhotoId = null;
        if (wrapperPhoto != null) {
            nPhotoId = project.getPhotoId(wrapperPhoto);
        }
        // No exclusion is made when wrapperPhoto is null or has no photo id.
        if (nPhotoId == null) { 
            // Simple case, if there is no base photo, just 
            // return objects found
            return photos;
        }
        
        // Exclude current photoId for the list
        ArrayList photoList = new ArrayList();
        for (int i = 0; i < photos.length; i++) {
            ObjectWrapper candidateOw = photos[i];
            // Photos are excluded by photo id, not by reference. A candidate whose id is null
            // never equals nPhotoId, so it is kept.
            if (!nPhotoId.equals(project.getPhotoId(candidateOw))) {
                photoList.add(candidateOw);
            }
        }
        photos = (ObjectWrapper[]) photoList
                .toArray(new ObjectWrapper[0]);
        
        
        return photos;
    }

    /**
     * Find all planar photo located around the specified coordinate.
     * 
     * @param project The photo management.
     * @param photoType The photo type.
     * @param ds The dataset.
     * @param coordinate The coordinate where to find photos.
     * @param viewCoordinate The view position used to sort by distance, or null to use the coordinate.
     * @param vd The view definition.
     * @param wrapperPhoto The photo currently open in viewer.
     * @param minimumSearchDistance The minimum search distance.
     * @param maximumSearchDistance The search distance added at each try.
     * @param obliqueManager The oblique manager, or null.
     * @param imageDirections The image directions or null for none.
     * @return The list of nearest photos.
     * @throws Exception If a problem occurs during process.
     */
    public static ObjectWrapper[] findFocusPlanarPhotos(Project project, String photoType, I_DataSet ds,
            CRSCoordinate coordinate, CRSCoordinate viewCoordinate, ViewDefinition vd, ObjectWrapper wrapperPhoto,
            double minimumSearchDistance, double maximumSearchDistance, ObliqueManager obliqueManager,
            String[] imageDirections) throws Exception {

        // The area search and the visibility check both work in the dataset CRS.
        CRSCoordinate coordinateInDataSet = coordinate.transformTo(ds.getDataSetDescription().getCRS());

        Message.print("PanoramaViewer", "Finding focus planar-photos at " + coordinateInDataSet
                + " (maximum search distance = " + maximumSearchDistance + ")");

        // Compute the coordinate from which to compute distances.
        CRSCoordinate coordinateDist;
        // Distances are measured in the view CRS, so vd must not be null even when viewCoordinate
        // is null.
        if (viewCoordinate != null) {
            Message.print("PanoramaViewer", "Use view position to sort by distance");
            coordinateDist = viewCoordinate.transformTo(vd.getCRS());
        } else {
            Message.print("PanoramaViewer", "Use focus position to sort by distance");
            coordinateDist = coordinate.transformTo(vd.getCRS());
        }

        // Build the list of ObjectWrappers. Ensure that each of then is unique.
        ArrayList<ObjectWrapper> list = new ArrayList<>();
        double searchMargin = maximumSearchDistance;

        // Oblique acquisitions get two extra widening tries.
        int searchTry = 5;
        if (obliqueManager != null) {
            searchTry = 7;
        }

        // Keep the total margin
        double totalSearchMargin = searchMargin;

        // The margin grows by maximumSearchDistance on every try, whether or not photos were
        // found. With 50 the tries use 50, 100 … 250, or up to 350 with an oblique manager.
        for (int i = 0; i < searchTry; i++) {

            Message.print("PanoramaViewer", "Find planar-photos in search distance = " +
                    totalSearchMargin);

            ObjectWrapper[] photos = findNearbyPhotos(project, ds, coordinateInDataSet,
                    wrapperPhoto, minimumSearchDistance, totalSearchMargin);

            if (photos.length == 0) {
                Message.print("PanoramaViewer", "No planar-photos found with search distance " + totalSearchMargin);
                totalSearchMargin = totalSearchMargin + searchMargin;
                continue;
            }
            Message.print("PanoramaViewer", "Found " + photos.length + " planar-photos");

            // Check that each photos is visible
            ObjectWrapper[] visiblePlanarPhotos = PlanarPhotos.checkVisibilityPlanarPhotos(project, photoType, coordinateInDataSet,
                    photos);
            // The visibility check can drop photos, so the count may be lower than the number
            // found.
            Message.print("PanoramaViewer", "Found " + visiblePlanarPhotos.length + " visible planar-photos after check visibility");

            // Check all image directions for oblique acquisition in order to keep only photos that
            // match the specified direction.
            if (obliqueManager != null && imageDirections != null) {
                visiblePlanarPhotos = obliqueManager.checkImageDirections(project, imageDirections, visiblePlanarPhotos);
                Message.print("PanoramaViewer", "Found " + visiblePlanarPhotos.length + " planar-photos after check image directions");
            }

            // Check all planar photos in order to keep only unique photos
            int alreadyExist = 0, added = 0;
            // Each wider search finds again the photos of the smaller ones, so only candidates not
            // already in the list are added.
            for (int j = 0; j < visiblePlanarPhotos.length; j++) {
                ObjectWrapper candidateOw = visiblePlanarPhotos[j];
                if (!PlanarPhotos.planarPhotoAlreadyInList(list, candidateOw)) {
                    added++;
                    list.add(candidateOw);
                } else {
                    alreadyExist++;
                }
            }
            Message.print("PanoramaViewer", "'" + alreadyExist + "' planar-photo(s) already exists in the list");
            Message.print("PanoramaViewer", "'" + added + "' planar-photo(s) added to the list");
            Message.print("PanoramaViewer", "Found " + list.size() + " visible planar-photos after check existing");

            // Enough photos found, stop enlarging the search
            if (list.size() > 10) {
                Message.print("PanoramaViewer", "We have more than " + 10 + " planar-photos '" + list.size() + "', so stop searching!");
                break;
            }

            totalSearchMargin = totalSearchMargin + searchMargin;
        }

        ObjectWrapper[] result = (ObjectWrapper[]) list.toArray(new ObjectWrapper[0]);

        Message.print("PanoramaViewer", "Planar-photo list to start : " + result.length);

        if (result.length == 0)
            return new ObjectWrapper[0];

        // First, sort planar-photos based on distance to focus coordinate
        Arrays.sort(result, new DistanceComparator3D(project, coordinateDist));

        // Reduce the number of photos
        result = clipPhotos(result, 10);
        Message.print("PanoramaViewer", "Clipped planar-photos : " + result.length + " (maximum photos = " +
                10 + ")");
        return result;
    }

    /**
     * Reduce the photos to the wanted number.
     * 
     * @param result the photos
     * @param nbPhotosWantedOpen the maximum number of photos
     * @return the first photos
     * @throws Exception
     */
    private static ObjectWrapper[] clipPhotos(ObjectWrapper[] result,
            int nbPhotosWantedOpen) throws Exception {
        // select only the nbPhotosWantedOpen first photos
        int nbPhotosOpen = Math.min(result.length, nbPhotosWantedOpen);
        // Returns a new array holding the first entries. A negative count makes this array
        // creation throw NegativeArraySizeException.
        ObjectWrapper[] photoWrappers = new ObjectWrapper[nbPhotosOpen];
        for (int i = 0; i < nbPhotosOpen; i++) {
            photoWrappers[i] = result[i];
        }
        return photoWrappers;
    }

    /**
     * Reduce the couples list to at most 5 couples.
     *
     * @param couples The sorted couples.
     * @param nbCouples The number of couples wanted.
     * @return The list clipped.
     * @throws Exception If an exception occurs during the process.
     */
    private static ForwardIntersectionCouple[] clipCouples(List<ForwardIntersectionCouple> couples, int nbCouples) throws Exception {
        // At most 5 couples are kept, taken from the front of the list, so the list must already
        // be sorted.
        int nbCouplesAvailable = Math.min(couples.size(), 5);
        ForwardIntersectionCouple[] resultClipped = new ForwardIntersectionCouple[nbCouplesAvailable];
        for (int i = 0; i < nbCouplesAvailable; i++) {
            resultClipped[i] = couples.get(i);
        }
        return resultClipped;
    }

    /**
     * Get the tilt angle between a coordinate and the location of a photo.
     *
     * @param computeTilt If <code>true</code> the tilt angle is computed.
     * @param computeCRS The projection to work with.
     * @param coordinate The geographic coordinate.
     * @param project The project where to find the photo position.
     * @param wrapper The wrapper photo where to get the position.
     * @return The tilt angle, or <code>null</code> if not computed.
     * @throws Exception If an error occurs during the process.
     */
    private static Double computeTiltAngle(boolean computeTilt, String computeCRS, CRSCoordinate coordinate,
                                           Project project, ObjectWrapper wrapper) throws Exception {
        // Returns null when computeTilt is false. The null is passed to openPhoto unchanged.
        Double tiltAngle = null;
        if (computeTilt) {
            // The coordinate and the photo position are both expressed in computeCRS, so their
            // difference is a vector from the photo to the coordinate.
            CRSCoordinate coordinateInTiltCRS = coordinate.transformTo(computeCRS);
            OPoint3D photoPosition = project.getPhotoPosition3(wrapper, computeCRS);
            OPoint3D positionCoord = OPoint3D.fromCoordinate(coordinateInTiltCRS.getCoordinate(), false);
            OPoint3D dt = positionCoord.subtract(photoPosition);
            tiltAngle = ViewProjection.getTiltAngle(dt);
        }
        return tiltAngle;
    }

    /**
     * Finds the photos around a coordinate and opens them, either one per image
     * direction for an oblique acquisition, as the best forward intersection
     * couple, or as the nearest photos.
     *
     * @param component The swing component used to resolve the cursor position
     * @param view      The view definition whose CRS is used
     * @param spatial   Set to <code>true</code> to compute the tilt angle
     *                  towards the coordinate
     * @param spatialY  Passed on when opening each photo
     * @param height    Passed on when opening each photo
     * @param heightY   Passed on when opening each photo
     * @param geoCoordinate  The spatial coordinate to find images around
     * @param transfertCoordinate The view position used to sort planar photos,
     *                  or null
     * @param photoType The photo type
     * @param ds        The dataset of the photos
     * @param project   The project of the photos
     * @param keepFocus Set to <code>false</code> to use the cursor position for
     *                  planar photos
     * @throws Exception
     */
    private void openImagesAt(Component component, ViewDefinition view, boolean spatial,
            Double spatialY, boolean height, Double heightY, CRSCoordinate geoCoordinate,
            CRSCoordinate transfertCoordinate, String photoType, I_DataSet ds,
            Project project, boolean keepFocus) throws Exception {

        // Get the minimum and maximum search distance around a pivot coordinate
        double minimumSearchDistance = getMinimumSearchDistanceOpenImage();
        Message.print("PanoramaViewer", "MINIMUM SEARCH DISTANCE = " + minimumSearchDistance);
        
        double maximumSearchDistance = getMaximumSearchDistanceOpenImage();
        Message.print("PanoramaViewer", "MAXIMUM SEARCH DISTANCE = " + maximumSearchDistance);

        // Look at image directions for oblique acquisition
        String[] imageDirections = getImageDirections();

        // Find photos around selected coordinate
        ObjectWrapper[] photos;
        // Only the exact string "Planar" takes the planar branch, and photoType must not be null.
        if (!photoType.equals("Planar")) {
            String dsCrs = ds.getDataSetDescription().getCRS();
            CRSCoordinate coordinateInDataSet = geoCoordinate.transformTo(dsCrs);
            Message.print("PanoramaViewer",
                    "Finding focus photos at " + coordinateInDataSet + " (minimum search distance = "
                    + minimumSearchDistance + ", maximum search distance = " + maximumSearchDistance + ")");
            String metricCrs = LocalGeoGraphicPlane.createMetricCRS(coordinateInDataSet.getCRS(),
                    coordinateInDataSet.getCoordinate());
            CRSCoordinate metricCoordinate = coordinateInDataSet.transformTo(metricCrs);
            ObjectHolder[] ohs = null;
            // Enlarge the search margin until photos are found
            double searchMargin = maximumSearchDistance;
            // Up to 5 tries, stopping at the first non-empty result. Here the full margin is
            // passed as each extent. With a maximum of 50 the tries use 50, 100 … 250.
            for (int i = 0; i < 5; i++) {
                Message.print("PanoramaViewer", "Margin bounds with search distance = " + searchMargin);
                SpatialBounds margin = SpatialBounds.fromCoordinate(metricCoordinate.getCoordinate(),
                        searchMargin, searchMargin, searchMargin);
                SpatialBounds marginInDataSet = margin.transformToCRS(metricCrs, dsCrs);
                Message.print("PanoramaViewer", "Fetch bounds are " + marginInDataSet);
                ohs = ds.filterObjects(new AreaFilter(marginInDataSet));
                if (ohs != null && ohs.length > 0) {
                    break;
                }
                searchMargin += maximumSearchDistance;
            }
            // If all 5 tries come back empty, no photos are opened below.
            if (ohs != null && ohs.length > 0) {
                Message.print("PanoramaViewer", "Found " + ohs.length + " photo objects");
                ObjectWrapper[] foundPhotos = filterPhotosByDistance(project,
                        ObjectWrapper.create(ds.getOrbitClient(), ohs), metricCoordinate, minimumSearchDistance);
                CRSCoordinate coordinateDist;
                if (view != null) {
                    coordinateDist = geoCoordinate.transformTo(view.getCRS());
                } else {
                    coordinateDist = coordinateInDataSet;
                }
                // The nearest photo comes first. The later code that takes index 0, or clips the
                // front of the array, relies on this order.
                Arrays.sort(foundPhotos, new DistanceComparator(project, coordinateDist));
                photos = foundPhotos;
            } else {
                Message.print("PanoramaViewer",
                        "Found 0 photo objects (increases the maximum search distance in preference panel)");
                photos = new ObjectWrapper[0];
            }
        } else {
            // Unless keepFocus is set, the focus moves to the cursor position in the view CRS.
            // Everything below, including viewCoord and the surrounding search, then uses that
            // position.
            if (!keepFocus) {
                geoCoordinate = getDesktop().getViewingManager().getCursorPosition(component, view.getCRS());
            }
            // The configured minimum distance is passed on only for mobile mapping. Otherwise -1.0
            // is passed.
            double minimumSearchDistance2 = -1.0;

            if (isMobileMapping()) {
                minimumSearchDistance2 = minimumSearchDistance;
            }
            
            // No photo is excluded here, because the wrapper passed is null.
            photos = findFocusPlanarPhotos(project, photoType, ds, geoCoordinate, transfertCoordinate, 
                    view, null, minimumSearchDistance2, maximumSearchDistance, obliqueManager, imageDirections);
        }

        ObjectWrapper[] photoList = photos;
        // All pan, tilt and couple angles below are computed in the view CRS from this coordinate,
        // so view must not be null.
        CRSCoordinate viewCoord = geoCoordinate.transformTo(view.getCRS());
        
        // The open viewers are closed even when no photos were found.
        closeAllViewers();

        // Oblique acquisition: open the nearest photo of each image direction
        if (obliqueManager != null && imageDirections != null) {
            // In oblique mode, each image direction opens the first photo left after filtering for
            // that direction. That photo is the nearest one when the filter keeps the sorted
            // order.
            for (int i = 0; i < imageDirections.length; i++) {
                String imageDirection = imageDirections[i];
                Message.print("PanoramaViewer", "Image direction = " + imageDirection);
                ObjectWrapper[] directionPhotos = obliqueManager.checkImageDirection(project, imageDirection, photoList);
                if (directionPhotos.length == 0) {
                    Message.printWarning("PanoramaViewer", "No photos found for image direction '" + imageDirection + "'");
                } else {
                    ObjectWrapper openWrapper = directionPhotos[0];
                    OPoint3D point = project.getPhotoPosition3(openWrapper, view.getCRS());
                    // atan2 takes the X difference first, so the angle is measured from the +Y
                    // axis towards +X. A focus 10 m east of the photo gives atan2(10, 0) = 90
                    // degrees, and one 10 m south gives 180.
                    double rpvX = Angles.radToDeg(Math.atan2(viewCoord.getCoordinate().getX() - point.getX(),
                            viewCoord.getCoordinate().getY() - point.getY()));
                    Double tiltAngle = computeTiltAngle(spatial, view.getCRS(), viewCoord, project, openWrapper);
                    openPhoto(openWrapper, photoType, null, Double.valueOf(rpvX), tiltAngle, viewCoord, null,
                            spatialY, height, heightY, collectRelatedPhotos(directionPhotos), imageDirection);
                }
            }
            // Oblique mode ends here. The couple search and the single-click opening below are
            // never reached.
            return;
        }

        ObjectWrapper[] planarPhotos = null;
        ObjectWrapper[] surroundingPhotos = null;

        boolean mouseForwardIntersection = openForForwardIntersection();

        Message.print("PanoramaViewer", "Open for forward intersection? " + mouseForwardIntersection);

        // In normal mode, the first photos up to the single-click preference are opened. For
        // panoramas, up to 5 surrounding photos are also collected.
        if (!mouseForwardIntersection) {
            I_Wizard wizard = context.getApplication().getWorkspace().getWizard();
            if (wizard != null) {
                wizard.getStepList().getStepIndex();
            }
            planarPhotos = clipPhotos(photoList, getPreferencesPanel().getImageViewsOpenSingleClick());
            if (photoType.equals("Panorama")) {
                surroundingPhotos = findSurroundingPhotos(project, ds, geoCoordinate, minimumSearchDistance,
                        maximumSearchDistance, 5);
            }
        } else {

            Message.print("PanoramaViewer", "Create couples between all the candidate positions : " + photoList.length);
            // Compute all couples with all the nearest photos
            List<ForwardIntersectionCouple> results = new ArrayList<>();
            List alreadyInList = new ArrayList();
            // j numbers the kept couples from 1 and grows only when a couple is added, so the ids
            // stay consecutive.
            int j = 1;
            for (int i = 0; i < photoList.length; i++) {
                ObjectWrapper filteredWrapper = photoList[i];
                for (int k = 0; k < photoList.length; k++) {
                    ObjectWrapper wrapper = photoList[k];
                    // Both orders of each pair are visited. A pair is skipped only when its key
                    // was stored by a kept couple. Pairs rejected by the angle test store nothing,
                    // so they are tested again in reverse order.
                    if (wrapper != filteredWrapper
                            && !alreadyInList.contains(ForwardIntersectionCouple.getUniqueKey(wrapper, filteredWrapper))) {

                        // A couple is kept only when the pan angles towards the focus differ by 70 to 110 degrees
                        ForwardIntersectionCouple expectedCouple = null;
                        if (filteredWrapper != null && wrapper != null) {
                            OPoint3D focusPoint = OPoint3D.fromCoordinate(viewCoord.getCoordinate(), true);
                            OPoint3D position1 = project.getPhotoPosition3(filteredWrapper, viewCoord.getCRS());
                            double panAngle = ViewProjection.getPanAngle(focusPoint.subtract(position1));
                            OPoint3D position2 = project.getPhotoPosition3(wrapper, viewCoord.getCRS());
                            // Only the absolute difference of the two pan angles is taken, so the
                            // pair order does not matter. Angles of 30 and 120 give 90 either way,
                            // and the couple is kept.
                            double angleDifference = Math.abs(panAngle
                                    - ViewProjection.getPanAngle(focusPoint.subtract(position2)));
                            // Two sight lines that cross near a right angle fix the focus position
                            // well. Nearly parallel lines would make the intersection poorly
                            // defined.
                            if (angleDifference > 70.0 && angleDifference < 110.0) {
                                CRSSpatialObject[] renderObjects = ForwardIntersectionCouple.createRenderObject(viewCoord,
                                        position1.getCoordinate(), position2.getCoordinate());
                                expectedCouple = new ForwardIntersectionCouple(j, filteredWrapper, wrapper,
                                        angleDifference, renderObjects);
                            }
                        }
                        if (expectedCouple != null) {
                            OPoint3D focusPoint = OPoint3D.fromCoordinate(viewCoord.getCoordinate(), true);
                            OPoint3D locationPhoto1 = expectedCouple.getLocationPhoto1(project, viewCoord.getCRS());
                            OPoint3D locationPhoto2 = expectedCouple.getLocationPhoto2(project, viewCoord.getCRS());
                            // The score is the sum of the horizontal distances from both photo
                            // positions to the focus. For example, photos 30 m and 40 m away give
                            // 70. The couples are ranked on this score.
                            expectedCouple.setSummedDistanceXY(
                                    CoordinateUtils.distance2D(locationPhoto1.getCoordinate(), focusPoint.getCoordinate())
                                    + CoordinateUtils.distance2D(locationPhoto2.getCoordinate(), focusPoint.getCoordinate()));
                            results.add(expectedCouple);
                            alreadyInList.add(expectedCouple.getUniqueKey());
                            j++;
                        } else {
                            Message.print("PanoramaViewer", "Skip couple because absolute pan angle of the direction is not between 70 and 110.");
                        }
                    }
                }
            }

            Message.print("PanoramaViewer", "List with couples = " + results.size());

            // When at least one couple exists, only the two photos of the active couple are
            // opened. Up to 5 sorted couples stay available as alternatives.
            if (results.size() > 0) {
                Collections.sort(results, new ForwardIntersectionCoupleComparator());

                ForwardIntersectionCouple[] resultsClipped = clipCouples(results, 5);

                alternativeCouples = new NavigationAlternativeCouples(this, viewCoord, resultsClipped);
                ForwardIntersectionCouple bestCouple = alternativeCouples.getActiveCouple();

                Message.print("PanoramaViewer", "Best couple with lowest value (" + bestCouple.getSummedDistanceXY() + ") to focus coordinate!");

                planarPhotos = bestCouple.getPhotos();
            }

            // When no couple qualified, only the nearest photo is opened. If photoList is empty,
            // nothing is opened.
            if (planarPhotos == null) {
                // No couple found: open only the nearest photo
                planarPhotos = clipPhotos(photoList, 1);
                if (photoType.equals("Panorama")) {
                    surroundingPhotos = findSurroundingPhotos(project, ds, geoCoordinate, minimumSearchDistance,
                            maximumSearchDistance, 5);
                }
            }
        }

        // Open all images that we found
        for (int i = 0; i < planarPhotos.length; i++) {
            ObjectWrapper openWrapper = planarPhotos[i];
            OPoint3D point = project.getPhotoPosition3(openWrapper, view.getCRS());
            double rpvX = Angles.radToDeg(Math.atan2(viewCoord.getCoordinate().getX() - point.getX(),
                    viewCoord.getCoordinate().getY() - point.getY()));
            Double tiltAngle = computeTiltAngle(spatial, view.getCRS(), viewCoord, project, openWrapper);

            ObjectWrapper[] relativePhotos;
            // The surrounding photos are passed with the opened photo put first when it is
            // missing. Without them, normal mode passes every photo found, and forward
            // intersection passes null.
            if (surroundingPhotos == null) {
                if (!mouseForwardIntersection) {
                    relativePhotos = photoList;
                } else {
                    relativePhotos = null;
                }
            } else {
                relativePhotos = addWrapperIfAbsent(surroundingPhotos, openWrapper);
            }

            String imageDirection = null;
            // The image direction is resolved per photo, and only when an oblique manager exists.
            if (obliqueManager != null) {
                imageDirection = obliqueManager.getImageDirection(project, openWrapper);
            }

            ObjectWrapper[] relatedPhotos = null;
            // In forward intersection mode no related photos are passed, even when surrounding
            // photos were collected in the fallback.
            if (!mouseForwardIntersection) {
                relatedPhotos = collectRelatedPhotos(relativePhotos);
            }

            openPhoto(openWrapper, photoType, null, Double.valueOf(rpvX), tiltAngle, viewCoord, null,
                    spatialY, height, heightY, relatedPhotos, imageDirection);
        }
    }
}

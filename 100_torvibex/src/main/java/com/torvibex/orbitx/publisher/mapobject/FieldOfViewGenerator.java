/*
 * Builds the map objects that show where each workspace view looks, and where its photos are, in a
 * requested CRS. getFieldOfViews filters the views and, for each nadir or oblique view, casts the
 * four screen corners onto a horizontal plane at the elevation of the view's last intersection to
 * get a ground footprint. When that fails, or the tilt does not qualify, it falls back to the
 * fan-shaped pixel symbol from addViewFieldOfView. A second pass over the same views adds active
 * and focus photo markers for mobile resources through FootprintGenerator. Helpers may append null
 * for a view that cannot be drawn, and a final sweep removes those placeholders.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.MobileResourceView;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.SDKColor;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.publisher.publics.model.Footprint;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.Properties;

import dalratra.mapping3d.sdk.viewer.AList;
import dalratra.mapping3d.sdk.viewer.AMap;
import dalratra.mapping3d.sdk.viewer.Bounds;
import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

//Class for creating Field of Views.
public class FieldOfViewGenerator {
    //<editor-fold desc="Constants">
    public static final String CONFIG_DISABLE_STREETLEVEL_PLANAR_PHOTO_INDICATORS = "configDisablePlanarPhotoIndicators";
    public static final String CONFIG_FORCE_PLANAR_PHOTO_CIRCLE_ICON = "configForcePlanarPhotoCircleIcon"; //obsolete, no longer used
    //</editor-fold>

    //<editor-fold desc="Common methods">
    //Creates a footprint map object, or null if the footprint has no coordinates.
    private static MapObject createFootprintMapObject(M3DWorkspace workspace, M3DView view, Footprint footprint, String resourceId) {
        // An empty footprint yields null, which getFieldOfViews adds anyway and strips in its
        // final null sweep.
        if (footprint.coordinates.size() <= 0 ) { return null; }

        // Create path
        CoordinatePart part = new CoordinatePart();
        // Points keep the footprint order (top left, top right, bottom right, bottom left from
        // getFieldOfViews) in one ring, and the first point is not repeated at the end.
        for (int i = 0; i < footprint.coordinates.size(); i++) {
            part.points.add(footprint.coordinates.get(i));
        }
        CoordinatePath path = new CoordinatePath();
        path.parts.add(part);

        // Create mapobject
        MapObject fov = new MapObject();
        fov.objectType = "fov";
        // The "fov-…-viewer" id keeps a footprint distinct from the view symbol, which uses the
        // bare viewer id as its objectId.
        fov.objectId = "fov-" + view.getViewerId() + "-viewer";
        fov.resourceId = resourceId;
        fov.spatialArea = path;

        // Label
        fov.label = view.getViewerId();
        fov.labelColor = getResourceColor2(workspace, resourceId);
        fov.labelPosition = Coordinate.fromXY("pixel", 0.0, 0.0);
        fov.labelFontSize = 12.0;
        fov.labelFontName = "Arial";

        // Outline style
        fov.color = getResourceColor2(workspace, resourceId);
        fov.lineWidth = 2.0;

        // Fill style
        fov.fillColor = getResourceColor2(workspace, resourceId);
        // Alpha 0 makes the footprint fill fully transparent, so only the outline in the resource
        // colour and the label are visible.
        fov.fillColor.alpha = (int)Math.round((double)0);

        // Stores the view state as strings; pan, tilt and fov are turned into decimal text by
        // string concatenation, and a non-String "photo_id" property would fail the cast.
        fov.properties = new AMap("_s");
        fov.properties.setString("viewId", view.getViewerId());
        fov.properties.setString("renderMode", view.getMapViewer().getRenderMode());
        fov.properties.setString("photoId", (String)view.getMapViewer().getProperty("photo_id"));
        fov.properties.setString("pan", "" + view.getMapViewer().getViewPan());
        fov.properties.setString("tilt", "" + view.getMapViewer().getViewTilt());
        fov.properties.setString("fov", "" + view.getMapViewer().getViewFOV());

        return fov;
    }

    //Creates field of view and adds it into list.
    private static void addViewFieldOfView(ArrayList<MapObject> fieldOfViews, M3DWorkspace workspace, M3DView view, String crs) {
        // Appends exactly one entry per call: null when the map viewer has no view position, no
        // position coordinate or no view CRS, otherwise a fan symbol in pixel units anchored at
        // the view position expressed in crs.
        MapObject fieldOfView = null;

        //Check view can render it.
        if (!view.getMapViewer().hasViewPosition()) {
            // Null keeps the one-entry-per-call rule; getFieldOfViews removes these placeholders
            // before returning.
            fieldOfViews.add(null);
            return;
        }

        //Check view has position
        Coord3dDouble sourcePosition = view.getMapViewer().getViewPosition() == null ? null : view.getMapViewer().getViewPosition().getCoordinate();
        // sourcePosition is only checked here; the anchor point is later taken from
        // view.getViewPosition(crs).
        if (sourcePosition == null) {
            fieldOfViews.add(null);
            return;
        }

        //Check view has CRS
        String sourceCRS = view.getMapViewer().getViewCRS();
        if (sourceCRS == null) {
            fieldOfViews.add(null);
            return;
        }

        //Get view information
        String viewerId = view.getViewerId();
        // The resource id travels as decimal text; getResourceColor2 parses it back to a long, and
        // null selects the default colour.
        String resourceId = view.getActiveResource() != null ? ("" + view.getActiveResource().getResourceId()) : null;

        double viewPan = view.getMapViewer().getViewPan();
        double viewFOV = view.getMapViewer().getViewFOV();

        //Create view sector symbol
        CoordinatePath path = new CoordinatePath();
        path.crs = "pixel";
        // Pan is shifted by 90 degrees before trigonometry, and the fan spans half the field of
        // view on either side; pan 0 with fov 60 gives center -90, from -120, to -60.
        double centerAngle = viewPan - 90.0;
        double fromAngle = centerAngle - viewFOV/2.0;
        double toAngle = centerAngle + viewFOV/2.0;

        CoordinatePart part = new CoordinatePart();

        double centerX = 0.0, centerY = 0.0; //center X, Y
        double centerSize = 8.0; //inner radius
        int centerSectorSize = 10; //sector segments
        double fanAreaRad = 40.0; //outer radius
        double degToRad = 0.017453292519943295; //degree to rads

        //outer arc of the fan shape
        for (int i = 0; i <= centerSectorSize; i++) {
            // The outer arc has centerSectorSize + 1 = 11 points on radius 40, stepping (to -
            // from) / 10 degrees, which is 6 degrees for fov 60.
            double angle = (fromAngle + (double)i * ((toAngle - fromAngle) / (double)centerSectorSize)) * degToRad;
            double pointSectorX = centerX + (Math.cos(angle) * fanAreaRad);
            double pointSectorY = centerY + (Math.sin(angle) * fanAreaRad);
            part.points.add(Coordinate.fromXY(null, pointSectorX, pointSectorY));
        }

        //inner arc of the fan shape, backwards
        for (int i = centerSectorSize; i >= 0; i--) {
            // The inner arc runs backwards on radius 8, so the outline goes out along one edge and
            // back along the other, enclosing an annular sector instead of crossing itself.
            double angle = (fromAngle + (double)i * ((toAngle - fromAngle) / (double)centerSectorSize)) * degToRad;
            double pointSectorX = centerX + (Math.cos(angle) * centerSize);
            double pointSectorY = centerY + (Math.sin(angle) * centerSize);
            part.points.add(Coordinate.fromXY(null, pointSectorX, pointSectorY));
        }

        //close the fan shape
        part.points.add(part.points.get(0));

        // The label sits on the center line at radius 40 - 16 = 24, midway between the inner
        // radius 8 and the outer 40; pan 0 puts it at (0, -24).
        double labelX = centerX + (Math.cos(centerAngle * degToRad) * (fanAreaRad - 16.0));
        double labelY = centerY + (Math.sin(centerAngle * degToRad) * (fanAreaRad - 16.0));
        path.parts.add(part);

        Bounds bounds = path.getBounds();
        // Doubling the largest absolute extent per axis gives a square, centered on the origin,
        // that holds the whole fan; for pan 0 and fov 60, x spans -20..20 and y reaches -40, so gx
        // = 40, gy = 80 and symbolSize = 80.
        double gx = Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)) * 2.0;
        double gy = Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY)) * 2.0;

        Color labelColor = new Color(255, 255, 255, 255);

        //Create SDK object
        fieldOfView = new MapObject();
        fieldOfView.objectType = "fov";
        fieldOfView.objectId = viewerId;
        fieldOfView.resourceId = resourceId;

        //Compute position
        SDKCoordinate worldPosition = SDKUtil.createSDKCoordinateFromCRSCoordinate(view.getViewPosition(crs));
        // The anchor comes from the M3DView in the requested crs, while the symbol geometry stays
        // in pixels around it.
        fieldOfView.spatialPoint = SDKCoordinate.unwrap(worldPosition);

        // Label
        fieldOfView.label = viewerId;
        fieldOfView.labelColor = labelColor;
        fieldOfView.labelFontSize = 12.0;
        fieldOfView.labelFontName = "Arial";
        fieldOfView.labelPosition = Coordinate.fromXY("pixel", labelX, labelY);

        // Symbol
        Color defaultColor = getResourceColor2(workspace, resourceId);
        double alphaPercent = 90.0;
        double outlineAlphaPercent = 100.0;

        //Outline
        fieldOfView.color = new Color(((labelColor.red + defaultColor.red) / 2), ((labelColor.green + defaultColor.green) / 2), ((labelColor.blue + defaultColor.blue) / 2), 255);
        // 100 percent gives round(1.0 * 255) = 255, fully opaque.
        fieldOfView.color.alpha = (int)Math.round((outlineAlphaPercent/100.0) * 255.0);
        fieldOfView.lineWidth = 2.0;

        //Fill color
        fieldOfView.fillColor = getResourceColor2(workspace, resourceId);
        // 90 percent gives round(0.9 * 255) = round(229.5) = 230.
        fieldOfView.fillColor.alpha = (int)Math.round((alphaPercent/100.0) * 255.0);

        //Path
        fieldOfView.symbolPath = path;
        // symbolSize is the square side from the bounds above, so the renderer can size the symbol
        // without clipping the fan.
        fieldOfView.symbolSize = Math.max(gx, gy);

        fieldOfView.properties = new AMap("_s");
        fieldOfView.properties.setString("viewId", view.getViewerId());
        fieldOfView.properties.setString("renderMode", view.getMapViewer().getRenderMode());
        fieldOfView.properties.setString("photoId", (String)view.getMapViewer().getProperty("photo_id"));
        fieldOfView.properties.setString("pan", "" + view.getMapViewer().getViewPan());
        fieldOfView.properties.setString("tilt", "" + view.getMapViewer().getViewTilt());
        fieldOfView.properties.setString("fov", "" + view.getMapViewer().getViewFOV());

        fieldOfViews.add(fieldOfView);
    }
    //</editor-fold>

    //<editor-fold desc="Viewer Footprint method">
    public static SPart getViewerFootprintPart(M3DWorkspace workspace, M3DView view) {
        // Returns the ground quad of the view in the view's own coordinates, with no CRS
        // transformation, or null when the tilt is neither nadir nor oblique or any step below
        // cannot be completed.
        SPart viewerPart = null;

        // viewerPart is still null here, so an unsupported tilt returns null.
        if (!RenderModes.isTiltNadir(view.getViewTilt()) && !RenderModes.isTiltOblique(view.getViewTilt())) { return viewerPart; }

        MapViewer mapViewer = view.getMapViewer();

        //Check we can compute screen bounding box
        if (mapViewer.getViewComponent().getDisplayViewProjection() == null) { return null; }
        // The render projection is sized to the display projection's width and height, so the
        // corner pixels used below match the visible screen.
        ViewProjection viewProjection = mapViewer.getRenderViewProjection(mapViewer.getViewComponent().getDisplayViewProjection().getWidth(),
                mapViewer.getViewComponent().getDisplayViewProjection().getHeight());
        if (viewProjection == null) { return null; }

        // Only the Z of the last intersection is used; it sets the elevation of the ground plane,
        // so the footprint is flat at that height.
        ViewIntersectionResult intersection = workspace.getLastIntersectionForView(view);
        if (intersection == null) { return null; }

        //Compute horizontal plane at elevation
        OPlane3D plane = OPlane3D.createHorizontal(new OPoint3D(0.0, 0.0, intersection.position.getCoordinate().getZ(), false));
        if (plane == null) { return null; }

        //Get screen dimensions
        int width = viewProjection.getWidth();
        int height = viewProjection.getHeight();

        //Create new part
        viewerPart = new SPart(CoordinateModel.CM_3D);

        //Intersect corner points
        Coord3dDouble screenTL = intersectPixelWithPlane(viewProjection, plane, 0, 0);
        // One corner that misses the plane, for example a ray aimed above the horizon where the
        // plane lies behind the camera, drops the whole footprint.
        if (screenTL == null) { return null; }
        // moveTo starts the part and each lineTo extends it, tracing the screen corners TL, TR,
        // BR, BL in order.
        viewerPart.moveTo(screenTL);

        Coord3dDouble screenTR = intersectPixelWithPlane(viewProjection, plane, width, 0);
        if (screenTR == null) { return null; }
        viewerPart.lineTo(screenTR);

        Coord3dDouble screenBR = intersectPixelWithPlane(viewProjection, plane, width, height);
        if (screenBR == null) { return null; }
        viewerPart.lineTo(screenBR);

        Coord3dDouble screenBL = intersectPixelWithPlane(viewProjection, plane, 0, height);
        if (screenBL == null) { return null; }
        viewerPart.lineTo(screenBL);

        //Return part
        return viewerPart;
    }

    /**
     * Casts the ray through one screen pixel and intersects it with the plane. It returns null
     * when the ray is parallel to the plane (NaN parameter) or meets it only at or behind the ray
     * origin.
     */
    private static Coord3dDouble intersectPixelWithPlane(ViewProjection viewProjection, OPlane3D plane, int xpixel, int ypixel) {
        OLine3D screenRay = OLine3D.create();
        // pixelToWorld fills the freshly created line as an output argument.
        viewProjection.pixelToWorld(xpixel, ypixel, screenRay);

        //Intersect points
        double interParameter = plane.getLineIntersectionParameter(screenRay);
        if (Double.isNaN(interParameter)) { return null; }
        // A parameter of zero or below puts the hit at or behind the camera, which is not a
        // visible ground point.
        if (interParameter <= 0) { return null; }

        OPoint3D intersection = plane.getLineIntersection(screenRay);
        if (intersection == null) { return null; }
        Coord3dDouble coordinate = intersection.getCoordinate();

        return coordinate;
    }

    /**
     * Uses the same nadir-or-oblique tilt test that gates footprints in getViewerFootprintPart and
     * getFieldOfViews.
     */
    public static boolean canRenderFootprint(M3DWorkspace workspace, M3DView view) {
        if (!RenderModes.isTiltNadir(view.getViewTilt()) && !RenderModes.isTiltOblique(view.getViewTilt())) { return false; }

        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Field of View methods">
    private static Color getResourceColor2(M3DWorkspace workspace, String resourceId) {
        //Find resource
        M3DResource resource = null;
        // The id must be a decimal long, as produced by "" + getResourceId(); a non-numeric string
        // throws NumberFormatException.
        if (resourceId != null) { resource = workspace.findResource(new Long(Long.parseLong(resourceId))); }

        //Compute color
        SDKColor sdkColor = SDKUtil.createSDKColorFromColorAndTransparency(MobileProject.DefaultFieldOfViewColor, 0.0);
        if (resource instanceof MobileResource) {
            sdkColor = SDKUtil.createSDKColorFromColorAndTransparency(((MobileResource)resource).getResourceColor(), 0.0);
        }

        return SDKColor.unwrap(sdkColor);
    }

    public static ArrayList<MapObject> getFieldOfViews(M3DWorkspace workspace, String[] includedViewerIds, String[] excludedViewerIds, Properties properties, String crs) {
        //Check parameters
        ArrayList<MapObject> fieldOfViews = new ArrayList<MapObject>();
        // Without a target CRS nothing can be placed, so the result is an empty list, never null.
        if (crs == null) { return fieldOfViews; }

        boolean disableStreetLevelPhotoIndicators = false;
        if (properties != null) {
            // The flag stays false when properties is null or the key is absent.
            disableStreetLevelPhotoIndicators = Numbers.getBoolean(properties.getProperty(CONFIG_DISABLE_STREETLEVEL_PLANAR_PHOTO_INDICATORS), false);
            Numbers.getBoolean(properties.getProperty(CONFIG_FORCE_PLANAR_PHOTO_CIRCLE_ICON), false);
        }

        //Get all views of the workspace
        ArrayList<M3DView> views = new ArrayList<M3DView>();
        // Reference views are always skipped. A null include list admits every view, and exclusion
        // wins over inclusion; included {A, B} with excluded {B} keeps only A.
        for (M3DView view : workspace.getViews()) {
            if (view.isReference()) { continue; }
            boolean includeView = true;
            if (includedViewerIds != null && !Strings.listContains(includedViewerIds, view.getViewerId())) { includeView = false; }
            boolean excludeView = false;
            if (excludedViewerIds != null && Strings.listContains(excludedViewerIds, view.getViewerId())) { excludeView = true; }
            if (includeView && !excludeView) { views.add(view); }
        }

        //Create a field of view for each view
        for (M3DView view : views) {
            //Protect against huge coordinate values if there is no photo in the view.
            if (RenderModes.isPhotoMode(view.getRenderMode()) && view.getMapViewer().getProperty("photo_id") == null) { continue; }

            //2D streetlevel, just generate the view symbol
            if (RenderModes.isStreetlevelPhotoMode(view.getRenderMode()))
            {
                // Street-level photo views never try a footprint and get only the view symbol.
                addViewFieldOfView(fieldOfViews, workspace, view, crs);
                continue;
            }

            //Generate field of views
            boolean addAlternateFieldOfView = true;
            // Only nadir or oblique tilts attempt a ground footprint; any other tilt falls through
            // to the symbol.
            boolean shouldShowFootprintInMap = RenderModes.isTiltNadir(view.getViewTilt()) || RenderModes.isTiltOblique(view.getViewTilt());
            if (shouldShowFootprintInMap) {
                //Show a footprint of the viewer in the 2D map
                String resourceId = null;
                if (view.getActiveResource() != null) { resourceId = "" + view.getActiveResource().getResourceId(); }

                //Compute footprint
                Footprint footprint = null;
                // The do-while(false) block lets each failed step break out with footprint still
                // null, which sends the view to the symbol fallback.
                do { //BLOCK

                    MapViewer mapViewer = view.getMapViewer();

                    //Check we can compute screen bounding box
                    if (mapViewer.getViewComponent().getDisplayViewProjection() == null) { break; }
                    ViewProjection viewProjection = mapViewer.getRenderViewProjection(mapViewer.getViewComponent().getDisplayViewProjection().getWidth(),
                            mapViewer.getViewComponent().getDisplayViewProjection().getHeight());
                    if (viewProjection == null) { break; }

                    //Get z level of the last view intersection
                    ViewIntersectionResult intersection = workspace.getLastIntersectionForView(view);
                    if (intersection == null) { break; }

                    //Compute horizontal plane at elevation
                    OPlane3D plane = OPlane3D.createHorizontal(new OPoint3D(0.0, 0.0, intersection.position.getCoordinate().getZ(), false));
                    if (plane == null) { break; }

                    //Get screen dimensions
                    int width = viewProjection.getWidth();
                    int height = viewProjection.getHeight();

                    //Create new part
                    AList coordinates = new AList("C");

                    //Intersect corner points

                    //Screen top left
                    Coord3dDouble screenTL = intersectPixelWithPlane(viewProjection, plane, 0, 0);
                    // Each corner is intersected in the view's CRS and then transformed into crs;
                    // a null transformed corner breaks out of the block.
                    screenTL = CRSTransform.transformCoordinate(screenTL, view.getViewCRS(), crs);
                    if (screenTL == null) { break; }
                    coordinates.add(SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, screenTL, false)));

                    //Screen top right
                    Coord3dDouble screenTR = intersectPixelWithPlane(viewProjection, plane, width, 0);
                    screenTR = CRSTransform.transformCoordinate(screenTR, view.getViewCRS(), crs);
                    if (screenTR == null) { break; }
                    coordinates.add(SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, screenTR, false)));

                    //Screen bottom right
                    Coord3dDouble screenBR = intersectPixelWithPlane(viewProjection, plane, width, height);
                    screenBR = CRSTransform.transformCoordinate(screenBR, view.getViewCRS(), crs);
                    if (screenBR == null) { break; }
                    coordinates.add(SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, screenBR, false)));

                    //Screen bottom left
                    Coord3dDouble screenBL = intersectPixelWithPlane(viewProjection, plane, 0, height);
                    screenBL = CRSTransform.transformCoordinate(screenBL, view.getViewCRS(), crs);
                    if (screenBL == null) { break; }
                    coordinates.add(SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, screenBL, false)));

                    //Create footprint object
                    footprint = new Footprint();
                    // The footprint holds the four transformed corners in TL, TR, BR, BL order.
                    footprint.coordinates = coordinates;
                } while (false); //BLOCK

                //Create footprint mapobject if possible
                if (footprint != null) {
                    // The footprint here holds the four corners added above, so
                    // createFootprintMapObject's empty check does not discard it.
                    MapObject footprintMapObject = createFootprintMapObject(workspace, view, footprint, resourceId);
                    fieldOfViews.add(footprintMapObject);
                    // Clearing the flag gives each view either a footprint or a symbol, never
                    // both.
                    addAlternateFieldOfView = false;
                }
            }
            if (addAlternateFieldOfView) {
                //Fall back to the view symbol
                addViewFieldOfView(fieldOfViews, workspace, view, crs);
            }

        }

        //Create photo field of views
        for (M3DView view : views) {
            Strings.equals("photo_streetlevel",view.getRenderMode());
            //Only for mobile resources.
            if (view.getActiveResource() instanceof MobileResource) {

                // Views whose mobile resource has no matching MobileResourceView get no photo
                // markers.
                MobileResource mobileResource = (MobileResource)view.getActiveResource();
                MobileResourceView mobileView = (MobileResourceView)mobileResource.findView(view);
                if (mobileView == null) { continue; }

                //ACTIVE PHOTOS
                int photoNo = 1;
                // photoNo increments only when a marker is added, so the numbers 1, 2, 3… stay
                // gapless over the markers that are actually added.
                for (PhotoObject photo : mobileResource.getActivePhotos()) {
                    // A photo is skipped only when indicators are disabled and it is planar and
                    // not UAS; planar non-UAS photos get planar markers, and UAS or non-planar
                    // photos always get spherical ones.
                    if (!disableStreetLevelPhotoIndicators || photo.run.isUASMapping() || !photo.isPlanarPhoto()) {
                        if (!photo.run.isUASMapping() && photo.isPlanarPhoto()) {
                            FootprintGenerator.addPhotoPositionPlanar(fieldOfViews, view, mobileResource, photo, crs, "active", photoNo++);
                        } else {
                            FootprintGenerator.addPhotoPositionSpherical(fieldOfViews, view, mobileResource, photo, crs, "active", photoNo++);
                        }
                    }
                }

                //FOCUS PHOTOS
                PhotoObject photo = mobileResource.getFocusPhoto();
                // The focus photo follows the same rules, tagged "focus" and always numbered 1.
                if (photo != null) {
                    if (!disableStreetLevelPhotoIndicators || photo.run.isUASMapping() || !photo.isPlanarPhoto()) {
                        if (!photo.run.isUASMapping() && photo.isPlanarPhoto()) {
                            FootprintGenerator.addPhotoPositionPlanar(fieldOfViews, view, mobileResource, photo, crs, "focus", 1);
                        } else {
                            FootprintGenerator.addPhotoPositionSpherical(fieldOfViews, view, mobileResource, photo, crs, "focus", 1);
                        }
                    }
                }
            }
        }

        //Remove null objects.
        int size = fieldOfViews.size();
        // The loop walks from the end, so each removal shifts only entries already visited; with
        // [a, null, null] it removes index 2, then index 1, and keeps a.
        for (int i = 0; i < size; i++) { int index = size - 1 - i; if (fieldOfViews.get(index) == null) { fieldOfViews.remove(index); } }

        return fieldOfViews;
    }
    //</editor-fold>
}

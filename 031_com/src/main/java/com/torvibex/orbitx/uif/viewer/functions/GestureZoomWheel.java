package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.rendergl.geomodel.GeometryModelLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseWheelRoll;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link GestureZoomWheel} interacts with the map viewer using the mouse and the mouse wheel.
 */
public final class GestureZoomWheel extends MouseWheelRoll {

    /**
     * Use this number of steps for an increase/decrease action.
     */
    public static final int DEFAULT_STEPS = 4;

    /**
     * Map viewer
     */
    private MapViewer viewer;
    /**
     * Viewport function
     */
    private ViewportFunction viewportFunction;

    /**
     * Create the object.
     *
     * @param viewer           Map viewer.
     * @param viewportFunction Viewport function
     */
    public GestureZoomWheel(MapViewer viewer, ViewportFunction viewportFunction) {
        this.viewer = viewer;
        this.viewportFunction = viewportFunction;
    }

    @Override
    public final String getName() {
        return "ZoomWheel";
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * The wheel rotation is used directly as the step count. Positive rotation zooms in unless the
     * viewer uses inverse zoom.
     */
    public final void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        // Check for a position
        if (!viewer.hasViewPosition()) {
            return;
        }

        // Stop the animation if it exists
        Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));

        int x = mouseWheelEvent.getX();
        int y = mouseWheelEvent.getY();
        ViewDefinition previewView;
        // Pixels inside a preview child view are mapped to parent pixels, because the zoom works
        // on the display projection.
        if ((previewView = viewer.getViewComponent().getDisplayViewDefinition().findChildView(x, y)) != null) {
            // There is currently a preview view present
            // Transform the coordinate by adding the child position to the parent coordinate
            x = previewView.childToParentPixelX(x);
            y = previewView.childToParentPixelY(y);
        }

        OPoint3D anchor = GestureFocusTo.getViewerAnchorPoint(viewer);
        // Zoom at the defined spot, with the given number of steps
        zoomAt(viewer, mouseWheelEvent.isControlDown(), mouseWheelEvent.getWheelRotation(), false, x, y, anchor, null, null);
    }

    /**
     * Perform a zoom in/out action.
     *
     * @param viewer Viewer
     * @param steps  Number of steps.
     * @param center Zoom at the center of the view
     */
    public static void zoom(MapViewer viewer, int steps, boolean center) {
        zoom2(viewer, steps, center, null, null);
    }

    /**
     * Perform a zoom in/out action.
     *
     * @param viewer Viewer
     * @param steps  Number of steps.
     * @param center Zoom at the center of the view
     * @param fov    Field of view at target
     * @param pix    Pixel size at target
     */
    public static void zoom2(MapViewer viewer, int steps, boolean center, Double fov, Double pix) {
        // Determine the location on the screen
        ViewProjection displayViewProjection = viewer.getViewComponent().getDisplayViewProjection();
        // Center of this location
        int x = displayViewProjection.getRaster().getWidth() / 2;
        int y = displayViewProjection.getRaster().getHeight() / 2;
        OPoint3D anchor = GestureFocusTo.getViewerAnchorPoint(viewer);
        // Zoom at the defined spot, with the given number of steps
        zoomAt(viewer, false, steps, center, x, y, anchor, fov, pix);
    }

    /**
     * Check the tiled images from a geometry model layer and add pixelsizes to the list.
     *
     * @param textureImage Texture image
     * @param dataBounds   Databound of the layer
     * @param pixelSizes   Result list
     */
    public static void checkTiledImages(TiledImageSet textureImage, SpatialBounds dataBounds, List<Double> pixelSizes) {
        // Adds one pixel size per tiled image: world width divided by image width in pixels. With
        // a geotransform this equals its X scale. Without one, the layer bounds are used. Example:
        // bounds width 1000 over 500 pixels gives 2. Repeats are skipped by exact Double equality.
        for (int i = 0; i < textureImage.getTiledImageCount(); i++) {
            TiledImage ti = textureImage.getTiledImage(i);
            double iw = ti.getWidth();
            double w;
            if (ti.getGeoTransform() != null) {
                w = iw * ti.getGeoTransform().getScaleX();
            } else {
                w = dataBounds.getRectangle().getWidth();
            }
            double p = w / iw;
            if (pixelSizes.indexOf(p) == -1) {
                pixelSizes.add(p);
            }
        }
    }

    /**
     * Collect suggested pixel sizes from the view layers.
     *
     * @param viewer User viewer
     * @return Sorted array with suggested pixel sizes
     */
    public static double[] getSuggestedPixelSizes(MapViewer viewer) {
        List<Double> tempPixelSizes;
        // Returns null when there is no basemap list, or when no geometry model layer with a
        // matching display CRS contributes. Layers whose resource extension is "omi" are left out.
        if (viewer.getViewLayerList().getBasemapLayers() == null) {
            return null;
        }
        tempPixelSizes = null;
        for (ViewLayer layer : (List<ViewLayer>) (List) viewer.getViewLayerList().getBasemapLayers()) {
            boolean isOrthoMosaic = Strings.equalsIgnoreCase("omi", FileSystem.getExtension(layer.getResourceName()));
            if ((Object) layer instanceof GeometryModelLayer && !isOrthoMosaic) {
                GeometryModelLayer model = (GeometryModelLayer) (Object) layer;
                TiledImageSet textureImage = model.getColorTextureModel().getTextureImage();
                if (Strings.equals(model.getDisplayCRS(), viewer.getViewCRS())) {
                    if (tempPixelSizes == null) {
                        tempPixelSizes = new ArrayList<>();
                    }
                    checkTiledImages(textureImage, model.getDataBounds().getBounds(), tempPixelSizes);
                }
            }
        }
        if (tempPixelSizes == null) {
            return null;
        }
        // Natural ascending order. The snapping code takes index 0 as the smallest size and the
        // last index as the largest.
        tempPixelSizes.sort(null);
        double[] pixelSizes = new double[tempPixelSizes.size()];
        for (int i = 0; i < tempPixelSizes.size(); i++) {
            pixelSizes[i] = tempPixelSizes.get(i);
        }
        return pixelSizes;
    }

    /**
     * Zoom by the given number of wheel steps at the given position.
     *
     * @param viewer        Viewer
     * @param controlDown   State of the control button
     * @param wheelRotation Rotation
     * @param center        Zoom at the center of the view
     * @param x             X pixel position to zoom to.
     * @param y             Y pixel position to zoom to.
     * @param anchor        Anchor point to use to zoom to.
     * @param fov           Field of view at target
     * @param pix           Pixel size at target
     */
    public static void zoomAt(MapViewer viewer, boolean controlDown, int wheelRotation, boolean center, int x, int y, OPoint3D anchor, Double fov, Double pix) {
        // Zero rotation is a no-op.
        if (wheelRotation == 0) {
            return;
        }

        // Each step changes the factor by 0.1. Example: rotation -3 gives 1.3; rotation 2 gives
        // 1.2, inverted to 0.833. Inverse zoom swaps the two.
        double zoomFactor = 1.0 + Math.abs(wheelRotation) / 10.0;
        if (wheelRotation > 0) {
            zoomFactor = 1.0 / zoomFactor;
        }
        ViewProjection displayViewProjection = viewer.getViewComponent().getDisplayViewProjection();
        ViewDefinition displayViewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
        if (viewer.isInverseZoom()) {
            zoomFactor = 1.0 / zoomFactor;
        }

        // Start the transformation
        zoomAtFactor(viewer, displayViewProjection, displayViewDefinition, controlDown, zoomFactor, center, x, y, anchor, fov, pix);
    }

    /**
     * Calculate the increment of the movement. The number returned varies, depending on the type of navigation.
     *
     * @param viewer             Viewer
     * @param viewProjection     Center projection
     * @param viewDefinition     Complete view with all previews
     * @param controlDown        State of the control button
     * @param zoomFactor         Zoom factor.
     * @param centered           Zoom to (center).
     * @param x                  X pixel position to zoom to.
     * @param y                  Y pixel position to zoom to.
     * @param anchor             Anchor, optional
     * @param definedFieldOfView Fix a defined field of view for perspective view projections
     * @param definedPixelSize   Fix a defined pixel size for fixed projections
     */
    public static void zoomAtFactor(MapViewer viewer, ViewProjection viewProjection, ViewDefinition viewDefinition,
                                    boolean controlDown, double zoomFactor, boolean centered,
                                    int x, int y, OPoint3D anchor, Double definedFieldOfView, Double definedPixelSize) {
        // Keep the height of the origin while zooming
        boolean lockZ = viewer.getProperty("LockZ") != null;

        // A free navigation level defined by the source can limit zoom.
        Double zoomMax = (Double) viewer.getProperty("ZoomMax");
        Double zoomMin = (Double) viewer.getProperty("ZoomMin");
        // A maximum of 0 means no upper limit (see the check below). Without a property, the step
        // distance is never below 0.5.
        double maxZoom = zoomMax == null ? 0.0 : zoomMax;
        double minZoom = zoomMin == null ? 0.5 : zoomMin;

        // Keep the same number of steps for the scroll function - how many steps zoomed in or out
        double steps = -(zoomFactor - 1.0) * 10.0;
        Message.print("GestureZoomWheel", "Steps: " + steps);
        if (viewer.isFreeMoving()) {
            // Free moving
            if (viewer.isPerspectiveProjection()) {
                // For most moving 3D types, origin chase point can be used
                OPoint3D current = anchor;
                // Target point precedence: the anchor, then the view centre if centered, otherwise
                // the cursor hit, then the last position, then the centre. With centered and no
                // centre point, nothing moves.
                if (anchor == null) {
                    // Refresh the cursor just before its position is needed
                    viewer.getViewCursor().refresh();
                    if (centered) {
                        current = viewer.getViewCursor().getCenterPositionPoint();
                        if (current == null) {
                            Message.print("GestureZoomWheel", "No 3D view center position found");
                            return;
                        }
                    } else {
                        // Check, if there is a valid position
                        current = viewer.getViewCursor().calculateAPosition(x, y);
                        if (current == null) {
                            // Use the last position
                            current = viewer.getViewCursor().getLastPositionPoint();
                        }
                        if (current == null) {
                            // Last resort, use the center position
                            current = viewer.getViewCursor().getCenterPositionPoint();
                        }
                    }
                }
                double pan, tilt;
                pan = viewer.getViewPan();
                tilt = viewer.getViewTilt();

                OPoint3D targetPoint;
                double distanceToMove;
                if (current != null) {
                    // The absolute zoom level is the default zoom level. It will be scaled by the distance to the
                    // current position and also by the rate defined before

                    current = current.copy(true);
                    // Levelling the target to the origin height turns the zoom into a horizontal
                    // move.
                    if (lockZ || GestureNavigation.isActionWheel(viewer, controlDown, "ActionWheelZoomXY")) {
                        // Keep the height of the origin
                        current.setZ(viewProjection.getOrigin().getZ());
                    }
                    double distanceToCurrentPoint = current.getDistance(viewProjection.getOrigin());
                    // Default zoom level
                    double defaultSpeed = distanceToCurrentPoint / 5.0;
                    // Clamp the default zoom level
                    defaultSpeed = Math.max(defaultSpeed, minZoom);
                    if (maxZoom != 0.0) {
                        defaultSpeed = Math.min(defaultSpeed, maxZoom);
                    }
                    // Movement is [steps] times the default zoom level
                    distanceToMove = 0 + defaultSpeed * steps;

                    OPoint3D viewPos = OPoint3D.create();
                    viewProjection.worldToView(current, viewPos);
                    // For a point with negative view Z, the move along the segment is reversed.
                    if (viewPos.getZ() < 0.0) {
                        distanceToMove = -distanceToMove;
                    }

                    // A segment from the origin to itself has no direction, so the origin is moved
                    // along the view axis instead.
                    if (!viewProjection.getOrigin().isEqual(current)) {
                        OLine3D segment = new OLine3D(viewProjection.getOrigin(), current, false);
                        targetPoint = segment.getPointAtDistance(distanceToMove);

                        if (lockZ && anchor != null) {
                            // Modify the tilt to look at the desired position
                            double oldTilt = viewProjection.getPointTilt(anchor);
                            // With a locked height and an anchor, tilt changes by the change in
                            // vertical angle to the anchor, keeping it in the same screen row.
                            double newTilt = viewProjection.newOrigin(targetPoint).getPointTilt(anchor);
                            tilt += newTilt - oldTilt;
                        }
                    }
                    // the origin and the position is the same - move forward
                    else {
                        // Move the calculated distance
                        targetPoint = viewProjection.moveOriginPoint(distanceToMove, 0, 0);
                    }
                } else {
                    // Just move the view
                    targetPoint = viewProjection.moveOriginPoint(steps * 3, 0, 0);
                }
                try {
                    viewer.setViewPositionAndAngles(null, targetPoint, pan, tilt, viewer.getViewRoll(), viewer.getViewFOV(), true);
                } catch (Exception ex) {
                    Message.printError("GestureZoomWheel", ex, "Error while zooming");
                    return;
                }
            } else if (viewer.isParallelProjection()) {
                // The viewer is free movable, using parallel projection
                ViewRasterParallel rasterParallel = (ViewRasterParallel) viewProjection.getRaster();
                // The current pixel size, the scale.
                double scale = rasterParallel.getPixelSize();
                // The new pixel size for the viewer. The smaller the pixel size the larger the scale, it is zoomed in.
                double newPixelSize = scale * zoomFactor;
                // For a geocentric CRS only the pixel size changes; the position argument stays
                // null.
                OPoint3D newPosition = null;
                // Determine if this is geocentric
                CRS crs;
                boolean isGeoCentric = (crs = CRS.findCRS(viewProjection.getCRS())) != null && crs.isGeoCentric();
                if (!isGeoCentric) {
                    int xHalf = viewProjection.getRaster().getWidth() / 2;
                    int yHalf = viewProjection.getRaster().getHeight() / 2;
                    // Shifts the origin so the world point under the cursor stays under it. Pixel
                    // Y grows downwards, hence the negation. Example: scale 2 to 1.6 with the
                    // cursor 100 px right of centre moves 40 units right.
                    newPosition = new OPoint3D((scale - newPixelSize) * (x - xHalf), -(scale - newPixelSize) * (y - yHalf), 0.0, true);
                    // The new position to move to
                    viewProjection.viewToWorld(newPosition, newPosition);
                }
                try {
                    viewer.setViewPositionAndAngles(null, newPosition, viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewRoll(), newPixelSize, true);
                } catch (Exception ex) {
                    Message.printError("GestureZoomWheel", ex, "Error while zooming");
                    return;
                }
            }
        } else if (viewer.isFreeMoving2D()) {
            // Viewer is a 2d display
            ViewRasterParallel rasterParallel = (ViewRasterParallel) viewProjection.getRaster();
            // The current pixel size
            double pixelSize = rasterParallel.getPixelSize();
            boolean zoomToSuggested, zoomToSuggestedOverzoom;

            // Suggested tiled web scales
            double[] suggestedPixelSizes = getSuggestedPixelSizes(viewer);
            // Snapping applies only when the current size, or with overzoom the new size, lies
            // within the suggested range.
            zoomToSuggested = suggestedPixelSizes != null && pixelSize >= suggestedPixelSizes[0] && pixelSize <= suggestedPixelSizes[suggestedPixelSizes.length - 1];
            zoomToSuggestedOverzoom = suggestedPixelSizes != null && pixelSize * zoomFactor >= suggestedPixelSizes[0] && pixelSize * zoomFactor <= suggestedPixelSizes[suggestedPixelSizes.length - 1];
            if (!viewer.isAllowOverzoom() && zoomToSuggested || viewer.isAllowOverzoom() && zoomToSuggestedOverzoom) {
                Message.print("GestureZoomWheel", "Snapping to one of " + suggestedPixelSizes.length + " suggested pixel pixelsizes.");
                // Snap to the next best available size
                int index = -1;
                double diff = 0.0;
                for (int i = 0; i < suggestedPixelSizes.length; i++) {
                    double pixelSizeI = suggestedPixelSizes[i];
                    double difference = Math.abs(pixelSizeI - pixelSize);
                    // Finds the nearest suggested size, then moves one entry coarser for factors
                    // above 1 and one finer otherwise. The index is clamped to the array. Example:
                    // sizes [0.5, 1, 2, 4], current 1.1, factor 1.2 picks 2, giving a factor of 2
                    // / 1.1 = 1.82.
                    if (index == -1 || difference < diff) {
                        index = i;
                        diff = difference;
                    }
                }
                if (zoomFactor > 1.0) {
                    index++;
                } else {
                    index--;
                }
                if (index < 0) {
                    index = 0;
                }
                if (index > suggestedPixelSizes.length - 1) {
                    index = suggestedPixelSizes.length - 1;
                }

                double newPixelSize = suggestedPixelSizes[index];
                zoomFactor = newPixelSize / pixelSize;
            }

            // The factor scales pixel size, while the transform below scales render units, so it
            // is inverted. Example: 1.82 becomes 0.55.
            zoomFactor = 1.0 / zoomFactor;

            double originX = 0.0;
            double originY = 0.0;

            // Rotation point is the position somewhere between the center and the mouse cursor
            Point2D.Double centerMouse = new Point2D.Double(originX + x, originY + y);
            if (centered) {
                // Use the center of the view
                centerMouse = new Point2D.Double(0.5 * viewDefinition.getViewWidth(), 0.5 * viewDefinition.getViewHeight());
            }
            // The zoom point is converted to system coordinates. Translate, scale and translate
            // back then keeps that point fixed on screen.
            viewDefinition.getWorkSet().getRenderToSystemTransform().transform(centerMouse, centerMouse);

            AffineTransform systemToRenderTransform = viewDefinition.getWorkSet().getSystemToRenderTransform();
            systemToRenderTransform.translate(centerMouse.x, centerMouse.y);
            systemToRenderTransform.scale(zoomFactor, zoomFactor);
            systemToRenderTransform.translate(-centerMouse.x, -centerMouse.y);

            // Take the center position of the projection, convert it to the render coordinate system
            Point2D.Double newCenter = new Point2D.Double(0.5 * viewDefinition.getViewWidth(), 0.5 * viewDefinition.getViewHeight());
            // And convert that point back to the system coordinates
            Transforms.createInverse(systemToRenderTransform).transform(newCenter, newCenter);

            viewer.setScale2D(zoomFactor * viewer.getScale2D());
            viewer.setViewPosition(null, new OPoint3D(newCenter.x, newCenter.y, viewDefinition.getOriginZ(), false), true);
        } else if (viewer.hasFixedPosition()) {
            if (viewer.isPerspectiveProjection()) {
                double pan = viewProjection.getPan();
                double tilt = viewProjection.getTilt();
                double currentFOV = viewProjection.getRaster().getFieldOfViewX();
                // Perform zoom within the given movements
                double newFOV = definedFieldOfView != null ? definedFieldOfView : currentFOV;
                // View fov is in degrees
                newFOV *= zoomFactor;

                // Render even if it did not move for the given viewport
                boolean render = true;
                // The scaled FOV is clamped to the viewer's range. render stays true unless the
                // scaled value lands exactly on a limit.
                if (newFOV >= viewer.getViewMaxFOV()) {
                    // Zoom on max - if the desired fov is above the maximum
                    if (newFOV != viewer.getViewMaxFOV()) {
                        newFOV = viewer.getViewMaxFOV();
                    } else {
                        // omit requesting another frame when limit reached.
                        render = false;
                    }
                }
                if (newFOV <= viewer.getViewMinFOV()) {
                    // Zoom on min - if the desired fov is below the minimum
                    if (newFOV != viewer.getViewMinFOV()) {
                        newFOV = viewer.getViewMinFOV();
                    } else {
                        // omit requesting another frame when limit reached.
                        render = false;
                    }
                }

                // Only perform operation if there at least a step to change
                if (render) {
                    if (!centered) {
                        double destinationPan = viewProjection.getPanAt(x, y);
                        double destinationTilt = viewProjection.getTiltAt(x, y);
                        ViewRaster raster = viewProjection.getRaster();
                        int w = raster.getWidth();
                        int h = raster.getHeight();
                        // Builds the raster for the new FOV at unit distance, centred, to compare
                        // the angles under the cursor before and after.
                        double pixelSize = ViewRasterPerspective.getPixelSizeForFOV(w, newFOV, 1.0);
                        ViewRasterPerspective viewRaster = new ViewRasterPerspective(1.0, w, h, 0.5 * w, 0.5 * h, pixelSize);
                        // Destination projection
                        ViewProjection viewProjection2 = new ViewProjection(viewProjection.getOrigin(), viewProjection.getCRS(), viewProjection.getPan(), viewProjection.getTilt(),
                                viewProjection.getRoll(), viewRaster);
                        // Delta depends on the field of view, the smaller the more movement between the clicked position and the finally selected position

                        destinationPan = viewProjection2.getPanAt(x, y) - destinationPan;
                        destinationTilt = viewProjection2.getTiltAt(x, y) - destinationTilt;
                        pan -= destinationPan;
                        tilt -= destinationTilt;
                        viewer.setViewAngles(pan, tilt, viewer.getViewRoll(), newFOV, true);
                    } else {
                        viewer.setViewAngles(pan, tilt, viewProjection.getRoll(), newFOV, true);
                    }
                }
            } else {
                // Parallel projection
                // The center stays the same
                viewer.moveViewAngles(0, 0, zoomFactor);
            }
        } else if (viewer.hasFixedProjection()) {
            // Once the FOV exceeds the viewer maximum, factors above 1 are ignored. Factors at or
            // below 1 still apply.
            if (viewProjection.getRaster().getFieldOfViewX() > viewer.getViewMaxFOV() && zoomFactor > 1.0) {
                // It is ok to zoom out, but no zoom in
                return;
            }

            ViewRasterPerspective viewRasterPerspective = (ViewRasterPerspective) viewProjection.getRaster();
            // Current pixel size
            double oldScale = viewRasterPerspective.getPixelSize();
            if (definedPixelSize != null) {
                // A defined pixel size replaces the current one as the base for scaling.
                oldScale = definedPixelSize;
            }
            double newScale = oldScale * zoomFactor;

            double originX = 0;
            double originY = 0;
            if (!centered) {
                // Go to center point and zoom again to mouse position
                originX = x - viewRasterPerspective.getWidth() / 2;
                originY = y - viewRasterPerspective.getHeight() / 2;
                double originPanDiffX = originX;
                double originPanDiffY = originY;
                // Cursor offset from the raster centre, times (factor - 1). Example: 100 px at
                // factor 1.2 gives 20 px.
                originX = originX * zoomFactor - originPanDiffX;
                originY = originY * zoomFactor - originPanDiffY;
            }

            // This is the position of the current viewport on the surface - ignoring the raster.
            double originPixelX = -viewRasterPerspective.getOriginX() + viewRasterPerspective.getWidth() / 2;
            double originPixelY = -viewRasterPerspective.getOriginY() + viewRasterPerspective.getHeight() / 2;
            Point origin = new Point((int) originPixelX, (int) originPixelY);
            // The same position has to come out after normalizing it with the new scale
            double xUnscale = (origin.x - originX) * oldScale;
            double yUnscale = (origin.y - originY) * oldScale;

            // New target position
            origin = new Point(0, 0);
            origin.x = (int) (xUnscale / newScale);
            origin.y = (int) (yUnscale / newScale);
            // This branch posts the position event and renders itself; the other branches do
            // neither here.
            viewer.setFixedProjection(newScale, origin);
            // Post an event
            viewer.fireViewPositionUpdateEvent();
            viewer.getViewComponent().render(true);
        }

    }

}

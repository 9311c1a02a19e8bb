package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.tool.Strings;
import com.torvibex.tool.mouse.MouseMove;
import com.torvibex.tool.mouse.touch.FTouchList;
import com.torvibex.tool.setting.Settings;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Mouse move update function. Updates the properties of the current mouse
 * position.
 */
public class NearbyStreetlevelMouseMove extends MouseMove {
    private MobileResourceView view;
    private NearbyStreetlevelPhotoLayer layer;

    /**
     * Constructor.
     */
    public NearbyStreetlevelMouseMove(NearbyStreetlevelPhotoLayer layer,
                                      MobileResourceView view) {
        this.layer = layer;
        this.view = view;
    }

    @Override
    public String getName() {
        return "NearbyStreetlevelMouseMove";
    }

    @Override
    public boolean isActive() {
        // Outside streetlevel photo modes this handler is inactive, so the hover focus is not
        // updated.
        String renderMode = view.getViewer().getRenderMode();
        return RenderModes.isStreetlevelPhotoMode(renderMode);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        update();
    }

    public void update() {
        /* Get the render view projection. */
        ViewProjection renderProjection = view
                .getViewer()
                .getRenderViewProjection(
                        view.getViewer()
                                .getViewComponent()
                                .getComponent().getWidth(),
                        view.getViewer()
                                .getViewComponent()
                                .getComponent().getHeight());

        /* Find a hit point on the sphere (relative position). */
        Point point = view.getViewer().getMouseController().getLastKnownPosition();
        // Without a mouse position, the first touch point is used. If there is neither, point
        // stays null, both finders return null, and a non-planar focus is cleared.
        if (point == null) {
            /* Check for multi touch point. */
            FTouchList touchList = view.getViewer()
                    .getViewComponent()
                    .getTouchController()
                    .getTouchList();
            if (touchList.size() > 0)
                point = touchList.get(0).getPosition();
        }

        /* Find the photo object near the specified point. */
        PhotoObject photo = null;
        // Only the value "3dray" selects the ray method. A missing setting or any other value uses
        // screen distance.
        String closestType = Settings.get("closest_photo_method", null);
        if (closestType != null && Strings.equals(closestType, "3dray")) {
            /* Find the photo on 3D ray intersect method. */
            photo = findPhotoInRay(renderProjection, point);
        } else {
            /* Find the closest photo near mouse position. */
            photo = findPhotoNearPoint(renderProjection, point);
        }

        /* Set the photo that is currently hovered with the mouse. */
        PhotoObject focusPhoto = view.getResource().getFocusPhoto();
        // A planar focus photo is kept. Any other focus is replaced on every move, including with
        // null when no photo is near.
        if (focusPhoto == null) {
            /* No photo focused, set the hover photo. */
            view.getResource().setFocusPhoto(photo);
        } else if (focusPhoto.isPlanarPhoto()) {
            /* Do not change planar photo on mouse move. */
        } else {
            /* There is another photo set, set the new photo, maybe null reset. */
            view.getResource().setFocusPhoto(photo);
        }
    }

    /**
     * Find the photo object closest to the view ray through the given point.
     */
    private PhotoObject findPhotoInRay(ViewProjection renderProjection,
                                       Point point) {
        if (point == null) {
            /* No photo hovered with the mouse. */
            return null;
        }

        /* The view ray through the given point. */
        double x = point.getX();
        double y = point.getY();
        OLine3D ray = renderProjection.getRay(renderProjection.getPanAt(x, y),
                renderProjection.getTiltAt(x, y), 1.0);

        PhotoObject photoHovered = null;
        double photoDistance = 0.0;
        // This point is reused for every photo to avoid allocating one per iteration.
        OPoint3D photoAt3D = new OPoint3D(0.0, 0.0, 0.0, true);

        /* The up offset. */
        double upOffset = view.getResource().getMobileProject().getCameraHeight();

        /* Go through all rendered photos and find the one nearest to the ray. */
        for (PhotoObject photo : layer.getRenderedLocations(renderProjection)) {
            CRSCoordinate mapPos = photo.position.transformTo(renderProjection.getCRS());
            photoAt3D.setCoordinate(mapPos.getCoordinate());
            // The camera height is subtracted here just as in projectPhotoToPixel, so both methods
            // measure to the same point.
            photoAt3D.setZ(mapPos.getCoordinate().getZ() - upOffset);
            double rayDistance = ray.getDistance(photoAt3D);
            // Only a strictly smaller distance replaces the current pick, so on ties the first
            // photo wins. There is no distance limit, so any rendered photo can be picked.
            if (photoHovered != null && !(rayDistance < photoDistance)) {
                continue;
            }
            photoHovered = photo;
            photoDistance = rayDistance;
        }

        return photoHovered;
    }

    /**
     * Find the photo object near the given point.
     */
    private PhotoObject findPhotoNearPoint(ViewProjection renderProjection,
                                           Point point) {
        if (point == null) {
            /* No subhit point to check. */
            /* No photo hovered with the mouse. */
            return null;
        }

        /* The given subhit point. */
        Coord2dDouble subhitPoint = new Coord2dDouble(point.getX(), point.getY());

        /* Find hovered photo object. */
        PhotoObject photoHovered = null;
        double photoDistance = 0.0;
        Coord2dDouble projPoint = new Coord2dDouble(0.0, 0.0);

        /* Go through all photos rendered in the map and see which is the
         * nearest click. */
        for (PhotoObject photo : layer.getRenderedLocations(renderProjection)) {

            /* Project the photo position into the window. */
            boolean success = projectPhotoToPixel(
                    view.getResource().getMobileProject(),
                    renderProjection, photo, projPoint);
            if (success == false) {
                /* Photo out of view. */
                continue;
            }

            /* Get the maximum search distance for click. */
            double hitDistance = CoordinateUtils.distance2D(subhitPoint, projPoint);
            // Photos projected more than 200 pixels from the point are ignored, so it is possible
            // that no photo is hovered.
            if (hitDistance > 200) {
                /* No photo near. */
                continue;
            }

            /* Remember the photo with the least distance. */
            if (photoHovered == null) {
                /* Remember first found photo object. */
                photoHovered = photo;
                photoDistance = hitDistance;
            } else if (hitDistance < photoDistance) {
                /* Found a nearer photo. */
                photoHovered = photo;
                photoDistance = hitDistance;
            }
        }

        return photoHovered;
    }

    /**
     * Project the photo position into the given view projection.
     */
    private static boolean projectPhotoToPixel(MobileProject project,
                                               ViewProjection renderProjection,
                                               PhotoObject photo,
                                               Coord2dDouble screenPoint) {
        /* The up offset. */
        double upOffset = project.getCameraHeight();

        OPoint3D sphericalPhotoAt3D = OPoint3D.create();
        OPoint3D pixelPhotoAt3D = OPoint3D.create();
        CRSCoordinate photoAt = photo.position;

        /* Project the photo position into the 3D render space. */
        CRSCoordinate mapPos = photoAt.transformTo(renderProjection.getCRS());
        sphericalPhotoAt3D.setCoordinate(mapPos.getCoordinate());
        // The photo is lowered by the camera height before projecting, the same offset used by
        // findPhotoInRay.
        sphericalPhotoAt3D.setZ(sphericalPhotoAt3D.getZ() - upOffset);

        /* Projected photo position in screen. */
        if (renderProjection.worldToPixel(sphericalPhotoAt3D, pixelPhotoAt3D) == false) {
            /* The point is not in view. */
            return false;
        }
        pixelPhotoAt3D.copyToCoordinate(screenPoint);

        return true;
    }
}

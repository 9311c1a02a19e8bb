package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The transforms of a 2D view between system (world) coordinates and render coordinates (pixels),
 * computed from its origin, scale, orientation, resolution and alignment.
 * <br>A system point at the origin lands on pixel (alignmentX * width, alignmentY * height); one
 * system unit is scale * resolution pixels; the orientation (radians) is the heading shown up.
 */
public final class ViewWorkSet {

    private final ViewDefinition view;
    private final AffineTransform systemToRender;
    private final AffineTransform renderToSystem;
    private final double systemToRenderScale;
    private SpatialBounds spatialBounds;

    /**
     * Computes the work set of a view.
     * @param view A view with a system area.
     */
    public ViewWorkSet(ViewDefinition view) {
        this.view = view;
        double s = view.getScale() * view.getRenderResolution();
        if (!(s > 0.0) || Double.isInfinite(s)) {
            throw new RuntimeException("ViewWorkSet : The view has no valid system area (scale " + view.getScale()
                + ", resolution " + view.getRenderResolution() + ")");
        }
        systemToRenderScale = s;
        double c = Math.cos(view.getOrientation()), n = Math.sin(view.getOrientation());
        double ox = view.getOriginX(), oy = view.getOriginY();
        double ax = view.getAlignmentX() * view.getViewWidth(), ay = view.getAlignmentY() * view.getViewHeight();
        systemToRender = new AffineTransform(s * c, -s * n, -s * n, -s * c,
            ax - s * (ox * c - oy * n), ay + s * (ox * n + oy * c));
        try {
            renderToSystem = systemToRender.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new RuntimeException("ViewWorkSet : Cannot invert the view transform", e);
        }
    }

    /** @return A new transform from system coordinates to render coordinates. */
    public AffineTransform getSystemToRenderTransform() {
        return new AffineTransform(systemToRender);
    }

    /** @return A new transform from render coordinates to system coordinates. */
    public AffineTransform getRenderToSystemTransform() {
        return new AffineTransform(renderToSystem);
    }

    /** @return A new transform from system coordinates to device coordinates. */
    public AffineTransform getSystemToDeviceTransform() {
        AffineTransform t = view.getDeviceTransform2();
        t = new AffineTransform(t);
        t.concatenate(systemToRender);
        return t;
    }

    /** @return The number of pixels per system unit. */
    public double getSystemToRenderScale() {
        return systemToRenderScale;
    }

    /** @return The number of system units per pixel. */
    public double getRenderToSystemScale() {
        return 1.0 / systemToRenderScale;
    }

    /** @return The system bounds of the raster, computed once; do not change them. */
    public synchronized SpatialBounds peekSpatialBounds() {
        if (spatialBounds == null) {
            SpatialBounds bounds = new SpatialBounds();
            int w = view.getViewWidth(), h = view.getViewHeight();
            Point2D.Double p = new Point2D.Double();
            double[][] corners = { { 0, 0 }, { w, 0 }, { 0, h }, { w, h } };
            for (int i = 0; i < corners.length; i++) {
                p.setLocation(corners[i][0], corners[i][1]);
                renderToSystem.transform(p, p);
                bounds.addXY(p.x, p.y);
            }
            spatialBounds = bounds;
        }
        return spatialBounds;
    }

    /** @return A copy of the system bounds of the raster. */
    public SpatialBounds getSpatialBounds() {
        return peekSpatialBounds().copy();
    }

    /** @return The smallest system X of the raster. */
    public double getMinSystemBoundX() {
        return peekSpatialBounds().getMinX();
    }

    /** @return The smallest system Y of the raster. */
    public double getMinSystemBoundY() {
        return peekSpatialBounds().getMinY();
    }

    /** @return The largest system X of the raster. */
    public double getMaxSystemBoundX() {
        return peekSpatialBounds().getMaxX();
    }

    /** @return The largest system Y of the raster. */
    public double getMaxSystemBoundY() {
        return peekSpatialBounds().getMaxY();
    }

    // ***************************************************************************
    // 2D compatibility of views

    /** Angle tolerance, in degrees, for a projection to look straight down. */
    private static final double DOWN_TOLERANCE = 1.0e-6;

    /**
     * Checks whether a view can be shown as a 2D view: it is 2D, or its projection is parallel
     * and looks straight down.
     * @param view The view.
     * @return True if compatible.
     */
    public static boolean isCompatible2D(ViewDefinition view) {
        if (view.is2D()) {
            return true;
        }
        ViewProjection projection = view.getProjection();
        return projection.getRaster() instanceof ViewRasterParallel
            && Math.abs(projection.getTilt() + 90.0) < DOWN_TOLERANCE;
    }

    /**
     * Returns the 2D form of a view: the view itself if it is 2D, else a new 2D view with the
     * same raster, CRS and system area as its projection.
     * @param view A 2D compatible view.
     * @return The 2D view.
     */
    public static ViewDefinition createView2D(ViewDefinition view) {
        if (view.is2D()) {
            return view;
        }
        if (!isCompatible2D(view)) {
            throw new RuntimeException("ViewWorkSet : View cannot be converted to 2D: " + view);
        }
        ViewProjection projection = view.getProjection();
        ViewRasterParallel raster = (ViewRasterParallel) projection.getRaster();
        ViewDefinition view2d = new ViewDefinition(raster.getWidth(), raster.getHeight(), view.getSystemUnit(), view.getRenderResolution());
        view2d.setCRS(projection.getCRS());
        view2d.setAlignmentX(raster.getOriginX() / raster.getWidth());
        view2d.setAlignmentY(raster.getOriginY() / raster.getHeight());
        OPoint3D origin = projection.getOrigin();
        // A 2D view is projected from 1000 units above its origin (see ViewDefinition)
        view2d.setOrigin3D(origin.getX(), origin.getY(), origin.getZ() - 1000.0);
        view2d.setPointSystemArea(origin.getX(), origin.getY(), 1.0 / (raster.getPixelSize() * view.getRenderResolution()),
            Math.toRadians(projection.getPan() - projection.getRoll()));
        return view2d;
    }
}

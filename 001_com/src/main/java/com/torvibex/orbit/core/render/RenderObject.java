package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * An object being rendered, with what styles need to draw it: the render manager, dataset and
 * model, the Z model, and its geometry in view coordinates (system coordinates of a 2D view,
 * pixels of a 3D view), optionally clipped to the view.
 * <br>The original object is the one attributes are read from; the object is the one drawn.
 */
public final class RenderObject {

    private final RenderManager renderManager;
    private final DataSet dataSet;
    private final ModelDefinition model;
    private final ZModel zModel;
    private SpatialInformationObject object;
    private SpatialInformationObject originalObject;
    private boolean addedToSelection;
    private RenderBounds renderBounds;
    private SpatialObject viewObject;
    private SpatialObject clippedViewObject;

    private RenderObject(RenderManager renderManager, DataSet dataSet, ModelDefinition model, SpatialInformationObject object, ZModel zModel) {
        this.renderManager = renderManager;
        this.dataSet = dataSet;
        this.model = model;
        this.object = object;
        this.originalObject = object;
        this.zModel = zModel;
    }

    /**
     * Creates a render object.
     * @param renderManager The render manager.
     * @param dataSet The dataset of the object.
     * @param model The model of the object.
     * @param object The object (may be null, to be set later).
     * @param zModel The Z model of the object (may be null).
     * @return The render object.
     */
    public static RenderObject create(RenderManager renderManager, DataSet dataSet, ModelDefinition model,
        SpatialInformationObject object, ZModel zModel) {
        return new RenderObject(renderManager, dataSet, model, object, zModel);
    }

    /** @return The render manager. */
    public RenderManager getRenderManager() {
        return renderManager;
    }

    /** @return The dataset. */
    public DataSet getDataSet() {
        return dataSet;
    }

    /** @return The model definition. */
    public ModelDefinition getModel() {
        return model;
    }

    /** @return The Z model (may be null). */
    public ZModel getZModel() {
        return zModel;
    }

    /** @return The object drawn. */
    public SpatialInformationObject getObject() {
        return object;
    }

    /** @param object The object drawn. */
    public void setObject(SpatialInformationObject object) {
        this.object = object;
        viewObject = null;
        clippedViewObject = null;
        renderBounds = null;
    }

    /** @return The object attributes are read from. */
    public SpatialInformationObject getOriginalObject() {
        return originalObject;
    }

    /** @param originalObject The object attributes are read from. */
    public void setOriginalObject(SpatialInformationObject originalObject) {
        this.originalObject = originalObject;
    }

    /** @return True if the object was added to the selection while rendering. */
    public boolean isAddedToSelection() {
        return addedToSelection;
    }

    /** @param addedToSelection True if the object was added to the selection while rendering. */
    public void setAddedToSelection(boolean addedToSelection) {
        this.addedToSelection = addedToSelection;
    }

    /** @return The render bounds computed for the object, or null. */
    public RenderBounds getRenderBounds() {
        return renderBounds;
    }

    /** @param renderBounds The render bounds of the object. */
    public void setRenderBounds(RenderBounds renderBounds) {
        this.renderBounds = renderBounds;
    }

    // ***************************************************************************
    // Geometry in view coordinates

    /**
     * Returns the geometry of the object in view coordinates.
     * @param renderer The renderer (reads the clip modifier).
     * @param clipModifier The modifier telling whether to clip to the view (may be null).
     * @param clipDescription The description of that parameter (its default applies without modifier).
     * @return The geometry, or null if it cannot be shown.
     * @throws Exception on error.
     */
    public SpatialObject getSpatialObject(Renderer renderer, Modifier clipModifier, ParameterDescription clipDescription) throws Exception {
        if (viewObject == null) {
            SpatialObject so = object.getSpatialObject();
            if (so == null) {
                return null;
            }
            so = so.copy();
            CoordinateTransform ct = renderManager.getCurrentCoordinateTransform();
            if (ct != null) {
                so.transform(ct, false);
            }
            ViewDefinition view = renderManager.getViewDefinition();
            if (view.is3D()) {
                so = ObjectProjection.projectSpatialObject(so, zModel, view.getProjection());
            }
            viewObject = so;
        }
        if (viewObject == null || !isClipped(renderer, clipModifier, clipDescription)) {
            return viewObject;
        }
        if (clippedViewObject == null) {
            clippedViewObject = clip(viewObject, getViewRectangle());
        }
        return clippedViewObject;
    }

    /**
     * Returns the centroid of the object in view coordinates.
     * @param renderer The renderer (reads the clip modifier).
     * @param clipBounds Bounds to clip to instead of the view (may be null).
     * @param defaultCentroid Returned when the object has no visible geometry (may be null).
     * @param clipModifier The modifier telling whether to clip to the view (may be null).
     * @param clipDescription The description of that parameter.
     * @return The centroid, or the default.
     * @throws Exception on error.
     */
    public Coordinate getCentroid(Renderer renderer, SpatialBounds clipBounds, Coordinate defaultCentroid,
        Modifier clipModifier, ParameterDescription clipDescription) throws Exception {
        SpatialObject so;
        if (clipBounds != null) {
            so = getSpatialObject(renderer, null, null);
            if (so != null) {
                so = clip(so, new Rectangle2D.Double(clipBounds.getMinX(), clipBounds.getMinY(), clipBounds.getSizeX(), clipBounds.getSizeY()));
            }
        } else {
            so = getSpatialObject(renderer, clipModifier, clipDescription);
        }
        if (so == null) {
            return defaultCentroid;
        }
        Coordinate c = so.getCentroid();
        return c == null ? defaultCentroid : c;
    }

    private boolean isClipped(Renderer renderer, Modifier clipModifier, ParameterDescription clipDescription) throws Exception {
        if (clipModifier != null) {
            return clipModifier.getRenderIntValue(this, renderer) != 0;
        }
        return clipDescription != null && clipDescription.getDefaultInt() != 0;
    }

    /** @return The rectangle of the view in view coordinates. */
    private Rectangle2D getViewRectangle() {
        ViewDefinition view = renderManager.getViewDefinition();
        if (view.is3D() || !view.hasSystemArea()) {
            return new Rectangle2D.Double(0, 0, view.getViewWidth(), view.getViewHeight());
        }
        SpatialBounds b = view.getWorkSet().peekSpatialBounds();
        return new Rectangle2D.Double(b.getMinX(), b.getMinY(), b.getSizeX(), b.getSizeY());
    }

    /** Clips lines and areas to a rectangle; other geometry is kept as it is. */
    private static SpatialObject clip(SpatialObject so, Rectangle2D rectangle) {
        SPath path = so.getPath();
        if (path == null) {
            return so;
        }
        if (so instanceof SpatialArea) {
            Path2D.Double outline = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            for (int p = 0; p < path.getPartCount(); p++) {
                SPart part = path.getPart(p);
                for (int i = 0; i < part.getCoordinateCount(); i++) {
                    Coordinate c = part.getCoordinate(i);
                    if (i == 0) {
                        outline.moveTo(c.getX(), c.getY());
                    } else {
                        outline.lineTo(c.getX(), c.getY());
                    }
                }
                outline.closePath();
            }
            Area area = new Area(outline);
            area.intersect(new Area(rectangle));
            SPath clipped = toPath(area);
            return clipped == null ? null : new SpatialArea(clipped);
        }
        if (so instanceof SpatialLine) {
            ArrayList<SPart> parts = new ArrayList<SPart>();
            for (int p = 0; p < path.getPartCount(); p++) {
                SPart part = path.getPart(p);
                ArrayList<Coord2dDouble> current = new ArrayList<Coord2dDouble>();
                for (int i = 1; i < part.getCoordinateCount(); i++) {
                    Coordinate a = part.getCoordinate(i - 1), b = part.getCoordinate(i);
                    double[] s = clipSegment(a.getX(), a.getY(), b.getX(), b.getY(), rectangle);
                    if (s == null) {
                        flush(current, parts);
                        continue;
                    }
                    Coord2dDouble start = new Coord2dDouble(s[0], s[1]);
                    if (current.isEmpty() || !current.get(current.size() - 1).isEqual2D(start)) {
                        flush(current, parts);
                        current.add(start);
                    }
                    current.add(new Coord2dDouble(s[2], s[3]));
                }
                flush(current, parts);
            }
            return parts.isEmpty() ? null : new SpatialLine(SPath.fromParts(parts.toArray(new SPart[0])));
        }
        return so;
    }

    private static void flush(ArrayList<Coord2dDouble> current, ArrayList<SPart> parts) {
        if (current.size() >= 2) {
            parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), false));
        }
        current.clear();
    }

    /** Clips a segment to a rectangle (Liang-Barsky). @return x0, y0, x1, y1, or null. */
    private static double[] clipSegment(double x0, double y0, double x1, double y1, Rectangle2D r) {
        double t0 = 0.0, t1 = 1.0, dx = x1 - x0, dy = y1 - y0;
        double[] p = { -dx, dx, -dy, dy };
        double[] q = { x0 - r.getMinX(), r.getMaxX() - x0, y0 - r.getMinY(), r.getMaxY() - y0 };
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return null;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0.0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        if (t0 > t1) {
            return null;
        }
        return new double[] { x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy };
    }

    /** Converts the outline of an area to a path of closed parts. */
    private static SPath toPath(Area area) {
        ArrayList<SPart> parts = new ArrayList<SPart>();
        ArrayList<Coord2dDouble> current = new ArrayList<Coord2dDouble>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null, 0.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                if (current.size() >= 3) {
                    parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), true));
                }
                current.clear();
                current.add(new Coord2dDouble(c[0], c[1]));
            } else if (type == PathIterator.SEG_LINETO) {
                current.add(new Coord2dDouble(c[0], c[1]));
            } else if (type == PathIterator.SEG_CLOSE) {
                if (current.size() >= 3) {
                    parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), true));
                }
                current.clear();
            }
        }
        if (current.size() >= 3) {
            parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), true));
        }
        return parts.isEmpty() ? null : SPath.fromParts(parts.toArray(new SPart[0]));
    }
}

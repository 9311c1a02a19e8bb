package com.torvibex.orbitx.interactive.support.snap;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.uif.viewport.SnapManager;

/**
 * Offers the construction points and construction lines to snap to: the nearest point, or the
 * foot of the coordinate on the nearest line (a construction line runs across the whole view,
 * so its foot must lie in the view).
 */
public final class SnapToConstructions implements SnapManager.Provider {

    /**
     * Gives the state of the constructions.
     */
    public interface Context {
        /** Return true when the constructions are shown (only shown constructions are snapped to). */
        boolean isVisible(SnapToConstructions constructions);

        /** Get the viewport the constructions are shown in. */
        I_Viewport getViewport();
    }

    private final SnapManager snapManager;
    private final ConstructionDataSet dataSet;
    private final Context context;
    private boolean snapToPoints = true;
    private boolean snapToLines = true;

    /**
     * @param snapManager the snap manager the constructions are used with
     * @param dataSet the constructions
     * @param context state of the constructions
     */
    public SnapToConstructions(SnapManager snapManager, ConstructionDataSet dataSet, Context context) {
        this.snapManager = snapManager;
        this.dataSet = dataSet;
        this.context = context;
    }

    /**
     * Choose what is snapped to.
     * @param snapToPoints snap to construction points
     * @param snapToLines snap to construction lines
     */
    public void setSnapPrefs(boolean snapToPoints, boolean snapToLines) {
        this.snapToPoints = snapToPoints;
        this.snapToLines = snapToLines;
    }

    @Override
    public Coordinate findSnapCoordinate(SnapManager manager, Coordinate coordinate, double maximumDistance) {
        if (manager != snapManager || coordinate == null || !context.isVisible(this)) {
            return null;
        }
        Coordinate nearest = null;
        double best = maximumDistance;
        if (snapToPoints) {
            for (int i = 0; i < dataSet.getSizePoints(); i++) {
                Coordinate point = dataSet.getPoint(i).getSpatialObject().listCoordinates()[0];
                double distance = Math.hypot(point.getX() - coordinate.getX(), point.getY() - coordinate.getY());
                if (distance <= best) {
                    best = distance;
                    nearest = point;
                }
            }
        }
        /* Points win over lines: a line is only used when no point is near. */
        if (snapToLines && nearest == null) {
            SpatialBounds viewBounds = getViewBounds();
            for (int i = 0; i < dataSet.getSizeLines(); i++) {
                Coordinate foot = getFoot(dataSet.getLine(i), coordinate);
                if (foot == null || (viewBounds != null && !viewBounds.containsXY(foot.getX(), foot.getY()))) {
                    continue;
                }
                double distance = Math.hypot(foot.getX() - coordinate.getX(), foot.getY() - coordinate.getY());
                if (distance <= best) {
                    best = distance;
                    nearest = foot;
                }
            }
        }
        return nearest;
    }

    /** Get the system area of the view (null when there is no view). */
    private SpatialBounds getViewBounds() {
        I_Viewport viewport = context.getViewport();
        if (viewport == null) {
            return null;
        }
        ViewDefinition view = viewport.getViewDefinition();
        return (view == null || !view.hasSystemArea()) ? null : view.getWorkSet().getSpatialBounds();
    }

    /** Get the foot of a coordinate on the infinite line through the two points of a line. */
    private static Coordinate getFoot(SpatialInformationObject line, Coordinate coordinate) {
        Coordinate[] points = line.getSpatialObject().listCoordinates();
        if (points.length < 2) {
            return null;
        }
        double dx = points[1].getX() - points[0].getX();
        double dy = points[1].getY() - points[0].getY();
        double length2 = dx * dx + dy * dy;
        if (length2 == 0) {
            return null;
        }
        double t = ((coordinate.getX() - points[0].getX()) * dx + (coordinate.getY() - points[0].getY()) * dy) / length2;
        return new Coord2dDouble(points[0].getX() + t * dx, points[0].getY() + t * dy);
    }
}

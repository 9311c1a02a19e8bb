package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the selected objects along a line the user clicks (two points): lines are cut where they
 * cross it, areas along the whole line through the two points. The first piece stays the object;
 * the others become new objects with its attributes.
 */
public final class CutFunction extends InteractiveEditFunction {

    private Point2D.Double first;

    /**
     * @param context the context of the function
     */
    public CutFunction(EditFunctionContext context) {
        super(context, "Cut", "cut", "Cut", "Cut the selected objects along a line of two clicked points", false, null);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        if (first == null) {
            first = point;
            return;
        }
        Point2D.Double a = first;
        first = null;
        if (!a.equals(point)) {
            cutSelection("Cut", true, (geometry, parts) -> cut(geometry, parts, a, point));
        }
    }

    /** @return the pieces of a geometry cut by the line from a to b */
    static List<List<Part>> cut(SpatialObject geometry, List<Part> parts, Point2D a, Point2D b) {
        List<List<Part>> pieces = new ArrayList<List<Part>>();
        if (geometry instanceof SpatialPoint || parts.isEmpty()) {
            return pieces;
        }
        if (geometry instanceof SpatialArea) {
            Area area = EditGeometry.toArea(parts);
            Coordinate like = parts.get(0).coordinates.get(0);
            double size = 2 * (area.getBounds2D().getWidth() + area.getBounds2D().getHeight() + a.distance(b))
                    + Math.abs(a.getX()) + Math.abs(a.getY());
            for (boolean left : new boolean[] {true, false}) {
                Area side = new Area(area);
                side.intersect(EditGeometry.halfPlane(a.getX(), a.getY(), b.getX(), b.getY(), left, size));
                pieces.addAll(EditGeometry.groupRings(EditGeometry.fromArea(side, like)));
            }
            return pieces;
        }
        for (Part part : parts) {
            for (Part piece : cutLine(part, a, b)) {
                List<Part> single = new ArrayList<Part>();
                single.add(piece);
                pieces.add(single);
            }
        }
        return pieces;
    }

    /** @return the pieces of a line part cut where it crosses the segment from a to b */
    static List<Part> cutLine(Part part, Point2D a, Point2D b) {
        List<Part> pieces = new ArrayList<Part>();
        Part current = new Part(false);
        current.coordinates.add(part.coordinates.get(0));
        for (int i = 0; i < part.getSegmentCount(); i++) {
            Coordinate p = part.segmentStart(i), q = part.segmentEnd(i);
            double[] t = cross(p.getX(), p.getY(), q.getX(), q.getY(), a, b);
            if (t != null && t[0] > 0 && t[0] < 1) {
                Coordinate at = EditGeometry.interpolate(p, q, t[0]);
                current.coordinates.add(at);
                pieces.add(current);
                current = new Part(false);
                current.coordinates.add(at);
            }
            current.coordinates.add(q);
        }
        pieces.add(current);
        return pieces;
    }

    /** @return {t on p-q, u on a-b} where the segments cross, or null */
    private static double[] cross(double px, double py, double qx, double qy, Point2D a, Point2D b) {
        double dx = qx - px, dy = qy - py, ex = b.getX() - a.getX(), ey = b.getY() - a.getY();
        double den = dx * ey - dy * ex;
        if (den == 0) {
            return null;
        }
        double t = ((a.getX() - px) * ey - (a.getY() - py) * ex) / den;
        double u = ((a.getX() - px) * dy - (a.getY() - py) * dx) / den;
        return u >= 0 && u <= 1 ? new double[] {t, u} : null;
    }

    @Override
    protected void reset() {
        super.reset();
        first = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (first != null && mouse != null) {
            g.draw(new Line2D.Double(toRender.transform(first, null), toRender.transform(mouse, null)));
        }
    }
}

package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes new lines parallel to a segment of a selected object: the first click picks the segment,
 * the second one gives a point the parallel passes through (mode 0) or the side where it lies
 * at the point distance (mode 1). More parallels follow at multiples of the distance, and
 * mirrored ones on the other side when asked.
 */
public final class ParallelSegmentFunction extends SegmentFunction {

    private final int mode;
    private final int count;
    private final boolean bothSides;
    private Hit segment;

    /**
     * @param context   the context of the function
     * @param mode      0 through a clicked point, 1 at the point distance
     * @param count     the number of parallels on a side
     * @param bothSides true to make them on both sides
     */
    public ParallelSegmentFunction(EditFunctionContext context, int mode, int count, boolean bothSides) {
        super(context, mode == 0 ? "ParallelSegmentPoint" : "ParallelSegmentDistance",
                mode == 0 ? "segment.parallel.point" : "segment.parallel.distance",
                mode == 0 ? "Parallel segment through point" : "Parallel segment at distance",
                mode == 0 ? "Make a line parallel to a segment through a point"
                        : "Make a line parallel to a segment at the point distance");
        this.mode = mode;
        this.count = count;
        this.bothSides = bothSides;
    }

    /** @return the parallels of the picked segment for a position */
    private List<Part> parallels(Point2D.Double point) {
        Part line = segmentOf(segment);
        Coordinate a = line.coordinates.get(0), b = line.coordinates.get(1);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        double cross = (dx * (point.y - a.getY()) - dy * (point.x - a.getX())) / length;
        double distance = mode == 0 ? cross : Math.signum(cross == 0 ? 1 : cross) * context.getDistancePoint();
        return EditGeometry.parallels(line, distance, count, bothSides);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        if (segment == null) {
            segment = findSegment(point);
            return;
        }
        Hit picked = segment;
        List<Part> lines = parallels(point);
        segment = null;
        addLines(getStartAction().getLabel(), picked.wrapper, lines);
    }

    @Override
    protected void reset() {
        super.reset();
        segment = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (segment == null) {
            Hit hit = mouse == null ? null : findSegment(mouse);
            if (hit != null) {
                drawSegment(g, toRender, hit);
            }
            return;
        }
        drawSegment(g, toRender, segment);
        if (mouse != null) {
            for (Part line : parallels(mouse)) {
                Coordinate a = line.coordinates.get(0), b = line.coordinates.get(1);
                g.draw(new Line2D.Double(toRender.transform(new Point2D.Double(a.getX(), a.getY()), null),
                        toRender.transform(new Point2D.Double(b.getX(), b.getY()), null)));
            }
        }
    }
}

package com.torvibex.app.torvibex.tool.segments;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * Cuts the line objects of models into segments of a given length, measured in X and Y along each
 * part of a line (arcs are followed as short straight pieces). The last segment of a part holds
 * what is left, or, with equal segments, every part is cut into segments of one length as near as
 * possible to the asked length. Heights are interpolated. Each segment keeps the attributes of
 * its line and gets an attribute set "Segment" with the id of the line, the number of the segment
 * along the line (from 1), its start and end distance along the line and its length.
 */
public final class CreateSegments {

    /** The name of the attribute set of the segment values. */
    public static final String SEGMENT_SET_NAME = "Segment";
    /** The id of the line. */
    public static final String ATTRIBUTE_LINE_ID = "LineId";
    /** The number of the segment along the line. */
    public static final String ATTRIBUTE_NUMBER = "Number";
    /** The distance along the line where the segment starts. */
    public static final String ATTRIBUTE_FROM = "From";
    /** The distance along the line where the segment ends. */
    public static final String ATTRIBUTE_TO = "To";
    /** The length of the segment. */
    public static final String ATTRIBUTE_LENGTH = "Length";

    /* Arcs are followed within this distance. */
    private static final double ARC_TOLERANCE = 0.01;

    private CreateSegments() {
    }

    /**
     * Cut the lines of models into segments.
     * @param models the source models; models of other geometries are left out
     * @param length the length of a segment (greater than 0)
     * @param equalSegments true to cut each part into segments of one length
     * @param monitor the progress (may be null)
     * @return one model of segments per line model, null when cancelled
     */
    public static Model[] segment(Model[] models, double length, boolean equalSegments, ProgressMonitor monitor) {
        if (!(length > 0)) {
            throw new IllegalArgumentException("The segment length must be greater than 0, not " + length);
        }
        ArrayList<Model> results = new ArrayList<Model>();
        int total = 0;
        for (Model model : models) {
            total += model.getObjectCount();
        }
        if (monitor != null) {
            monitor.newTask("Create segments", 0.0, total);
        }
        int done = 0;
        for (Model model : models) {
            if (model.getDefinition().getSpatialGeometry() != ModelDefinition.LINE) {
                done += model.getObjectCount();
                continue;
            }
            ModelDefinition definition = model.getDefinition().copy();
            long setId = 0;
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                if (!ModelDefinition.isMetaAttributeSetId(set.getId())) {
                    setId = Math.max(setId, set.getId());
                }
            }
            AttributeSetDefinition segmentSet = new AttributeSetDefinition(setId + 1, SEGMENT_SET_NAME);
            segmentSet.add(new AttributeDefinition(ATTRIBUTE_LINE_ID, null, 5, null));
            segmentSet.add(new AttributeDefinition(ATTRIBUTE_NUMBER, null, 4, null));
            segmentSet.add(new AttributeDefinition(ATTRIBUTE_FROM, null, 7, null));
            segmentSet.add(new AttributeDefinition(ATTRIBUTE_TO, null, 7, null));
            segmentSet.add(new AttributeDefinition(ATTRIBUTE_LENGTH, null, 7, null));
            if (definition.findAttributeSet(SEGMENT_SET_NAME) != null) {
                definition.removeAttributeSet(definition.findAttributeSet(SEGMENT_SET_NAME));
            }
            definition.addAttributeSet(segmentSet);
            Model result = Model.create(definition);
            CoordinateModel coordinateModel = definition.getCoordinateModel();

            long id = 0;
            for (SpatialInformationObject line : model.listObjects()) {
                if (monitor != null && monitor.shouldCancel()) {
                    return null;
                }
                if (line.hasSpatialObject()) {
                    int number = 0;
                    double offset = 0;
                    for (SPart part : line.getSpatialObject().getPath().listParts()) {
                        Coordinate[] points = flatten(part);
                        for (double[] range : ranges(points, length, equalSegments)) {
                            SPath path = cut(points, range[0], range[1], coordinateModel);
                            SpatialInformationObject segment = line.copy(true);
                            segment.setObjectId(++id);
                            segment.setSpatialObject(new SpatialLine(path));
                            AttributeSet[] sets = withoutSet(segment.listAttributeSets(), definition, segmentSet.getId());
                            AttributeSet[] extended = new AttributeSet[sets.length + 1];
                            System.arraycopy(sets, 0, extended, 0, sets.length);
                            extended[sets.length] = new AttributeSet(segmentSet.getId(), 1, new Object[]{
                                Long.valueOf(line.getObjectId()), Integer.valueOf(++number), Double.valueOf(offset + range[0]),
                                Double.valueOf(offset + range[1]), Double.valueOf(range[1] - range[0])});
                            segment.setAttributeSets(extended);
                            result.addObject(segment, false);
                        }
                        offset += length(points);
                    }
                }
                if (monitor != null) {
                    monitor.position(++done);
                }
            }
            results.add(result);
        }
        return results.toArray(new Model[0]);
    }

    /**
     * The start and end distances of the segments of a part.
     * @param points the points of the part
     * @param length the asked segment length
     * @param equalSegments true to cut the part into segments of one length
     * @return the {from, to} distances along the part
     */
    static ArrayList<double[]> ranges(Coordinate[] points, double length, boolean equalSegments) {
        ArrayList<double[]> ranges = new ArrayList<double[]>();
        double total = length(points);
        if (total <= 0) {
            return ranges;
        }
        if (equalSegments) {
            int count = Math.max(1, (int) Math.round(total / length));
            for (int i = 0; i < count; i++) {
                ranges.add(new double[]{total * i / count, i == count - 1 ? total : total * (i + 1) / count});
            }
        }
        else {
            for (double from = 0; from < total - 1.0e-9; from += length) {
                ranges.add(new double[]{from, Math.min(total, from + length)});
            }
        }
        return ranges;
    }

    /** The points of a part, arcs as short straight pieces. */
    private static Coordinate[] flatten(SPart part) {
        ArrayList<Coordinate> points = new ArrayList<Coordinate>();
        LineSegmentIterator it = LineSegmentIterator.fromPart(part, ARC_TOLERANCE);
        while (it.hasNext()) {
            com.torvibex.orbit.core.spath.segment.LineSegment s = it.next();
            if (points.isEmpty()) {
                points.add(s.getPoint0());
            }
            points.add(s.getPoint1());
        }
        return points.toArray(new Coordinate[0]);
    }

    /** The length of a polyline in X and Y. */
    private static double length(Coordinate[] points) {
        double total = 0;
        for (int i = 1; i < points.length; i++) {
            total += Math.hypot(points[i].getX() - points[i - 1].getX(), points[i].getY() - points[i - 1].getY());
        }
        return total;
    }

    /** The piece of a polyline between two distances along it, heights interpolated. */
    private static SPath cut(Coordinate[] points, double from, double to, CoordinateModel model) {
        SPath path = new SPath(model);
        double position = 0;
        boolean started = false;
        for (int i = 1; i < points.length; i++) {
            Coordinate a = points[i - 1];
            Coordinate b = points[i];
            double step = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
            double end = position + step;
            if (!started && from <= end && step > 0) {
                path.moveTo(interpolate(a, b, (from - position) / step, model));
                started = true;
            }
            if (started) {
                if (to <= end) {
                    path.lineTo(interpolate(a, b, step > 0 ? (to - position) / step : 1.0, model));
                    return path;
                }
                path.lineTo(copy(b, model));
            }
            position = end;
        }
        return path;
    }

    /** The point at a fraction between two points. */
    private static Coordinate interpolate(Coordinate a, Coordinate b, double f, CoordinateModel model) {
        f = Math.max(0.0, Math.min(1.0, f));
        return model.createXYZ(a.getX() + f * (b.getX() - a.getX()), a.getY() + f * (b.getY() - a.getY()),
                a.getZ() + f * (b.getZ() - a.getZ()));
    }

    /** A point in a coordinate model. */
    private static Coordinate copy(Coordinate c, CoordinateModel model) {
        return model.createXYZ(c.getX(), c.getY(), c.getZ());
    }

    /** The attribute sets without those of a set definition. */
    private static AttributeSet[] withoutSet(AttributeSet[] sets, ModelDefinition definition, long setDefinitionId) {
        ArrayList<AttributeSet> kept = new ArrayList<AttributeSet>();
        for (AttributeSet set : sets) {
            if (set.getSetDefinitionId() != setDefinitionId && definition.findAttributeSetId(set.getSetDefinitionId()) != null) {
                kept.add(set);
            }
        }
        return kept.toArray(new AttributeSet[0]);
    }
}

package com.torvibex.app.torvibex.tool.join;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Line2D;
import java.util.LinkedHashMap;

/**
 * Joins the attributes of one dataset's objects (the join objects) to the objects of another (the
 * target objects) by their location. A target object takes the attributes of the nearest join
 * object that it meets (distance 0: it lies inside the join area, crosses the join line...) or
 * that lies within the search distance. The joined values go into a new attribute set "Join" with
 * the join model, the join object id, the number of join objects found and the distance, then the
 * attributes of the join models (each name once). Target objects without a join object keep empty
 * join values.
 */
public final class SpatialJoin {

    /** The name of the attribute set holding the joined values. */
    public static final String JOIN_SET_NAME = "Join";
    /** The model name of the join object. */
    public static final String ATTRIBUTE_MODEL = "JoinModel";
    /** The id of the join object. */
    public static final String ATTRIBUTE_OBJECT_ID = "JoinObjectId";
    /** The number of join objects within the search distance. */
    public static final String ATTRIBUTE_COUNT = "JoinCount";
    /** The distance to the join object. */
    public static final String ATTRIBUTE_DISTANCE = "JoinDistance";

    /* The number of fixed attributes in front of the join model attributes. */
    private static final int FIXED = 4;

    private SpatialJoin() {
    }

    /**
     * Join the attributes of join objects to target objects.
     * @param targetModels the models of the target objects (not changed)
     * @param joinModels the models of the join objects
     * @param searchDistance the largest distance between a target and a join object (0: they
     *            must meet)
     * @param monitor the progress (may be null)
     * @return copies of the target models with the join attribute set, null when cancelled
     */
    public static Model[] join(Model[] targetModels, Model[] joinModels, double searchDistance, ProgressMonitor monitor) {
        /* The join attributes: fixed ones, then those of the join models, each name once. */
        AttributeSetDefinition joinSet = new AttributeSetDefinition(1, JOIN_SET_NAME);
        joinSet.add(new AttributeDefinition(ATTRIBUTE_MODEL, null, 8, null));
        joinSet.add(new AttributeDefinition(ATTRIBUTE_OBJECT_ID, null, 5, null));
        joinSet.add(new AttributeDefinition(ATTRIBUTE_COUNT, null, 4, null));
        joinSet.add(new AttributeDefinition(ATTRIBUTE_DISTANCE, null, 7, null));
        LinkedHashMap<String, AttributeDefinition> joinAttributes = new LinkedHashMap<String, AttributeDefinition>();
        for (Model model : joinModels) {
            for (AttributeSetDefinition set : model.getDefinition().listAttributeSets()) {
                if (ModelDefinition.isMetaAttributeSetId(set.getId())) {
                    continue;
                }
                for (AttributeDefinition attribute : set.list()) {
                    if (!joinAttributes.containsKey(attribute.getName()) && joinSet.find(attribute.getName()) == null) {
                        joinAttributes.put(attribute.getName(), attribute);
                    }
                }
            }
        }
        for (AttributeDefinition attribute : joinAttributes.values()) {
            joinSet.add(new AttributeDefinition(attribute.getName(), attribute.getDescription(), attribute.getType(),
                    attribute.getContentType()));
        }

        int total = 0;
        for (Model model : targetModels) {
            total += model.getObjectCount();
        }
        if (monitor != null) {
            monitor.newTask("Spatial join", 0.0, total);
        }

        Model[] results = new Model[targetModels.length];
        int done = 0;
        for (int m = 0; m < targetModels.length; m++) {
            ModelDefinition definition = targetModels[m].getDefinition().copy();
            long setId = 0;
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                if (!ModelDefinition.isMetaAttributeSetId(set.getId())) {
                    setId = Math.max(setId, set.getId());
                }
            }
            AttributeSetDefinition resultSet = new AttributeSetDefinition(setId + 1, uniqueSetName(definition));
            for (AttributeDefinition attribute : joinSet.list()) {
                resultSet.add(attribute.copy());
            }
            definition.addAttributeSet(resultSet);
            Model result = Model.create(definition);

            for (SpatialInformationObject object : targetModels[m].listObjects()) {
                if (monitor != null && monitor.shouldCancel()) {
                    return null;
                }
                Object[] values = new Object[resultSet.size()];
                if (object.hasSpatialObject()) {
                    fillJoinValues(values, object.getSpatialObject(), joinModels, searchDistance, resultSet);
                }
                SpatialInformationObject copy = object.copy(true);
                AttributeSet[] sets = copy.listAttributeSets();
                AttributeSet[] extended = new AttributeSet[sets.length + 1];
                System.arraycopy(sets, 0, extended, 0, sets.length);
                extended[sets.length] = new AttributeSet(resultSet.getId(), 1, values);
                copy.setAttributeSets(extended);
                result.addObject(copy, false);
                if (monitor != null) {
                    monitor.position(++done);
                }
            }
            results[m] = result;
        }
        return results;
    }

    /** Find the nearest join object of a target and put its values. */
    private static void fillJoinValues(Object[] values, SpatialObject target, Model[] joinModels, double searchDistance,
            AttributeSetDefinition resultSet) {
        int count = 0;
        double best = Double.MAX_VALUE;
        Model bestModel = null;
        SpatialInformationObject bestObject = null;
        for (Model model : joinModels) {
            for (SpatialInformationObject candidate : model.listObjects()) {
                if (!candidate.hasSpatialObject()) {
                    continue;
                }
                double distance = distance(target, candidate.getSpatialObject(), model.getDefinition().getSpatialGeometry(),
                        searchDistance);
                if (distance > searchDistance) {
                    continue;
                }
                count++;
                if (distance < best) {
                    best = distance;
                    bestModel = model;
                    bestObject = candidate;
                }
            }
        }
        if (bestObject == null) {
            values[2] = Integer.valueOf(0);
            return;
        }
        values[0] = bestModel.getDefinition().getName();
        values[1] = Long.valueOf(bestObject.getObjectId());
        values[2] = Integer.valueOf(count);
        values[3] = Double.valueOf(best);
        ModelDefinition definition = bestModel.getDefinition();
        for (int i = FIXED; i < resultSet.size(); i++) {
            String name = resultSet.get(i).getName();
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                if (!ModelDefinition.isMetaAttributeSetId(set.getId()) && set.find(name) != null) {
                    values[i] = bestObject.getAttribute(definition, set.getName(), name);
                    break;
                }
            }
        }
    }

    /**
     * The distance in X and Y between a target object and a join object: 0 when they meet (a
     * coordinate inside the join area or the target area, crossing segments).
     * @param target the target object
     * @param join the join object
     * @param joinGeometry the geometry of the join model (0 point, 1 line, 2 area)
     * @param searchDistance objects whose bounds lie further apart are not measured
     * @return the distance, or Double.MAX_VALUE when the bounds lie further apart
     */
    public static double distance(SpatialObject target, SpatialObject join, int joinGeometry, double searchDistance) {
        java.awt.geom.Rectangle2D a = target.getPath().getBounds2D();
        java.awt.geom.Rectangle2D b = join.getPath().getBounds2D();
        double gapX = Math.max(0, Math.max(a.getMinX() - b.getMaxX(), b.getMinX() - a.getMaxX()));
        double gapY = Math.max(0, Math.max(a.getMinY() - b.getMaxY(), b.getMinY() - a.getMaxY()));
        if (Math.hypot(gapX, gapY) > searchDistance) {
            return Double.MAX_VALUE;
        }
        SPath targetPath = target.getPath();
        SPath joinPath = join.getPath();
        Coordinate[] targetPoints = target.listCoordinates();
        Coordinate[] joinPoints = join.listCoordinates();
        boolean targetArea = target instanceof SpatialArea;
        boolean joinArea = joinGeometry == ModelDefinition.AREA;

        /* Inside an area. */
        if (joinArea) {
            for (Coordinate c : targetPoints) {
                if (joinPath.contains(c.getX(), c.getY())) {
                    return 0.0;
                }
            }
        }
        if (targetArea) {
            for (Coordinate c : joinPoints) {
                if (targetPath.contains(c.getX(), c.getY())) {
                    return 0.0;
                }
            }
        }

        /* Nearest segments and points. */
        LineSegment[] targetSegments = LineSegmentIterator.getPathSegments(targetPath);
        LineSegment[] joinSegments = LineSegmentIterator.getPathSegments(joinPath);
        double best = Double.MAX_VALUE;
        for (LineSegment s : targetSegments) {
            for (LineSegment t : joinSegments) {
                if (Line2D.linesIntersect(x0(s), y0(s), x1(s), y1(s), x0(t), y0(t), x1(t), y1(t))) {
                    return 0.0;
                }
                best = Math.min(best, Line2D.ptSegDist(x0(t), y0(t), x1(t), y1(t), x0(s), y0(s)));
                best = Math.min(best, Line2D.ptSegDist(x0(t), y0(t), x1(t), y1(t), x1(s), y1(s)));
                best = Math.min(best, Line2D.ptSegDist(x0(s), y0(s), x1(s), y1(s), x0(t), y0(t)));
                best = Math.min(best, Line2D.ptSegDist(x0(s), y0(s), x1(s), y1(s), x1(t), y1(t)));
            }
        }
        /* Points, which have no segments. */
        if (targetSegments.length == 0) {
            for (Coordinate p : targetPoints) {
                for (LineSegment t : joinSegments) {
                    best = Math.min(best, Line2D.ptSegDist(x0(t), y0(t), x1(t), y1(t), p.getX(), p.getY()));
                }
                if (joinSegments.length == 0) {
                    for (Coordinate q : joinPoints) {
                        best = Math.min(best, Math.hypot(p.getX() - q.getX(), p.getY() - q.getY()));
                    }
                }
            }
        }
        else if (joinSegments.length == 0) {
            for (Coordinate q : joinPoints) {
                for (LineSegment s : targetSegments) {
                    best = Math.min(best, Line2D.ptSegDist(x0(s), y0(s), x1(s), y1(s), q.getX(), q.getY()));
                }
            }
        }
        return best;
    }

    /** A set name that the definition does not hold yet. */
    private static String uniqueSetName(ModelDefinition definition) {
        String name = JOIN_SET_NAME;
        int i = 2;
        while (definition.findAttributeSet(name) != null) {
            name = JOIN_SET_NAME + i++;
        }
        return name;
    }

    private static double x0(LineSegment s) {
        return s.getPoint0().getX();
    }

    private static double y0(LineSegment s) {
        return s.getPoint0().getY();
    }

    private static double x1(LineSegment s) {
        return s.getPoint1().getX();
    }

    private static double y1(LineSegment s) {
        return s.getPoint1().getY();
    }
}

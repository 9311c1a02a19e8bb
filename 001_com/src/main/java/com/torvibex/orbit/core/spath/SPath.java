package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A path of one or more parts, each a line that may be closed into a ring. As a {@link Shape} it
 * covers X and Y, with arcs cut into chords and the even-odd rule for the inside.
 */
public final class SPath implements Shape, I_DataObject {
    private static final DataPropertyDefinition modelProperty =
            new DataPropertyDefinition("CoordinateModel", "cm", CoordinateModel.class.getName(), false);
    private static final DataPropertyDefinition partsProperty =
            new DataPropertyDefinition("Parts", "p", SPart.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {modelProperty, partsProperty};

    private CoordinateModel coordinateModel;
    private final ArrayList<SPart> parts = new ArrayList<>();

    /** Creates an empty path. */
    public SPath(CoordinateModel coordinateModel) {
        this.coordinateModel = coordinateModel;
    }

    /** Creates a path from the outline of a shape, with curves cut into lines. */
    public SPath(CoordinateModel coordinateModel, Shape shape) {
        this(coordinateModel);
        PathIterator it = shape.getPathIterator(null, 0.01);
        double[] c = new double[6];
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                moveTo(coordinateModel.createXY(c[0], c[1]));
            } else if (type == PathIterator.SEG_LINETO) {
                lineTo(coordinateModel.createXY(c[0], c[1]));
            } else if (type == PathIterator.SEG_CLOSE) {
                close();
            }
            it.next();
        }
    }

    /** Creates a path whose properties are set by an initializer. */
    public SPath(I_DataObjectInitializer initializer) {
        this.coordinateModel = CoordinateModel.CM_2D;
        initializer.setPropertyValues(this);
    }

    /** Creates a path of one part. */
    public static SPath fromPart(SPart part) {
        SPath path = new SPath(part.getCoordinateModel());
        path.addPart(part);
        return path;
    }

    /** Creates a path of parts; the model is that of the first part. */
    public static SPath fromParts(SPart[] parts) {
        if (parts.length == 0) throw new IllegalArgumentException("SPath : A path needs at least one part");
        SPath path = new SPath(parts[0].getCoordinateModel());
        for (SPart part : parts) path.addPart(part);
        return path;
    }

    /** Adds a part, converted into the model of the path when needed. */
    public void addPart(SPart part) {
        part.changeCoordinateModel(coordinateModel);
        parts.add(part);
    }

    /** Adds the parts of another path. */
    public void addParts(SPath path) {
        for (SPart part : path.parts) addPart(part);
    }

    /** Adds a segment: a move starts a new part, anything else goes to the last part. */
    public void addSegment(Segment segment) {
        if (segment.getType() == Segment.TYPE_MOVE) parts.add(new SPart(coordinateModel));
        lastPart("add a segment to").addSegment(segment);
    }

    private SPart lastPart(String action) {
        if (parts.isEmpty()) throw new IllegalStateException("SPath : Cannot " + action + " a path without part; call moveTo first");
        return parts.get(parts.size() - 1);
    }

    /** Starts a new part at a coordinate. */
    public void moveTo(Coordinate coordinate) {
        SPart part = new SPart(coordinateModel);
        part.moveTo(coordinate);
        parts.add(part);
    }

    /** Adds a line to the last part. */
    public void lineTo(Coordinate coordinate) {
        lastPart("draw a line in").lineTo(coordinate);
    }

    /** Adds an arc through a middle coordinate to an end coordinate to the last part. */
    public void arcTo(Coordinate middle, Coordinate end) {
        lastPart("draw an arc in").arcTo(middle, end);
    }

    /** Closes the last part; a path without part is left as is. */
    public void close() {
        if (!parts.isEmpty()) parts.get(parts.size() - 1).close();
    }

    /** Tells if the path has parts and all of them are closed. */
    public boolean isClosed() {
        if (parts.isEmpty()) return false;
        for (SPart part : parts) if (!part.isClosed()) return false;
        return true;
    }

    /** Tells if the path has no coordinate. */
    public boolean isEmpty() {
        for (SPart part : parts) if (!part.isEmpty()) return false;
        return true;
    }

    /** Gets the coordinate model. */
    public CoordinateModel getCoordinateModel() {
        return coordinateModel;
    }

    /** Converts every coordinate into another model, in place. */
    public void changeCoordinateModel(CoordinateModel model) {
        coordinateModel = model;
        for (SPart part : parts) part.changeCoordinateModel(model);
    }

    /** Gets the number of parts. */
    public int getPartCount() {
        return parts.size();
    }

    /** Gets a part. */
    public SPart getPart(int index) {
        return parts.get(index);
    }

    /** Gets the first part, or null. */
    public SPart getFirstPart() {
        return parts.isEmpty() ? null : parts.get(0);
    }

    /** Gets the last part, or null. */
    public SPart getLastPart() {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    /** Lists the parts. */
    public SPart[] listParts() {
        return parts.toArray(new SPart[0]);
    }

    /** Gets the number of segments of all parts. */
    public int getSegmentCount() {
        int count = 0;
        for (SPart part : parts) count += part.getSegmentCount();
        return count;
    }

    /** Iterates over the segments of all parts. */
    public SegmentIterator getSegmentIterator() {
        return new SegmentIterator(parts);
    }

    /** Gets the number of held coordinates of all parts. */
    public int getCoordinateCount() {
        int count = 0;
        for (SPart part : parts) count += part.getCoordinateCount();
        return count;
    }

    /** Gets a held coordinate by index over all parts. */
    public Coordinate getCoordinate(int index) {
        int i = index;
        for (SPart part : parts) {
            int n = part.getCoordinateCount();
            if (i < n) return part.getCoordinate(i);
            i -= n;
        }
        throw new IndexOutOfBoundsException("SPath : No coordinate " + index + " in a path of " + getCoordinateCount());
    }

    /** Lists the held coordinates of all parts. */
    public Coordinate[] listCoordinates() {
        ArrayList<Coordinate> list = new ArrayList<>();
        for (SPart part : parts) for (Coordinate c : part.listCoordinates()) list.add(c);
        return list.toArray(new Coordinate[0]);
    }

    /** Iterates over the held coordinates of all parts. */
    @SuppressWarnings("unchecked")
    public CoordinateIterator getCoordinateIterator() {
        List<Coordinate>[] lists = new List[parts.size()];
        for (int i = 0; i < lists.length; i++) lists[i] = java.util.Arrays.asList(parts.get(i).listCoordinates());
        return new CoordinateIterator(lists);
    }

    /**
     * Returns a copy.
     *
     * @param deep true to copy the coordinates too, false to share them
     */
    public SPath copy(boolean deep) {
        SPath path = new SPath(coordinateModel);
        for (SPart part : parts) path.parts.add(part.copy(deep));
        return path;
    }

    /**
     * Transforms every coordinate in place and returns this path.
     *
     * @param fix true to drop lines that the transform reduced to nothing
     */
    public SPath transform(CoordinateTransform transform, boolean fix) {
        for (SPart part : parts) part.transform(transform, fix);
        return this;
    }

    /** Applies an affine transform to X and Y of every coordinate, in place. */
    public void transformAffine(AffineTransform transform) {
        for (SPart part : parts) part.transformAffine(transform);
    }

    /** Extends spatial bounds to the path (arcs cut into chords) and returns them. */
    public SpatialBounds addBounds(SpatialBounds bounds) {
        for (Coordinate c : flatPoints()) bounds.addCoordinate(c);
        return bounds;
    }

    /** Extends 2D bounds to the path (arcs cut into chords) and returns them. */
    public OBounds2D addBounds2D(OBounds2D bounds) {
        for (Coordinate c : flatPoints()) bounds.addXY(c.getX(), c.getY());
        return bounds;
    }

    /** Extends 3D bounds to the path (arcs cut into chords) and returns them. */
    public OBounds3D addBounds3D(OBounds3D bounds) {
        for (Coordinate c : flatPoints()) bounds.addXYZ(c.getX(), c.getY(), c.getZ());
        return bounds;
    }

    private ArrayList<Coordinate> flatPoints() {
        ArrayList<Coordinate> points = new ArrayList<>();
        for (SPart part : parts) for (Coordinate c : LineSegmentIterator.getPartPoints(part)) points.add(c);
        return points;
    }

    /** Builds the outline in X and Y, arcs cut into chords. */
    private Path2D.Double toPath2D() {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (SPart part : parts) {
            if (part.isEmpty()) continue;
            Coordinate start = part.getStartCoordinate();
            path.moveTo(start.getX(), start.getY());
            for (LineSegment segment : LineSegmentIterator.getPartSegments(part)) {
                path.lineTo(segment.getPoint1().getX(), segment.getPoint1().getY());
            }
            if (part.isClosed()) path.closePath();
        }
        return path;
    }

    /** Tells if the areas of both paths overlap in X and Y. */
    public boolean intersects(SPath other) {
        Area area = new Area(toPath2D());
        area.intersect(new Area(other.toPath2D()));
        return !area.isEmpty();
    }

    @Override
    public Rectangle getBounds() {
        return toPath2D().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return toPath2D().getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return toPath2D().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return toPath2D().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return toPath2D().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return toPath2D().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return toPath2D().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return toPath2D().getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return toPath2D().getPathIterator(at, flatness);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modelProperty) {
            setter.setObject(coordinateModel);
        } else if (definition == partsProperty) {
            setter.setObjects(listParts());
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition == modelProperty) {
            coordinateModel = (CoordinateModel) getter.getObject();
        } else if (definition == partsProperty) {
            parts.clear();
            for (I_DataObject part : getter.getObjects()) parts.add((SPart) part);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public String toString() {
        return "[SPath:" + parts + "]";
    }
}

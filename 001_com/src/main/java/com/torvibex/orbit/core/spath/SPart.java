package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One connected part of a path: a move to a start point followed by lines and arcs, optionally
 * closed back to the start. Coordinates are held in the coordinate model of the part; one given
 * in another model is converted on insertion.
 */
public final class SPart implements I_DataObject {
    private static final DataPropertyDefinition modelProperty =
            new DataPropertyDefinition("CoordinateModel", "cm", CoordinateModel.class.getName(), false);
    private static final DataPropertyDefinition typesProperty =
            new DataPropertyDefinition("SegmentTypes", "t", PrimitiveTypes.STRING, false);
    private static final DataPropertyDefinition coordinatesProperty =
            new DataPropertyDefinition("Coordinates", "c", Coordinate.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {modelProperty, typesProperty, coordinatesProperty};

    private CoordinateModel coordinateModel;
    private final ArrayList<Segment> segments = new ArrayList<>();

    /** Creates an empty part. */
    public SPart(CoordinateModel coordinateModel) {
        this.coordinateModel = coordinateModel;
    }

    /** Creates a part whose properties are set by an initializer. */
    public SPart(I_DataObjectInitializer initializer) {
        this.coordinateModel = CoordinateModel.CM_2D;
        initializer.setPropertyValues(this);
    }

    /**
     * Creates a part of straight lines through coordinates, closed if asked; the model is that
     * of the first coordinate.
     */
    public static SPart fromCoordinates(Coordinate[] coordinates, boolean close) {
        if (coordinates.length == 0) {
            throw new IllegalArgumentException("SPart : A part needs at least one coordinate");
        }
        SPart part = new SPart(CoordinateModel.getInstanceForCoordinate(coordinates[0]));
        part.moveTo(coordinates[0]);
        for (int i = 1; i < coordinates.length; i++) part.lineTo(coordinates[i]);
        if (close) part.close();
        return part;
    }

    /** Creates a part from segments; the first must be a move. */
    public static SPart fromSegments(CoordinateModel coordinateModel, Segment[] segments) {
        SPart part = new SPart(coordinateModel);
        for (Segment segment : segments) part.addSegment(segment);
        return part;
    }

    /** Gets the segments, as held. */
    List<Segment> segments() {
        return segments;
    }

    private Coordinate adopt(Coordinate c) {
        if (CoordinateModel.getInstanceForCoordinate(c).same(coordinateModel)) return c;
        Coordinate converted = coordinateModel.createXYZ(c.getX(), c.getY(), c.getZ());
        converted.setM(c.getM());
        return converted;
    }

    /**
     * Adds a segment, converting its coordinates into the model of the part.
     *
     * A second move replaces the first: the part starts again from it, as a Java2D path starts a
     * new subpath (a part holds one).
     *
     * @throws IllegalStateException when a segment other than a move is added to an empty part, or
     *     anything to a closed one
     */
    public void addSegment(Segment segment) {
        boolean move = segment.getType() == Segment.TYPE_MOVE;
        if (move && !isClosed()) {
            segments.clear();
        }
        if (move != segments.isEmpty()) {
            throw new IllegalStateException("SPart : A part starts with one move, not with a " + SegmentUtil.getTypeName(segment.getType()));
        }
        if (isClosed()) {
            throw new IllegalStateException("SPart : The part is closed");
        }
        Coordinate[] coordinates = segment.coordinates();
        Coordinate[] own = new Coordinate[coordinates.length];
        boolean same = true;
        for (int i = 0; i < own.length; i++) {
            own[i] = adopt(coordinates[i]);
            same &= own[i] == coordinates[i];
        }
        segments.add(same ? segment : SegmentUtil.createSegment(segment.getType(), own, 0));
    }

    /** Starts the part at a coordinate. */
    public void moveTo(Coordinate coordinate) {
        addSegment(new Segment(Segment.TYPE_MOVE, new Coordinate[]{coordinate}));
    }

    /** Adds a straight line to a coordinate. */
    public void lineTo(Coordinate coordinate) {
        addSegment(new Segment(Segment.TYPE_LINE, new Coordinate[]{coordinate}));
    }

    /** Adds a circular arc through a middle coordinate to an end coordinate. */
    public void arcTo(Coordinate middle, Coordinate end) {
        addSegment(new Segment(Segment.TYPE_ARC, new Coordinate[]{middle, end}));
    }

    /** Adds a quadratic curve with a control coordinate to an end coordinate. */
    public void quadTo(Coordinate control, Coordinate end) {
        addSegment(new Segment(Segment.TYPE_QUAD, new Coordinate[]{control, end}));
    }

    /**
     * Returns a part of straight lines only: arcs and curves cut into chords.
     *
     * @param tolerance largest distance between a curve and its chords, 0 for the default
     */
    public SPart toLinePart(double tolerance) {
        SPart part = new SPart(coordinateModel);
        if (segments.isEmpty()) return part;
        part.moveTo(getStartCoordinate());
        LineSegmentIterator it = LineSegmentIterator.fromPart(this, tolerance);
        ArrayList<LineSegment> lines = new ArrayList<>();
        while (it.hasNext()) lines.add(it.next());
        int count = lines.size();
        // The closing line is given by the close segment, not as a line of its own.
        if (isClosed() && count > 0 && lines.get(count - 1).getPoint1() == getStartCoordinate()) count--;
        for (int i = 0; i < count; i++) part.lineTo(lines.get(i).getPoint1());
        if (isClosed()) part.close();
        return part;
    }

    /** Extends spatial bounds to the part (curves cut into chords) and returns them. */
    public com.torvibex.orbit.core.object.spatial.SpatialBounds addBounds(com.torvibex.orbit.core.object.spatial.SpatialBounds bounds) {
        for (Coordinate c : LineSegmentIterator.getPartPoints(this)) bounds.addCoordinate(c);
        return bounds;
    }

    /** Closes the part back to its start; an empty or already closed part is left as is. */
    public void close() {
        if (segments.isEmpty() || isClosed()) return;
        segments.add(new SegmentClose());
    }

    /** Tells if the part ends with a close. */
    public boolean isClosed() {
        return !segments.isEmpty() && segments.get(segments.size() - 1).getType() == Segment.TYPE_CLOSE;
    }

    /** Tells if the part has no segment. */
    public boolean isEmpty() {
        return segments.isEmpty();
    }

    /** Gets the coordinate model. */
    public CoordinateModel getCoordinateModel() {
        return coordinateModel;
    }

    /** Converts every coordinate into another model, in place. */
    public void changeCoordinateModel(CoordinateModel model) {
        if (model.same(coordinateModel)) return;
        coordinateModel = model;
        ArrayList<Segment> old = new ArrayList<>(segments);
        segments.clear();
        for (Segment segment : old) addSegment(segment);
    }

    /** Gets the number of segments, the start move included. */
    public int getSegmentCount() {
        return segments.size();
    }

    /** Gets the last segment, or null for an empty part. */
    public Segment getEndSegment() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /** Iterates over the segments of the part. */
    public SegmentIterator getParametricSegmentIterator() {
        return new SegmentIterator(Collections.singletonList(this));
    }

    /** Lists the held coordinates (arc middle points included, the closing start not repeated). */
    public Coordinate[] listCoordinates() {
        return coordinates().toArray(new Coordinate[0]);
    }

    private ArrayList<Coordinate> coordinates() {
        ArrayList<Coordinate> list = new ArrayList<>();
        for (Segment segment : segments) list.addAll(Arrays.asList(segment.coordinates()));
        return list;
    }

    /** Iterates over the held coordinates. */
    public CoordinateIterator getCoordinateIterator() {
        return new CoordinateIterator(coordinates());
    }

    /** Gets the number of held coordinates. */
    public int getCoordinateCount() {
        int count = 0;
        for (Segment segment : segments) count += segment.getCoordinateCount();
        return count;
    }

    /** Gets a held coordinate by index. */
    public Coordinate getCoordinate(int index) {
        int i = index;
        for (Segment segment : segments) {
            if (i < segment.getCoordinateCount()) return segment.getCoordinate(i);
            i -= segment.getCoordinateCount();
        }
        throw new IndexOutOfBoundsException("SPart : No coordinate " + index + " in a part of " + getCoordinateCount());
    }

    /** Gets the start, or null for an empty part. */
    public Coordinate getStartCoordinate() {
        return segments.isEmpty() ? null : segments.get(0).getCoordinate(0);
    }

    /** Gets the last held coordinate, or null for an empty part. */
    public Coordinate getEndCoordinate() {
        for (int i = segments.size() - 1; i >= 0; i--) {
            Coordinate end = segments.get(i).getEnd();
            if (end != null) return end;
        }
        return null;
    }

    /** Gets the length in X and Y, arcs and the closing line included. */
    public double calculateLength() {
        double length = 0;
        for (LineSegment segment : LineSegmentIterator.getPartSegments(this)) length += segment.getLength2D();
        return length;
    }

    /**
     * Gets the signed area in X and Y of the ring of the part (closed or not), positive when
     * counterclockwise.
     */
    public double calculateArea() {
        Coordinate[] points = LineSegmentIterator.getPartPoints(this);
        if (points.length < 3) return 0.0;
        double x0 = points[0].getX(), y0 = points[0].getY();
        double sum = 0;
        for (int i = 1; i < points.length; i++) {
            Coordinate a = points[i - 1], b = points[i];
            sum += (a.getX() - x0) * (b.getY() - y0) - (b.getX() - x0) * (a.getY() - y0);
        }
        return 0.5 * sum;
    }

    /** Reverses the direction of the part in place; arcs keep their middle point. */
    public void inverse() {
        if (segments.size() < 2) return;
        boolean closed = isClosed();
        ArrayList<Segment> old = new ArrayList<>(segments);
        if (closed) old.remove(old.size() - 1);
        segments.clear();
        Coordinate[] ends = new Coordinate[old.size()];
        for (int i = 0; i < ends.length; i++) ends[i] = old.get(i).getEnd();
        segments.add(new Segment(Segment.TYPE_MOVE, new Coordinate[]{ends[ends.length - 1]}));
        for (int i = old.size() - 1; i >= 1; i--) {
            Segment s = old.get(i);
            if (s.getType() == Segment.TYPE_ARC || s.getType() == Segment.TYPE_QUAD) {
                segments.add(new Segment(s.getType(), new Coordinate[]{s.getCoordinate(0), ends[i - 1]}));
            } else {
                segments.add(new Segment(Segment.TYPE_LINE, new Coordinate[]{ends[i - 1]}));
            }
        }
        if (closed) segments.add(new SegmentClose());
    }

    /**
     * Returns a copy.
     *
     * @param deep true to copy the coordinates too, false to share them
     */
    public SPart copy(boolean deep) {
        SPart part = new SPart(coordinateModel);
        for (Segment segment : segments) {
            if (!deep || segment.getType() == Segment.TYPE_CLOSE) {
                part.segments.add(segment);
            } else {
                Coordinate[] own = new Coordinate[segment.getCoordinateCount()];
                for (int i = 0; i < own.length; i++) own[i] = segment.getCoordinate(i).copy();
                part.segments.add(new Segment(segment.getType(), own));
            }
        }
        return part;
    }

    /**
     * Transforms every coordinate in place and returns this part.
     *
     * @param fix true to drop a line whose end equals its start after the transform
     */
    public SPart transform(CoordinateTransform transform, boolean fix) {
        for (Coordinate c : coordinates()) transform.transformTo(c, c);
        if (fix) {
            for (int i = segments.size() - 1; i >= 1; i--) {
                Segment s = segments.get(i);
                Coordinate previous = segments.get(i - 1).getEnd();
                if (s.getType() == Segment.TYPE_LINE && previous != null && previous.isEqual3D(s.getCoordinate(0))) segments.remove(i);
            }
        }
        return this;
    }

    /** Applies an affine transform to X and Y of every coordinate, in place. */
    public void transformAffine(AffineTransform transform) {
        Point2D.Double p = new Point2D.Double();
        for (Coordinate c : coordinates()) {
            p.setLocation(c.getX(), c.getY());
            transform.transform(p, p);
            c.setX(p.x);
            c.setY(p.y);
        }
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modelProperty) {
            setter.setObject(coordinateModel);
        } else if (definition == typesProperty) {
            StringBuilder types = new StringBuilder();
            for (Segment segment : segments) types.append(segment.getType());
            setter.setString(types.toString());
        } else if (definition == coordinatesProperty) {
            setter.setObjects(listCoordinates());
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition == modelProperty) {
            coordinateModel = (CoordinateModel) getter.getObject();
        } else if (definition == typesProperty) {
            String types = getter.getString();
            segments.clear();
            for (int i = 0; i < types.length(); i++) {
                segments.add(SegmentUtil.createSegment(types.charAt(i) - '0', new Coordinate[SegmentUtil.getCoordinateCount(types.charAt(i) - '0')], 0));
            }
        } else if (definition == coordinatesProperty) {
            I_DataObject[] values = getter.getObjects();
            int k = 0;
            for (Segment segment : segments) {
                Coordinate[] own = segment.coordinates();
                for (int i = 0; i < own.length; i++) own[i] = (Coordinate) values[k++];
            }
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public String toString() {
        return "[SPart:" + segments + "]";
    }
}

/*
 * Stores a point geometry as a coordinate model plus an array of coordinates, each point counting
 * as one part. The array passed in or set is kept by reference, while listCoordinates returns a
 * shallow clone and getPath and copy copy each coordinate. Every mutator of the points or model
 * calls clearBounds, so the bounds cached by SpatialObject are rebuilt from the array on the next
 * query. newDataObject starts from an empty 2D geometry that an initializer fills through the two
 * data properties.
 */
package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;

/**
 * A point geometry (type 1): one or more points.
 */
public final class SpatialPoint extends SpatialObject {
    private static final DataPropertyDefinition modelProperty = new DataPropertyDefinition("CoordinateModel", "cm",
            CoordinateModel.class.getName(), false);
    private static final DataPropertyDefinition coordinateProperty = new DataPropertyDefinition("Coordinate", "c",
            Coordinate.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {modelProperty, coordinateProperty};

    private CoordinateModel coordinateModel;
    private Coordinate[] coordinates;

    /**
     * @param coordinateModel the coordinate model
     * @param coordinates the points, kept (not copied)
     */
    public SpatialPoint(CoordinateModel coordinateModel, Coordinate[] coordinates) {
        // Both arguments must be non-null; an empty array is allowed and gives zero parts and a
        // centroid at the origin.
        if (coordinateModel == null)
            throw new IllegalArgumentException("SpatialPoint : The coordinate model is null");
        if (coordinates == null)
            throw new IllegalArgumentException("SpatialPoint : The coordinates are null");
        this.coordinateModel = coordinateModel;
        this.coordinates = coordinates;
    }

    /** @return a geometry of one point, kept (not copied) */
    public static SpatialPoint create(CoordinateModel coordinateModel, Coordinate coordinate) {
        return new SpatialPoint(coordinateModel, new Coordinate[] {coordinate});
    }

    /** Creates a point geometry filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialPoint(CoordinateModel.CM_2D, new Coordinate[0]));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modelProperty)
            setter.setObject(coordinateModel);
        else if (definition == coordinateProperty)
            setter.setObjects(coordinates);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == modelProperty)
            coordinateModel = (CoordinateModel)getter.getObject();
        else if (definition == coordinateProperty) {
            // A null list becomes an empty array so later loops never meet null; otherwise the
            // data objects are turned into a Coordinate array of the same length. Setting only the
            // model clears nothing, since the bounds come from the coordinates alone.
            I_DataObject[] objects = getter.getObjects();
            coordinates = objects == null ? new Coordinate[0] : Types.getTypedArray(objects, new Coordinate[objects.length]);
            clearBounds();
        } else
            throw new PropertyNotFoundException(definition);
    }

    public int getType() {
        return 1;
    }

    public CoordinateModel getCoordinateModel() {
        return coordinateModel;
    }

    public void changeCoordinateModel(CoordinateModel coordinateModel) {
        // Each point is replaced by a new coordinate of the target model, keeping X and Y and
        // carrying Z only when the new model has it, so going from 3D to 2D drops heights. The
        // same array is reused, so a caller holding it sees the converted points.
        for (int i = 0; i < coordinates.length; i++)
            coordinates[i] = convert(coordinates[i], coordinateModel);
        this.coordinateModel = coordinateModel;
        clearBounds();
    }

    /** @return the number of points */
    public int getCoordinateCount() {
        return coordinates.length;
    }

    /** @return the point at an index, not a copy */
    public Coordinate getCoordinate(int index) {
        return coordinates[index];
    }

    /** @return the points, not a copy */
    public Coordinate[] getCoordinates() {
        return coordinates;
    }

    /** Replaces the point at an index. */
    public void setCoordinate(int index, Coordinate coordinate) {
        // Writes into the shared array, so an index outside 0 to length-1 throws
        // ArrayIndexOutOfBoundsException, and a caller holding the array sees the change.
        coordinates[index] = coordinate;
        clearBounds();
    }

    /** Replaces the points, kept (not copied). */
    public void setCoordinates(Coordinate[] coordinates) {
        if (coordinates == null)
            throw new IllegalArgumentException("SpatialPoint : The coordinates are null");
        this.coordinates = coordinates;
        clearBounds();
    }

    /** @return a copy of the points */
    public Coordinate[] listCoordinates() {
        // The clone copies the array, not the points: reordering the result leaves this geometry
        // alone, but changing a returned coordinate changes it.
        return coordinates.clone();
    }

    public int getPartCount() {
        return coordinates.length;
    }

    /** @return a path with one single-point part per point */
    public SPath getPath() {
        // Each point becomes its own part holding a copy of the coordinate, so editing the
        // returned path leaves this geometry unchanged.
        SPath path = new SPath(coordinateModel);
        for (Coordinate c : coordinates) {
            SPart part = new SPart(coordinateModel);
            part.moveTo(c.copy());
            path.addPart(part);
        }
        return path;
    }

    public void transform(CoordinateTransform transform, boolean fix) {
        // Each coordinate serves as both source and target and is overwritten in place, so the
        // array and the number of points stay the same.
        for (Coordinate c : coordinates)
            transform.transformTo(c, c);
        clearBounds();
    }

    public SpatialPoint copy() {
        // Deep copy: each coordinate is copied into a new array, so transforming the copy, as
        // transformCRS does, leaves this geometry untouched.
        Coordinate[] copy = new Coordinate[coordinates.length];
        for (int i = 0; i < copy.length; i++)
            copy[i] = coordinates[i].copy();
        return new SpatialPoint(coordinateModel, copy);
    }

    @Override
    public SpatialPoint transformCRS(String sourceCRS, String targetCRS) {
        return (SpatialPoint)super.transformCRS(sourceCRS, targetCRS);
    }

    protected SpatialBounds computeBounds() {
        return SpatialBounds.fromCoordinateList(coordinates);
    }

    /** @return true when a point lies in the bounds */
    public boolean hasOverlap(SpatialBounds bounds) {
        // Tests each point directly, with no bounding-box check first; one point inside is enough,
        // and an empty geometry never overlaps.
        for (Coordinate c : coordinates)
            if (bounds.contains2D(c))
                return true;
        return false;
    }

    /** @return the mean of the points; the origin without points */
    public Coord2dDouble getCentroid() {
        double x = 0, y = 0;
        for (Coordinate c : coordinates) {
            x += c.getX();
            y += c.getY();
        }
        // Dividing by at least 1 keeps an empty geometry at (0, 0) instead of NaN; for the points
        // (0,0) and (2,4) the sums are 2 and 4, giving (1, 2).
        int n = Math.max(1, coordinates.length);
        return new Coord2dDouble(x / n, y / n);
    }

    public long getByteSize() {
        // The object plus the array of references, then each point's own size estimate.
        long size = Numbers.addLong(MemoryUse.getObjectSize(), MemoryUse.getArraySize(coordinates.length));
        for (Coordinate c : coordinates)
            size = Numbers.addLong(size, c.getByteSize());
        return size;
    }
}

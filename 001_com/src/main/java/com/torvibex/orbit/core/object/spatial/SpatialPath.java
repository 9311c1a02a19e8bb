/*
 * Holds a line or area geometry as one SPath and forwards coordinates, parts, coordinate model,
 * transforms and bounds to it, so subclasses add only type, overlap and centroid logic. The path
 * is shared rather than copied. Every method here that replaces or changes it calls clearBounds,
 * so the bounds cached by SpatialObject are rebuilt through computeBounds on the next query.
 */
package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;

/**
 * A geometry made of a path: a line or an area.
 */
public abstract class SpatialPath extends SpatialObject {
    /**
     * Matched by identity in the property accessors below, so only this exact static instance
     * selects the path.
     */
    private static final DataPropertyDefinition pathProperty = new DataPropertyDefinition("Path", "p", SPath.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {pathProperty};

    /**
     * Kept by reference in the constructor, setPath and setPropertyValue, so a caller who edits
     * the path directly changes this geometry without clearing the cached bounds and must call
     * clearBounds itself.
     */
    private SPath path;

    /** @param path the path, kept (not copied) */
    protected SpatialPath(SPath path) {
        this.path = path;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == pathProperty)
            setter.setObject(path);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == pathProperty) {
            // The cast throws ClassCastException for a value that is not an SPath; clearing
            // afterwards makes the next bounds query read the new path.
            path = (SPath)getter.getObject();
            clearBounds();
        } else
            throw new PropertyNotFoundException(definition);
    }

    /** @return the path, not a copy */
    public final SPath getPath() {
        return path;
    }

    /** @param path the new path, kept (not copied) */
    public final void setPath(SPath path) {
        this.path = path;
        clearBounds();
    }

    public final CoordinateModel getCoordinateModel() {
        return path.getCoordinateModel();
    }

    public final void changeCoordinateModel(CoordinateModel coordinateModel) {
        path.changeCoordinateModel(coordinateModel);
        clearBounds();
    }

    public final Coordinate[] listCoordinates() {
        return path.listCoordinates();
    }

    public final int getPartCount() {
        return path.getPartCount();
    }

    public final void transform(CoordinateTransform transform, boolean fix) {
        path.transform(transform, fix);
        clearBounds();
    }

    /**
     * Starts from fresh empty bounds that the path widens with its coordinates; SpatialObject
     * calls this only while no bounds are cached.
     */
    protected final SpatialBounds computeBounds() {
        return path.addBounds(new SpatialBounds());
    }

    public final long getByteSize() {
        // The base cost is the object plus two references, then each coordinate of the path adds
        // its own size estimate.
        long size = Numbers.addLong(MemoryUse.getObjectSize(), Numbers.mulLongInt(MemoryUse.getPointerSize(), 2));
        for (Coordinate c : path.listCoordinates())
            size = Numbers.addLong(size, c.getByteSize());
        return size;
    }

    /** @return the straight segments of the path, arcs cut into chords */
    final LineSegment[] getSegments() {
        // Package-private so code in this package, such as SpatialLine's overlap tests and
        // centroid, can walk the path as straight segments.
        return LineSegmentIterator.getPathSegments(path);
    }
}

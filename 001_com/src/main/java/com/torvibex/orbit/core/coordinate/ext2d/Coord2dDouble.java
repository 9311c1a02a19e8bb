/*
 * Holds a plane coordinate as two mutable doubles and exposes it both through the Coordinate
 * accessors and as a data object whose X and Y properties are read and written by definition. Z
 * and M come from Coordinate, so they read as 0 and writes to them are dropped. Property lookups
 * compare definitions by reference, so only the two definition objects declared here are
 * recognised; Coord2dDoubleM reuses them and adds its own M definition.
 */
package com.torvibex.orbit.core.coordinate.ext2d;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;

/**
 * A 2D coordinate of doubles.
 */
public class Coord2dDouble extends Coordinate {
    /** X property. */
    protected static final DataPropertyDefinition xProperty = new DataPropertyDefinition("X", "x", PrimitiveTypes.DOUBLE, false);
    /** Y property. */
    protected static final DataPropertyDefinition yProperty = new DataPropertyDefinition("Y", "y", PrimitiveTypes.DOUBLE, false);
    private static final DataPropertyDefinition[] propertyDefinitions = {xProperty, yProperty};
    /**
     * Shared by every instance, so getComponentNames hands out a clone rather than this array.
     */
    private static final String[] componentNames = {"X", "Y"};

    /** X value. */
    protected double x;
    /** Y value. */
    protected double y;

    /**
     * Creates the coordinate (0,0).
     */
    public Coord2dDouble() {
        this(0.0, 0.0);
    }

    /**
     * Creates a coordinate.
     */
    public Coord2dDouble(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a coordinate whose properties are set by an initializer.
     */
    public Coord2dDouble(I_DataObjectInitializer initializer) {
        // The fields start at 0 from Java defaults, so any property the initializer does not set
        // stays 0.
        initializer.setPropertyValues(this);
    }

    /**
     * Creates a 2D coordinate from the X and Y of a 3D coordinate.
     */
    public static Coord2dDouble fromCoordinate(Coord3dDouble coordinate) {
        // Z is dropped: (1,2,3) gives (1,2).
        return new Coord2dDouble(coordinate.getX(), coordinate.getY());
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public void setX(double x) {
        this.x = x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    @Override
    public String[] getComponentNames() {
        // Cloned so that a caller editing the array cannot change the names that
        // Coordinate.getComponent and toString see for all 2D coordinates.
        return componentNames.clone();
    }

    @Override
    public Coord2dDouble copy() {
        // Returns the concrete type; Coord2dDoubleM overrides this so that its copies keep their
        // M.
        return new Coord2dDouble(x, y);
    }

    @Override
    public long getByteSize() {
        // Two 8-byte doubles on top of the object size reported by MemoryUse.
        return MemoryUse.getObjectSize() + 16;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Matched by reference, so a definition from another class, such as the X of
        // Coord3dDouble, falls through to the exception.
        if (definition == xProperty) {
            setter.setDouble(x);
        } else if (definition == yProperty) {
            setter.setDouble(y);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition == xProperty) {
            x = getter.getDouble();
        } else if (definition == yProperty) {
            y = getter.getDouble();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}

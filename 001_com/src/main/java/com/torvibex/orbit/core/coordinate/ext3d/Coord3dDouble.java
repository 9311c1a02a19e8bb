/*
 * Holds a spatial coordinate as three mutable doubles with the same accessor and data-object
 * contract as the 2D type, but it extends Coordinate directly rather than Coord2dDouble. M comes
 * from Coordinate, so it reads as 0 and writes to it are dropped. Its X, Y and Z definitions are
 * separate objects from those of Coord2dDouble, and lookups compare definitions by reference, so a
 * definition taken from a 2D coordinate is not recognised here and leads to
 * PropertyNotFoundException.
 */
package com.torvibex.orbit.core.coordinate.ext3d;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;

/**
 * A 3D coordinate of doubles.
 */
public class Coord3dDouble extends Coordinate {
    /** X property. */
    protected static final DataPropertyDefinition xProperty = new DataPropertyDefinition("X", "x", PrimitiveTypes.DOUBLE, false);
    /** Y property. */
    protected static final DataPropertyDefinition yProperty = new DataPropertyDefinition("Y", "y", PrimitiveTypes.DOUBLE, false);
    /** Z property. */
    protected static final DataPropertyDefinition zProperty = new DataPropertyDefinition("Z", "z", PrimitiveTypes.DOUBLE, false);
    private static final DataPropertyDefinition[] propertyDefinitions = {xProperty, yProperty, zProperty};
    /**
     * This order, X then Y then Z, is the order in which toString prints the components.
     */
    private static final String[] componentNames = {"X", "Y", "Z"};

    /** X value. */
    protected double x;
    /** Y value. */
    protected double y;
    /** Z value. */
    protected double z;

    /**
     * Creates the coordinate (0,0,0).
     */
    public Coord3dDouble() {
        this(0.0, 0.0, 0.0);
    }

    /**
     * Creates a coordinate.
     */
    public Coord3dDouble(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a coordinate whose properties are set by an initializer.
     */
    public Coord3dDouble(I_DataObjectInitializer initializer) {
        // The fields start at 0 from Java defaults, so any property the initializer does not set
        // stays 0.
        initializer.setPropertyValues(this);
    }

    /**
     * Creates a 3D coordinate from any coordinate; a missing Z reads as 0.
     */
    public static Coord3dDouble fromCoordinate(Coordinate coordinate) {
        // Accepts any subclass: a 2D coordinate has no Z and gives 0, and M is dropped, so a 2DM
        // coordinate (1,2) with M 5 becomes (1,2,0).
        return new Coord3dDouble(coordinate.getX(), coordinate.getY(), coordinate.getZ());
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
    public double getZ() {
        return z;
    }

    @Override
    public void setZ(double z) {
        // Also reached through setComponent with Z and through CoordinateModel.createXYZ, and this
        // class keeps the value where 2D classes ignore it.
        this.z = z;
    }

    @Override
    public String[] getComponentNames() {
        // Cloned so that a caller editing the array cannot change the names shared by all
        // instances.
        return componentNames.clone();
    }

    @Override
    public Coord3dDouble copy() {
        // A new object of the same class; CRSCoordinate.copy and transformTo use it so that the
        // held coordinate is not changed.
        return new Coord3dDouble(x, y, z);
    }

    @Override
    public long getByteSize() {
        // Three 8-byte doubles on top of the object size reported by MemoryUse.
        return MemoryUse.getObjectSize() + 24;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == xProperty) {
            setter.setDouble(x);
        } else if (definition == yProperty) {
            setter.setDouble(y);
        } else if (definition == zProperty) {
            setter.setDouble(z);
        } else {
            // Any other definition ends here, including one taken from a 2D class.
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition == xProperty) {
            x = getter.getDouble();
        } else if (definition == yProperty) {
            y = getter.getDouble();
        } else if (definition == zProperty) {
            z = getter.getDouble();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}

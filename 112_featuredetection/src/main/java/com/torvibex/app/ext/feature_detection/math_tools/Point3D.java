package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;

/**
 * A named point in space.
 */
public class Point3D extends Coordinate {

    private static final DataPropertyDefinition[] EMPTY_PROPERTY_DEFINITIONS = new DataPropertyDefinition[0];
    public Point3D() {
    }
    /**
     * The no-arg and initializer constructors leave this default in place. Only the four-argument
     * constructor stores a caller-given name, which may be null.
     */
    private String name="";
    /**
     * Constructor with given coordinates.
     * @param x
     * @param y
     * @param z
     * @param name
     */
    public Point3D(double x,double y,double z,String name) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
    }
    public String getName(){
        return name;
    }
    /**
     * Create a new instance from a data object initializer object.
     * @param initializer the initializer object from which values are retrieved
     * @throws Exception if an exception occurs during initialization
     */
    public Point3D(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }
    /**
     * Get the property definitions, i.e. the full list of properties that this object can or must contain.
     * @return the list of definitions
     */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Zero properties are declared, so every getPropertyValue and setPropertyValue request
        // throws PropertyNotFoundException.
        return new DataPropertyDefinitionList(0, EMPTY_PROPERTY_DEFINITIONS, null, null);
    }

    /**
     * Retrieve the value of a property.
     * @param definition the definition of the property to retrieve
     * @param setter a property value setter to send the value to
     * @throws PropertyNotFoundException if no property corresponds to the requested definition
     */
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    /**
     * Set the value of a property.
     * @param definition the definition of the property to set the value of
     * @param getter a property value getter to retrieve the value from
     * @throws PropertyNotFoundException if no property corresponds to the requested definition
     * @throws InvalidPropertyValueException if the provided value is not valid
     */
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(definition);
    }

    /**
     * X, Y and Z live in these private fields. All the getters, setters, components and
     * constructors of this class read and write these fields.
     */
    private double x;
    private double y;
    private double z;

    /**
     * Get the X coordinate of this instance.
     * @return the X value
     */
    @Override
    public double getX() {
        return x;
    }

    /**
     * Set X coordinate
     * @param x       X coordinate of this instance
     */
    @Override
    public void setX(double x) {
        this.x = x;
    }

    /**
     * Get the Y coordinate of this instance
     * @return the Y value
     */
    @Override
    public double getY() {
        return y;
    }

    /**
     * Set Y coordinate
     * @param y       Y coordinate of this instance
     */
    @Override
    public void setY(double y) {
        this.y = y;
    }

    /**
     * Get the Z coordinate of this instance.
     * @return the Z value
     */
    @Override
    public double getZ() {
        return z;
    }

    /**
     * Set Z coordinate
     * @param z       Z coordinate of this instance
     */
    @Override
    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Get the M coordinate of this instance.
     * @return the M value
     */
    public double getM() {
        // M is not stored: it always reads as 0.0, and setM discards its argument.
        return 0.0;
    }

    /**
     * Set M coordinate
     * @param m       M coordinate of this instance
     */
    public void setM(double m) {
    }

    public String[] getComponentNames() {
        // Only X, Y and Z are exposed, matched case-insensitively. getComponent returns null for
        // any other name, including "M", while setComponent throws. A null name throws
        // NullPointerException.
        return new String[]{"X", "Y", "Z"};
    }

    public Double getComponent(String componentName) {
        if (componentName.equalsIgnoreCase("X")) {
            return x;
        } else if (componentName.equalsIgnoreCase("Y")) {
            return y;
        } else if (componentName.equalsIgnoreCase("Z")) {
            return z;
        } else {
            return null;
        }
    }

    public void setComponent(String componentName, Double value) {
        if (componentName.equalsIgnoreCase("X")) {
            // A null value throws NullPointerException when it is unboxed.
            x = value;
        } else if (componentName.equalsIgnoreCase("Y")) {
            y = value;
        } else if (componentName.equalsIgnoreCase("Z")) {
            z = value;
        } else {
            throw new IllegalArgumentException("Point3D : Unknown component name '" + componentName + "'");
        }
    }

    /**
     * Test the equality of coordinate values. The order of coordinates is also considered.
     */
    @Override
    public boolean isEqual(Coordinate coordinate) {
        // This check requires the argument to be a Point3D. A Coord3dDouble with the same values
        // is not equal here, although isEqual3D accepts it. The name is not compared. NaN
        // components never match, and 0.0 matches -0.0.
        if (coordinate instanceof Point3D) {
            Point3D point = (Point3D) coordinate;
            if (point.x == this.x && point.y == this.y && point.z == this.z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test the equality of the X and Y coordinate values.
     */
    @Override
    public boolean isEqual2D(Coordinate coordinate) {
        if (coordinate.getX() == getX() && coordinate.getY() == getY()) {
            return true;
        }
        return false;
    }

    /**
     * Test the equality of the X, Y and Z coordinate values.
     */
    @Override
    public boolean isEqual3D(Coordinate coordinate) {
        if (coordinate.getX() == getX() && coordinate.getY() == getY() && coordinate.getZ() == getZ()) {
            return true;
        }
        return false;
    }

    /**
     * This is a per-axis box test, not a Euclidean distance. With a tolerance of 1, (0, 0) and (1,
     * 1) count as near even though they are about 1.41 apart.
     */
    public boolean isNear2D(Coordinate coordinate, double tolerance) {
        // Absolute value of difference between the 2 points compare to tolerance
        if (Math.abs(coordinate.getX() - getX()) <= tolerance &&
                Math.abs(coordinate.getY() - getY()) <= tolerance) {
            return true;
        }
        return false;
    }

    public boolean isNear3D(Coordinate coordinate, double tolerance) {
        // Absolute value of difference between the 2 points compare to tolerance
        if (Math.abs(coordinate.getX() - getX()) <= tolerance &&
                Math.abs(coordinate.getY() - getY()) <= tolerance &&
                Math.abs(coordinate.getZ() - getZ()) <= tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Create a copy of this coordinate.
     */
    @Override
    public Coordinate copy() {
        Coordinate c = new Point3D();
        ((Point3D) c).x = x;
        ((Point3D) c).y = y;
        ((Point3D) c).z = z;
        ((Point3D) c).name = name;
        return c;
    }

    /**
     * Estimated memory size of this instance in bytes.
     */
    public long getByteSize() {
        return MemoryUse.getObjectSize() // standard instance
                + 16
                + MemoryUse.getByteSize(name) // name
                + 4
                ;
    }

}

package com.torvibex.orbit.core.coordinate;

import com.torvibex.tool.dataobject.I_DataObject;

/**
 * A coordinate with X and Y and optional Z and M components. Subclasses hold the values; a component
 * that a subclass does not hold reads as 0 and ignores writes.
 */
public abstract class Coordinate implements I_DataObject {

    /**
     * Gets the X component.
     */
    public abstract double getX();

    /**
     * Sets the X component.
     */
    public abstract void setX(double x);

    /**
     * Gets the Y component.
     */
    public abstract double getY();

    /**
     * Sets the Y component.
     */
    public abstract void setY(double y);

    /**
     * Gets the Z component, 0 when the coordinate has none.
     */
    public double getZ() {
        return 0.0;
    }

    /**
     * Sets the Z component; ignored when the coordinate has none.
     */
    public void setZ(double z) {
    }

    /**
     * Gets the M (measure) component, 0 when the coordinate has none.
     */
    public double getM() {
        return 0.0;
    }

    /**
     * Sets the M component; ignored when the coordinate has none.
     */
    public void setM(double m) {
    }

    /**
     * Gets the names of the components this coordinate holds, such as X, Y, Z.
     */
    public abstract String[] getComponentNames();

    /**
     * Gets a component by name (case-insensitive), or null when the coordinate has no such component.
     */
    public Double getComponent(String componentName) {
        for (String name : getComponentNames()) {
            if (name.equalsIgnoreCase(componentName)) {
                switch (name) {
                    case "X": return getX();
                    case "Y": return getY();
                    case "Z": return getZ();
                    default: return getM();
                }
            }
        }
        return null;
    }

    /**
     * Sets a component by name (case-insensitive).
     *
     * @throws IllegalArgumentException when the coordinate has no such component
     */
    public void setComponent(String componentName, Double value) {
        for (String name : getComponentNames()) {
            if (name.equalsIgnoreCase(componentName)) {
                switch (name) {
                    case "X": setX(value); return;
                    case "Y": setY(value); return;
                    case "Z": setZ(value); return;
                    default: setM(value); return;
                }
            }
        }
        throw new IllegalArgumentException("Coordinate : Unknown component name '" + componentName + "'");
    }

    /**
     * Tells if both coordinates are of the same class and have equal components.
     */
    public boolean isEqual(Coordinate coordinate) {
        if (coordinate == null || coordinate.getClass() != getClass()) {
            return false;
        }
        return coordinate.getX() == getX() && coordinate.getY() == getY()
                && coordinate.getZ() == getZ() && coordinate.getM() == getM();
    }

    /**
     * Tells if X and Y are equal.
     */
    public boolean isEqual2D(Coordinate coordinate) {
        return coordinate.getX() == getX() && coordinate.getY() == getY();
    }

    /**
     * Tells if X, Y and Z are equal.
     */
    public boolean isEqual3D(Coordinate coordinate) {
        return coordinate.getX() == getX() && coordinate.getY() == getY() && coordinate.getZ() == getZ();
    }

    /**
     * Tells if X and Y each differ by at most the tolerance.
     */
    public boolean isNear2D(Coordinate coordinate, double tolerance) {
        return Math.abs(coordinate.getX() - getX()) <= tolerance && Math.abs(coordinate.getY() - getY()) <= tolerance;
    }

    /**
     * Tells if X, Y and Z each differ by at most the tolerance.
     */
    public boolean isNear3D(Coordinate coordinate, double tolerance) {
        return isNear2D(coordinate, tolerance) && Math.abs(coordinate.getZ() - getZ()) <= tolerance;
    }

    /**
     * Creates a copy of this coordinate, of the same class.
     */
    public abstract Coordinate copy();

    /**
     * Estimated memory size of this instance in bytes.
     */
    public abstract long getByteSize();

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("(");
        String[] names = getComponentNames();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) buffer.append(',');
            buffer.append(getComponent(names[i]));
        }
        return buffer.append(')').toString();
    }
}

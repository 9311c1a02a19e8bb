package com.torvibex.orbit.core.coordinate;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDoubleM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDoubleM;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The kind of coordinates of a model or spatial object: 2D, 2D with measure, 3D or 3D with measure.
 * A model is identified by the class name of its coordinates.
 */
public final class CoordinateModel implements I_DataObject {
    /** 2D coordinates. */
    public static final CoordinateModel CM_2D = new CoordinateModel(Coord2dDouble.class.getName());
    /** 2D coordinates with measure. */
    public static final CoordinateModel CM_2DM = new CoordinateModel(Coord2dDoubleM.class.getName());
    /** 3D coordinates. */
    public static final CoordinateModel CM_3D = new CoordinateModel(Coord3dDouble.class.getName());
    /** 3D coordinates with measure. */
    public static final CoordinateModel CM_3DM = new CoordinateModel(Coord3dDoubleM.class.getName());

    private static final DataPropertyDefinition coordinateClassProperty =
            new DataPropertyDefinition("CoordinateClass", "c", PrimitiveTypes.STRING, false);
    private static final DataPropertyDefinition[] propertyDefinitions = {coordinateClassProperty};

    /** Class name of the coordinates. */
    private String coordinateClassName;

    private CoordinateModel(String coordinateClassName) {
        this.coordinateClassName = coordinateClassName;
    }

    /**
     * Returns the shared model of the class name read by an initializer.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        CoordinateModel model = new CoordinateModel(CM_2D.coordinateClassName);
        initializer.setPropertyValues(model);
        return forClassName(model.coordinateClassName);
    }

    private static CoordinateModel forClassName(String className) {
        for (CoordinateModel model : new CoordinateModel[]{CM_2D, CM_2DM, CM_3D, CM_3DM}) {
            if (model.coordinateClassName.equals(className)) return model;
        }
        throw new IllegalArgumentException("CoordinateModel : Unknown coordinate class '" + className + "'");
    }

    /**
     * Returns the model of a coordinate.
     */
    public static CoordinateModel getInstanceForCoordinate(Coordinate coordinate) {
        if (coordinate instanceof Coord3dDoubleM) return CM_3DM;
        if (coordinate instanceof Coord2dDoubleM) return CM_2DM;
        if (coordinate instanceof Coord3dDouble) return CM_3D;
        if (coordinate instanceof Coord2dDouble) return CM_2D;
        // Other coordinate classes are classed by their components.
        boolean z = false, m = false;
        for (String name : coordinate.getComponentNames()) {
            if (name.equalsIgnoreCase("Z")) z = true;
            if (name.equalsIgnoreCase("M")) m = true;
        }
        return z ? (m ? CM_3DM : CM_3D) : (m ? CM_2DM : CM_2D);
    }

    /**
     * Tells if a coordinate holds a Z component.
     */
    public static boolean hasZ(Coordinate coordinate) {
        return getInstanceForCoordinate(coordinate).hasComponentZ();
    }

    /**
     * Creates a zero coordinate with or without Z and M.
     */
    public static Coordinate createCoordinate(boolean hasZ, boolean hasM) {
        if (hasZ) return hasM ? new Coord3dDoubleM() : new Coord3dDouble();
        return hasM ? new Coord2dDoubleM() : new Coord2dDouble();
    }

    /**
     * Creates a zero coordinate of this model.
     */
    public Coordinate create() {
        return createCoordinate(hasComponentZ(), hasComponentM());
    }

    /**
     * Creates a coordinate of this model from X and Y; Z and M are 0.
     */
    public Coordinate createXY(double x, double y) {
        Coordinate coordinate = create();
        coordinate.setX(x);
        coordinate.setY(y);
        return coordinate;
    }

    /**
     * Creates a coordinate of this model from X, Y and Z; Z is dropped by 2D models.
     */
    public Coordinate createXYZ(double x, double y, double z) {
        Coordinate coordinate = createXY(x, y);
        coordinate.setZ(z);
        return coordinate;
    }

    /**
     * Gets the class name of the coordinates.
     */
    public String getCoordinateClassName() {
        return coordinateClassName;
    }

    /**
     * Gets the short name of the model: 2D, 2DM, 3D or 3DM.
     */
    public String getCoordinateName() {
        return (hasComponentZ() ? "3D" : "2D") + (hasComponentM() ? "M" : "");
    }

    /**
     * Tells if the coordinates have a component (X, Y, Z or M, case-insensitive).
     */
    public boolean hasComponent(String name) {
        if (name.equalsIgnoreCase("X") || name.equalsIgnoreCase("Y")) return true;
        if (name.equalsIgnoreCase("Z")) return hasComponentZ();
        if (name.equalsIgnoreCase("M")) return hasComponentM();
        return false;
    }

    /**
     * Tells if the coordinates have a Z component.
     */
    public boolean hasComponentZ() {
        return this == CM_3D || this == CM_3DM || coordinateClassName.equals(CM_3D.coordinateClassName)
                || coordinateClassName.equals(CM_3DM.coordinateClassName);
    }

    /**
     * Tells if the coordinates have an M component.
     */
    public boolean hasComponentM() {
        return coordinateClassName.equals(CM_2DM.coordinateClassName) || coordinateClassName.equals(CM_3DM.coordinateClassName);
    }

    /**
     * Tells if both models have the same coordinate class.
     */
    public boolean same(CoordinateModel other) {
        return other != null && coordinateClassName.equals(other.coordinateClassName);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != coordinateClassProperty) throw new PropertyNotFoundException(definition);
        setter.setString(coordinateClassName);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition != coordinateClassProperty) throw new PropertyNotFoundException(definition);
        coordinateClassName = getter.getString();
    }

    @Override
    public String toString() {
        return "CoordinateModel[" + getCoordinateName() + "]";
    }

    /** Returns a new coordinate of this model with the components of a coordinate (Z dropped by 2D models). */
    public Coordinate convert(Coordinate coordinate) {
        Coordinate c = createXYZ(coordinate.getX(), coordinate.getY(), coordinate.getZ());
        c.setM(coordinate.getM());
        return c;
    }
}

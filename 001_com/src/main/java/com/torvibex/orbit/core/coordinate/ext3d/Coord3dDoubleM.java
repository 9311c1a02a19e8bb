/*
 * Adds a fourth double, m, to the inherited x, y, z coordinate and exposes it through the
 * data-object property mechanism. Property reads and writes handle the M definition here and pass
 * every other definition to the superclass, while the copy, byte size, component names and
 * definition list all include the fourth value.
 */
package com.torvibex.orbit.core.coordinate.ext3d;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A 3D coordinate of doubles with a measure (M) value.
 */
public class Coord3dDoubleM extends Coord3dDouble {
    private static final DataPropertyDefinition mProperty = new DataPropertyDefinition("M", "m", PrimitiveTypes.DOUBLE, false);
    /**
     * The order matches componentNames, with the inherited X, Y and Z definitions before M.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = {xProperty, yProperty, zProperty, mProperty};
    private static final String[] componentNames = {"X", "Y", "Z", "M"};

    /** M value. */
    protected double m;

    /**
     * Creates the coordinate (0,0,0) with M 0.
     */
    public Coord3dDoubleM() {
        this(0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Creates a coordinate.
     */
    public Coord3dDoubleM(double x, double y, double z, double m) {
        super(x, y, z);
        this.m = m;
    }

    /**
     * Creates a coordinate whose properties are set by an initializer.
     */
    public Coord3dDoubleM(I_DataObjectInitializer initializer) {
        // The implicit superclass constructor runs first, so all four values keep their defaults
        // until the initializer sets them through setPropertyValue.
        initializer.setPropertyValues(this);
    }

    @Override
    public double getM() {
        return m;
    }

    @Override
    public void setM(double m) {
        this.m = m;
    }

    @Override
    public String[] getComponentNames() {
        // Returns a clone so that callers cannot change the shared static array.
        return componentNames.clone();
    }

    @Override
    public Coord3dDoubleM copy() {
        return new Coord3dDoubleM(x, y, z, m);
    }

    @Override
    public long getByteSize() {
        // Adds the 8 bytes of the double m to the size of the superclass.
        return super.getByteSize() + 8;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // The comparison is by reference, so only the static mProperty instance matches here; an
        // equal but distinct definition is passed to the superclass.
        if (definition == mProperty) {
            setter.setDouble(m);
        } else {
            super.getPropertyValue(definition, setter);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        if (definition == mProperty) {
            m = getter.getDouble();
        } else {
            super.setPropertyValue(definition, getter);
        }
    }
}

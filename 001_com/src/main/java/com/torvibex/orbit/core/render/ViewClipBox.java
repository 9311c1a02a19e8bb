package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A view clip by an oriented box in the world. As a data object the box is kept as strings:
 * its coordinate reference system code, then the center and the three half axes (each a vector
 * from the center to the middle of a side), twelve numbers in all.
 */
public final class ViewClipBox extends ViewClip {

    private static final DataPropertyDefinition boxProperty = new DataPropertyDefinition("Box", "b", PrimitiveTypes.STRING, true);
    private static final DataPropertyDefinition[] propertyDefinitions = { boxProperty, insideModeProperty, outsideModeProperty };

    private SpatialBox box;

    /* The first corner and the three edges from it, derived from the box and the state it had. */
    private SpatialBox frameBox;
    private Object frameOrigin;
    private Object frameDirection;
    private double frameSizeX;
    private double frameSizeY;
    private double frameSizeZ;
    private OPoint3D corner;
    private OPoint3D[] edges;

    /**
     * @param box The clip box.
     */
    public ViewClipBox(SpatialBox box) {
        this.box = box;
    }

    /**
     * Creates a box clip with its modes.
     * @param box The clip box.
     * @param insideMode The mode inside the box.
     * @param outsideMode The mode outside the box.
     * @return The clip.
     */
    public static ViewClipBox createViewClipBox(SpatialBox box, int insideMode, int outsideMode) {
        ViewClipBox clip = new ViewClipBox(box);
        clip.setInsideMode(insideMode);
        clip.setOutsideMode(outsideMode);
        return clip;
    }

    /**
     * Creates a box clip for a data object reader.
     * @param initializer The initializer.
     * @return The clip.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ViewClipBox(null));
    }

    /** @return The clip box. */
    public SpatialBox getBox() {
        return box;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == boxProperty) {
            setter.setStrings(box == null ? new String[0] : toStrings(box));
        } else {
            super.getPropertyValue(definition, setter);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == boxProperty) {
            box = fromStrings(getter.getStrings());
        } else {
            super.setPropertyValue(definition, getter);
        }
    }

    @Override
    public boolean isInside(Coordinate coordinate) {
        SpatialBox b = box;
        if (b == null) {
            return true;
        }
        if (frameBox != b || frameOrigin != b.getOrigin() || frameDirection != b.getDirectionZ() || frameSizeX != b.getSizeX()
            || frameSizeY != b.getSizeY() || frameSizeZ != b.getSizeZ()) {
            OPoint3D c0 = b.getRibCenterPoint(0);
            edges = new OPoint3D[] { b.getRibCenterPoint(1).subtract(c0), b.getRibCenterPoint(2).subtract(c0), b.getRibCenterPoint(4).subtract(c0) };
            corner = c0;
            frameBox = b;
            frameOrigin = b.getOrigin();
            frameDirection = b.getDirectionZ();
            frameSizeX = b.getSizeX();
            frameSizeY = b.getSizeY();
            frameSizeZ = b.getSizeZ();
        }
        double dx = coordinate.getX() - corner.getX();
        double dy = coordinate.getY() - corner.getY();
        double dz = coordinate.getZ() - corner.getZ();
        for (OPoint3D e : edges) {
            double d = dx * e.getX() + dy * e.getY() + dz * e.getZ();
            double l = e.getX() * e.getX() + e.getY() * e.getY() + e.getZ() * e.getZ();
            if (d < 0 || d > l) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets the frame derived from the box. Changes of the center, sizes and directions are
     * noticed; call this after making an axis of the box infinite.
     */
    public void boxChanged() {
        frameBox = null;
    }

    /* The box as strings: the system code, the center and the three half axes. */
    private static String[] toStrings(SpatialBox box) {
        OPoint3D o = box.getOrigin();
        OPoint3D[] axes = { box.getRibCenterPoint(22).subtract(o), box.getRibCenterPoint(24).subtract(o), box.getRibCenterPoint(25).subtract(o) };
        String[] values = new String[13];
        values[0] = box.getCRS() == null ? "" : box.getCRS();
        values[1] = Double.toString(o.getX());
        values[2] = Double.toString(o.getY());
        values[3] = Double.toString(o.getZ());
        for (int i = 0; i < 3; i++) {
            values[4 + 3 * i] = Double.toString(axes[i].getX());
            values[5 + 3 * i] = Double.toString(axes[i].getY());
            values[6 + 3 * i] = Double.toString(axes[i].getZ());
        }
        return values;
    }

    /* A box from its strings; null for an empty array. */
    private static SpatialBox fromStrings(String[] values) throws InvalidPropertyValueException {
        if (values == null || values.length == 0) {
            return null;
        }
        if (values.length != 13) {
            throw new InvalidPropertyValueException(boxProperty, "A clip box needs 13 values, not " + values.length);
        }
        try {
            double[] v = new double[12];
            for (int i = 0; i < 12; i++) {
                v[i] = Double.parseDouble(values[i + 1]);
            }
            OPoint3D x = new OPoint3D(v[3], v[4], v[5], false);
            OPoint3D y = new OPoint3D(v[6], v[7], v[8], false);
            OPoint3D z = new OPoint3D(v[9], v[10], v[11], false);
            SpatialBox box = new SpatialBox(values[0].isEmpty() ? null : values[0], new OPoint3D(v[0], v[1], v[2], false), x.getLength(), y.getLength(),
                z.getLength());
            box.setDirections(x, y, z);
            return box;
        } catch (NumberFormatException e) {
            throw new InvalidPropertyValueException(boxProperty, "Bad clip box value: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "[ViewClipBox:box=" + box + ",inside=" + getInsideMode() + ",outside=" + getOutsideMode() + "]";
    }
}

package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Spatial bounds together with the code of their coordinate reference system.
 */
public final class CRSSpatialBounds implements I_DataObject {

    private static final DataPropertyDefinition CRS_PROPERTY = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition BOUNDS_PROPERTY =
            new DataPropertyDefinition("Bounds", "b", SpatialBounds.class.getName(), false);
    private static final DataPropertyDefinition[] PROPERTIES = {CRS_PROPERTY, BOUNDS_PROPERTY};

    private String crs;
    private SpatialBounds bounds;

    /** Empty instance, filled by a data-object initializer (see {@link #newDataObject}). */
    private CRSSpatialBounds() {
    }

    /**
     * Creates bounds from their data-object properties (as sent between a client and a server).
     *
     * @param initializer sets the CRS and the bounds
     * @return the bounds
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new CRSSpatialBounds());
    }

    /**
     * @param crs the coordinate reference system code
     * @param bounds the bounds, kept (not copied)
     */
    public CRSSpatialBounds(String crs, SpatialBounds bounds) {
        if (bounds == null)
            throw new IllegalArgumentException("CRSSpatialBounds : The bounds are null");
        this.crs = crs;
        this.bounds = bounds;
    }

    /** @return the coordinate reference system code */
    public String getCRS() {
        return crs;
    }

    /** @return the bounds */
    public SpatialBounds getBounds() {
        return bounds;
    }

    /** @return the center of the bounds */
    public Coordinate getCenterCoordinate() {
        return bounds.getCenter3D();
    }

    /** @return a copy with copied bounds */
    public CRSSpatialBounds copy() {
        return new CRSSpatialBounds(crs, bounds.copy());
    }

    /**
     * @param targetCRS the target coordinate reference system code
     * @return the bounds transformed to another coordinate reference system
     */
    public CRSSpatialBounds transformTo(String targetCRS) {
        return new CRSSpatialBounds(targetCRS, bounds.transformToCRS(crs, targetCRS));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter out) throws PropertyNotFoundException {
        /* Definitions are matched by identity, as in CRSSpatialObject. */
        if (definition == CRS_PROPERTY) {
            out.setString(crs);
        } else if (definition == BOUNDS_PROPERTY) {
            out.setObject(bounds);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter in) throws PropertyNotFoundException {
        if (definition == CRS_PROPERTY) {
            crs = in.getString();
        } else if (definition == BOUNDS_PROPERTY) {
            bounds = (SpatialBounds) in.getObject();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public String toString() {
        return "[CRSSpatialBounds:crs=" + crs + "," + bounds + "]";
    }
}

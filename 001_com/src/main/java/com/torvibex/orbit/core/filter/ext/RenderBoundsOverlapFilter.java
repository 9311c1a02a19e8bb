package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.HashMap;

/**
 * Passes the objects whose bounds as drawn in a view overlap a rectangle of the view: the
 * bounds, in the view system, are widened by a few pixels (the inverse scale being the size of
 * a pixel in the view system), so that thin lines and points can be picked.
 */
public final class RenderBoundsOverlapFilter extends ObjectFilter {
    /** Pixels added around the objects. */
    private static final double PICK_PIXELS = 3;

    private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition scaleProperty = new DataPropertyDefinition("InverseScale", "s", "7", false);
    private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds", "b", SpatialBounds.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {crsProperty, scaleProperty, boundsProperty};

    private String crs;
    private double inverseScale;
    private SpatialBounds bounds;
    private final HashMap<String, String> dataSetCRSs = new HashMap<String, String>();

    /**
     * @param crs the view coordinate reference system
     * @param inverseScale the size of a pixel in the view system
     * @param min a corner of the rectangle
     * @param max the opposite corner
     */
    public RenderBoundsOverlapFilter(String crs, double inverseScale, Coord2dDouble min, Coord2dDouble max) {
        this.crs = crs;
        this.inverseScale = inverseScale;
        this.bounds = SpatialBounds.fromCoordinates(min, max);
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new RenderBoundsOverlapFilter(null, 0, new Coord2dDouble(0, 0), new Coord2dDouble(0, 0)));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == crsProperty) setter.setString(crs);
        else if (definition == scaleProperty) setter.setDouble(inverseScale);
        else if (definition == boundsProperty) setter.setObject(bounds);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == crsProperty) crs = getter.getString();
        else if (definition == scaleProperty) inverseScale = getter.getDouble();
        else if (definition == boundsProperty) bounds = (SpatialBounds)getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public void initialize(DataSetGroup group) {
        super.initialize(group);
        dataSetCRSs.clear();
    }

    @Override
    public void close() {
        dataSetCRSs.clear();
        super.close();
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        SpatialObject geometry = SpatialObjectFilter.inCRS(dataSet, object, crs, dataSetCRSs);
        if (geometry == null)
            return false;
        SpatialBounds drawn = geometry.getBounds();
        drawn.extendMargin(PICK_PIXELS * Math.abs(inverseScale), false);
        return drawn.hasOverlap2D(bounds);
    }
}

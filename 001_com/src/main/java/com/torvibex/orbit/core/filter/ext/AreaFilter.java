/*
 * Passes an object when its bounding box overlaps a fixed rectangle. The dataset and model stages
 * keep the base class's accept-all answers, so the decision rests on filterObject alone. The
 * rectangle is the single data property "Bounds", so the filter can be written out and rebuilt
 * through newDataObject and setPropertyValue.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Passes the objects whose bounds overlap a rectangle in X and Y.
 */
public final class AreaFilter extends ObjectFilter {
    private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds", "b", SpatialBounds.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {boundsProperty};

    private SpatialBounds bounds;

    /** @param bounds the rectangle, copied */
    public AreaFilter(SpatialBounds bounds) {
        this.bounds = bounds.copy();
    }

    /** A rectangle from its corners. */
    public AreaFilter(double minX, double minY, double maxX, double maxY) {
        // Corners may come in any order because min and max are taken per axis: (10, 5, 2, 8)
        // gives the rectangle from X 2, Y 5 to X 10, Y 8.
        this(SpatialBounds.fromXY(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY)));
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts from an empty SpatialBounds, which the initializer replaces through
        // setPropertyValue when it supplies the "Bounds" property.
        return initializer.setPropertyValues(new AreaFilter(new SpatialBounds()));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Properties are matched by identity with the static definitions, so callers must pass the
        // instances returned by getPropertyDefinitions and not equal copies of them.
        if (definition == boundsProperty)
            setter.setObject(bounds);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        // The incoming object is stored as given, with no copy. The cast means a value of another
        // type fails with a ClassCastException.
        if (definition == boundsProperty)
            bounds = (SpatialBounds)getter.getObject();
        else
            throw new PropertyNotFoundException(definition);
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        return object.hasBoundingBoxOverlap(bounds);
    }

    @Override
    public String toString() {
        return "[AreaFilter:" + bounds + "]";
    }
}

/*
 * Provides six geometry functions under the prefix "SP": bounds center X, Y and Z, length, area
 * and coordinate count. createFunction finds a definition with Strings.equalsIgnoreCase and wraps
 * it in a new Function, which picks its computation by comparing its definition by reference with
 * the static instances. Every Function reports that it needs the spatial object. Evaluation tries,
 * in order, a missing geometry, the coordinate count, length or area, and finally the bounds
 * center. Attribute evaluation ignores the set, attribute and column and returns the object
 * result.
 */
package com.torvibex.orbit.core.functions.spatial;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionLibrary;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.ObjectFunction;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.tool.Strings;

/**
 * The standard functions of the geometry of an object: the center of its bounds, its length
 * (perimeter for areas), its area and its number of coordinates. An object without geometry
 * gives no value.
 */
public final class StandardSpatialFunctions implements AttributeFunctionLibrary {
    private static final FunctionDefinition CENTER_X = new FunctionDefinition("CenterX", 7, false, true);
    private static final FunctionDefinition CENTER_Y = new FunctionDefinition("CenterY", 7, false, true);
    private static final FunctionDefinition CENTER_Z = new FunctionDefinition("CenterZ", 7, false, true);
    private static final FunctionDefinition LENGTH = new FunctionDefinition("Length", 7, false, true);
    private static final FunctionDefinition AREA = new FunctionDefinition("Area", 7, false, true);
    private static final FunctionDefinition COORDINATE_COUNT = new FunctionDefinition("CoordinateCount", 4, false, true);
    private static final FunctionDefinition[] definitions = {CENTER_X, CENTER_Y, CENTER_Z, LENGTH, AREA, COORDINATE_COUNT};

    static {
        CENTER_X.setDescription("The X of the center of the object bounds");
        CENTER_Y.setDescription("The Y of the center of the object bounds");
        CENTER_Z.setDescription("The Z of the center of the object bounds");
        LENGTH.setDescription("The length of a line or the perimeter of an area");
        AREA.setDescription("The surface of an area");
        COORDINATE_COUNT.setDescription("The number of coordinates of the object");
    }

    public String getPrefix() {
        return "SP";
    }

    /**
     * The shared array is returned itself, in the order of its declaration.
     */
    public FunctionDefinition[] getFunctionDefinitions() {
        return definitions;
    }

    /**
     * A new Function is built on each call; a name matching no definition gives null.
     */
    public AttributeFunction createFunction(String name) {
        for (FunctionDefinition definition : definitions)
            if (Strings.equalsIgnoreCase(definition.getName(), name))
                return new Function(definition);
        return null;
    }

    /**
     * One of the spatial functions.
     */
    private static final class Function implements ObjectFunction {
        private final FunctionDefinition definition;

        Function(FunctionDefinition definition) {
            this.definition = definition;
        }

        public String getName() {
            return definition.getName();
        }

        public FunctionDefinition getDefinition() {
            return definition;
        }

        public boolean isSpatialObjectNeeded() {
            return true;
        }

        public Object[] evaluateObject(ModelDefinition model, SpatialInformationObject object, Object[] arguments) {
            SpatialObject spatial = object.getSpatialObject();
            // No value is an empty array, not null, so callers get a result even for objects
            // without geometry.
            if (spatial == null)
                return new Object[0];
            // The count is the length of the full listCoordinates array over the whole geometry.
            if (definition == COORDINATE_COUNT)
                return new Object[] {Integer.valueOf(spatial.listCoordinates().length)};
            if (definition == LENGTH || definition == AREA) {
                // Points and images have no length or area of their own.
                double total = 0;
                // Only spatial types 5 and 6 are summed; any other type skips the loop and gives
                // 0.0, not an empty array. Two parts with areas 10 and -3 sum to 7. Math.abs also
                // turns a lone ring of -7 into 7, and it applies to the summed lengths too.
                if (spatial.getType() == 5 || spatial.getType() == 6) {
                    for (SPart part : spatial.getPath().listParts())
                        total += definition == LENGTH ? part.calculateLength() : part.calculateArea();
                }
                // Rings turned the other way (holes) have a negative area and are subtracted.
                return new Object[] {Double.valueOf(Math.abs(total))};
            }
            SpatialBounds bounds = spatial.getBounds();
            // Invalid bounds give no value, just like a missing geometry.
            if (!bounds.isValid())
                return new Object[0];
            // Only the three center definitions reach here, so anything that is not CENTER_X or
            // CENTER_Y is CENTER_Z. Bounds from 0 to 10 in X give a CenterX of 5.0.
            double value = definition == CENTER_X ? bounds.getCenterX() : definition == CENTER_Y ? bounds.getCenterY() : bounds.getCenterZ();
            return new Object[] {Double.valueOf(value)};
        }

        public Object[] evaluateAttribute(ModelDefinition model, SpatialInformationObject object, AttributeSetDefinition set,
                AttributeSet attributeSet, AttributeDefinition attribute, int columnNumber, Object[] arguments) {
            // The set, attribute and column arguments are not used, so a spatial value is the same
            // in every attribute set of the object.
            return evaluateObject(model, object, arguments);
        }
    }
}

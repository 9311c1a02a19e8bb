/*
 * Provides two object functions, ObjectId and AttributeSetCount, under the prefix "OB".
 * createFunction matches a name against the shared static definitions with
 * Strings.equalsIgnoreCase and wraps the match in a new Function. Evaluation then tells the two
 * functions apart by reference comparison with those static instances, so each Function must hold
 * one of them. Attribute evaluation ignores the set, attribute and column and gives the same value
 * as object evaluation.
 */
package com.torvibex.orbit.core.functions.objects;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.AttributeFunctionLibrary;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.functions.ObjectFunction;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.Strings;

/**
 * The standard functions of an object: its id and its number of attribute sets.
 */
public final class StandardObjectFunctions implements AttributeFunctionLibrary {
    private static final FunctionDefinition OBJECT_ID = new FunctionDefinition("ObjectId", 5, false, false);
    private static final FunctionDefinition ATTRIBUTE_SET_COUNT = new FunctionDefinition("AttributeSetCount", 4, false, false);
    /**
     * getFunctionDefinitions returns this array itself, so every caller shares it and sees the
     * order ObjectId, AttributeSetCount.
     */
    private static final FunctionDefinition[] definitions = {OBJECT_ID, ATTRIBUTE_SET_COUNT};

    static {
        OBJECT_ID.setDescription("The identifier of the object");
        ATTRIBUTE_SET_COUNT.setDescription("The number of attribute sets of the object");
    }

    public String getPrefix() {
        return "OB";
    }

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
     * One of the object functions.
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

        /**
         * Neither value reads the geometry, so the spatial object is not requested.
         */
        public boolean isSpatialObjectNeeded() {
            return false;
        }

        public Object[] evaluateObject(ModelDefinition model, SpatialInformationObject object, Object[] arguments) {
            // Identity test: any definition other than OBJECT_ID falls through to the set count.
            // An object with id 42 gives {Long 42}; one with 3 attribute sets gives {Integer 3}.
            // The Long and Integer wrappers line up with result types 5 and 4 of the two
            // definitions.
            if (definition == OBJECT_ID)
                return new Object[] {Long.valueOf(object.getObjectId())};
            return new Object[] {Integer.valueOf(object.getAttributeSetCount())};
        }

        public Object[] evaluateAttribute(ModelDefinition model, SpatialInformationObject object, AttributeSetDefinition set,
                AttributeSet attributeSet, AttributeDefinition attribute, int columnNumber, Object[] arguments) {
            return evaluateObject(model, object, arguments);
        }
    }
}

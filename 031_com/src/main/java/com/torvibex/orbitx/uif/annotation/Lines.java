package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.style.LineStyle;

import java.awt.Color;

/**
 * The line annotations (model 202): 201 line, 202 freehand line, 203 arrow, 204 dimension line.
 */
public final class Lines {

    /** Id of the line model. */
    public static final long MODEL_ID = 202L;

    /** The compact types of line annotations. */
    public static final int[] types = {201, 202, 203, 204};

    /* Default line width, in millimeters. */
    static final double DEFAULT_WIDTH = 0.5;

    /** The appearance of line annotations: color and width from their attributes. */
    public static final Annotations.Style ATTRIBUTES = new Annotations.Style(PathRenderer::new)
            .link(LineStyle._COLOR.addPrefix("Outline."), Annotations.OUTLINE_COLOR, Color.RED)
            .link(LineStyle._WIDTH.addPrefix("Outline."), Annotations.SIZE, DEFAULT_WIDTH);

    private Lines() {
    }

    /** @return true for a compact type of line annotations */
    public static boolean hasType(int compactType) {
        return Annotations.contains(types, compactType);
    }

    /** @return a new definition of the line model */
    public static ModelDefinition createDefinition() {
        return Annotations.createDefinition(MODEL_ID, "AnnotationLines", 5, ModelDefinition.LINE);
    }

    /* A line annotation, null when the geometry is no line. */
    static SpatialInformationObject createObject(long objectId, int compactType, SpatialObject spatialObject,
                                                 String description) {
        if (!(spatialObject instanceof SpatialLine)) {
            return null;
        }
        SpatialInformationObject object = Annotations.createBaseObject(objectId, compactType, spatialObject,
                description, null, DEFAULT_WIDTH);
        Annotations.OUTLINE_COLOR.setColor(object, Color.RED);
        return object;
    }
}

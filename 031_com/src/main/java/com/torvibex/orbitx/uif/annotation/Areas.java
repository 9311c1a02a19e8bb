package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;
import com.torvibex.orbit.core.render.style.FillStyle;
import com.torvibex.orbit.core.render.style.LineStyle;

import java.awt.Color;

/**
 * The area annotations (model 302): 301 area, 302 rectangle, 303 circle.
 */
public final class Areas {

    /** Id of the area model. */
    public static final long MODEL_ID = 302L;

    /** The compact types of area annotations. */
    public static final int[] types = {301, 302, 303};

    /* Default outline width, in millimeters. */
    static final double DEFAULT_WIDTH = 0.5;

    /** The appearance of area annotations: outline color and width, fill color from their attributes. */
    public static final Annotations.Style ATTRIBUTES = new Annotations.Style(AreaRenderer::new)
            .link(LineStyle._COLOR.addPrefix("Outline."), Annotations.OUTLINE_COLOR, Color.BLUE)
            .link(LineStyle._WIDTH.addPrefix("Outline."), Annotations.SIZE, DEFAULT_WIDTH)
            .link(FillStyle._COLOR.addPrefix("Fill."), Annotations.FILL_COLOR, Color.WHITE);

    private Areas() {
    }

    /** @return true for a compact type of area annotations */
    public static boolean hasType(int compactType) {
        return Annotations.contains(types, compactType);
    }

    /** @return a new definition of the area model */
    public static ModelDefinition createDefinition() {
        return Annotations.createDefinition(MODEL_ID, "AnnotationAreas", 6, ModelDefinition.AREA);
    }

    /* An area annotation, null when the geometry is no area. */
    static SpatialInformationObject createObject(long objectId, int compactType, SpatialObject spatialObject,
                                                 String description) {
        if (!(spatialObject instanceof SpatialArea)) {
            return null;
        }
        SpatialInformationObject object = Annotations.createBaseObject(objectId, compactType, spatialObject,
                description, null, DEFAULT_WIDTH);
        Annotations.OUTLINE_COLOR.setColor(object, Color.BLUE);
        Annotations.FILL_COLOR.setColor(object, new Color(255, 255, 255, 128));
        return object;
    }
}

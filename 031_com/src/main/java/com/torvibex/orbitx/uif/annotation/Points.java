package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.style.SymbolStyle;

import java.awt.Color;

/**
 * The point annotations (model 102), drawn with a symbol: 101 point, 102 note (a point with a
 * text shown as its description).
 */
public final class Points {

    /** Id of the point model. */
    public static final long MODEL_ID = 102L;

    /** The compact types of point annotations. */
    public static final int[] types = {101, 102};

    /** The outline color parameter of the symbol. */
    public static final ParameterDescription OUTLINECOLOR = SymbolStyle._OUTLINECOLOR.addPrefix("Symbol.");

    /** The fill color parameter of the symbol. */
    public static final ParameterDescription FILLCOLOR = SymbolStyle._FILLCOLOR.addPrefix("Symbol.");

    /** The appearance of point annotations: colors, size and rotation from their attributes. */
    public static final Annotations.Style ATTRIBUTES = new Annotations.Style(PointRenderer::new)
            .link(OUTLINECOLOR, Annotations.OUTLINE_COLOR, Color.BLACK)
            .link(FILLCOLOR, Annotations.FILL_COLOR, Color.WHITE)
            .link(SymbolStyle._SIZE.addPrefix("Symbol."), Annotations.SIZE, Points.DEFAULT_SIZE)
            .link(SymbolStyle._ORIENTATION.addPrefix("Symbol."), Annotations.ROTATION, 0.0);

    /* Default size of a point symbol, in millimeters. */
    static final double DEFAULT_SIZE = 3.0;

    private Points() {
    }

    /** @return true for a compact type of point annotations */
    public static boolean hasType(int compactType) {
        return Annotations.contains(types, compactType);
    }

    /** @return a new definition of the point model */
    public static ModelDefinition createDefinition() {
        return Annotations.createDefinition(MODEL_ID, "AnnotationPoints", 1, ModelDefinition.POINT);
    }

    /* A point annotation, null when the geometry is no point. */
    static SpatialInformationObject createObject(long objectId, int compactType, SpatialObject spatialObject,
                                                 String description) {
        if (!(spatialObject instanceof SpatialPoint)) {
            return null;
        }
        SpatialInformationObject object = Annotations.createBaseObject(objectId, compactType, spatialObject,
                description, null, DEFAULT_SIZE);
        if (compactType == 102) {
            // A note shows its description as its text.
            Annotations.TEXT.setString(object, description);
            Annotations.FILL_COLOR.setColor(object, Color.YELLOW);
        }
        return object;
    }
}

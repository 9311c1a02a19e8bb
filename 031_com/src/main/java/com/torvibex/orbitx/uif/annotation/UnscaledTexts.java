package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;

import java.awt.geom.Point2D;

/**
 * The text annotations with a fixed size on screen (model 502): 501 text, 502 text box, 503 text
 * callout, 504 rounded text box, 505 rounded text callout. Their font size is in points.
 */
public final class UnscaledTexts {

    /** Id of the unscaled text model. */
    public static final long MODEL_ID = 502L;

    /** The compact types of unscaled text annotations. */
    public static final int[] types = {501, 502, 503, 504, 505};

    /** The text of a text annotation. */
    public static final Annotations.Field TEXT = Annotations.TEXT;

    /** The point the callout of a text points to. */
    public static final Annotations.Field CALLOUT_X = Annotations.CALLOUT_X;
    public static final Annotations.Field CALLOUT_Y = Annotations.CALLOUT_Y;

    /** The appearance of unscaled texts: as scaled texts, with a font size in points. */
    public static final Annotations.Style ATTRIBUTES = ScaledTexts.createStyle("UNSCALED", "POINT");

    private UnscaledTexts() {
    }

    /** @return true for a compact type of unscaled text annotations */
    public static boolean hasType(int compactType) {
        return Annotations.contains(types, compactType);
    }

    /** @return a new definition of the unscaled text model */
    public static ModelDefinition createDefinition() {
        return Annotations.createDefinition(MODEL_ID, "AnnotationUnscaledTexts", 1, ModelDefinition.POINT);
    }

    /*
     * An unscaled text annotation (see ScaledTexts.createTextObject); the view is not needed, as the
     * font size is in points.
     */
    static SpatialInformationObject createTextObject(long objectId, int compactType, SpatialPoint point, String text,
                                                     Point2D offset, ViewDefinition view) {
        return ScaledTexts.createText(objectId, compactType, point, text, offset, ScaledTexts.FONT_SIZE);
    }
}

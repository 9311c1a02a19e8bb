package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.render.style.TextStyle;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * The text annotations that scale with the map (model 402): 401 text, 402 text box, 403 text
 * callout, 404 rounded text box, 405 rounded text callout. Their font size is in system units.
 */
public final class ScaledTexts {

    /** Id of the scaled text model. */
    public static final long MODEL_ID = 402L;

    /** The compact types of scaled text annotations. */
    public static final int[] types = {401, 402, 403, 404, 405};

    /* Font size of a new text, in render units (points). */
    static final double FONT_SIZE = 12.0;

    /** The appearance of scaled texts: text, colors, box, callout and a font size in system units. */
    public static final Annotations.Style ATTRIBUTES = createStyle("SCALED", "SYSTEM");

    private ScaledTexts() {
    }

    /* The appearance of texts with the font size in the given unit. */
    static Annotations.Style createStyle(String sizeType, String sizeUnit) {
        return new Annotations.Style(TextRenderer::new)
                .set(TextStyle._VISIBILITY.addPrefix("Text."), Integer.valueOf(1))
                .link(TextStyle._TEXT.addPrefix("Text."), Annotations.TEXT, "")
                .link(TextStyle._COLOR.addPrefix("Text."), Annotations.OUTLINE_COLOR, Color.BLACK)
                .link(TextStyle._BOX_FILL_COLOR.addPrefix("Text."), Annotations.FILL_COLOR, Color.YELLOW)
                .set(TextStyle._BOX_LINE_COLOR.addPrefix("Text."), Color.BLACK)
                .link(TextStyle._STYLE.addPrefix("Text."), Annotations.STYLE, Integer.valueOf(TextStyle.STYLE_NORMAL))
                .link(TextStyle._BOX_ROUNDED.addPrefix("Text."), Annotations.ROUNDED, Integer.valueOf(0))
                .link(TextStyle._CALLOUT_X.addPrefix("Text."), Annotations.CALLOUT_X, 0.0)
                .link(TextStyle._CALLOUT_Y.addPrefix("Text."), Annotations.CALLOUT_Y, 0.0)
                .link(TextStyle._ORIENTATIONP.addPrefix("Text."), Annotations.ROTATION, 0.0)
                .linkTyped(TextStyle._FONT_SIZE.addPrefix("Text."), Annotations.SIZE, FONT_SIZE, sizeType, sizeUnit);
    }

    /** @return true for a compact type of scaled text annotations */
    public static boolean hasType(int compactType) {
        return Annotations.contains(types, compactType);
    }

    /** @return a new definition of the scaled text model */
    public static ModelDefinition createDefinition() {
        return Annotations.createDefinition(MODEL_ID, "AnnotationScaledTexts", 1, ModelDefinition.POINT);
    }

    /**
     * Create a scaled text annotation.
     *
     * @param objectId    Id of the object
     * @param compactType Its compact type
     * @param point       The point the text belongs to (where a callout points to)
     * @param text        The text
     * @param offset      Offset of the text from the point in system units, may be null
     * @param view        The view the text is created in, which gives the font size in system
     *                    units; may be null
     * @return the object
     */
    public static SpatialInformationObject createTextObject(long objectId, int compactType, SpatialPoint point,
                                                            String text, Point2D offset, ViewDefinition view) {
        double size = FONT_SIZE;
        if (view != null && view.hasSystemArea()) {
            size = FONT_SIZE * view.getWorkSet().getRenderToSystemScale();
        }
        return createText(objectId, compactType, point, text, offset, size);
    }

    /*
     * A text annotation of any text model: the text stands at the point moved by the offset, a
     * callout points to the point itself. The last digit of the type gives the style: 1 plain,
     * 2 and 4 box, 3 and 5 callout, 4 and 5 rounded.
     */
    static SpatialInformationObject createText(long objectId, int compactType, SpatialPoint point, String text,
                                               Point2D offset, double size) {
        Coordinate anchor = point.getCoordinate(0);
        double dx = offset == null ? 0.0 : offset.getX();
        double dy = offset == null ? 0.0 : offset.getY();
        SpatialPoint position = SpatialPoint.create(Annotations.COORDINATE_MODEL,
                Annotations.COORDINATE_MODEL.createXY(anchor.getX() + dx, anchor.getY() + dy));
        SpatialInformationObject object = Annotations.createBaseObject(objectId, compactType, position, text, offset,
                size);
        Annotations.TEXT.setString(object, text);
        Annotations.CALLOUT_X.setDouble(object, anchor.getX());
        Annotations.CALLOUT_Y.setDouble(object, anchor.getY());
        int kind = compactType % 100;
        int style = TextStyle.STYLE_NORMAL;
        if (kind == 2 || kind == 4) {
            style = TextStyle.STYLE_BOX;
        } else if (kind == 3 || kind == 5) {
            style = TextStyle.STYLE_CALLOUT;
        }
        Annotations.STYLE.setInt(object, style);
        Annotations.ROUNDED.setInt(object, (kind == 4 || kind == 5) ? 1 : 0);
        Annotations.FILL_COLOR.setColor(object, Color.YELLOW);
        return object;
    }
}

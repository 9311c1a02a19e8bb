package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation text: a text without box, centred just above one clicked point. Annotation
 * mode 9.
 */
public final class AnnotationText {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 1;

    private AnnotationText() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.text", "Text");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.text",
                "A text at a point. Click where the text must be written.");
    }

    /* The point of the text, null when the object is no point or there is no text. */
    private static OPoint3D getPoint(SpatialObject object, GraphicAttributes attributes) {
        if (!attributes.hasTextText()) {
            return null;
        }
        if (!(object instanceof SpatialPoint) || ((SpatialPoint) object).getCoordinateCount() == 0) {
            return null;
        }
        return OPoint3D.fromCoordinate(((SpatialPoint) object).getCoordinate(0), true);
    }

    /**
     * Draw the text in a 3D viewer.
     *
     * @param object     The point, in the CRS of the projection
     * @param attributes The appearance of the annotation
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes) {
        OPoint3D point = getPoint(object, attributes);
        if (point == null) {
            return;
        }
        DrawGraphicsUtil.drawTextWithoutBox(g, projection, point, attributes.getTextText(), attributes.getTextColorText());
    }

    /**
     * Draw the text on the 2D map.
     *
     * @param object     The point, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object, GraphicAttributes attributes) {
        OPoint3D point = getPoint(object, attributes);
        if (point == null) {
            return;
        }
        DrawGraphicsUtil.drawTextWithoutBoxOnMap2D(g, transform, point, attributes.getTextText(), attributes.getTextColorText());
    }
}

package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation polyline: a line through the clicked points, ended with a double click. Annotation mode 5.
 */
public final class AnnotationPolyline {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 10;

    private AnnotationPolyline() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.polyline", "Polyline");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.polyline",
                "A line through several points. Double click to end it.");
    }

    /**
     * Draw the line in a 3D viewer.
     *
     * @param object     The line, in the CRS of the projection
     * @param attributes The appearance of the annotation
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes) {
        DrawGraphicsUtil.drawSpatialLine(object, projection, g, attributes.getLineColor(),
                attributes.getLineComposite(), attributes.getLineStroke());
    }

    /**
     * Draw the line on the 2D map.
     *
     * @param object     The line, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object, GraphicAttributes attributes) {
        DrawGraphicsUtil.drawSpatialLineOnMap2D(object, transform, g, attributes.getLineColor(),
                attributes.getLineComposite(), attributes.getLineStroke());
    }
}

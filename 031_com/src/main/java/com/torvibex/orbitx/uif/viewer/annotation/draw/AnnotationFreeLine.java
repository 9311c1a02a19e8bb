package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation free line: a line that follows the moving mouse between two clicks. Annotation mode 6.
 */
public final class AnnotationFreeLine {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 36;

    private AnnotationFreeLine() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.free_line", "Free line");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.free_line",
                "A line that follows the mouse. Click to start and to end it.");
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

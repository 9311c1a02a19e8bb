package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation circle: a filled horizontal circle given by its center and one point on it. Annotation mode 4.
 */
public final class AnnotationCircleArea {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 34;

    private AnnotationCircleArea() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.circle_area", "Circle");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.circle_area",
                "A horizontal circle: click the center, then a point on the circle.");
    }

    /**
     * Draw the area, filled and outlined, in a 3D viewer.
     *
     * @param object     The area, in the CRS of the projection
     * @param attributes The appearance of the annotation
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes) {
        DrawGraphicsUtil.drawSpatialArea(object, projection, g, attributes.getFillAreaColor(),
                attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
                attributes.getOutlineAreaStroke());
    }

    /**
     * Draw the area, filled and outlined, on the 2D map.
     *
     * @param object     The area, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object, GraphicAttributes attributes) {
        DrawGraphicsUtil.drawSpatialAreaOnMap2D(object, transform, g, attributes.getFillAreaColor(),
                attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
                attributes.getOutlineAreaStroke());
    }
}

package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation area: a filled polygon through the clicked points, closed with a double click. Annotation mode 3.
 */
public final class AnnotationFreeArea {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 11;

    private AnnotationFreeArea() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.free_area", "Area");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.free_area",
                "An area through several points. Double click to close it.");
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

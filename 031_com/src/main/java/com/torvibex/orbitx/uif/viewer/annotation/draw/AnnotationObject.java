package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawBoxUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation object: a box, drawn with one, two or three clicks, that holds a 3D model.
 * Annotation mode 8.
 */
public final class AnnotationObject {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 51;

    private AnnotationObject() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.object", "Object");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.object",
                "A box holding a 3D model. Draw the box with the chosen number of clicks.");
    }

    /*
     * The box of the corners, null when the object is no point. The corners are in crs, which is
     * also the CRS of the box.
     */
    private static SpatialBox getBox(SpatialObject object, String crs) {
        if (!(object instanceof SpatialPoint) || ((SpatialPoint) object).getCoordinateCount() == 0) {
            return null;
        }
        return DrawBoxUtil.getSpatialBoxAnnotations((SpatialPoint) object, crs, null);
    }

    /**
     * Draw the edges of the box in a 3D viewer.
     *
     * @param object     The corners of the box, in the CRS of the projection
     * @param attributes The appearance of the annotation
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes) {
        SpatialBox box = getBox(object, projection.getCRS());
        if (box == null) {
            return;
        }
        for (SpatialLine edge : box.getSpatialLines()) {
            DrawGraphicsUtil.drawSpatialLine(edge, projection, g, attributes.getLineColor(),
                    attributes.getLineComposite(), attributes.getLineStroke());
        }
    }

    /**
     * Draw the edges of the box on the 2D map.
     *
     * @param object     The corners of the box, in the CRS of the map
     * @param crs        The CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object, String crs,
                                   GraphicAttributes attributes) {
        SpatialBox box = getBox(object, crs);
        if (box == null) {
            return;
        }
        for (SpatialLine edge : box.getSpatialLines()) {
            DrawGraphicsUtil.drawSpatialLineOnMap2D(edge, transform, g, attributes.getLineColor(),
                    attributes.getLineComposite(), attributes.getLineStroke());
        }
    }
}

package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * An annotation image: an image laid over a photo, fixed by three clicked pixels. In the viewers
 * the three points are marked. Annotation mode 10.
 */
public final class AnnotationImage {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 56;

    private AnnotationImage() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.image", "Image");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.image",
                "An image over a photo. Click the three pixels where the corners of the image go.");
    }

    /**
     * Draw the points of the image (and its outline when it is an area) in a 3D viewer.
     *
     * @param object     The points, in the CRS of the projection
     * @param attributes The appearance of the annotation
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes) {
        if (object instanceof SpatialArea) {
            DrawGraphicsUtil.drawSpatialArea(object, projection, g, attributes.getFillAreaColor(),
                    attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
                    attributes.getOutlineAreaStroke());
        }
        DrawGraphicsUtil.drawSpatialPoints(object, projection, g, attributes.getHandler(), attributes.getHandlerComposite());
    }

    /**
     * Draw the points of the image (and its outline when it is an area) on the 2D map.
     *
     * @param object     The points, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object, GraphicAttributes attributes) {
        if (object instanceof SpatialArea) {
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(object, transform, g, attributes.getFillAreaColor(),
                    attributes.getFillComposite(), attributes.getOutlineAreaColor(), attributes.getLineComposite(),
                    attributes.getOutlineAreaStroke());
        }
        DrawGraphicsUtil.drawSpatialObjectOnMap2D(object, transform, g, attributes.getHandler(), attributes.getHandlerComposite());
    }
}

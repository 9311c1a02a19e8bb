package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

/**
 * An annotation tag: a label with a text and an optional image in a box, lifted above one clicked
 * point. Annotation mode 7.
 */
public final class AnnotationTag {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 1;

    private AnnotationTag() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.tag", "Tag");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.tag",
                "A tag with a text and an image above a point. Click the point to tag.");
    }

    /* The point of the tag, null when the object is no point. */
    private static OPoint3D getPoint(SpatialObject object) {
        if (!(object instanceof SpatialPoint) || ((SpatialPoint) object).getCoordinateCount() == 0) {
            return null;
        }
        return OPoint3D.fromCoordinate(((SpatialPoint) object).getCoordinate(0), true);
    }

    /* The text of the tag, never null. */
    private static String getText(GraphicAttributes attributes) {
        return attributes.hasTextTag() ? attributes.getTextTag() : "";
    }

    /**
     * Draw the tag in a 3D viewer.
     *
     * @param object     The point, in the CRS of the projection
     * @param attributes The appearance of the annotation
     * @param image      The image of the tag URL, null for a tag with text only
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes,
                            Image image) {
        OPoint3D point = getPoint(object);
        if (point == null) {
            return;
        }
        DrawGraphicsUtil.drawTextTag(g, projection, point, getText(attributes), attributes.getTextSizeTag(),
                attributes.getLabelComposite(), attributes.getTextColorLabels(),
                attributes.getFillComposite(), attributes.getFillColorTag(),
                attributes.getLineComposite(), attributes.getOutlineStrokeTag(),
                image, attributes.getIconComposite());
    }

    /**
     * Draw the tag on the 2D map.
     *
     * @param object     The point, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     * @param image      The image of the tag URL, null for a tag with text only
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object,
                                   GraphicAttributes attributes, Image image) {
        OPoint3D point = getPoint(object);
        if (point == null) {
            return;
        }
        DrawGraphicsUtil.drawTextTagOnMap2D(g, transform, point, getText(attributes), attributes.getTextSizeTag(),
                attributes.getLabelComposite(), attributes.getTextColorLabels(),
                attributes.getFillComposite(), attributes.getFillColorTag(),
                attributes.getLineComposite(), attributes.getOutlineStrokeTag(),
                image, attributes.getIconComposite());
    }
}

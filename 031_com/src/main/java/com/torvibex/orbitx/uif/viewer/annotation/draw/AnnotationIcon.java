package com.torvibex.orbitx.uif.viewer.annotation.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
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
 * An annotation icon: an image from the icon library placed at one clicked point. Annotation
 * mode 1.
 */
public final class AnnotationIcon {

    /** The measure function that draws the geometry of this kind of annotation. */
    public static final int MEASURE_MODE = 1;

    private AnnotationIcon() {
    }

    public static String getTitle() {
        return Settings.getLanguage("core_uif.annotation.title.icon", "Icon");
    }

    public static String getDescription() {
        return Settings.getLanguage("core_uif.annotation.description.icon",
                "An icon at a point. Click where the icon must be placed.");
    }

    /* The image of the icon, the yellow vertex when there is none. */
    private static Image getImage(Image image) {
        return image != null ? image : GraphicAttributes.getVertexHandlerYellow();
    }

    /**
     * Draw the icon in a 3D viewer.
     *
     * @param object     The point, in the CRS of the projection
     * @param attributes The appearance of the annotation
     * @param image      The image of the icon URL, null to draw a vertex
     */
    public static void draw(Graphics2D g, ViewProjection projection, SpatialObject object, GraphicAttributes attributes,
                            Image image) {
        if (!(object instanceof SpatialPoint) || ((SpatialPoint) object).getCoordinateCount() == 0) {
            return;
        }
        Coordinate coordinate = ((SpatialPoint) object).getCoordinate(0);
        DrawGraphicsUtil.drawSpatialCoordinate(coordinate, projection, g, getImage(image), attributes.getIconComposite());
    }

    /**
     * Draw the icon on the 2D map.
     *
     * @param object     The point, in the CRS of the map
     * @param transform  The transform from map to screen coordinates
     * @param attributes The appearance of the annotation
     * @param image      The image of the icon URL, null to draw a vertex
     */
    public static void drawOnMap2D(Graphics2D g, AffineTransform transform, SpatialObject object,
                                   GraphicAttributes attributes, Image image) {
        if (!(object instanceof SpatialPoint) || ((SpatialPoint) object).getCoordinateCount() == 0) {
            return;
        }
        Coordinate coordinate = ((SpatialPoint) object).getCoordinate(0);
        DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, transform, g, getImage(image), attributes.getIconComposite());
    }
}

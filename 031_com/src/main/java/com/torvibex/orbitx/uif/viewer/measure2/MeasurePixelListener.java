package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.image.util.ImageLoaderJPG;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Link between the measure tool and a viewer showing photos, for measuring on photo pixels: the
 * conversions between world positions, pixels of the buffered view and pixels of the photo, and the
 * triangle overlay of an image warped onto the photo. Each method answers null or false when the
 * viewer is not one of this listener.
 */
public interface MeasurePixelListener {

    /**
     * @return the position in the buffered view of a world position, null when unknown
     */
    Coord2dDouble getBufferPixelPosition(MapViewer viewer, CRSCoordinate world);

    /**
     * @return the photo pixel of a position in the buffered view, null when unknown
     */
    OPoint3D getPixel(MapViewer viewer, Coord2dDouble point);

    /**
     * @return the size of the photo of the viewer, null when unknown
     */
    Dimension getPhotoDimension(MapViewer viewer);

    /**
     * Show an image warped onto the photo: the triangle of the image is mapped onto the triangle of
     * the photo.
     *
     * @return true when the overlay is shown
     */
    boolean setTriangleOverlay(MapViewer viewer, ImageLoaderJPG overlayImage, ArrayList<Point2D.Double> realTriangle,
                               ArrayList<Point2D.Double> photoTriangle);

    /**
     * @return true when the transparency of the overlay was set
     */
    boolean setTriangleTransparency(MapViewer viewer, double transparency);

    /**
     * @return true when an overlay was removed
     */
    boolean clearTriangleOverlay(MapViewer viewer);
}

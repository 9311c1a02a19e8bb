/*
 * Builds a texture image for a photo viewer from the measure manager's current measurement,
 * picking the method by the manager's mode number. Mode 13 crops the bounding box of the measured
 * pixels out of the rendered view's RGB buffer. Modes 12 and 14 take the measured spatial path,
 * derive a vertical rectangle from its two lowest coordinates and its z range, and sample the
 * project's photo image every 0.01 units. Other modes, a missing manager, map object or photo
 * image all give null, and any exception is logged and also gives null.
 */
package com.torvibex.app.ext.inventory_suite.model;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TextureUtils {
    /**
     * The photo image is looked up for the viewer's map object in the view CRS, and this image is
     * the one sampled in modes 12 and 14.
     */
    public static BufferedImage getTexture(MeasureManager mm, Project project,
                                           IPhotoViewer pw) {
        // A null manager returns at once, before the viewer is touched.
        if(mm==null) {
            return null;
        }
        try {
            Viewer viewer = pw.getSpatialViewer();
            String viewCRS = viewer.getViewCRS();
            ObjectWrapper mapObject = pw.getMapObject();
            if (mapObject == null) {
                return null;
            }
            PhotoImage photoImage = project.getType().getPhotoImage(
                    null, mapObject, viewCRS, null, null, null);
            Message.print("TextureUtils", "Photo Image : " + photoImage);
            if (photoImage == null) {
                return null;
            }

            int selectionMode = mm.getMode();
            if(selectionMode == 13) {
                // crop the measured pixel area from the rendered view
                ViewerComponent viewComponent = viewer.getViewComponent();

                ViewerMeasurement[] viewerMeasurements = mm.getViewerMeasurements(viewComponent);
                if(viewerMeasurements==null) {
                    return null;
                }
                // The bounds start at 0 and 10000 and shrink or grow with each pixel; for example,
                // pixels (120,40) and (300,90) give x 120..300 and y 40..90.
                double maxX = 0.0;
                double minX = 10000.0;
                double maxY = 0.0;
                double minY = 10000.0;
                for(int i=0; i<viewerMeasurements.length; i++) {
                    ViewerMeasurement vm = viewerMeasurements[i];
                    OPoint3D pixel = vm.getPixel();
                    double x = pixel.getX();
                    if(x > maxX) {
                        maxX = x;
                    }
                    if(minX > x) {
                        minX = x;
                    }
                    double y = pixel.getY();
                    if(y > maxY) {
                        maxY = y;
                    }
                    if(minY > y) {
                        minY = y;
                    }
                }
                DisplayBuffer displayBuffer = viewComponent.getDisplayBuffer();
                // Only a mono display buffer is cropped; any other buffer type gives null.
                if (displayBuffer instanceof DisplayBufferMono) {
                    DisplayBufferMono displayBufferMono = (DisplayBufferMono) displayBuffer;
                    ViewBuffer viewBuffer = displayBufferMono.getViewBuffer();
                    ColorBuffer colorBuffer = viewBuffer.getColorBuffer();
                    BufferedImage imageRGB = colorBuffer.getImageRGB();
                    // Using the example bounds, this crops a 180 by 50 area at (120,40); if all
                    // pixels share one x or y, the width or height is 0, getSubimage throws, and
                    // the catch below returns null.
                    BufferedImage subimage = imageRGB.getSubimage((int) minX, (int) minY, Math.abs(((int) maxX) - (int) minX), Math.abs(((int) maxY) - (int) minY));
                    return subimage;
                }
                return null;
            } else {
                if(selectionMode == 12) {
                    //measured texture
                    Object[] objects = getPathEndpointsAndHeight(mm, viewer);
                    // objects holds the left point, the right point and the height; 0.01 is the
                    // sample spacing in view CRS units. Modes 12 and 14 run the same code.
                    return buildTextureImage(photoImage, viewCRS,
                            (OPoint3D) objects[0], (OPoint3D) objects[1], ((Double)objects[2]).doubleValue(), 0.01);
                } else {
                    if(selectionMode == 14) {
                        //measured texture
                        Object[] objects = getPathEndpointsAndHeight(mm, viewer);
                        return buildTextureImage(photoImage, viewCRS,
                                (OPoint3D) objects[0], (OPoint3D) objects[1], ((Double)objects[2]).doubleValue(), 0.01);
                    } else {
                        //non measured texture
                        return null;
                    }
                }
            }
        } catch(Exception e) {
            Message.printError("TextureUtils", e, "Error while get texture");
            return null;
        }
    }

    /**
     * Sorts the path's coordinates by z in ascending order and returns the two lowest; a path with
     * fewer than two coordinates throws here. For z values 5, 2, 7, 2 the stable sort returns both
     * z 2 coordinates in path order.
     */
    private static Coordinate[] getLowestCoordinates(SPath path) {
        List<Coordinate> cs = new ArrayList<Coordinate>();
        for(int i=0; i<path.getCoordinateCount(); i++) {
            Coordinate coordinate = path.getCoordinate(i);
            cs.add(coordinate);
        }

        Collections.sort(cs, new Comparator<Coordinate>() {
            @Override
            public int compare(Coordinate o1, Coordinate o2) {
                double z1 = o1.getZ();
                double z2 = o2.getZ();
                if (z1 > z2) {
                    return 1;
                } else if (z1 < z2) {
                    return -1;
                }
                return 0;
            }
        });
        return new Coordinate[]{cs.get(0), cs.get(1)};
    }

    private static Object[] getPathEndpointsAndHeight(MeasureManager mm, Viewer viewer) {
        ViewerComponent viewComponent = viewer.getViewComponent();
        // Projects the two lowest path coordinates to screen pixels so they can be ordered left to
        // right, and computes the height as the path's maximum z minus its minimum z. For z values
        // 10, 10, 13, 13 the height is 3.
        SPath path = mm.getSpatialObject(viewer.getViewCRS()).getSpatialObject().getPath();
        Coordinate[] pathCs = getLowestCoordinates(path);
        Coordinate minZC = pathCs[0];
        OPoint3D minZPixel = OPoint3D.create();
        viewComponent.getDisplayViewProjection().worldCoordinateToPixel(minZC, minZPixel);

        Coordinate maxZC = pathCs[1];
        OPoint3D maxZPixel = OPoint3D.create();
        viewComponent.getDisplayViewProjection().worldCoordinateToPixel(maxZC, maxZPixel);

        Coordinate leftC;
        Coordinate rightC;
        // When both points have the same pixel x, the second branch is taken and the higher-sorted
        // coordinate becomes the left one.
        if(minZPixel.getX()<maxZPixel.getX()) {
            leftC = minZC.copy();
            rightC = maxZC.copy();
        } else {
            leftC = maxZC.copy();
            rightC = minZC.copy();
        }

        // Boxed values let null mark that no coordinate has been read yet; the path is known to
        // have at least two coordinates because getLowestCoordinates did not throw.
        Double maxZ = null;
        Double minZ = null;
        for(int i=0; i<path.getCoordinateCount(); i++) {
            Coordinate c = path.getCoordinate(i);
            double z = c.getZ();
            if(maxZ==null) {
                minZ = z;
                maxZ = z;
            } else {
                if (z > maxZ) {
                    maxZ = z;
                }
                if (z < minZ) {
                    minZ = z;
                }
            }
        }
        return new Object[] {OPoint3D.fromCoordinate(leftC, true), OPoint3D.fromCoordinate(rightC, true), new Double(maxZ-minZ)};
    }

    /**
     * The texture's width comes from the horizontal length between start and end, ignoring their z
     * difference. For example, start (0,0), end (3,4), height 2 and pixel size 0.01 give a 500 by
     * 200 image.
     */
    private static BufferedImage buildTextureImage(PhotoImage image, String crs, OPoint3D start, OPoint3D end, double height, double pixelSize) throws Exception {
        //make photo texture of the line
        BufferedImage imageBuffer = image.toBuffered().asBufferedImage(0);

        double length = Math.sqrt(Math.pow(end.getX()-start.getX(), 2) + Math.pow(end.getY()-start.getY(), 2));

        int pixelXCount = (int) Math.round(length/pixelSize);
        int pixelYCount = (int) Math.round(height/pixelSize);

        BufferedImage texture = new BufferedImage(pixelXCount, pixelYCount, BufferedImage.TYPE_INT_RGB);

        OLine3D trace = new OLine3D(start, end, false);
        for(int y=0; y<pixelYCount; y++) {
            for(int x=0; x<pixelXCount; x++) {
                // l runs from 0 up to just below 1, so the end point itself is never sampled.
                double l = x/ (double)pixelXCount;
                // Row y is raised by (pixelYCount - y) * pixelSize above the trace. With 200 rows,
                // row 0 sits 2.00 above and row 199 sits 0.01 above, so the top of the image is
                // the top of the rectangle.
                OPoint3D point3D = trace.getPoint(l).add(new OPoint3D(0, 0, (pixelYCount-y)*pixelSize, false));
                Point2D.Double pixel = toPixelPosition(image, crs, point3D);
                if (pixel == null) {
                    // Points the photo cannot map to a pixel keep the new image's zero value,
                    // which is black in TYPE_INT_RGB.
                    continue;
                }
                // The fractional photo position is truncated to a whole pixel.
                int rgb = imageBuffer.getRGB((int)pixel.x, (int)pixel.y);
                texture.setRGB(x, y, rgb);
            }
        }
        return texture;
    }

    private static Point2D.Double toPixelPosition(PhotoImage image, String crs, OPoint3D worldPoint) {
        // Moves the point from the given CRS into the photo projection's position CRS, then asks
        // the projection for a buffer pixel. The result is null when no pixel is found or the
        // buffer position is not valid.
        OPoint3D transformedPoint = CRSTransform.transformPoint(OPoint3D.fromCoordinate(worldPoint.getCoordinate(), false), crs, image.getProjection().getPositionCRS());
        BufferPixelPosition bufferPosition = BufferPixelPosition.create();
        boolean pixelFound = image.getProjection().getPixelPositionWorld(transformedPoint.copy(true), bufferPosition, true);
        if (!pixelFound) {
            return null;
        }
        if (!bufferPosition.isValid()) {
            return null;
        }
        return new Point2D.Double(bufferPosition.fx, bufferPosition.fy);
    }
}

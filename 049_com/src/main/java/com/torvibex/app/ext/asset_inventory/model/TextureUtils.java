package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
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
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility to get a texture image
 */
public final class TextureUtils {

    /**
     * Get the texture
     *
     * @param measureManager The measurement manager
     * @param project        The project
     * @param photoViewer The photo viewer
     * @return The texture or null
     */
    public static BufferedImage getTexture(MeasureManager measureManager, Project project, IPhotoViewer photoViewer) {
        //We check
        if (measureManager == null) {
            return null;
        }
        // Any exception below is logged and turned into a null return. A null photoViewer or
        // project therefore also yields null instead of throwing.
        try {
            //Get the viewer
            Viewer viewer = photoViewer.getSpatialViewer();
            //we get the crs
            String crs = viewer.getViewCRS();
            //Get the map object
            ObjectWrapper object = photoViewer.getMapObject();
            if (object == null) {
                return null;
            }
            //Get the photo image
            PhotoImage photoImage = project.getType().getPhotoImage(null, object, crs, null, null, null);
            Message.print("TextureUtils", "Photo Image : " + photoImage);
            if (photoImage == null) {
                return null;
            }
            //The measure mode decides how the texture is built
            int mode = measureManager.getMode();
            // Mode 13 crops the current view image to the box around the measured pixels. Modes 12
            // and 14 build a wall texture from the photo instead.
            if (mode == 13) {
                ViewerComponent viewerComponent = viewer.getViewComponent();
                //get the measured points
                ViewerMeasurement[] ms = measureManager.getViewerMeasurements(viewerComponent);
                if (ms == null) {
                    return null;
                }
                // The bounds start at 0 for the maximum and 10000 for the minimum, so measured
                // pixel coordinates are expected to lie in that range.
                double maxX = 0;
                double minX = 10000;
                double maxY = 0;
                double minY = 10000;
                //We get the corners
                for (int i = 0; i < ms.length; i++) {
                    ViewerMeasurement measurement = ms[i];
                    //get pixel
                    OPoint3D p = measurement.getPixel();
                    //We get x
                    double x = p.getX();
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (minX > x) {
                        minX = x;
                    }
                    //We get y
                    double y = p.getY();
                    if (y > maxY) {
                        maxY = y;
                    }
                    if (minY > y) {
                        minY = y;
                    }
                }
                //We ask to get the texture
                //Get the display buffer
                DisplayBuffer displayBuffer = viewerComponent.getDisplayBuffer();
                //We check
                if ((Object) displayBuffer instanceof DisplayBufferMono) {
                    DisplayBufferMono displayBufferMono = (DisplayBufferMono) (Object) displayBuffer;
                    //get the color buffer
                    ViewBuffer viewBuffer = displayBufferMono.getViewBuffer();
                    //Get the image
                    ColorBuffer colorBuffer = viewBuffer.getColorBuffer();

                    BufferedImage imageRGB = colorBuffer.getImageRGB();
                    //We copy the area between the corners
                    int x = (int) minX;
                    int y = (int) minY;
                    int width = Math.abs((int) maxX - x);
                    int height = Math.abs((int) maxY - y);
                    return imageRGB.getSubimage(x, y, width, height);
                } else{
                    return null;
                }
            } else if (mode == 12) {
                //On va definer le point de départ et d'arrivée de la ligne
                Object[] result = getPathEndpointsAndHeight(measureManager, viewer);
                OPoint3D left = (OPoint3D) result[0];
                OPoint3D right = (OPoint3D) result[1];
                Double height = (Double) result[2];
                // A spacing of 0.01 means one texel per 0.01 CRS units, so a wall 5 long and 3
                // high gives a 500 x 300 image.
                return renderWallTexture(photoImage, crs, left, right, height, 0.01);
            } else if (mode == 14) {
                // Identical to the mode 12 branch.
                Object[] result = getPathEndpointsAndHeight(measureManager, viewer);
                OPoint3D left = (OPoint3D) result[0];
                OPoint3D right = (OPoint3D) result[1];
                Double height = (Double) result[2];
                return renderWallTexture(photoImage, crs, left, right, height, 0.01);
            } else{
                return null;
            }
        } catch (Exception e) {
            Message.printError("TextureUtils", e, "Error while get texture");
            return null;
        }
    }

    /**
     * Get the 2 lower Z coordinates as a path
     *
     * @param path the path
     * @return The coordinates
     */
    private static Coordinate[] getLowestZCoordinates(SPath path) {
        //We get the points that are lowest
        List<Coordinate> list = new ArrayList<Coordinate>();
        // Requires at least two coordinates, because index 1 is read after sorting.
        for (int k = 0; k < path.getCoordinateCount(); k++) {
            Coordinate coordinate = path.getCoordinate(k);
            list.add(coordinate);
        }
        //We sort the list
        Collections.sort(list, new Comparator<Coordinate>() {
            @Override
            public int compare(Coordinate c1, Coordinate c2) {
                double d1 = c1.getZ();
                double d2 = c2.getZ();
                if (d1 > d2) {
                    return +1;
                } else if (d1 < d2) {
                    return -1;
                } else{
                    return 0;
                }
            }
        });
        return new Coordinate[]{list.get(0), list.get(1)};
    }

    /**
     * Compute the height and endpoints of a path.
     * Returns the 3D endpoints and the height of the shape.
     *
     * @param manager Paramètres : Measure de la ligne.
     * @param viewer  paramètres : La vue
     * @return 0: point gauche (OPoint3D),
     * 1: point droite (OPoint3D),
     * 2: hauteur (Double)
     */
    private static Object[] getPathEndpointsAndHeight(MeasureManager manager, Viewer viewer) {
        ViewerComponent viewerComponent = viewer.getViewComponent();
        //The measure object
        MeasureObject measureObject = manager.getSpatialObject(viewer.getViewCRS());
        SpatialObject spatialObject = measureObject.getSpatialObject();
        //Get the path spatial object
        SPath path = spatialObject.getPath();
        Coordinate[] coord = getLowestZCoordinates(path);
        //We check who is the left point
        //Project the first point in pixel
        Coordinate c = coord[0];
        // The two lowest points are projected to the screen so that the left and right ends of the
        // wall follow what the viewer shows.
        OPoint3D point1 = OPoint3D.create();
        viewerComponent.getDisplayViewProjection().worldCoordinateToPixel(c, point1);
        //Project the second point in pixel
        c = coord[1];
        OPoint3D point2 = OPoint3D.create();
        viewerComponent.getDisplayViewProjection().worldCoordinateToPixel(c, point2);
        //We compare
        Coordinate p1 = null;
        Coordinate p2 = null;
        // When both pixels share the same x, coord[1] becomes the left point.
        if (point1.getX() < point2.getX()) {
            p1 = coord[0].copy(); //la gauche du mur
            p2 = coord[1].copy(); //la droite du mur.
        } else {
            p1 = coord[1].copy(); //la gauche du mur
            p2 = coord[0].copy(); //la droite du mur.
        }
        // The height spans all path points, not only the two bottom ones. For example, Z values
        // 10.0, 10.2 and 13.0 give 3.0.
        Double minZ = null;
        Double maxZ = null;
        for (int k = 0; k < path.getCoordinateCount(); k++) {
            Coordinate coordinate = path.getCoordinate(k);
            double z = coordinate.getZ();
            if (minZ == null) {
                minZ = z;
                maxZ = z;
            } else{
                if (z > maxZ) {
                    maxZ = z;
                }
                if (z < minZ) {
                    minZ = z;
                }
            }
        }
        OPoint3D oP1 = OPoint3D.fromCoordinate(p1, true);
        OPoint3D oP2 = OPoint3D.fromCoordinate(p2, true);
        Double hauteur = new Double(maxZ - minZ);
        // Callers cast by index: 0 is left, 1 is right, 2 is height.
        return new Object[]{oP1, oP2, hauteur};
    }

    /**
     * The main method to render the texture of a wall
     *
     * @param photoImage The photo image
     * @param crs        The crs of the view
     * @param start      The start point
     * @param end        The end point
     * @param height     The height of the wall
     * @param spacing    The spacing
     * @return The texture
     */
    private static BufferedImage renderWallTexture(PhotoImage photoImage, String crs, OPoint3D start, OPoint3D end, double height, double spacing) throws Exception {
        BufferedImage buffer = photoImage.toBuffered().asBufferedImage(0);

        // Only X and Y count toward the length, so a sloped base is not lengthened by its Z
        // difference.
        double length = Math.sqrt(Math.pow(end.getX() - start.getX(), 2) + Math.pow(end.getY() - start.getY(), 2));
        // Rounding can give 0 for a very short wall or a flat path. BufferedImage rejects a zero
        // width or height with IllegalArgumentException, which getTexture catches.
        int resolutionHorizontal = (int) Math.round(length / spacing);
        int resolutionVertical = (int) Math.round(height / spacing);
        //Create the image to save the texture
        BufferedImage img = new BufferedImage(resolutionHorizontal, resolutionVertical, BufferedImage.TYPE_INT_RGB);
        //On cree un segment de droite entre les 2 points.
        OLine3D line3D = new OLine3D(start, end, false);
        //Parcourir chaque point de la texture
        for (int v = 0; v < resolutionVertical; v++) {
            for (int h = 0; h < resolutionHorizontal; h++) {
                // tH runs from 0 up to (n-1)/n, so the end point itself is never sampled.
                double tH = (double) h / resolutionHorizontal;
                //Point en 3d presque seulement la longitude.
                OPoint3D p3 = line3D.getPoint(tH);
                //Ajout de la mesure de la hauteur.
                p3 = p3.add(new OPoint3D(0, 0, (resolutionVertical - v) * spacing, false));
                //Projeter le point
                Point2D.Double px = projectToPhotoPixel(photoImage, crs, p3);
                if (px == null) {
                    continue;
                }
                // The projected position is truncated to int before reading the photo buffer.
                int ix = (int) px.x;
                int iy = (int) px.y;
                if (ix < 0 || iy < 0 || ix >= buffer.getWidth() || iy >= buffer.getHeight()) {
                    continue;
                }
                int rgb = buffer.getRGB(ix, iy); //We get the RGB value at the pixel
                img.setRGB(h, v, rgb);
            }
        }
        return img;
    }

    private static Point2D.Double projectToPhotoPixel(PhotoImage photoImage, String crs, OPoint3D density3D) {
        OPoint3D point = OPoint3D.fromCoordinate(density3D.getCoordinate(), false);
        // Moves the point from the view CRS into the CRS the photo projection works in.
        OPoint3D photoPoint3D = CRSTransform.transformPoint(point, crs, photoImage.getProjection().getPositionCRS());
        BufferPixelPosition pixelPosition = BufferPixelPosition.create();
        boolean bool = photoImage.getProjection().getPixelPositionWorld(photoPoint3D.copy(true), pixelPosition, true);
        // Returns null both when the projection call fails and when it reports an invalid
        // position.
        if (bool == false) {
            return null;
        }
        if (pixelPosition.isValid() == false) {
            return null;
        }
        return new Point2D.Double(pixelPosition.fx, pixelPosition.fy);
    }
}

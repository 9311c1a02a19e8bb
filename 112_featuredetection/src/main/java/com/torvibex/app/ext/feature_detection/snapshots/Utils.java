/*
 * Helpers for snapshot geometry on photo images: a gated debug printer, a local CRS lookup,
 * projection of a world point to pixel coordinates, image writing, and the pixel rectangle of a
 * snapshot derived from the camera field of view.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Utils {

    /**
     * Class-wide switch; debugprint prints only when both this and the caller's flag are true.
     */
    private static boolean debugEnabled = true;

    protected static void debugprint(boolean enabled, String msg) {
        if (enabled && debugEnabled) {
            Message.print(SnapshotDetector.MODULE, msg);
            return;
        }
    }

    protected static String getLocalCRS(String name, Coordinate coord) {
        return LocalGeoGraphicPlane.getLocalCRS(name, coord);
    }
    
    public static Point2D.Double getPixelPosition(PhotoImage image, String CRS, OPoint3D point) {
        
        // The input point is first moved from the caller's CRS into the CRS in which the image
        // projection expects positions.
        OPoint3D newPoint = 
                CRSTransform.transformPoint(
                        OPoint3D.fromCoordinate(point.getCoordinate(), false), 
                        CRS, 
                        image.getProjection().getPositionCRS());
                
        BufferPixelPosition pos = BufferPixelPosition.create();        
        // Returns null either when the projection reports the point outside the image or when the
        // computed position is flagged invalid.
        boolean inImage = image.getProjection().getPixelPositionWorld(newPoint.copy(true), pos, true);
        if(!inImage) {
            return  null;
        } else if(!pos.isValid()) {
            return null;
        } else {                        
            // Uses the fractional pixel coordinates, not rounded ones.
            return new Point2D.Double(pos.fx, pos.fy);
        }                
    }

    protected static void printImage(BufferedImage image, String path) throws Exception {
        ImageWriteManager.write(path, image);
    }
    
    /**
     * Computes the pixel bounds of a snapshot centred on the given image point.
     * A negative x is wrapped around the image width; a negative y is clipped at the top edge.
     * 
     * @param image
     * @param centerSnapshot
     * @param azimuthSnapshot
     * @param sizeSnapshotPixel
     * @param sizeSnapshotCm
     * @return 
     */
    public static Rectangle2D.Double getSnapshotDimension2(PhotoImage image, OPoint2D centerSnapshot, 
            double azimuthSnapshot, double sizeSnapshotPixel, double sizeSnapshotCm) {
        
        PhotoCamera camera = image.getCamera();
        double fov = camera.getFOV();
        double imageWidth = image.getWidth();

        // Scales the angle to pixels in proportion to the field of view. With fov 360, width 8000
        // and azimuth 90, sizeX is 2000, and with pixel and cm sizes both 800, sizeY is also 2000.
        int sizeX = (int) ((azimuthSnapshot * imageWidth / fov));
        int sizeY = (int) ((sizeSnapshotPixel * sizeX / sizeSnapshotCm));
        
        // With centre (84, 2069) and size 2000, minX is floor(-916) = -916 and minY is 1069.
        int minX = (int) Math.floor(centerSnapshot.getX() - 0.5*sizeX);
        int minY = (int) Math.floor(centerSnapshot.getY() - 0.5*sizeY);
        
        // spherical transformations
        if (minX < 0) {minX = (int) (minX + imageWidth);}
        // A negative minX was shifted by the image width, so -916 becomes 7084 for width 8000. A
        // minY of -300 is clipped to 0 and shrinks sizeY from 2000 to 1700, so the bottom edge
        // stays put.
        if (minY < 0) {sizeY = sizeY + minY; minY = 0;}

        // After wrapping, minX + sizeX can exceed the image width; no wrapping is applied to the
        // right edge here.
        return new Rectangle2D.Double(minX, minY, sizeX, sizeY);
    }
}

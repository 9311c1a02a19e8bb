/*
 * Two manual checks for the DEM code, run as mains. main1 builds a flat 8x5 DEMBuffered at height
 * 5 with a Y-flipping geo transform, builds its pyramid, and prints whether DEMIntersection finds
 * a hit for a descending ray, and where. main initializes Start with the arguments, reads a DEM
 * through DEMUtil without streaming, turns two pixel positions into world points with the DEM's
 * geo transform, and prints the ray intersection of the line between them.
 */
package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class DEMTest {
    public static void main1(String[] args) throws Exception {
        final int width = 8, height = 5;
        final double altitude = 5.0;
        final double[] heights = new double[ width * height ];
        for(int i = 0; i < width * height; i++) {
            heights[ i ] = altitude;
        }

        final Double validMin = 0.0, validMax = 5.0;
        final float missingSample = WriteOptions.MISSING_VALUE_F;
        final String crs = "31370";
        // Pixel row 0 sits at y 5 and rows run downward, so the 5 rows span y 5..0 and the 8
        // columns span x 0..8.
        final AffineTransform geoTransform = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 5.0);

        final DEMBuffered dem = new DEMBuffered(heights, width, height, validMin, validMax, 0.0, altitude, missingSample, 0.0, crs, geoTransform);
        dem.setMultiResolution(dem.createMultiResolution());
        final DEMIntersection demIntersection = new DEMIntersection(dem.getMultiResolution(), 1.0);
        // The ray drops from z 10 to 0 and reaches the flat height 5 at its midpoint, (1.5, 3).
        final OLine3D coordLine = new OLine3D(new OPoint3D(-1, 0, 10, false), new OPoint3D(4, 6, 0, false), false);
        final OPoint3D opOut = OPoint3D.create();
        final boolean result = demIntersection.a(coordLine, opOut);
        System.out.println("Intersection? " + result);
        System.out.println(" > " + opOut);
    }

    public static void main(String[] args) throws Exception {
        Start.init(args);

String filePath = "P:/Obliques/Sample/20130607/Processed/_referencedata/sample/dtm/dtm.raster.dem";
// false selects the fully buffered reader, and null bounds read the whole raster.
DEM dem = DEMUtil.readFile(filePath, null, false);

Point2D.Double pPoint2D0 = new Point2D.Double(114.8086881822328, 246.96310690061364);
dem.getGeoTransform().transform(pPoint2D0, pPoint2D0);
OPoint3D opPoint0 = new OPoint3D(pPoint2D0.getX(), pPoint2D0.getY(), 1737.5018773976713, false);
Point2D.Double pPoint2D1 = new Point2D.Double(114.83063247909377, 246.94010252937733);
dem.getGeoTransform().transform(pPoint2D1, pPoint2D1);
OPoint3D opPoint1 = new OPoint3D(pPoint2D1.getX(), pPoint2D1.getY(), 1736.6234417304984, false);
OLine3D line = new OLine3D(opPoint0, opPoint1, false);
OPoint3D pointOut = dem.getRayIntersection(dem.getCRS(), line);
System.out.println(" > " + pointOut);
    }
}

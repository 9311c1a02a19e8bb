/*
 * Reads the first area from a vector file, fits a main line through its 3D vertices, and builds a
 * vertical plane through the line's extreme projected points. Each vertex is expressed in that
 * plane's coordinate system, and its in-plane X and Y become a 2D polygon. The polygon is written
 * to a second file with the CRS read from the source resource. The steps run in that order because
 * the plane depends on the fitted line and on the spread of all vertices along it.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Shape3Dto2D {

    /**
     * Only the first area in the file is converted; the vertices must be 3D coordinates because
     * each is cast to Coord3dDouble. When the CRS lookup fails, crs stays null and is passed on to
     * the writer.
     */
    private static void convertAreaTo2D(String path, String pathOut) {

        List<SpatialArea> areas = null;
        try {
            areas = FileUtils.getAreas("", path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String crs = null;
        try {
            crs = DataSetCRS.getResourceCRS(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Coordinate[] coordinates = areas.get(0).listCoordinates();

        ArrayList<OPoint3D> points = new ArrayList<>();
        for (Coordinate coord : coordinates) {
            points.add(OPoint3D.fromCoordinate(coord, true));
        }

System.out.println(" *** coordinates = " + coordinates.length);
        System.out.println(" *** opoints size = " + points.size());

        // find main line
        OLine3D line = LineFinder.getLine(points);
        // Without a fitted line no plane can be built, so nothing is written.
        if (line == null) {
            return;
        }

        // calculate extreme point projections
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (OPoint3D point : points) {
            double t = line.getProjection(point);
            if (t < min) {
                min = t;
            }
            if (t > max) {
                max = t;
            }
        }
        OPoint3D pMin = line.getPoint(min);
        OPoint3D pMax = line.getPoint(max);

        // vertical plane through the two end points
        OPlane3D plane = new OPlane3D(pMin, pMax, new OPoint3D(pMin.getX(), pMin.getY(), pMin.getZ() + 1, true));

        // normalize the plane
        plane = PlaneUtils.normalizePlane(plane);

        // convert all points of the original shape to the coordinate system of the plane
        List<Coordinate> coords = new ArrayList<>();
        for (Coordinate coord : coordinates) {
            // Each vertex's plane X and Y are kept and its third plane coordinate, the distance
            // from the plane, is dropped.
            Coord3dDouble plane3dPoint = PlaneUtils.convertToPlaneCoordinate(plane, (Coord3dDouble) coord);
            coords.add(new Coord2dDouble(plane3dPoint.getX(), plane3dPoint.getY()));
        }

        SpatialArea area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(coords.toArray(new Coord2dDouble[coords.size()]), true)));

        FileUtils.printAreas2D(Arrays.asList(area), pathOut, crs, null);
    }



    /**
     * Initialises the platform from the arguments, converts one fixed input file, prints the
     * elapsed time in seconds, and exits with 0 on success or 1 on any exception.
     */
    public static void main(String args[]) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            String path = "D:\\DEV\\58 cross sections\\3.0\\demo\\shape3D.ovf";
            String pathOut = "D:\\DEV\\58 cross sections\\3.0\\demo\\shape2D.ovf";

            long t = System.currentTimeMillis();

            convertAreaTo2D(path, pathOut);

            System.out.println(" *** Execution time: " + (System.currentTimeMillis() - t) / 1000d);

            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}

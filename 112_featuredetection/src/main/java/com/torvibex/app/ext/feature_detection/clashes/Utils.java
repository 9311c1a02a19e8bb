package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.detection.util.clash.ClashLine;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * @class Utils
 * This class contains methods that are used repetitively
 * by several class within this package
 */

public class Utils {



    /**
     * This method is responsible for getting the closest line to a "c"
     * within the passed "lines"
     *
     * @param lines as OLine3D Array
     * @param c     as Coordinate
     * @return OLine3D
     */
    protected static OLine3D getClosestTrackLine(OLine3D[] lines, Coord3dDouble c) {
        // An empty array leaves this null, so callers get null rather than a line.
        OLine3D res = null;
        OPoint3D test = OPoint3D.fromCoordinate(c, true);
        double tmpDist;
        // Starting at Double.MAX_VALUE means any finite distance replaces the initial value.
        double dist = Double.MAX_VALUE;
        for (OLine3D line : lines) {
            tmpDist = line.getDistance(test);
            // The strict comparison keeps the earliest line when two lines are equally close.
            if (tmpDist < dist) {
                dist = tmpDist;
                res = line;
            }
        }
        return res;
    }

    /**
     * This method is responsible for getting the point0 of the first track
     * line present within the passed "lines"
     *
     * @param lines
     * @return Coordinate
     */
    protected static Coord3dDouble getOrigin(OLine3D[] lines) {
        Coord3dDouble res;
        // A null or empty array yields a null origin instead of an exception.
        if (lines == null || lines.length == 0) {
            res = null;
        } else {
            res = lines[0].getPoint0().getCoordinate();
        }
        return res;
    }


    /**
     * This method uses a 2D SPath "spath2d" to compute its
     * 3D counterpart using a spatial bound "bound"
     *
     * @param spath2d as 2D SPath
     * @param bound   as SpatialBounds
     * @return SPath
     */
    protected static SPath create3DOutline(SPath spath2d, SpatialBounds bound) {
        if (spath2d == null || bound == null || bound.isInvalid()) {
            return null;
        } else {
            // Input Z values are dropped; the bottom ring takes the bound's minimum Z and the top
            // ring its maximum Z.
            Coordinate[] vertices = spath2d.listCoordinates();
            double zMin = bound.getMinZ();
            double zMax = bound.getMaxZ();
            List<SPart> parts = new ArrayList<>();
            // Both rings keep the 2D vertex order and differ only in Z, which is what lets side i
            // pair the same indices on the bottom and top rings.
            Coordinate[] bottomRing = new Coordinate[vertices.length];
            Coordinate[] topRing = new Coordinate[vertices.length];
            for (int i = 0; i < vertices.length; i++) {
                bottomRing[i] = new Coord3dDouble(vertices[i].getX(), vertices[i].getY(), zMin);
                topRing[i] = new Coord3dDouble(vertices[i].getX(), vertices[i].getY(), zMax);
            }
            parts.add(SPart.fromCoordinates(bottomRing, true));
            parts.add(SPart.fromCoordinates(topRing, true));
            //sides
            for (int i = 0; i < bottomRing.length - 1; i++) {
                // Each side lists its corners in perimeter order (bottom i, bottom i+1, top i+1,
                // top i), so the quad never crosses itself.
                parts.add(SPart.fromCoordinates(new Coordinate[]{bottomRing[i], bottomRing[i + 1], topRing[i + 1], topRing[i]}, true));
            }
            // The closing side joins the last vertex back to the first, so an outline of n
            // vertices gets n sides; with the two caps, a 4-vertex footprint yields 6 parts.
            int i = bottomRing.length - 1;
            parts.add(SPart.fromCoordinates(new Coordinate[]{bottomRing[i], bottomRing[0], topRing[0], topRing[i]}, true));
            //Create SPath
            SPath res = new SPath(CoordinateModel.CM_3D);
            for (SPart part : parts) {
                res.addPart(part);
            }
            return res;
        }
    }

    /**
     * This method will try to extract the position of the Shape if
     * an ini file accompanies it. We assume that, if the ini file
     * exists, it is located in the same folder and its name is the
     * same as the one of the Shape except for the extension which is ini.
     *
     * @param shape as File
     * @return a 2D point that contains the PositionX and PositionY
     * listed in the ini file that accompanies the shape. If such a file
     * is not available, this cannot be fetched and the method will simply
     * return a (0,0) coordinate
     */
    protected static OPoint2D getShapeVectorFromOrigin(File shape) throws Exception {
        String xName = "PositionX";
        String yName = "PositionY";
        File ini = new File(Files.replaceExtension(shape.getPath(), "ini"));
        // Every missing piece (file, properties, either key) falls back to the same (0,0) offset,
        // so callers cannot tell a missing ini from a zero position.
        if (!ini.exists()) {
            return new OPoint2D(0.0, 0.0, true);
        } else {
            Properties properties = Resources.getProperties(ini.getAbsolutePath());
            if (properties == null) {
                return new OPoint2D(0.0, 0.0, true);
            } else {
                String xString = properties.getProperty(xName, null);
                if (xString == null) {
                    return new OPoint2D(0.0, 0.0, true);
                } else {
                    String yString = properties.getProperty(yName, null);
                    if (yString == null) {
                        return new OPoint2D(0.0, 0.0, true);
                    } else {
                        // Each value that does not parse becomes 0.0 on its own, so one bad entry
                        // still leaves the other coordinate in use.
                        double x = Numbers.getDouble(xString, 0.0);
                        double y = Numbers.getDouble(yString, 0.0);
                        return new OPoint2D(x, y, true);
                    }
                }
            }
        }
    }

    /**
     * Retrieve the track lines depending on a crs
     *
     * @param clashLineList list of clashLine to convert
     * @param crsTo         crs to convert the line
     * @return lines
     */
    protected static OLine3D[] getTrackLines(ArrayList<ClashLine> clashLineList, String crsTo) {
        OLine3D[] lines = new OLine3D[clashLineList.size()];
        for (int i = 0; i < clashLineList.size(); i++) {
            OLine3D clashLine = clashLineList.get(i).getLine();
            // Each line is transformed from its own CRS, so the input lines may mix CRSs. The
            // output index matches the input index.
            lines[i] = OLine3D.fromCoordinates(
                    CRSTransform.transformCoordinate(clashLine.getPoint0().getCoordinate(), clashLineList.get(i).getCRS(), crsTo),
                    CRSTransform.transformCoordinate(clashLine.getPoint1().getCoordinate(), clashLineList.get(i).getCRS(), crsTo));
        }
        return lines;
    }
}

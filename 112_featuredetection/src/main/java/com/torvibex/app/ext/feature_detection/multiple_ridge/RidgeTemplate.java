package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The cross section of a multiple ridge, from a file of points (one a line, in order across the
 * ridge): the offsets of the lines from the first one, which place the start of every line from
 * one start point.
 */
public class RidgeTemplate {

    private final List<double[]> offsets;

    private RidgeTemplate(List<double[]> offsets) {
        this.offsets = offsets;
    }

    /**
     * Reads a template.
     * @param path the file of the template points, or null
     * @param detectorCRS the CRS to give the offsets in
     * @return the template, or null for no path, an unreadable file or fewer than two points
     */
    public static RidgeTemplate getRidgeTemplate(String path, String detectorCRS) {
        if (path == null)
            return null;
        Coord3dDouble[] points = FileUtils.getCoordinates3DFromFile(path);
        if (points == null || points.length < 2) {
            Message.print(MultipleRidgeDetector.MODULE, "No ridge template in '" + path + "'");
            return null;
        }
        String crs = FileUtils.getFileCRS(path);
        List<double[]> offsets = new ArrayList<double[]>();
        Coord3dDouble first = CRSTransform.transformCoordinate(points[0], crs, detectorCRS);
        for (Coord3dDouble p : points) {
            Coord3dDouble c = CRSTransform.transformCoordinate(p, crs, detectorCRS);
            offsets.add(new double[] { c.getX() - first.getX(), c.getY() - first.getY(), c.getZ() - first.getZ() });
        }
        return new RidgeTemplate(offsets);
    }

    /** @return the number of lines */
    public int getLineCount() {
        return offsets.size();
    }

    /**
     * The starts of the lines for a start of the first line.
     * @param start the start of the first line
     * @return one start a line, in order across the ridge
     */
    public Coord3dDouble[] getStartPoints(Coord3dDouble start) {
        Coord3dDouble[] starts = new Coord3dDouble[offsets.size()];
        for (int i = 0; i < starts.length; i++)
            starts[i] = new Coord3dDouble(start.getX() + offsets.get(i)[0], start.getY() + offsets.get(i)[1], start.getZ() + offsets.get(i)[2]);
        return starts;
    }
}

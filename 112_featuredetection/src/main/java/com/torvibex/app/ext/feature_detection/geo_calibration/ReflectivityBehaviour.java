package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How reflective the neighbourhood of a calibration point is: the distribution of the intensities
 * of its points, giving the intensity at a share of them and the points above it.
 */
public class ReflectivityBehaviour {

    private final List<CloudPoint> points;
    private final int[] sorted;

    /**
     * @param neighborhood the points around a calibration point
     */
    public ReflectivityBehaviour(List<CloudPoint> neighborhood) {
        this.points = neighborhood;
        this.sorted = new int[neighborhood.size()];
        for (int i = 0; i < sorted.length; i++) sorted[i] = neighborhood.get(i).getIntensity();
        Arrays.sort(sorted);
    }

    /**
     * The intensity below which a share of the points lie.
     * @param share the share, 0 to 1 (0.9: the intensity of the brightest tenth)
     * @return the intensity, 0 for no points
     */
    protected double getThreshold(double share) {
        if (sorted.length == 0) return 0;
        int index = (int) Math.floor(Math.max(0, Math.min(1, share)) * (sorted.length - 1));
        return sorted[index];
    }

    /**
     * Puts the points at least as bright as the intensity of a share in a list.
     * @param share the share, 0 to 1
     * @param result the list, emptied first
     */
    protected void getPoints(double share, List<CloudPoint> result) {
        result.clear();
        double threshold = getThreshold(share);
        for (CloudPoint p : points) {
            if (p.getIntensity() >= threshold) result.add(p);
        }
    }

    /**
     * The points inside an outline, in plan.
     * @param outline the outline (of a mark)
     * @return the points inside
     */
    protected List<CloudPoint> getPoints(SPart outline) {
        SPath path = SPath.fromPart(outline);
        List<CloudPoint> inside = new ArrayList<>();
        for (CloudPoint p : points) {
            if (path.contains(p.getX(), p.getY())) inside.add(p);
        }
        return inside;
    }
}

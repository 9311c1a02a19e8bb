package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.ArrayList;
import java.util.List;

/**
 * Parallel ridge lines found together (two rails, the crests of a double wall): one list of points
 * a line (detector CRS), in order across the ridge.
 */
public class MultipleRidge {

    /* Ends closer than this make a closed line. */
    private static final double CLOSED_DISTANCE = 0.5;

    private final List<List<Coord3dDouble>> lines;
    private final List<SingleRidge> singleRidges = new ArrayList<SingleRidge>();

    /**
     * @param lines the lines, each a list of points along it
     */
    public MultipleRidge(List<List<Coord3dDouble>> lines) {
        this.lines = lines;
    }

    /** @return the lines (detector CRS), not copies */
    public List<List<Coord3dDouble>> getLines() {
        return lines;
    }

    /** @return true when every line ends where it starts */
    public boolean isClosed() {
        for (List<Coord3dDouble> line : lines)
            if (line.size() < 3 || CoordinateUtils.distance2D(line.get(0), line.get(line.size() - 1)) > CLOSED_DISTANCE)
                return false;
        return !lines.isEmpty();
    }

    /**
     * Makes the single ridge of each line with two or more points.
     * @param detector the detector (for cancelling)
     */
    public void createSingleRidges(MultipleRidgeDetector detector) {
        singleRidges.clear();
        for (int i = 0; i < lines.size() && !detector.monitorStopOrCancel(); i++)
            if (lines.get(i).size() >= 2)
                singleRidges.add(new SingleRidge(lines.get(i), i + 1));
    }

    /**
     * Numbers the single ridges.
     * @param firstID the id of the first
     */
    public void setFeatureIDs(int firstID) {
        for (int i = 0; i < singleRidges.size(); i++)
            singleRidges.get(i).setFeatureID(firstID + i);
    }

    /**
     * @param detectorCRS the CRS of the lines
     * @param targetCRS the CRS of the features
     * @param modelType the kind of model
     * @return one feature a single ridge
     */
    public ArrayList<DetectedFeature> getFeatures(String detectorCRS, String targetCRS, String modelType) {
        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();
        for (SingleRidge ridge : singleRidges)
            features.add(ridge.getFeature(detectorCRS, targetCRS, modelType));
        return features;
    }

    /** @return every point of every line (detector CRS) */
    public List<Coord3dDouble> getIntermediateResults() {
        List<Coord3dDouble> points = new ArrayList<Coord3dDouble>();
        for (List<Coord3dDouble> line : lines)
            points.addAll(line);
        return points;
    }
}

package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the light cone of the lamps the user points at. The lamp head is the cluster of points
 * nearest the user point; the apex of the cone is the middle of the bottom of the head. The ground
 * is the lowest points below the lamp. The cone opens downwards with the field of view of the lamp.
 * The cones found can colour the point cloud (an attribute file) and select the lit points (a
 * selection file).
 */
public class Detector {

    /** The share of the lowest points below the lamp that give the ground height. */
    private static final double GROUND_SHARE = 0.1;

    /** The largest height of a lamp above the user point that is searched for ground (m). */
    private static final double MAX_LAMP_HEIGHT = 30.0;

    private final LightConeDetector lcd;

    /**
     * @param lcd the detector with the parameters, the point cloud and the results
     */
    public Detector(LightConeDetector lcd) {
        this.lcd = lcd;
    }

    /**
     * Finds the light cone of the lamp at each user point, adds each to the detector and writes
     * the colours and the selection asked for.
     * @param lamps the user points on the lamps, in the detector CRS
     */
    protected void startDetection(Coord3dDouble[] lamps) {
        lcd.startNewTaskMonitor("Detecting light cones...");
        List<LightCone> cones = new ArrayList<>();
        for (int i = 0; i < lamps.length; i++) {
            if (lcd.monitorStopOrCancel()) return;
            lcd.updateMonitorTo(i / (double) lamps.length);
            if (lamps[i] == null) continue;
            LightCone cone = findCone(lamps[i]);
            if (cone != null) {
                lcd.addDetectedFeature(cone);
                cones.add(cone);
            }
        }
        lcd.addResponseParameter("light_cones_count", cones.size());
        if (cones.isEmpty()) {
            Message.print(LightConeDetector.MODULE, "No light cone found.");
            return;
        }
        writeOutputs(cones);
    }

    /* The light cone of the lamp at a user point, or null. */
    private LightCone findCone(Coord3dDouble at) {
        Params params = lcd.params;
        double r = params._searchRadius;
        List<Coord3dDouble> near = PointCloudUtils.getCoordinatesBounds3D(lcd.pointCloud, lcd.POINTCLOUD_CRS, lcd.DETECTOR_CRS,
                SpatialBounds.fromCoordinate(at, r, r, r), 0.0, params.classificationInclude, params.classificationExclude);
        if (near == null || near.isEmpty()) {
            Message.print(LightConeDetector.MODULE, "No points found around the lamp at " + at + ".");
            if (params._pointCloudSelection != null) lcd.addResponseParameter("limit_point_cloud_selection", Boolean.TRUE);
            return null;
        }
        /* The lamp head: the cluster nearest the user point. */
        List<List<Coord3dDouble>> clusters = Clustering.getClusters3D(near, params._proxDist, 1, lcd.getProgressMonitor());
        List<Coord3dDouble> head = null;
        double best = Double.MAX_VALUE;
        for (List<Coord3dDouble> cluster : clusters) {
            for (Coord3dDouble c : cluster) {
                double d = CoordinateUtils.distance3D(c, at);
                if (d < best) {
                    best = d;
                    head = cluster;
                }
            }
        }
        if (head == null) return null;
        double x = 0, y = 0, bottom = Double.MAX_VALUE;
        for (Coord3dDouble c : head) {
            x += c.getX();
            y += c.getY();
            bottom = Math.min(bottom, c.getZ());
        }
        Coord3dDouble apex = new Coord3dDouble(x / head.size(), y / head.size(), bottom);

        /* The ground: the lowest points below the lamp. */
        double g = params._groundRadius;
        SpatialBounds column = new SpatialBounds();
        column.addXYZ(apex.getX() - g, apex.getY() - g, apex.getZ() - MAX_LAMP_HEIGHT);
        column.addXYZ(apex.getX() + g, apex.getY() + g, apex.getZ() - params._proxDist);
        List<Coord3dDouble> below = PointCloudUtils.getCoordinatesBounds3D(lcd.pointCloud, lcd.POINTCLOUD_CRS, lcd.DETECTOR_CRS,
                column, 0.0, params.classificationInclude, params.classificationExclude);
        if (below == null || below.isEmpty()) {
            Message.print(LightConeDetector.MODULE, "No ground found below the lamp at " + apex + ".");
            return null;
        }
        List<Double> heights = new ArrayList<>();
        for (Coord3dDouble c : below) heights.add(c.getZ());
        Collections.sort(heights);
        int n = Math.max(1, (int) Math.round(heights.size() * GROUND_SHARE));
        double ground = 0;
        for (int i = 0; i < n; i++) ground += heights.get(i);
        ground /= n;
        Message.print(LightConeDetector.MODULE, "Lamp at " + String.format("%.2f", apex.getZ() - ground) + " m above the ground.");
        return new LightCone(apex, ground, params._lampFov);
    }

    /* Writes the colours and the selection of the lit points, as asked for. */
    private void writeOutputs(List<LightCone> cones) {
        Params params = lcd.params;
        String file = lcd.pointCloud.getFileName();
        if (params._getColorization && params._targetColorizationPath != null) {
            LightConeFormula formula = new LightConeFormula(cones, true, lcd.POINTCLOUD_CRS, lcd.DETECTOR_CRS);
            try {
                OPCFile.createAttributeFile(file, params._targetColorizationPath, formula.getFormulaAttribute(), formula, lcd.getProgressMonitor());
                lcd.addResponseParameter(ParamsDefinition.TARGET_COLORIZATION_PATH, params._targetColorizationPath);
            } catch (Exception e) {
                Message.printError(LightConeDetector.MODULE, e, "Failed to write the colours '" + params._targetColorizationPath + "'");
            }
        }
        if (params._targetSelectionPath != null) {
            LightConeFormula formula = new LightConeFormula(cones, false, lcd.POINTCLOUD_CRS, lcd.DETECTOR_CRS);
            try {
                OPCFile.createSelectionFile(file, params._targetSelectionPath, formula.getFormulaAttribute(), formula, lcd.getProgressMonitor());
                lcd.addResponseParameter(ParamsDefinition.TARGET_SELECTION_PATH, params._targetSelectionPath);
            } catch (Exception e) {
                Message.printError(LightConeDetector.MODULE, e, "Failed to write the selection '" + params._targetSelectionPath + "'");
            }
        }
    }
}

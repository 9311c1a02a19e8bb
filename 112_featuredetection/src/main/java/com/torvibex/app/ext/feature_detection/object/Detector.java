/*
 * Detects copies of a template object in the owning ObjectDetector's point cloud. startDetection
 * first turns the template file into voxel offsets with readTemplate. It then builds the regions
 * to search (a square around each start point, the trajectory areas, or the bounds of the whole
 * cloud) and calls search on each in turn. search voxelises the cloud around a region, scores the
 * template at every ground column and appends accepted places to the detector's shared
 * detectedObjects list, moved by fineTune when that setting is on. readTemplate must run before
 * search, because score and fineTune read the template and templateReach it sets.
 */
package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds an object of a known shape in a point cloud: the template's shape is cut into voxels
 * relative to its base, and at each searched place (around start points, along the trajectory, or
 * over the whole cloud) the template is stood on the ground and scored by the share of its voxels
 * that hold enough points. Places scoring at least one minus the largest overlap are detections,
 * kept apart by the least distance between detections.
 */
public class Detector {

    /**
     * Supplies the parameters, the point cloud and its CRS, the detector CRS, the task monitor and
     * the detectedObjects list that every region's detections are appended to.
     */
    private final ObjectDetector detector;
    /* The template voxels, as offsets (i, j, k) from its base voxel. */
    private List<int[]> template;
    /**
     * The largest |i| or |j| offset of any template voxel, so the template's footprint spans 2 *
     * templateReach + 1 voxels across in plan.
     */
    private int templateReach;

    public Detector(ObjectDetector detector) {
        this.detector = detector;
    }

    /**
     * Runs the detection on the detector's point cloud and adds the detections to it.
     * @param startingPoints a Coord3dDouble or Coord3dDouble[] to search around, or null to search
     *        along the trajectory (or the whole cloud without one)
     * @param crs the CRS of the starting points
     * @throws Exception when a file cannot be read
     */
    public void startDetection(Object startingPoints, String crs) throws Exception {
        Params params = detector.params;
        if (!readTemplate(params._templatePath, params._voxelSize)) {
            Message.print(ObjectDetector.MODULE, "No template read from '" + params._templatePath + "'");
            return;
        }
        // Half the width of the template's footprint plus one spare voxel: with templateReach 4
        // and 0.25 m voxels, reach is 5 * 0.25 = 1.25 m.
        double reach = (templateReach + 1) * params._voxelSize;
        List<SpatialBounds> regions = new ArrayList<SpatialBounds>();
        List<SpatialArea> areas = new ArrayList<SpatialArea>();
        Coord3dDouble[] starts = starts(startingPoints);
        if (starts != null) {
            for (Coord3dDouble s : starts) {
                Coord3dDouble c = CRSTransform.transformCoordinate(s, crs, detector.DETECTOR_CRS);
                // Only the column positions inside this square are scored; search reads points
                // another reach beyond it, so a template based at the square's edge still finds
                // its voxels.
                regions.add(SpatialBounds.fromXY(c.getX() - reach, c.getY() - reach, c.getX() + reach, c.getY() + reach));
                // The list of areas stays index-aligned with the regions; null means every column
                // of the region is scored.
                areas.add(null);
            }
        } else if (params._trajectoryPath != null) {
            String linesCRS = DataSetCRS.getResourceCRS(params._trajectoryPath);
            for (SpatialLine line : FileUtils.getLines(ObjectDetector.MODULE, params._trajectoryPath)) {
                SpatialLine local = line.transformCRS(linesCRS, detector.DETECTOR_CRS);
                for (SpatialArea area : TrajectoryAreas.getTrajectoryAreas(null, new SpatialLine[] { local }, detector.DETECTOR_CRS,
                        params._trajectoryLeftMin, params._trajectoryLeftMax, params._trajectoryRightMin, params._trajectoryRightMax))
                    if (area != null) {
                        regions.add(area.getBounds());
                        // The bounds limit the columns scanned and read, while the area itself is
                        // kept so that search can reject column centres outside the trajectory
                        // polygon.
                        areas.add(area);
                    }
            }
        } else {
            SpatialBounds all = detector.pointCloud.getPointBounds();
            all.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
            regions.add(all);
            areas.add(null);
        }
        detector.startNewTaskMonitor("Detecting objects");
        for (int r = 0; r < regions.size() && !detector.monitorStopOrCancel(); r++) {
            // Progress is the share of regions already searched: with 4 regions, the third starts
            // at 2 / 4 = 0.5.
            detector.updateMonitorTo(r / (double) regions.size());
            search(regions.get(r), areas.get(r), reach);
        }
        Message.print(ObjectDetector.MODULE, "Objects detected: " + detector.detectedObjects.size());
        if (ObjectDetector.DEBUG_target != null)
            write(ObjectDetector.DEBUG_target);
    }

    /* The starting points of a starting object. */
    private static Coord3dDouble[] starts(Object startingPoints) {
        if (startingPoints instanceof Coord3dDouble[])
            return (Coord3dDouble[]) startingPoints;
        if (startingPoints instanceof Coord3dDouble)
            return new Coord3dDouble[] { (Coord3dDouble) startingPoints };
        return null;
    }

    /* Reads the template into voxel offsets from its base. */
    private boolean readTemplate(String path, double size) throws Exception {
        // Cleared first so that a failed read leaves no template from an earlier run.
        template = null;
        if (path == null)
            return false;
        String crs = DataSetCRS.getResourceCRS(path);
        List<Coord3dDouble> points = new ArrayList<Coord3dDouble>();
        for (Model model : MemoryDataSet.loadFile(path).getModels())
            for (SpatialInformationObject object : model.listObjects())
                if (object.getSpatialObject() != null) {
                    Coordinate[] c = object.getSpatialObject().listCoordinates();
                    for (int i = 0; i < c.length; i++) {
                        points.add(Coord3dDouble.fromCoordinate(c[i]));
                        /* Dense along the edges, so the template's voxels join up. */
                        if (i + 1 < c.length) {
                            double l = Math.sqrt(Math.pow(c[i + 1].getX() - c[i].getX(), 2) + Math.pow(c[i + 1].getY() - c[i].getY(), 2)
                                    + Math.pow(c[i + 1].getZ() - c[i].getZ(), 2));
                            // Adds points every half voxel along the edge, excluding both ends: a
                            // 1.0 m edge with 0.5 m voxels gains points at 0.25, 0.5 and 0.75 m.
                            for (double t = size / 2; t < l; t += size / 2)
                                points.add(new Coord3dDouble(c[i].getX() + (c[i + 1].getX() - c[i].getX()) * t / l,
                                        c[i].getY() + (c[i + 1].getY() - c[i].getY()) * t / l, c[i].getZ() + (c[i + 1].getZ() - c[i].getZ()) * t / l));
                        }
                    }
                }
        if (points.isEmpty())
            return false;
        SpatialBounds b = new SpatialBounds();
        for (Coord3dDouble p : points)
            b.addCoordinate(p);
        // The base is the centre of the template's bounds in plan, at its lowest height, so the
        // offsets are measured from the foot of the object.
        Coord3dDouble base = new Coord3dDouble(b.getCenterX(), b.getCenterY(), b.getMinZ());
        String local = crs == null ? null : LocalGeoGraphicPlane.getLocalCRS(crs, base);
        Coord3dDouble localBase = local == null ? base : CRSTransform.transformCoordinate(base, crs, local);
        Set<String> seen = new HashSet<String>();
        template = new ArrayList<int[]>();
        templateReach = 0;
        for (Coord3dDouble p : points) {
            Coord3dDouble q = local == null ? p : CRSTransform.transformCoordinate(p, crs, local);
            // x and y round to the nearest voxel around the base while z floors, so heights count
            // up from 0 at the base. With 0.5 m voxels, a point 1.2 m east and 0.7 m up gives i =
            // floor(2.4 + 0.5) = 2 and k = floor(1.4) = 1.
            int[] v = { (int) Math.floor((q.getX() - localBase.getX()) / size + 0.5), (int) Math.floor((q.getY() - localBase.getY()) / size + 0.5),
                    (int) Math.floor((q.getZ() - localBase.getZ()) / size) };
            // The string key drops points that fall in a voxel already taken, so each voxel counts
            // once in the score.
            if (seen.add(v[0] + ":" + v[1] + ":" + v[2])) {
                template.add(v);
                templateReach = Math.max(templateReach, Math.max(Math.abs(v[0]), Math.abs(v[1])));
            }
        }
        Message.print(ObjectDetector.MODULE, "Template of " + template.size() + " voxels.");
        return true;
    }

    /* Scores the template over a region. */
    private void search(SpatialBounds region, SpatialArea area, double reach) {
        Params params = detector.params;
        double size = params._voxelSize;
        // Heights are left unbounded, so every point of the widened columns is read whatever its
        // height.
        SpatialBounds read = SpatialBounds.fromXYZ(region.getMinX() - reach, region.getMinY() - reach, -1e9, region.getMaxX() + reach,
                region.getMaxY() + reach, 1e9);
        List<Coord3dDouble> points = PointCloudUtils.getCoordinatesBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS,
                read, 0.0, null, null);
        if (points == null || points.isEmpty())
            return;
        /* Occupancy of the voxels, and the ground (lowest voxel) of each column. */
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Map<String, Integer> ground = new HashMap<String, Integer>();
        for (Coord3dDouble p : points) {
            int i = (int) Math.floor(p.getX() / size), j = (int) Math.floor(p.getY() / size), k = (int) Math.floor(p.getZ() / size);
            counts.merge(i + ":" + j + ":" + k, 1, Integer::sum);
            // Keeps the lowest occupied k of each column as its ground.
            ground.merge(i + ":" + j, k, Math::min);
        }
        // The number of voxel steps the template base may rise above the ground: a 0.3 m limit
        // with 0.25 m voxels gives 1 step, so k = g and g + 1 are tried.
        int offsetSteps = (int) Math.floor(params._groundOffsetMax / size);
        // A place needs at least this share of matched voxels: an overlap limit of 0.2 asks for
        // 0.8, so 41 of 50 voxels (0.82) pass and 39 of 50 (0.78) fail.
        double threshold = 1.0 - params._overlapMax;
        int i0 = (int) Math.floor(region.getMinX() / size), i1 = (int) Math.floor(region.getMaxX() / size);
        int j0 = (int) Math.floor(region.getMinY() / size), j1 = (int) Math.floor(region.getMaxY() / size);
        List<ObjectDetected> found = new ArrayList<ObjectDetected>();
        for (int i = i0; i <= i1 && !detector.monitorStopOrCancel(); i++)
            for (int j = j0; j <= j1; j++) {
                Integer g = ground.get(i + ":" + j);
                if (g == null)
                    continue;
                // The column centre at ground height, used only for the area test and the
                // detection's plan position.
                Coord3dDouble position = new Coord3dDouble((i + 0.5) * size, (j + 0.5) * size, g * size);
                if (area != null && !area.getPath().contains(position.getX(), position.getY()))
                    continue;
                double best = 0;
                int bestK = g;
                for (int k = g; k <= g + offsetSteps; k++) {
                    double score = score(counts, i, j, k, params._voxelPtsMin);
                    // A strict comparison keeps the lowest of equally scoring heights; when every
                    // score is 0, bestK stays at the ground.
                    if (score > best) {
                        best = score;
                        bestK = k;
                    }
                }
                if (best >= threshold)
                    found.add(new ObjectDetected(new Coord3dDouble(position.getX(), position.getY(), bestK * size), best));
            }
        /* Best first, none nearer than the least distance to a kept one. */
        found.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));
        // detectedObjects already holds detections from earlier regions and those kept earlier in
        // this loop, so a weaker candidate close to either is dropped.
        for (ObjectDetected candidate : found) {
            boolean apart = true;
            for (ObjectDetected kept : detector.detectedObjects)
                if (Math.hypot(kept.getPosition().getX() - candidate.getPosition().getX(),
                        kept.getPosition().getY() - candidate.getPosition().getY()) < params._distanceBetweenDetectionsMin)
                    apart = false;
            // The stored detection may have been moved by fineTune, and later candidates are
            // measured against that moved position.
            if (apart)
                detector.detectedObjects.add(params._fineTuneProjections ? fineTune(candidate, points) : candidate);
        }
    }

    /* The share of the template voxels, based at voxel (i, j, k), that hold enough points. */
    private double score(Map<String, Integer> counts, int i, int j, int k, int minPoints) {
        int matched = 0;
        for (int[] v : template) {
            Integer n = counts.get((i + v[0]) + ":" + (j + v[1]) + ":" + (k + v[2]));
            if (n != null && n >= minPoints)
                matched++;
        }
        // Never divides by zero, since readTemplate returns true only after adding at least one
        // voxel.
        return matched / (double) template.size();
    }

    /* Moves a detection onto the mean (in plan) of the points within its footprint. */
    private ObjectDetected fineTune(ObjectDetected detected, List<Coord3dDouble> points) {
        // Half the footprint width in metres, without the spare voxel that the search regions add.
        double reach = (templateReach + 0.5) * detector.params._voxelSize;
        Coord3dDouble p = detected.getPosition();
        double x = 0, y = 0;
        int n = 0;
        for (Coord3dDouble c : points)
            if (Math.abs(c.getX() - p.getX()) <= reach && Math.abs(c.getY() - p.getY()) <= reach && c.getZ() >= p.getZ()) {
                x += c.getX();
                y += c.getY();
                n++;
            }
        if (n == 0)
            return detected;
        // Only x and y move; the height and score are kept.
        return new ObjectDetected(new Coord3dDouble(x / n, y / n, p.getZ()), detected.getScore());
    }

    /* Writes the detections as points with their scores, in the point cloud CRS. */
    private void write(String path) throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Score", null, 7, null));
        Model model = Model.create(ModelDefinition.create(1L, "Objects", CoordinateModel.CM_3D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] { set }));
        long id = 1;
        for (ObjectDetected o : detector.detectedObjects) {
            model.addObject(SpatialInformationObject.create(id, SpatialPoint.create(CoordinateModel.CM_3D, o.getPosition()),
                    AttributeSet.create(set, id, new Object[] { o.getScore() * 100.0 }, false)), false);
            id++;
        }
        FileUtils.createOVFFile(model, path, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS);
    }
}

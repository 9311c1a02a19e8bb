package com.torvibex.app.ext.feature_detection.seed_points;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Makes one seed point of each selected object of a point cloud: in the middle (in plan) of the
 * object's points, the height offset above its lowest point. The seed points are written with the
 * objects' selection files and attributes.
 */
public class Detector {

    private final SeedPointDetector detector;
    private final List<SeedPoint> seedPoints = new ArrayList<SeedPoint>();

    public Detector(SeedPointDetector detector) {
        this.detector = detector;
    }

    /** @return the seed points made so far */
    public List<SeedPoint> getSeedPointList() {
        return seedPoints;
    }

    /**
     * Makes the seed points of the selections of a point cloud.
     * @param pointCloudPath the point cloud (OPC) the selections belong to, or null
     */
    public void getSeedPoints(String pointCloudPath) {
        PointCloudSelectionPointer[] pointers = detector.params._selectionPointers;
        if (pointCloudPath == null) {
            Message.print(SeedPointDetector.MODULE, "No point cloud given, no seed points made.");
            return;
        }
        if (pointers == null || pointers.length == 0) {
            Message.print(SeedPointDetector.MODULE, "No selections given, no seed points made.");
            return;
        }
        detector.startNewTaskMonitor("Creating seed points");
        for (int i = 0; i < pointers.length && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(i / (double) pointers.length);
            PointCloudSelectionPointer pointer = pointers[i];
            try {
                PointCloudReaderMR reader = OPCFile.createReader(pointCloudPath, pointer.getPointCloudSelectionFile());
                List<Coord3dDouble> points;
                try {
                    points = PointCloudUtils.getCoordinatesBounds3D(reader, detector.POINTCLOUD_CRS, detector.POINTCLOUD_CRS, reader.getPointBounds(), 0.0, null, null);
                } finally {
                    reader.close();
                }
                SeedPoint seedPoint = create(points, pointer);
                if (seedPoint == null)
                    Message.print(SeedPointDetector.MODULE, "No points in selection '" + pointer.getPointCloudSelectionFile() + "'");
                else
                    seedPoints.add(seedPoint);
            } catch (Exception ex) {
                Message.printError(SeedPointDetector.MODULE, ex, "Failed to read selection '" + pointer.getPointCloudSelectionFile() + "'");
            }
        }
    }

    /**
     * The seed point of an object's points.
     * @param points the points (point cloud CRS)
     * @param pointer the selection of the object
     * @return the seed point, or null for no points
     */
    protected SeedPoint create(List<Coord3dDouble> points, PointCloudSelectionPointer pointer) {
        if (points == null || points.isEmpty())
            return null;
        double x = 0, y = 0, minZ = Double.POSITIVE_INFINITY;
        for (Coord3dDouble c : points) {
            x += c.getX();
            y += c.getY();
            minZ = Math.min(minZ, c.getZ());
        }
        Coord3dDouble coordinate = new Coord3dDouble(x / points.size(), y / points.size(), minZ + detector.params._zOffset);
        return new SeedPoint(coordinate, pointer.getPointCloudSelectionFile(), points.size(),
                new LinkedHashMap<AttributeDefinition, Object>(pointer.getAttributes()));
    }

    /**
     * Writes the seed points to the target file, in the point cloud CRS (or the target CRS).
     * @return the number of seed points written, -1 when there is no target file
     */
    public int getResults() {
        Message.print(SeedPointDetector.MODULE, "Seed points made: " + seedPoints.size());
        String target = detector.params._targetFilename;
        if (target == null) {
            Message.print(SeedPointDetector.MODULE, "No target file given, the seed points are not written.");
            return -1;
        }
        /* The attributes: the fixed ones, then those of the selections in first-seen order. */
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        List<AttributeDefinition> definitions = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition d : SeedPoint.getAttributeDefinitionList())
            definitions.add(d);
        for (SeedPoint s : seedPoints)
            for (AttributeDefinition d : s.getAttributes().keySet())
                if (!definitions.contains(d))
                    definitions.add(d);
        for (AttributeDefinition d : definitions)
            set.add(d);
        Model model = Model.create(ModelDefinition.create(1L, "Seed points", CoordinateModel.CM_3D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] { set }));
        long id = 1;
        for (SeedPoint s : seedPoints) {
            Object[] values = new Object[definitions.size()];
            values[0] = s.getSelectionPath();
            values[1] = s.getPointCount();
            for (int i = 2; i < values.length; i++)
                values[i] = s.getAttributes().get(definitions.get(i));
            model.addObject(SpatialInformationObject.create(id, SpatialPoint.create(CoordinateModel.CM_3D, s.getCoordinate()),
                    AttributeSet.create(set, id, values, false)), false);
            id++;
        }
        try {
            FileUtils.createOVFFile(model, target, detector.POINTCLOUD_CRS, detector.params._targetCRS);
        } catch (Exception ex) {
            Message.printError(SeedPointDetector.MODULE, ex, "Failed to write the seed points to '" + target + "'");
            return -1;
        }
        return seedPoints.size();
    }

    /**
     * Adds the seed points (point cloud CRS).
     * @param points receives the seed points
     */
    public void getIntermediateResults(ArrayList<SpatialPoint> points) {
        for (SeedPoint s : seedPoints)
            points.add(SpatialPoint.create(CoordinateModel.CM_3D, s.getCoordinate()));
    }
}

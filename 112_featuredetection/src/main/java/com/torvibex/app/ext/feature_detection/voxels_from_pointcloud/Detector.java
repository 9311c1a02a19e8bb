/*
 * Turns each object of a point cloud into voxels and writes all of them to one point file. Each
 * detect method walks its pointers under the task monitor, opens a reader per object, hands it to
 * voxelize and closes it in a finally block. A failing object is logged and the loop goes on.
 * voxelize appends the kept cubes to a list shared across calls and fixes the result CRS from the
 * first object with points. createMultiSetResults then builds one model from everything gathered
 * and writes it.
 */
package com.torvibex.app.ext.feature_detection.voxels_from_pointcloud;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns objects of a point cloud (its selections, or point clouds of their own) into voxels: the
 * object's points are counted in cubes of the voxel size (in a local metric CRS around the object)
 * and every cube with enough points becomes a voxel, written at its centre with its size, its
 * point count and the object's attributes.
 */
public class Detector {

    private final VoxelDetector detector;
    /**
     * This list accumulates across every detect call and nothing here clears it, so a later write
     * also contains the voxels of earlier calls.
     */
    private final List<VoxelObject> voxels = new ArrayList<VoxelObject>();
    /* The CRS of the voxel centres. */
    private String resultCRS;
    private int objectCount;

    public Detector(VoxelDetector detector) {
        this.detector = detector;
    }

    /** @return the voxels made so far */
    public List<VoxelObject> getVoxels() {
        // The live list is returned, so changes a caller makes also change what
        // createMultiSetResults writes.
        return voxels;
    }

    /** Makes the voxels of the selections of the current point cloud. */
    public void detectVoxelsFromSelectionPointers() {
        PointCloudSelectionPointer[] pointers = detector.params._selectionPointers;
        if (pointers == null || pointers.length == 0) {
            Message.print(VoxelDetector.MODULE, "No selections given.");
            return;
        }
        detector.startNewTaskMonitor("Creating voxels");
        // The cancel check runs before each object, so a stop keeps the voxels of the objects
        // already done. Progress is the share of objects already started, 0 for the first.
        for (int i = 0; i < pointers.length && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(i / (double) pointers.length);
            String selection = pointers[i].getPointCloudSelectionFile();
            try {
                PointCloudReaderMR reader = OPCFile.createReader(detector.pointCloud.getFileName(), selection);
                try {
                    voxelize(reader, detector.POINTCLOUD_CRS, selection, pointers[i].getAttributes());
                } finally {
                    reader.close();
                }
            } catch (Exception ex) {
                Message.printError(VoxelDetector.MODULE, ex, "Failed to read selection '" + selection + "'");
            }
        }
    }

    /** Makes the voxels of point clouds that are one object each. */
    public void detectVoxelsFromPointCloudPointers() {
        PointCloudPointer[] pointers = detector.params._pointCloudPointers;
        if (pointers == null || pointers.length == 0) {
            Message.print(VoxelDetector.MODULE, "No point clouds given.");
            return;
        }
        detector.startNewTaskMonitor("Creating voxels");
        for (int i = 0; i < pointers.length && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(i / (double) pointers.length);
            String file = pointers[i].getPointCloudFile();
            try {
                PointCloudReaderMR reader = OPCFile.createReader(file);
                try {
                    // A CRS registered for the file's resource wins; the CRS stored in the file is
                    // the fallback.
                    String crs = DataSetCRS.getResourceCRS(file);
                    voxelize(reader, crs != null ? crs : reader.getFileCRS(), file, pointers[i].getAttributes());
                } finally {
                    reader.close();
                }
            } catch (Exception ex) {
                Message.printError(VoxelDetector.MODULE, ex, "Failed to read point cloud '" + file + "'");
            }
        }
    }

    /* The voxels of the points of one object. */
    private void voxelize(PointCloudReaderMR reader, String crs, String source, LinkedHashMap<AttributeDefinition, Object> attributes)
            throws Exception {
        // The count rises before the empty check, so an object with no points still uses up an
        // index and voxel object indices follow input position.
        objectCount++;
        SpatialBounds bounds = reader.getPointBounds();
        List<Coord3dDouble> points = PointCloudUtils.getCoordinatesBounds3D(reader, crs, crs, bounds, 0.0, null, null);
        if (points == null || points.isEmpty()) {
            Message.print(VoxelDetector.MODULE, "No points in '" + source + "'");
            return;
        }
        // The first object with points fixes the result CRS for every later object: the target CRS
        // if one is set, otherwise that object's own CRS.
        if (resultCRS == null)
            resultCRS = detector.params._targetCRS != null ? detector.params._targetCRS : crs;
        // Binning happens in a local CRS centred on the object's bounds so that the voxel size
        // applies in that frame; without a source CRS the points are binned as read.
        String local = crs == null ? null : LocalGeoGraphicPlane.getLocalCRS(crs, bounds.getCenter3D());
        double size = detector.params._voxelSize;
        /* Count the points by cube. */
        Map<String, int[]> counts = new TreeMap<String, int[]>();
        for (Coord3dDouble p : points) {
            Coord3dDouble c = local == null ? p : CRSTransform.transformCoordinate(p, crs, local);
            // floor rather than a cast keeps negative coordinates in their own cube. With size
            // 0.5, x = 1.3 gives i = 2 and x = -0.2 gives i = -1, where a cast would put -0.2 into
            // cube 0 with the positive side.
            long i = (long) Math.floor(c.getX() / size), j = (long) Math.floor(c.getY() / size), k = (long) Math.floor(c.getZ() / size);
            // The key is the text i:j:k, so the TreeMap orders cubes by string rather than
            // numerically. The one-element array is a counter updated in place.
            counts.computeIfAbsent(i + ":" + j + ":" + k, key -> new int[1])[0]++;
        }
        int kept = 0;
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            // Cubes with fewer points than the minimum are dropped; with the default minimum of 1,
            // every occupied cube is kept.
            if (e.getValue()[0] < detector.params._voxelPtsMin)
                continue;
            String[] ijk = e.getKey().split(":");
            // The centre is the cube's lower corner plus half a size, so i = 2 with size 0.5 gives
            // 1.25. It is then mapped from the local frame to the result CRS.
            Coord3dDouble centre = new Coord3dDouble((Long.parseLong(ijk[0]) + 0.5) * size, (Long.parseLong(ijk[1]) + 0.5) * size,
                    (Long.parseLong(ijk[2]) + 0.5) * size);
            if (local != null)
                centre = CRSTransform.transformCoordinate(centre, local, resultCRS);
            voxels.add(new VoxelObject(objectCount, source, centre, size, e.getValue()[0], attributes));
            kept++;
        }
        Message.print(VoxelDetector.MODULE, "Object " + objectCount + ": " + points.size() + " points, " + kept + " voxels.");
    }

    /**
     * Writes the voxels to the target file.
     * @return the number of voxels written, -1 when there is no target file
     */
    public int createMultiSetResults() {
        String target = detector.params._targetFilename;
        if (target == null) {
            Message.print(VoxelDetector.MODULE, "No target file given, the voxels are not written.");
            return -1;
        }
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        List<AttributeDefinition> definitions = new ArrayList<AttributeDefinition>();
        // The base voxel definitions come first. Each extra attribute follows in first-seen order
        // across all voxels, with duplicates skipped by equals.
        for (AttributeDefinition d : VoxelObject.getAttributeDefinitionList())
            definitions.add(d);
        for (VoxelObject v : voxels)
            for (AttributeDefinition d : v.getAttributes().keySet())
                if (!definitions.contains(d))
                    definitions.add(d);
        for (AttributeDefinition d : definitions)
            set.add(d);
        Model model = Model.create(ModelDefinition.create(1L, "Voxels", CoordinateModel.CM_3D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] { set }));
        // Object ids run from 1 in list order and also serve as the attribute-set ids.
        long id = 1;
        for (VoxelObject v : voxels) {
            Object[] values = new Object[definitions.size()];
            // Slots 0 to 3 assume the base list starts with object index, source, size and point
            // count in that order. A voxel lacking one of the extra attributes gets null in that
            // slot.
            values[0] = v.getObjectIndex();
            values[1] = v.getSource();
            values[2] = v.getSize();
            values[3] = v.getPointCount();
            for (int i = 4; i < values.length; i++)
                values[i] = v.getAttributes().get(definitions.get(i));
            model.addObject(SpatialInformationObject.create(id, SpatialPoint.create(CoordinateModel.CM_3D, v.getCentre()),
                    AttributeSet.create(set, id, values, false)), false);
            id++;
        }
        try {
            FileUtils.createOVFFile(model, target, resultCRS, null);
        } catch (Exception ex) {
            Message.printError(VoxelDetector.MODULE, ex, "Failed to write the voxels to '" + target + "'");
            // A write failure also returns -1, the same value as a missing target.
            return -1;
        }
        Message.print(VoxelDetector.MODULE, "Wrote " + voxels.size() + " voxels to '" + target + "'");
        return voxels.size();
    }
}

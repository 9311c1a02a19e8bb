/*
 * Turns one 2D segmentation selection into 3D point clusters. clusterSelection opens the
 * detector's point cloud, clips it to the selection file, reads the clipped points in the detector
 * CRS, groups them by distance, and keeps clusters that have enough points and pass
 * isClusterOnGround. Each kept cluster is labelled with the selection's segmentation class and
 * gets an outline. Both methods read their thresholds from detector.params and use the detector's
 * CRS fields, which clusterSelection fills first if they are missing.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class ClusterSelection {

    /**
     * Clusters come back in the order produced by Clustering. A stop or cancel request ends the
     * loop early, and a cancel makes the method return null instead of the partial list.
     */
    protected static List<Cluster> clusterSelection(Selection selection, PointCloudFromSegmentation2DDetector detector) throws Exception {
        double pixelSize = detector.params._pixelSize;
        Integer[] classificationInclude = detector.params._classificationInclude;
        Integer[] classificationExclude = detector.params._classificationExclude;
        double clusterDistance = detector.params._clusterDistance;
        double clusterPtsMin = detector.params._clusterPtsMin;
        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Clustering points from selection file: " + selection.getFilePath());

        // Open PointCloud and clip it to the selection envelope
        PointCloudReaderMR mr = null;
        try {
            mr = OPCReader.openFile(detector.pointCloud.getFileName(), false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // The bounds are taken from the full reader before it is replaced by the clipped one.
        // These bounds are what gets transformed to the detector CRS below.
        SpatialBounds bounds = mr.getPointBounds();
        try {
            // The original reader is closed only after clipping succeeds. On failure it is closed
            // in the catch and the exception is rethrown, so no reader stays open.
            PointCloudReaderMR clipped = mr.clipToSelection(new PointCloudSelectionParameters(selection.getFilePath()));
            mr.close();
            mr = clipped;
        } catch (Exception e) {
            e.printStackTrace();
            mr.close();
            throw e;
        }

        // Get all coordinate in PointCloud to cluster
        SpatialBounds clippedSelectionEnvelopeInPointCloudCRS;
        // The CRS fields are filled lazily. They must be set before transformToCRS and
        // getCoordinatesBounds2D use them.
        if (null == detector.DETECTOR_CRS) {
            detector.setPointCloudAndLocalCRS(detector.pointCloud.getFileName());
        }
        clippedSelectionEnvelopeInPointCloudCRS = bounds.transformToCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
        // Points are read from the clipped reader with the configured pixel size and the
        // classification include and exclude lists.
        List<Coord3dDouble> selectionPoints = PointCloudUtils.getCoordinatesBounds2D(mr, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, clippedSelectionEnvelopeInPointCloudCRS, pixelSize, classificationInclude, classificationExclude);

        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Number of coordinates to cluster: " + selectionPoints.size());
        mr.close();
        try {
            // A failure to reopen the file is only printed here, not rethrown.
            mr = OPCReader.openFile(detector.pointCloud.getFileName(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<List<Coord3dDouble>> selectionClusters = Clustering.getClusters3D(selectionPoints, clusterDistance, 1, detector.getProgressMonitor());
        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Initial number of clusters created with cluster distance " + clusterDistance + "m: " + selectionClusters.size());
        List<Cluster> filteredClusters = new ArrayList<>();
        for (int i=0; i < selectionClusters.size(); i++) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            List<Coord3dDouble> coordinatesCluster = selectionClusters.get(i);
            // clusterPtsMin is compared as a double. With 10.0, a cluster of 9 points is skipped
            // and one of 10 is kept.
            if (coordinatesCluster.size() < clusterPtsMin) {
                continue;
            }
            if (! isClusterOnGround(coordinatesCluster, detector)) {
                continue;
            }
            Cluster cluster = new Cluster(selection.getSegmentationClass(), selection.getSegmentationClassLabel(), coordinatesCluster);
            cluster.createOutline(detector);
            filteredClusters.add(cluster);
        }
        mr.close();
        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Number of clusters created: " + filteredClusters.size());
        if (detector.monitorCancel()) return null;
        return filteredClusters;
    }

    /**
     * Returns false when no points at all are found around the cluster, even if ground filtering
     * is disabled.
     */
    private static boolean isClusterOnGround(List<Coord3dDouble> coordinates, PointCloudFromSegmentation2DDetector detector) {
        double pixelSize = detector.params._pixelSize;
        boolean filterClustersNotOnTheGround = detector.params._filterClustersNotOnTheGround;
        double distanceToGroundMax = detector.params._distanceToGroundMax;
        // minimum elevation for cluster
        SpatialBounds clusterEnvelope = new SpatialBounds();
        for (Coord3dDouble xyz : coordinates) {
            clusterEnvelope.addCoordinate(xyz);
        }
        SpatialBounds clusterEnvelopePlusMargin = clusterEnvelope.copy();
        // A copy is grown by 1.0 so that surrounding points are read as well, while the cluster's
        // own envelope stays unchanged.
        clusterEnvelopePlusMargin.extendMargin(1.0, false);
        List<Coord3dDouble> previousCluster = null;
        try {
            // Reads from detector.pointCloud with no include or exclude lists. A checked failure
            // is wrapped in a RuntimeException because this method declares none.
            previousCluster = PointCloudUtils.getCoordinatesBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, clusterEnvelopePlusMargin, pixelSize, null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (previousCluster.isEmpty()) {
            // No neighbouring points found: the cluster is not kept.
            return false;
        }
        SpatialBounds previousClusterEnvelope = new SpatialBounds();
        for (Coord3dDouble xyz : previousCluster) {
            previousClusterEnvelope.addCoordinate(xyz);
        }
        // With filtering on, the minimum Z of the margin envelope is compared to the lowest nearby
        // point. For example, 12.0 - 11.4 = 0.6 is not below a maximum of 0.5, so the cluster is
        // rejected. With filtering off, any cluster that has nearby points is kept.
        if ((! filterClustersNotOnTheGround) || ((clusterEnvelopePlusMargin.getMinZ() - previousClusterEnvelope.getMinZ()) < distanceToGroundMax)) {
            return true;
        }
        if (filterClustersNotOnTheGround) {
            if ((clusterEnvelopePlusMargin.getMinZ() - previousClusterEnvelope.getMinZ()) < distanceToGroundMax) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

}

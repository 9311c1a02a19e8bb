package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the image coverage of a point cloud: for each point the distance to the closest photo
 * of a mapping run (panorama and planar photos), written as an attribute file ("image_coverage.opa")
 * beside the results. Points outside the area, or without a photo within the largest distance,
 * get the invalid value.
 */
public class Detector {

    /** The name of the attribute file written in the target folder. */
    public static final String RESULT_FILE = "image_coverage.opa";

    /** The detector with the parameters. */
    protected final ImageCoverageDetector detector;

    private final List<Coord3dDouble> photoPositions = new ArrayList<>();

    /* Statistics of the distances. */
    private long count;
    private double sum;
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;

    /**
     * @param detector the detector with the parameters
     */
    public Detector(ImageCoverageDetector detector) {
        this.detector = detector;
    }

    /**
     * Runs the coverage: reads the photos and the area, then writes the attribute file.
     * @return the attribute file written, or null when the input is missing or nothing is written
     */
    protected String start() {
        Params params = detector.params;
        if (params._runFilePath == null || !new File(params._runFilePath).exists()) {
            Message.print(ImageCoverageDetector.MODULE, "No mapping run found: '" + params._runFilePath + "'.");
            return null;
        }
        File runDir = new File(params._runFilePath).getAbsoluteFile().getParentFile();
        String pointCloudPath = params._pointCloudPath != null ? params._pointCloudPath
                : new File(runDir, "pointcloud/point_cloud.opc").getPath();
        if (!new File(pointCloudPath).exists()) {
            Message.print(ImageCoverageDetector.MODULE, "No point cloud found: '" + pointCloudPath + "'.");
            return null;
        }
        if (params._targetDirPath == null) {
            Message.print(ImageCoverageDetector.MODULE, "No target folder given.");
            return null;
        }
        try {
            /* The point cloud and the CRSs. */
            detector.pointCloud = OPCReader.openFile(pointCloudPath, false);
            detector.POINTCLOUD_CRS = params._pointCloudCRS != null ? params._pointCloudCRS : DataSetCRS.getResourceCRS(pointCloudPath);
            SpatialBounds cloudBounds = detector.pointCloud.getPointBounds();
            detector.DETECTOR_CRS = params._detectorCRS != null ? params._detectorCRS
                    : LocalGeoGraphicPlane.getLocalCRS(detector.POINTCLOUD_CRS, cloudBounds.getCenter3D());

            /* The photos of the run. */
            readPhotos(runDir);
            if (photoPositions.isEmpty()) {
                Message.print(ImageCoverageDetector.MODULE, "The mapping run has no photos.");
                return null;
            }

            /* The area and the bounds analysed. */
            SpatialArea area = null;
            SpatialBounds bounds = cloudBounds.copy();
            bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
            if (params._areaFilePath != null) {
                List<SpatialArea> areas = FileUtils.getAreas(ImageCoverageDetector.MODULE, params._areaFilePath);
                if (!areas.isEmpty()) {
                    area = areas.get(0).transformCRS(FileUtils.getFileCRS(params._areaFilePath), detector.DETECTOR_CRS);
                    bounds = area.getBounds();
                }
            }
            VoxelGrid grid = params._voxelSize > 0 ? new VoxelGrid(bounds, params._voxelSize, this) : null;
            ImageCoverageClassifier classifier = area == null ? new ImageCoverageClassifier(grid, bounds, this)
                    : new ImageCoverageClassifier(grid, bounds, area, this);

            /* The attribute file. */
            new File(params._targetDirPath).mkdirs();
            String target = new File(params._targetDirPath, RESULT_FILE).getPath();
            detector.startNewIndeterminateTaskMonitor("Computing image coverage...");
            OPCFile.createAttributeFile(pointCloudPath, target, classifier.getFormulaAttribute(), classifier, detector.getProgressMonitor());
            classifier.close();
            if (count > 0) {
                Message.print(ImageCoverageDetector.MODULE, "Distance to the closest photo: min " + min + ", max " + max
                        + ", mean " + (sum / count) + " m over " + count + " points.");
            }
            Message.print(ImageCoverageDetector.MODULE, "Image coverage written to '" + target + "'.");
            return target;
        } catch (Exception e) {
            Message.printError(ImageCoverageDetector.MODULE, e, "Image coverage failed");
            return null;
        } finally {
            detector.closePointCloud();
        }
    }

    /* The positions of every photo of the run (each folder with a locations file). */
    private void readPhotos(File runDir) throws Exception {
        File[] folders = runDir.listFiles(File::isDirectory);
        if (folders == null) return;
        for (File folder : folders) {
            File locations = new File(folder, "locations.ovt");
            if (!locations.exists()) locations = new File(folder, "locations.ovf");
            if (!locations.exists()) continue;
            PhotoProject project = PhotoProject.readFromFile(locations.getPath());
            try {
                for (DataSetObject photo : project.listPhotos()) {
                    photoPositions.add(PhotoProject.getPosition(photo, detector.DETECTOR_CRS).getCoordinate());
                }
            } finally {
                project.close();
            }
        }
        Message.print(ImageCoverageDetector.MODULE, "Photos read: " + photoPositions.size());
    }

    /** @return the positions of the photos, in the detector CRS */
    protected List<Coord3dDouble> getPhotoPositions() {
        return photoPositions;
    }

    /**
     * Adds a distance to the statistics of the run (invalid values are left out).
     * @param distance the distance of a point to the closest photo
     */
    protected synchronized void addValueToStatistics(double distance) {
        if (distance == detector.params._invalidValue) return;
        count++;
        sum += distance;
        min = Math.min(min, distance);
        max = Math.max(max, distance);
    }
}

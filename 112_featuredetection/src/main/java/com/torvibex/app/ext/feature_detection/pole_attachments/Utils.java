package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the pole attachments detector: reading points, the output folders and the written
 * attachments.
 */
public class Utils {

    /**
     * The points of the detector's point cloud in bounds.
     * @param detector the detector
     * @param bounds the bounds, in the detector CRS
     * @return the points in the detector CRS, or null when the point cloud cannot be read
     */
    protected static List<Coord3dDouble> getPoints(AttachmentsDetector detector, SpatialBounds bounds) {
        return PointCloudUtils.getCoordinatesBounds3D(detector.pointCloud, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, bounds, 0.01, null, null);
    }

    /**
     * Makes a results folder when it is missing.
     * @param dirPath the folder
     * @return true when the folder exists afterwards
     */
    protected static boolean checkIfResultsDirIsCreated(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The attachments written to a file, as attachment objects at their positions.
     * @param path the attachments file
     * @return one object an attachment (id = its object id), empty when the file cannot be read
     */
    protected static ArrayList<AttachmentObject> getAttachmentsFromFile(String path) {
        ArrayList<AttachmentObject> attachments = new ArrayList<AttachmentObject>();
        try {
            String crs = DataSetCRS.getResourceCRS(path);
            for (Model model : MemoryDataSet.loadFile(path).getModels())
                for (SpatialInformationObject object : model.listObjects()) {
                    if (object.getSpatialObject() == null)
                        continue;
                    Coordinate c = object.getSpatialObject().listCoordinates()[0];
                    attachments.add(new AttachmentObject(String.valueOf(object.getObjectId()), new CRSCoordinate(crs, c)));
                }
        } catch (Exception ex) {
            Message.printError(AttachmentsDetector.logTag, ex, "Failed to read attachments from '" + path + "'");
        }
        return attachments;
    }
}

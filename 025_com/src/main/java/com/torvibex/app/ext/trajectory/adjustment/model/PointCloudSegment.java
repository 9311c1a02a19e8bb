package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.part.TimeRange;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.tool.message.Message;

import java.io.File;

/**
 * Class tool to manage the file information in a point cloud
 */
public final class PointCloudSegment {
    
    /*
     * The point cloud path
     */
    private String pointCloudPath;
    
    /*
     * The sub type for point cloud adjustment (for example Adjusted or Removed)
     */
    private String subType;
    
    /*
     * Current segment or not
     */
    private boolean isCurrent;
    
    /*
     * The OMMTA file
     */
    private File ommtaFile;
    
    /*
     * The number of segment
     */
    private String numberOfSegment;

    /*
     * The time range
     */
    private double[] timeRange;

    /**
     * Create the manager for segment point cloud with trajectory
     * @param pc The path to point cloud
     * @param st The sub type
     * @param isCps Check if the current point cloud is selected
     * @param file The trajectory OMMTA
     * @param numberSegment The number of segment selected
     */
    public PointCloudSegment(String pc, String st, boolean isCps, File file, String numberSegment) {
        this.pointCloudPath = pc;
        this.subType = st;
        this.isCurrent = isCps;
        this.ommtaFile = file;
        this.numberOfSegment = numberSegment;
        // The time range stays null until calculatedTimeRange() succeeds.
        this.timeRange = null;
    }
    
    /**
     * Check if the key is the path of the OMMTA file
     * @param key The key to check
     * @return True if the same
     */
    public final boolean same(String key){
        // A segment without an OMMTA file never matches. Otherwise the key must be non-null and
        // equal the file's path string exactly.
        if(ommtaFile == null){
            return false;
        }
        if(key.equals(ommtaFile.getPath())){
            return true;
        }
        return false;
    }
    
    /**
     * Set the sub type as a string
     * @param subType The sub type, for example Adjusted or Removed
     */
    public final void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Get the sub type as a string
     * @return The sub type, for example Adjusted or Removed
     */
    public final String getSubType() {
        return subType;
    }

    /**
     * Check if is current 
     * @return True for current and false otherwise
     */
    public final boolean isCurrentSegment() {
        return isCurrent;
    }

    /**
     * Get the OMMTA file for the segment
     * @return The OMMTA file
     */
    public final File getOmmtaFileSegment() {
        return ommtaFile;
    }

    /**
     * Set the OMMTA file for the segment
     * @param file New path to the OMMTA file
     */
    public final void setOmmtaFileSegment(File file) {
        this.ommtaFile = file;
    }

    /**
     * Get the number of segment in string representation
     * @return The number of segment
     */
    public final String getNumberOfSegment() {
        if(numberOfSegment == null){
            return "";
        }
        // The value is parsed and printed again, so "007" becomes "7", and text that is not a
        // number throws NumberFormatException.
        int n = Integer.parseInt(numberOfSegment);
        return "" + n;
    }

    /**
     * Set the number of segment in string representation
     * @param numberSegment The number of segment
     */
    public final void setNumberOfSegment(String numberSegment) {
        this.numberOfSegment = numberSegment;
    }
    
    /**
     * Get the point cloud reader
     * @return The point cloud reader
     */
    public final PointCloudReaderMR getPointCloudReader() throws Exception {
        // Returns null when the path is null or the file is missing. The caller closes the
        // returned reader.
        if(pointCloudPath != null && new File(pointCloudPath).exists()){
            PointCloudReaderMR lasReaderMr = OPCTrajectory.openPointCloud(pointCloudPath);
            return lasReaderMr;
        }
        return null;
    }

    /**
     * Get the time range for selected point cloud
     * @return The time range [p1, p2]
     */
    public final double[] getTimeRange() {
        return timeRange;
    }

    /**
     * Calculated the time range position for point cloud
     */
    public final void calculatedTimeRange() {
        // The range is cleared first so a failed calculation leaves null rather than an old range.
        this.timeRange = null;
        try {
            // With no sub type the range comes only from the point cloud file, with no trajectory
            // fallback.
            if(subType == null){
                if(pointCloudPath != null && new File(pointCloudPath).exists()){
                    PointCloudReaderMR lasReaderMr = OPCTrajectory.openPointCloud(pointCloudPath);
                    try {
                        this.timeRange = StandardAttributes.getTimeRange(lasReaderMr);
                    } finally {
                        lasReaderMr.close();
                    }
                }
                return;
            }
            // The adjusted cloud file is tried first. Without it, the range comes from the segment
            // trajectory directory next to the OMMTA file.
            if (subType.equals("Adjusted") == true) {
                if (pointCloudPath != null && new File(pointCloudPath).exists()) {
                    PointCloudReaderMR lasReaderMr = OPCTrajectory.openPointCloud(pointCloudPath);
                    try {
                        this.timeRange = StandardAttributes.getTimeRange(lasReaderMr);
                    } finally {
                        lasReaderMr.close();
                    }
                }else {
                    File folderTrajectory = ommtaFile.getParentFile();
                    File fd = TrajectoryDataType.getSegmentTrajectoryDirectory(folderTrajectory);
                    this.timeRange = TimeRange.getTimeRange(fd);
                }
            }else if(subType.equals("Removed")) {
                File folderTrajectory = ommtaFile.getParentFile();
                File fd = TrajectoryDataType.getSegmentTrajectoryDirectory(folderTrajectory);
                this.timeRange = TimeRange.getTimeRange(fd);
            } 
        } catch (Exception e) {
            Message.printError("PointCloudSegment", e, "Error while calculated time range");
        }
    }

    /**
     * Check if the point cloud inside the time range
     * @param t1 Time 1
     * @param t2 Time 2
     * @return True if inside otherwise false
     */
    public final boolean insideTimeRange(double t1, double t2) {
        if(timeRange == null){
            return false;
        }
        // The range holds two values, [min, max].
        double tmin = timeRange[0];
        double tmax = timeRange[1];
        
        // t1 must lie in [tmin, tmax[ and t2 must be after tmin. With range [100, 200], (150, 180)
        // passes and (90, 150) fails.
        if (t1 >= tmin && t1 < tmax && t2 > tmin && t1 <= tmax){
            return true;
        }
        return false;
    }
    
    /**
     * Check if is the same as removed segment of trajectory
     * @return True if is a same otherwise false
     */
    public final boolean isRemovedSegment() {
        // Requires a non-null sub type, and the comparison is case-sensitive.
        if(subType.equals("Removed")){
            return true;
        }
        return false;
    }
}

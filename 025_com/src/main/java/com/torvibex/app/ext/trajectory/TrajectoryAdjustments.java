/*
 * Builds the list of trajectory adjustments for a project's current run from each segment's OMMTA
 * file. The code first reads the trajectory and its CRS. It then loads the run's ground control
 * points through an Orbit client, which it opens and closes around that read. Each OMMTA file's
 * subtype then decides the outcome: "Removed" adds a Remove adjustment over the segment's
 * trajectory time range. "Adjusted" adds an Adjust adjustment over the adjusted point cloud's time
 * range, falling back to the segment trajectory, and fills it with the control points that fall
 * inside. Selected and Missing segments add nothing.
 */
package com.torvibex.app.ext.trajectory;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.manager.SettingsManager;
import com.torvibex.app.ext.trajectory.adjustment.part.TimeRange;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TControlPoint;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * class to get Trajectory Adjustments
 */

public final class TrajectoryAdjustments {
    
    /**
     * Adjustments appear in the same order as the OMMTA files returned for the run. A null result
     * and an empty TAdjustments both mean "nothing to apply", so callers must handle both.
     */
    public static TAdjustments getAdjustments(IPanoramaViewer panoramaViewer, ProjectDeclaration projectDeclaration, double maximumDistance) {
        // The list is created before the try so that the code after the catch can still wrap
        // whatever was collected before an exception.
        ArrayList<TAdjustment> alAdjustments = new ArrayList<TAdjustment>();
        if(panoramaViewer == null) {
            return null;
        }
        if(projectDeclaration == null) {
            return null;
        }
        try {
            File fileProject = new File(projectDeclaration.getProjectFile());
            
            // LIST OF THE FILES FOR THE CURRENT RUN
            ArrayList<File> alOmmName = ControlCenterAdjustment.getOmmtaFilesOfTheCurrentRun(fileProject);
            // A run without OMMTA files returns null here rather than an empty TAdjustments.
            if(alOmmName.size() == 0) {
                return null;
            }
            
            // TRAJECTORY
            Trajectory trajectory = Project.readTrajectory(projectDeclaration);
            if(trajectory != null) {
                
                // GET THE CRS OF THE TRAJECTORY
                String crsTrajectory = trajectory.getCRS();
                // The CRS string is passed with every control point to getTControlPoint further
                // down, together with the point's measured position and its position.
                Message.print("TrajectoryAdjustments", "CRS Trajectory : " + crsTrajectory);
                
                // CONTROL POINTS
                I_OrbitClient orbitClient = OrbitClientFactory.create();
                orbitClient.open();
                ArrayList<ControlPoint> controlPoints = null;
                try {
                
                // GET THE TRAJECTORY ADJUST DIRECTORY
                File fileTrajectoryAdjustDirectory = TrajectoryDataType.getTrajectoryAdjustmentDirectory(fileProject);
                // The adjustment directory can be null, so it is checked before the GCP directory
                // is resolved from it.
                if(fileTrajectoryAdjustDirectory != null) {

                    // GET THE GROUND CONTROL POINTS DIRECTORY
                    File fileGCPsDirectory = TrajectoryDataType.getGcpDirectory(fileTrajectoryAdjustDirectory);
                    if(fileGCPsDirectory.exists()) {

                        // GET THE GROUND CONTROL POINTS FILE
                        File fileGCPs = TrajectoryDataType.getRunGroundControlPointFile(fileGCPsDirectory);
                        if(fileGCPs.exists()) {

                            // OPEN THE GROUND CONTROL POINTS DATASET
                            I_DataSet iDataSet = orbitClient.openDataSet(fileGCPs.getPath());
                            if(iDataSet != null) {

                                // GET CONTROL POINTS 
                                try {
                                    // The dataset is closed by its path in the finally, so a
                                    // failing read does not leave it open on the client.
                                    controlPoints = GroundControlPoints.getControlPoints(iDataSet);
                                } finally {
                                    orbitClient.closeDataSet(fileGCPs.getPath());
                                }
                            }     
                        }    
                    }       
                }
                } finally {
                    orbitClient.close();
                }

                // PARSE ALL THE OMMTA FILES
                for(int i = 0 ; i < alOmmName.size() ; i++) {
                    File fileOmmta = alOmmName.get(i);
                    // The segment directory is the OMMTA file's parent, and every per-segment
                    // directory below is resolved from it.
                    File fileMobileSegment = fileOmmta.getParentFile();

                    // The subtype is compared with equals directly. A null subtype would therefore
                    // throw, and the outer catch would end the loop with the adjustments gathered
                    // so far.
                    String subtype = SettingsManager.getSubType(fileOmmta);

                    // MISSING OR SELECTED
                    if(subtype.equals("Selected") || subtype.equals("Missing")) {

                    // REMOVED
                    } else if(subtype.equals("Removed")) {

                        // TRAJECTORY OF THE CURRENT SEGMENT
                        File fileTrajectory = TrajectoryDataType.getSegmentTrajectoryDirectory(fileMobileSegment);
                        if(fileTrajectory.exists()) {
                            double[] tRange = TimeRange.getTimeRange(fileTrajectory);
                            // Only a two-element range is used; a null range or one of any other
                            // length skips the segment without a message.
                            if(tRange != null && tRange.length == 2) {

                                double tMin = tRange[0];
                                double tMax = tRange[1];

                                // The adjustment covers the whole segment time. For example, a
                                // trajectory range of [1000.0, 1250.0] removes everything from
                                // 1000.0 to 1250.0.
                                TAdjustment tAdjustment = new TAdjustment("Remove", tMin, tMax);
                                Message.print("TrajectoryAdjustments", "* ADD ADJUSTMENT (MODE REMOVE) *");
                                alAdjustments.add(tAdjustment);                                
                            }    
                        }

                    // ADJUSTED
                    } else if(subtype.equals("Adjusted")) {

                        // A null tRange marks "no range found yet", which triggers the trajectory
                        // fallback below.
                        double[] tRange = null;

                        // GET ADJUSTED OPC FILE
                        File fileOPCAdjusted = null;
                        File fileAdjustedDir = TrajectoryDataType.getSegmentAdjustedDirectory(fileMobileSegment);
                        if(fileAdjustedDir.exists()) {
                            fileOPCAdjusted = TrajectoryDataType.getAdjustedOPCFile(fileAdjustedDir);
                            if(fileOPCAdjusted.exists()) {
                                PointCloudReaderMR pointCloudReaderMR = OPCTrajectory.openPointCloud(fileOPCAdjusted.getPath());
                                if(pointCloudReaderMR != null) {
                                    try {
                                        tRange = StandardAttributes.getTimeRange(pointCloudReaderMR);
                                    } finally {
                                        // The reader is closed in the finally, so a failure in
                                        // getTimeRange does not leave the point cloud open.
                                        pointCloudReaderMR.close();
                                    }
                                }
                            }     
                        }

                        // OPC ADJUSTED NOT FOUND, SEARCH TRAJECTORY OF THE CURRENT SEGMENT
                        if(tRange == null) {
                            File fileTrajectory = TrajectoryDataType.getSegmentTrajectoryDirectory(fileMobileSegment);
                            if(fileTrajectory.exists()) {
                                tRange = TimeRange.getTimeRange(fileTrajectory);
                            }     
                        }

                        // ADD THE TRAJECTORY SEGMENT
                        if(tRange != null && tRange.length == 2) {

                            double tMin = tRange[0];
                            double tMax = tRange[1];

                            // Without control points, an Adjusted segment adds no adjustment even
                            // when its time range is valid.
                            if(controlPoints != null) {

                                // GET MODE CAP
                                Integer[] cap = ControlCenterAdjustment.getCapModes(fileOmmta);
                                
                                TAdjustment tAdjustment = new TAdjustment("Adjust", tMin, tMax);
                                                    tAdjustment.setStartCap(cap[0]);
                                                    tAdjustment.setEndCap(cap[1]);
                                
                                Message.print("TrajectoryAdjustments", "Number of GCP's : " + controlPoints.size());

                                // ADD CONTROL POINTS
                                for(int j = 0 ; j < controlPoints.size() ; j++) {
                                    ControlPoint controlPoint = controlPoints.get(j);
                                    CRSCoordinate tPosition = controlPoint.getMeasuredPosition();
                                    // Control points without a measured position are skipped.
                                    if(tPosition != null) {
                                        double t = controlPoint.getTimestamp();
                                        boolean tPresent = tAdjustment.hasT(t);
                                        if(tPresent) {
                                            // CONTROL POINT IS BETWEEN T MIN AND T MAX FOR THE CURRENT RUN
                                            TControlPoint tAdjPoint = ControlCenterAdjustment.getTControlPoint(crsTrajectory, tPosition, controlPoint.getPosition());
                                            Message.print("TrajectoryAdjustments", " ADD POINT : " + t);
                                            tAdjustment.addPoint(t, tAdjPoint);
                                        }    
                                    }    
                                }   
                                Message.print("TrajectoryAdjustments", "* ADD ADJUSTMENT (MODE ADJUST) *");
                                alAdjustments.add(tAdjustment);                           
                            }     
                        }    
                    // OTHER THAN MISSING, SELECTED, REMOVED, ADJUSTED SUBTYPE
                    } else {
                        // An unknown subtype is only logged, and the loop continues with the next
                        // file.
                        Message.printError("TrajectoryAdjustments", "Wrong trajectory subtype");
                    }    
                }    
            } else {
                // A missing trajectory returns null before any OMMTA file is read.
                return null;
            }
        } catch(Exception e) {
            // After an exception the method does not return null. It falls through and returns the
            // adjustments collected up to the failure.
            Message.printError("TrajectoryAdjustments", e, "Error while get trajectory adjustments.");
        }
        TAdjustment[] tAdjustments = alAdjustments.toArray(new TAdjustment[0]);
        return new TAdjustments(tAdjustments);
    }   
}

/*
 * Drives automated tree detection over the configured trajectory lines and areas of interest,
 * turning each area into a Grid2D whose cells are then scanned. Trajectory lines are transformed
 * into the detector's CRS and split into areas by left and right offset ranges. Areas of interest
 * are loaded from their file and transformed the same way. When the detector has a test
 * coordinate, the parameters switch to test mode, a messages list gathers TestingMessages output,
 * and only grid cells holding that coordinate are scanned. The gathered messages are joined into
 * one response parameter at the end.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class DetectorAutomated {

    protected TreeDetector detector;

    public DetectorAutomated ( TreeDetector detector){
        this.detector = detector;
    }

    protected void detectTrees() {

        final String areasOfInterestPath = detector.params._areasOfInterestPath;
        final String trajectoryPath = detector.params._trajectoryPath;
        final String pathTrajectoryAreasPath = detector.params._trajectoryAreasPath;
        final Coord3dDouble testCoordinate = detector.getTestCoordinate();


        if(testCoordinate!=null){
            detector.params.setTestCase();
        }

        // messages stays null outside test mode, and that null is what every scan and
        // TestingMessages call receives.
        List<String> messages = null;
        if(testCoordinate!=null){
            messages=new ArrayList<>();
        }
        // Each flag holds only the result of the last area scanned. A grid scan reports true only
        // when it reached the test coordinate's cell.
        boolean trajectoryScaned=false;
        boolean areaScanned=false;
        if (trajectoryPath!=null) {
            final double leftMin = detector.params._trajectory_left_min;
            final double leftMax = detector.params._trajectory_left_max;
            final double rightMin = detector.params._trajectory_right_min;
            final double rightMax = detector.params._trajectory_right_max;
            List<SpatialLine> trajectoryLines = null;
            String trajectoryCRS = null;
            // A failure to read the lines or their CRS is only logged; the trajectory is then
            // skipped instead of aborting the run.
            try{
                trajectoryLines = FileUtils.getLines(TreeDetector.logTag, trajectoryPath);
                trajectoryCRS = DataSetCRS.getResourceCRS(trajectoryPath);
            }catch (Exception e){
                Message.print(TreeDetector.logTag,"Error getting trajectory lines from: "+trajectoryPath);
            }
            if ((trajectoryLines!=null)&&(trajectoryCRS!=null)) {
                detector.startNewTaskMonitor("Scanning path");


                // Lines are moved into the detector's CRS before areas are built, so the areas,
                // cells and trajectory points all share one CRS.
                List<SpatialLine> adaptedLines = new ArrayList<>();
                for(SpatialLine line :trajectoryLines) {
                    adaptedLines.add(line.transformCRS(trajectoryCRS, detector.DETECTOR_CRS));
                }

                Message.print(TreeDetector.logTag,"Number of trajectory lines: "+adaptedLines.size());
                for (int lineNum=0; lineNum<adaptedLines.size(); lineNum++) {

                    Message.print(TreeDetector.logTag,"Scanning trajectory line: "+(lineNum+1)+" of "+adaptedLines.size()+".");

                    if (detector.monitorStopOrCancel()) {
                        break;
                    }
                    // Each line is passed on its own so that its areas stay paired with that line,
                    // which later gives each cell its trajectory point.
                    SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(pathTrajectoryAreasPath,
                            new SpatialLine[]{adaptedLines.get(lineNum)}, detector.DETECTOR_CRS, leftMin, leftMax, rightMin, rightMax);
                    if(areas!=null){
                        Message.print(TreeDetector.logTag,"Number of trajectory areas for this line: "+areas.length+".");
                        // Example: four areas give a step of 0.25. Before the third area the
                        // monitor is set to 0.5, and the grid adds the rest in row-sized
                        // increments.
                        final double step = 1 / (1.0 * areas.length);
                        for(int areaCount=0; areaCount<areas.length; areaCount++){
                            Message.print(TreeDetector.logTag,"Scanning trajectory area: "+(areaCount+1)+" of "+areas.length+".");
                            if (detector.monitorStopOrCancel()) {
                                break;
                            }
                            detector.updateMonitorTo((areaCount * step));
                            // In test mode, only an area whose outline contains the test
                            // coordinate's X and Y is scanned.
                            if (testCoordinate!=null) {
                                if (areas[areaCount].getPath().contains(testCoordinate.getX(),testCoordinate.getY())) {
                                    trajectoryScaned = scanTrajectoryArea(areas[areaCount],adaptedLines.get(lineNum),testCoordinate,messages, step);
                                }
                            } else {
                                trajectoryScaned = scanTrajectoryArea(areas[areaCount],adaptedLines.get(lineNum),testCoordinate,messages, step);
                            }
                        }
                    }
                }
            }
        }


        if(areasOfInterestPath!=null) {
            System.out.println(" **** scanning areas of intertest");
            areaScanned = scanAreasOfInterest(areasOfInterestPath, testCoordinate,messages);
            System.out.println(" ***** scanned areas = "+areaScanned);
        }



        // Reached when neither source reported the test cell, which includes every run without a
        // test coordinate; in that case only the log and message call take effect. With a test
        // coordinate, a single grid cell centred on it is scanned directly. It uses a one-unit
        // eastward line as the path and a step of 0, so no progress is reported.
        if(!(areaScanned||trajectoryScaned)){
            Message.print(TreeDetector.logTag,"No trajectory or area received.");
            TestingMessages.testCoordinateOutOfAreaOfInterest(messages);
            if (testCoordinate != null) {
                final double halfCellSize = detector.params._grid_cell_size * 0.5;
                SpatialBounds cellBounds = SpatialBounds.fromCoordinate(testCoordinate, halfCellSize, halfCellSize, 0.0);
                SpatialArea areaCell = new SpatialArea(SPath.fromPart(
                        SPart.fromCoordinates(
                                new Coordinate[]{new Coord3dDouble(cellBounds.getMinX(), cellBounds.getMinY(), 0.0),
                                        new Coord3dDouble(cellBounds.getMinX(), cellBounds.getMaxY(), 0.0),
                                        new Coord3dDouble(cellBounds.getMaxX(), cellBounds.getMaxY(),0.0),
                                        new Coord3dDouble(cellBounds.getMaxX(), cellBounds.getMinY(),0.0)}, true)));
                OLine3D pathTest = new OLine3D(OPoint3D.fromCoordinate(testCoordinate,true), new OPoint3D(testCoordinate.getX()+1,testCoordinate.getY(),testCoordinate.getZ(), true),true);
                Grid2D grid = new Grid2D(areaCell, areaCell.getBounds(),0.0, detector);
                grid.scan(this, pathTest, testCoordinate, messages, 0);
            }
        }

        // Messages are joined with a trailing newline each. The empty-list log only runs in test
        // mode, since messages is null otherwise.
        if(messages!=null){
            String lastMessage="";
            for(int message=0; message<messages.size();message++) {
                lastMessage+= messages.get(message) + "\n";
            }
            detector.addToResponseParameters(TestingMessages.MESSAGETYPE,lastMessage);
            if (messages.isEmpty()){
                Message.print(TreeDetector.logTag,"No testing message to show.");
                Message.print(TreeDetector.logTag,"Number of trees detected: "+detector.detectedTrees.size()+".");

            }
        }
    }


    /**
     * The grid covers the area's bounding box; cells that do not overlap the area itself are never
     * created.
     */
    private boolean scanTrajectoryArea(SpatialArea area, SpatialLine lineOfPath,Coord3dDouble testCoordinate, List<String> messages, double step) {
        Grid2D grid = new Grid2D(area, area.getBounds(), detector);
        return grid.scan2(this,lineOfPath,testCoordinate,messages,step);
    }


    /**
     * Returns the result of the last area only, and areas are scanned with a null path. A read
     * error or an empty file returns false before any monitor task starts.
     */
    private boolean scanAreasOfInterest(String pathAreasOfInterestShp, Coord3dDouble testCoordinate, List<String> messages) {

        List<SpatialArea> areas;
        String crs;
        List<SpatialArea> translatedAreas = new ArrayList<>();

        try{
            areas = FileUtils.getAreas(TreeDetector.logTag,pathAreasOfInterestShp);
            crs = DataSetCRS.getResourceCRS(pathAreasOfInterestShp);
        }catch (Exception e){
            Message.print(TreeDetector.logTag,"Error getting areas of interest from file path: "+pathAreasOfInterestShp );
            return false;
        }

        for(SpatialArea area : areas) {
            translatedAreas.add(area.transformCRS(crs, detector.DETECTOR_CRS));
        }
        if(translatedAreas.size()==0){
            Message.print(TreeDetector.logTag,"No areas of interest received.");
            return false;
        }

        if (translatedAreas.size() == 1) {
            detector.startNewTaskMonitor("Scanning area");
        } else {
            detector.startNewTaskMonitor("Scanning areas");
        }

        // Each area gets an equal share of the progress. The monitor is set to the start of that
        // share, and the grid fills in the rest.
        double stepFactor = 1 / (1.0*translatedAreas.size());
        boolean scannedArea = false;
        for (int count = 0; count<translatedAreas.size(); count++) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            detector.updateMonitorTo(count * stepFactor);
            scannedArea = scanTrajectoryArea(translatedAreas.get(count), null,testCoordinate,messages, stepFactor);
        }

        return scannedArea;
    }

}

/*
 * Runs pole detection over a point cloud by choosing scan regions and handing each one to a Grid2D
 * scan that fills the shared detector's detected and candidate pole lists. detectPoles picks a
 * path by method: seed points from a file, a single measured coordinate, or automated scanning of
 * trajectory-derived areas and areas of interest. scanArea and scanAreaForSeedPoint turn each
 * region into grids. A configured test coordinate switches scans into a testing mode that limits
 * work to regions containing it and collects diagnostic messages into additionalData. After
 * scanning, unless cancelled, candidates that overlap detected poles are merged into them.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Detector {
    /**
     * Shared state read and written by every scan: parameters, CRS names, point cloud, progress
     * monitor and the detectedPoles and candidatePoles lists.
     */
    protected PoleDetector detector;

    public Detector(PoleDetector detector) {
        this.detector = detector;
    }

    /**
     * Entry point. For the semi-automated method, target is a measured Coordinate in srs; for the
     * automated method it is a SpatialArea or a SpatialArea array. additionalData receives outputs
     * such as testing messages and top/bottom coordinates. A method matching neither constant
     * skips scanning but still merges and reports.
     */
    protected void detectPoles(String method, Object target, String srs, Map<String,Object> additionalData) {

        if (Strings.areEqual(method, PoleDetector.METHOD_SEMI_AUTOMATED)) {
            // Manual and seed point detection
            String seedPointsPath;
            // A non-empty seed point path takes priority over target; with neither, the
            // semi-automated branch scans nothing.
            if ((seedPointsPath = detector.params._seedPointsPath) != null && !seedPointsPath.isEmpty()) {
                // Seed point detection
                double cellSize = detector.params._gridCellSize;
                Message.print(PoleDetector.MODULE, "Starting detection of poles by seed points...");
                List<String> messages = new ArrayList<String>();
                Coord3dDouble testCoordinate;
                if ((testCoordinate = getTestCoordinate()) != null) {
                    // Testing mode
                    Message.print(PoleDetector.MODULE, "Scanning test coordinate: " + testCoordinate.toString());
                    // In testing mode the seed file is not read, and only a square one cell wide
                    // centred on the test coordinate is scanned; for example, cellSize 0.5 gives
                    // half-widths of 0.25.
                    scanArea(Utils.getArea2D(SpatialBounds.fromCoordinate(testCoordinate, cellSize * 0.5, cellSize * 0.5, 0)),
                            null, testCoordinate, messages, 0);
                    // Messages are joined one per line and stored under the ErrorMessages.MODULE
                    // key.
                    String message = "";
                    for (String error : messages)
                        message += error + "\n";
                    additionalData.put(ErrorMessages.MODULE, message);
                    Message.print(PoleDetector.MODULE, "Testing message: " + message);
                } else {
                    List<SeedPoint> points = new ArrayList<SeedPoint>();
                    // Seed points are read into points in the detector CRS, and the returned model
                    // is kept on the detector.
                    Model model = SeedPoint.getSeedPoints(seedPointsPath, detector.DETECTOR_CRS, points);
                    Message.print(PoleDetector.MODULE, "Number of seed points received: " + points.size());
                    detector.setSeedPointModel(model);

                    // Seed points scanning!
                    detector.startNewTaskMonitor("Scanning seed points");
                    // Progress step per seed point: with 4 points p is 0.25 and the monitor moves
                    // to 0, 0.25, 0.5 and 0.75. With zero points the loop body never runs.
                    double p = 1d / (1d * points.size());
                    for (int i = 0; i < points.size(); i++) {
                        if (detector.monitorStopOrCancel()) break;
                        detector.updateMonitorTo(i * p);
                        SeedPoint point = points.get(i);
                        // Recording both list sizes before the scan lets the outcome be read from
                        // which list grew.
                        int detectedPolesAmount = detector.detectedPoles.size();
                        int candidatePolesAmount = detector.candidatePoles.size();
                        scanAreaForSeedPoint(Utils.getArea2D(SpatialBounds.fromCoordinate(point.getCoordinate(), cellSize * 0.5, cellSize * 0.5, 0)),
                                point, messages, 0, null);
                        // A grown detected list means the scan already recorded the pole there, so
                        // nothing is moved.
                        if (detector.detectedPoles.size() > detectedPolesAmount) {
                            Message.print(PoleDetector.MODULE, "Seed point detection: pole successfuly detected.");
                        } else if (detector.candidatePoles.size() > candidatePolesAmount) {
                            Message.print(PoleDetector.MODULE, "Seed point detection: pole detected as candidate.");
                            // The last element of the candidate list gets the seed point info and
                            // is moved to the detected list, so this seed point yields a detected
                            // entry.
                            Pole pole = detector.candidatePoles.get(detector.candidatePoles.size() - 1);
                            pole.setSeedPointInfo(point);
                            detector.detectedPoles.add(pole);
                            detector.candidatePoles.remove(pole);
                        } else {
                            Message.print(PoleDetector.MODULE, "Seed point detection: pole is not detected.");
                            // A failed pole is still recorded, so every processed seed point
                            // appears in the results.
                            Pole pole = Pole.createFailedPole(point, "", "", "");
                            detector.detectedPoles.add(pole);
                        }
                    }
                }
            } else if (target != null) {
                // Measure tool manual detection
                detector.startNewIndeterminateTaskMonitor("Detecting pole...");
                double cellSize = detector.params._gridCellSize;
                Coord3dDouble coord3d = null;
                try {
                    // Transform failures leave coord3d null, and then nothing is scanned.
                    coord3d = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate((Coordinate) target, srs, detector.DETECTOR_CRS));
                } catch (Exception ex) { }
                if (coord3d != null) {
                    List<String> messages = new ArrayList<String>();
                    SpatialBounds bounds = SpatialBounds.fromCoordinate(coord3d, cellSize * 0.5, cellSize * 0.5,0);
                    SeedPoint seedPoint = new SeedPoint(coord3d);
                    scanAreaForSeedPoint(Utils.getArea2D(bounds), seedPoint, messages, 0, additionalData);
                    // Only the first detected pole is used. Its top and bottom are converted to
                    // the point cloud CRS and stored under top_coordinate and bottom_coordinate
                    // when present.
                    if (detector.detectedPoles != null && !detector.detectedPoles.isEmpty()) {
                        Message.print(PoleDetector.MODULE, "Measure function: pole successfuly detected.");
                        Pole pole = detector.detectedPoles.get(0);
                        CRSCoordinate[] topBottom = pole.getTopBottomCoordinates(
                                detector.DETECTOR_CRS, detector.POINTCLOUD_CRS, detector);
                        if (topBottom != null) {
                            if (topBottom[0] != null)
                                additionalData.put("top_coordinate", topBottom[0]);
                            if (topBottom[1] != null)
                                additionalData.put("bottom_coordinate", topBottom[1]);
                        }
                    } else if (detector.candidatePoles != null && !detector.candidatePoles.isEmpty()) {
                        Pole pole = detector.candidatePoles.get(0);
                        Message.print(PoleDetector.MODULE, "Measure function: pole detected as candidate.");
                        Message.print(PoleDetector.MODULE, "Error message: " + pole.getError());
                        // The candidate is promoted through addPole rather than added to the list
                        // directly.
                        detector.addPole(pole);
                        detector.candidatePoles.remove(pole);
                    } else {
                        Message.print(PoleDetector.MODULE, "Measure function: pole not detected.");
                        String distResult = "";
                        String distfromTrail = "";
                        String surfaceResult = "";
                        // The first three scan messages, in order, become the three text fields of
                        // the failed pole. Missing ones stay empty, and the try blocks absorb
                        // out-of-range indexes.
                        if (!messages.isEmpty()) {
                            try { distResult = messages.get(0); } catch (Exception ex) { }
                            try { distfromTrail = messages.get(1); } catch (Exception ex) { }
                            try { surfaceResult = messages.get(2); } catch (Exception ex) { }
                        }
                        Pole pole = Pole.createFailedPole(seedPoint, distResult, distfromTrail, surfaceResult);
                        detector.addPole(pole);
                    }
                }
            }
        } else if (Strings.areEqual(method, PoleDetector.METHOD_AUTOMATED)) {
            // Automated detection

            // Test coordinate
            Coord3dDouble testCoordinate = getTestCoordinate();
            if (testCoordinate != null)
                Message.print(PoleDetector.MODULE, "Test coordinate received.");
            else Message.print(PoleDetector.MODULE, "No test coordinate received.");
            // messages stays null outside testing mode, so scans collect no diagnostics.
            List<String> messages = null;
            if (testCoordinate != null)
                messages = new ArrayList<String>();

            // Scans from trajectory lines and areas
            boolean scannedTrajectory = false;
            boolean scannedAreas = false;
            String trajectoryLinesPath = detector.params._trajectoryPath;
            // scanTrajectory returns true only when a trajectory area contained the test
            // coordinate.
            if (trajectoryLinesPath != null)
                scannedTrajectory = scanTrajectory(trajectoryLinesPath, testCoordinate, messages);
            String areasOfInterestPath = detector.params._areasPath;
            if (areasOfInterestPath != null) {
                Message.print(PoleDetector.MODULE, "Getting areas of interest from: " + areasOfInterestPath);
                SpatialArea[] areas = null;
                String areasCrs = null;
                try {
                    // If reading the areas or their CRS fails, areas stays null, and
                    // scanAreasOfInterest treats that as no areas.
                    List<SpatialArea> areasList = FileUtils.getAreas(PoleDetector.MODULE, areasOfInterestPath);
                    areas = areasList.toArray(new SpatialArea[areasList.size()]);
                    areasCrs = DataSetCRS.getResourceCRS(areasOfInterestPath);
                } catch (Exception ex) { }
                scannedAreas = scanAreasOfInterest(areas, areasCrs, testCoordinate, messages);
            }
            if (target != null) {
                SpatialArea[] areas = null;
                // target may be one SpatialArea or an array. For a single area the first cast
                // succeeds and the second throws, which leaves the one-element array. For an array
                // the first cast throws and the second succeeds.
                try { areas = new SpatialArea[] { (SpatialArea)target }; } catch (Exception ex) { }
                try { areas = (SpatialArea[])target; } catch (Exception ex) { }
                // This result replaces any value from the file-based areas.
                if (areas != null)
                    scannedAreas = scanAreasOfInterest(areas, srs, testCoordinate, messages);
            }

            // Testing mode
            if (testCoordinate != null && scannedTrajectory == false && scannedAreas == false) {
                // scanAreasOfInterest returns true on both its paths. This fallback therefore runs
                // only when no areas were scanned and the trajectory did not contain the
                // coordinate.
                ErrorMessages.testCoordinateOutsideAreaOfInterest(messages);
                scanTestCoordinate(testCoordinate, messages);
            }

            // Transfer messages
            if (messages != null) {
                String message = "";
                for (String error : messages)
                    message += error + "\n";
                additionalData.put(ErrorMessages.MODULE, message);
                Message.print(PoleDetector.MODULE, "Testing message: " + message);
            }
        }

        // Check if monitor cancel
        if (detector.monitorCancel()) return;

        // Merge candidate poles to detected poles
        mergeCandidatePoles();

        // Get results
        if (detector.detectedPoles != null && !detector.detectedPoles.isEmpty()) {
            // Reached only when not cancelled. Counts are reported after merging, so candidates
            // absorbed by detected poles no longer count as candidates.
            Message.print(PoleDetector.MODULE, "Detected " + detector.detectedPoles.size() + " poles.");
        } else Message.print(PoleDetector.MODULE, "No poles detected.");
        if (detector.candidatePoles != null && !detector.candidatePoles.isEmpty()) {
            Message.print(PoleDetector.MODULE, "Detected " + detector.candidatePoles.size() + " candidate poles.");
        } else Message.print(PoleDetector.MODULE, "No candidate poles detected.");
    }

    /**
     * Passes no area, so scanArea falls back to the whole point cloud bounds with no trajectory
     * line.
     */
    private void scanTestCoordinate(Coord3dDouble testCoordinate, List<String> messages) {
        scanArea(null, null, testCoordinate, messages, 0);
    }

    /**
     * Returns the configured test coordinate converted from its own CRS to the detector CRS. It
     * returns null when none is set, which disables testing mode in every caller.
     */
    private Coord3dDouble getTestCoordinate() {
        Coordinate coord = detector.params._testCoordinate;
        String crs = detector.params._testCoordinateCRS;
        if (coord != null)
            return Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(coord, crs, detector.DETECTOR_CRS));
        else return null;
    }

    /**
     * Loads trajectory lines, builds areas along them from the left and right distance limits, and
     * scans each area with its own line. Returns whether any area contained the test coordinate;
     * without a test coordinate it scans every area and returns false.
     */
    private boolean scanTrajectory(String trajectoryLinesPath, Coord3dDouble testCoordinate, List<String> messages) {
        String trajectoryAreasPath = detector.params._trajectoryAreasPath;
        double left_min = detector.params._trajectory_left_min;
        double left_max = detector.params._trajectory_left_max;
        double right_min = detector.params._trajectory_right_min;
        double right_max = detector.params._trajectory_right_max;

        // Extract and process trajectory lines
        Message.print(PoleDetector.MODULE, "Loading trajectory lines from: " + trajectoryLinesPath);
        List<SpatialLine> lines;
        String linesCrs;
        try {
            lines = FileUtils.getLines(PoleDetector.MODULE, trajectoryLinesPath);
            linesCrs = DataSetCRS.getResourceCRS(trajectoryLinesPath);
        } catch (Exception ex) {
            Message.print(PoleDetector.MODULE, "Error getting trajectory lines.");
            // Unreadable lines end the trajectory scan with nothing scanned.
            return false;
        }
        Trajectory trajectory = new Trajectory(lines, linesCrs, detector.DETECTOR_CRS);
        Message.print(PoleDetector.MODULE, "Number of trajectory lines received: " + trajectory.getLinesCount());

        // Compute trajectory areas
        detector.startNewTaskMonitor("Scanning trajectory");
        // Areas are built in the detector CRS, matching the trajectory lines converted by
        // Trajectory.
        SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(trajectoryAreasPath, trajectory.getLines(),
                detector.DETECTOR_CRS, left_min, left_max, right_min, right_max);
        // Scan trajectory
        boolean scannedTestCoordinate = false;
        // Each area gets an equal share of progress, and p is also passed on to each scan.
        double p = 1d / (1d * areas.length);
        for (int i = 0; i < areas.length; i++) {
            // Check if monitor cancel
            if (detector.monitorStopOrCancel()) break;
            detector.updateMonitorTo(i * p);

            // In testing mode, only areas whose outline contains the test coordinate's X and Y are
            // scanned.
            if (testCoordinate == null) scanArea(areas[i], trajectory.getLine(areas[i]), testCoordinate, messages, p);
            // Testing mode - search in trajectory only the areas containing the testing coordinate
            else if (areas[i].getPath().contains(testCoordinate.getX(), testCoordinate.getY())) {
                scannedTestCoordinate = true;
                scanArea(areas[i], trajectory.getLine(areas[i]), testCoordinate, messages, p);
            }
        }

        return scannedTestCoordinate;
    }

    /**
     * Converts each area from srs to the detector CRS and scans it. In testing mode, areas not
     * containing the coordinate are skipped; if none contained it, an outside-area message is
     * added and the coordinate is scanned against the whole cloud. Returns true in every case.
     */
    private boolean scanAreasOfInterest(SpatialArea[] areas, String srs, Coord3dDouble testCoordinate, List<String> messages) {
        Message.print(PoleDetector.MODULE, "Scanning area of interest...");

        // If exists no areas received - finish scan
        if (areas == null || areas.length == 0) {
            // Testing mode
            if (testCoordinate != null) {
                // With no areas, testing falls back to scanning the test coordinate over the full
                // point cloud.
                ErrorMessages.testCoordinateOutsideAreaOfInterest(messages);
                scanTestCoordinate(testCoordinate, messages);
            }
            Message.print(PoleDetector.MODULE, "No areas of interest received.");
            return true;
        } else {
            // Loop and search for seed points in case there are data
            if (areas.length == 1) detector.startNewTaskMonitor("Scannning area...");
            else detector.startNewTaskMonitor("Scannning areas...");
            boolean scannedTestCoordinate = false;
            double p = 1d / (1d * areas.length);
            for (int i = 0; i < areas.length; i++) {
                // Check if monitor cancel
                if (detector.monitorStopOrCancel()) break;
                detector.updateMonitorTo(i * p);

                SpatialArea area = areas[i];
                // The converted area is used for both the containment test and the scan, so srs
                // must describe the input areas.
                area = area.transformCRS(srs, detector.DETECTOR_CRS);

                // Testing mode
                if (testCoordinate != null) {
                    // For testing the current area is not the interest area of the testing coordinate
                    if (!area.getPath().contains(testCoordinate.getX(), testCoordinate.getY())) {
                        continue;
                    }
                    scannedTestCoordinate = true;
                }

                scanArea(area, null, testCoordinate, messages, p);
            }
            if (testCoordinate != null && !scannedTestCoordinate) {
                ErrorMessages.testCoordinateOutsideAreaOfInterest(messages);
                scanTestCoordinate(testCoordinate, messages);
            }
            // The monitor is finished only on this branch; the empty-areas path never started one.
            detector.finishTaskMonitor();
        }

        return true;
    }

    /**
     * Folds candidates into detected poles. Each candidate goes to the first detected pole whose
     * non-null bounds overlap it in 3D and whose merge accepts it. Merged candidates are collected
     * and removed after iterating, because removing inside the for-each would throw
     * ConcurrentModificationException. With no detected poles, candidates stay as they are.
     */
    private void mergeCandidatePoles() {
        if (detector.candidatePoles == null || detector.candidatePoles.isEmpty()) return;
        if (detector.detectedPoles != null && !detector.detectedPoles.isEmpty()) {
            List<Pole> poles = new ArrayList<Pole>();
            for (Pole candidate : detector.candidatePoles) {
                boolean changed = false;
                for (Pole detected : detector.detectedPoles) {
                    if (detected.getBounds() != null &&
                            detected.getBounds().hasOverlap3D(candidate.getBounds())) {
                        // A refused merge lets the next overlapping detected pole try.
                        if (detected.merge(candidate, false)) {
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) poles.add(candidate);
            }
            detector.candidatePoles.removeAll(poles);
        }
    }

    /**
     * Builds grids over the area's bounding box, or over the whole point cloud when area is null,
     * and scans them with the optional trajectory line.
     */
    private void scanArea(SpatialArea area, SpatialLine trajectory, Coord3dDouble testCoordinate, List<String> messages, double p) {
        double cellSize = detector.params._gridCellSize;
        if (detector.monitorStopOrCancel()) return;

        SpatialBounds bounds = null;
        if (area != null) bounds = area.getBoundingBox();
        else {
            // Get point cloud general bounds
            try {
                // Bounds come in the point cloud CRS, and transformCRS is called on them from the
                // point cloud CRS to the detector CRS.
                bounds = detector.pointCloud.getPointBounds();
                bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        // If area not very large process as only one section
        if (((bounds.getSizeX() / cellSize) * (bounds.getSizeY() / cellSize)) < 100000) {
            // Small regions go to one grid. Example: with cellSize 0.5 and bounds of 200 by 150,
            // the cell count is 400 × 300 = 120000, which is not under 100000, so that region is
            // split into sections instead.
            Grid2D grid = new Grid2D(area, bounds, detector.params._gridCellSize, detector.params._gridCellOverlap_p);
            grid.scanFromTrajectory(detector, trajectory, testCoordinate, messages, p);
            return;
        }

        // The size of the area is very large, so divide it in smaller sections
        // Compute total sections
        int totalSections = 0;
        // Sections are squares 1000 cells per side, starting at the minimum corner. For bounds
        // 1000 wide with cellSize 0.5, the side is 500 and x takes min, min+500 and min+1000:
        // three columns, so nine sections for a square. Counting first gives the total for the
        // progress text.
        for (double x = bounds.getMinX(); x <= bounds.getMaxX(); x += (cellSize * 1000))
            for (double y = bounds.getMinY(); y <= bounds.getMaxY(); y += (cellSize * 1000))
                totalSections++;
        // Loop sections of 1000 cells per side
        int sectionIndex = 0;
        for (double x = bounds.getMinX(); x <= bounds.getMaxX(); x += (cellSize * 1000)) {
            // Cancel is checked in both loops. The inner break ends only the current column, and
            // this outer check then stops the scan.
            if (detector.monitorStopOrCancel()) break;
            for (double y = bounds.getMinY(); y <= bounds.getMaxY(); y += (cellSize * 1000)) {
                sectionIndex++;
                // Check if monitor cancel
                if (detector.monitorStopOrCancel()) break;

                // Process section
                if (testCoordinate == null)
                    detector.getProgressMonitor().setMessage("Scanning area section " + sectionIndex + " of " + totalSections);
                // The last section in each direction can extend past the bounds.
                SpatialBounds sectionBounds = SpatialBounds.fromXY(x, y, x + (cellSize * 1000), y + (cellSize * 1000));

                // Check if this area contain data
                TileIndex[] indexs = null;
                try {
                    // A section is skipped when no tile index is returned, including when the
                    // lookup throws.
                    indexs = detector.pointCloud.getTileIndexesBox2D(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, sectionBounds, 0);
                } catch (Exception ex) { ex.printStackTrace(); }
                if (indexs == null) continue;
                boolean process = false;
                // Tiles are read one by one until one holds points; a section whose tiles are all
                // empty is not scanned.
                for (TileIndex index : indexs) {
                    CloudPointList geometries = new CloudPointList(new ArrayList<>());
                    try {
                        detector.pointCloud.readTilePoints(index, ReadRequest.getGeometry(), geometries);
                    } catch (Exception ex) { ex.printStackTrace(); }
                    if (geometries.size() != 0) {
                        process = true;
                        break;
                    }
                }

                // Process area
                if (process) {
                    // The grid receives the whole area together with only this section's bounds.
                    Grid2D grid = new Grid2D(area, sectionBounds, detector.params._gridCellSize, detector.params._gridCellOverlap_p);
                    grid.scanFromTrajectory(detector, trajectory, testCoordinate, messages, p);
                }
            }
        }
    }

    /**
     * Scans one grid around a seed point without splitting large bounds, and returns the result of
     * Grid2D.scan. A progress value of 0 is passed to the scan.
     */
    private boolean scanAreaForSeedPoint(SpatialArea area, SeedPoint point, List<String> messages, double p, Map<String, Object> additionalData) {
        if (detector.monitorStopOrCancel()) return false;

        SpatialBounds bounds = null;
        if (area != null) bounds = area.getBoundingBox();
        else {
            // Get point cloud general bounds
            try {
                bounds = detector.pointCloud.getPointBounds();
                bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        Grid2D grid = new Grid2D(area, bounds, detector.params._gridCellSize, detector.params._gridCellOverlap_p);
        return grid.scan(detector, point, messages, 0, additionalData);
    }
}

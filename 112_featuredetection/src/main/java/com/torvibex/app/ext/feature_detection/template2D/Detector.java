/*
 * Runs 2D template detection over a point cloud. It loads reference templates, picks the regions
 * to scan (trajectory corridors, areas of interest, seed-point squares or one test coordinate) and
 * passes each region to scanSubArea. scanSubArea clusters ground high-intensity points, projects
 * the reference templates onto each cluster's neighbourhood, keeps the best projection, refines
 * and re-analyzes it, and checks it against match and intensity thresholds. Accepted projections
 * are merged into the shared detectedTemplates list or appended to it; in seed-point mode failed
 * checks are appended too. startDetection or startDetectionBySeedPoints must run before
 * createResults, createResultsMultiset or getDetectedFeatures turn that list into output.
 */
package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main class performing template detection.
 */
public class Detector {
    
    /**
     * Owning detector: the source of every parameter, the CRS constants, the progress monitor,
     * response parameters and intermediate-result reporting.
     */
    protected Template2DDetector detector;
    /**
     * Loaded lazily by getTemplates and reused by every later projection and ID lookup.
     */
    protected List<ReferenceTemplate> referenceTemplates;
    /**
     * Null until addNewDetectedTemplate first runs; holds both accepted projections and, in
     * seed-point mode, failed ones.
     */
    protected List<TemplateProjection> detectedTemplates;
    
    /**
     * Created only when a test coordinate is configured; otherwise it stays null and no response
     * message is stored.
     */
    protected List<String> testMessages;
    
    public Detector(Template2DDetector detector) {
        this.detector = detector;
    }
    
    /**
     * Chooses what to scan and runs it: templates first, then an optional trajectory and optional
     * areas of interest, then the test coordinate. Scans run only for sources that could be read.
     * A test coordinate that no scan covered is scanned on its own afterwards.
     */
    protected void startDetection(Object bounds_transfer, String boundsCRS) {
        
        String areasPath = detector.params._areasPath;
        
        // Get reference templates.
        
        getTemplates();
        
        // Get trajectory.
        
        Trajectory trajectory = null;
        // A trajectory that cannot be read is reported by stack trace and treated as absent, so
        // detection continues on areas only.
        try {
            trajectory = Trajectory.getTrajectory(detector);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (trajectory != null) {
            Message.print(Template2DDetector.MODULE, "Number of "
                + "trajectory lines received: " + trajectory.getLinesCount() + ".");
        }

        // Get area(s) of interest.
        
        SpatialArea[] bounds = null;
        
        // Both the bounds object and its CRS are needed; every area is moved into DETECTOR_CRS so
        // later containment tests share one frame.
        if (bounds_transfer != null && boundsCRS != null) {
            try {
                // If the object is not an array the cast throws before bounds is assigned, so the
                // catch below leaves bounds null silently.
                SpatialArea[] arr = (SpatialArea[]) bounds_transfer;
                bounds = new SpatialArea[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    SpatialArea b = arr[i];
                    bounds[i] = b.transformCRS(boundsCRS, detector.DETECTOR_CRS);
                }
            } catch (Exception ex1) {
                // Only a failure inside the transform loop reaches this branch with bounds set;
                // the partly filled array is then dropped rather than scanned with null entries.
                if (bounds != null) {
                    ex1.printStackTrace();
                    bounds = null;
                }
            }
            // Covers a single SpatialArea passed instead of an array. When an array was passed
            // this cast throws, and the empty catch keeps the array result from above.
            try {
                SpatialArea b = (SpatialArea) bounds_transfer;
                bounds = new SpatialArea[] {b.transformCRS(boundsCRS, detector.DETECTOR_CRS)};
            } catch (Exception ex1) {
            }
        }

        // Areas read from a file replace any areas passed in. If reading or transforming fails,
        // bounds becomes null, so the passed-in areas are discarded as well.
        if (areasPath != null) {
            List<?> _bounds;
            try {
                _bounds = FileUtils.getAreas(Template2DDetector.MODULE, areasPath);
                // The file's own CRS is read separately, so each area can be transformed from it
                // into DETECTOR_CRS.
                String _boundsCRS = DataSetCRS.getResourceCRS(areasPath);
                bounds = new SpatialArea[_bounds.size()];
                for (int i = 0; i < _bounds.size(); i++) {
                    bounds[i] = ((SpatialArea) _bounds.get(i)).transformCRS(_boundsCRS, detector.DETECTOR_CRS);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                bounds = null;
            }
        }
        if (bounds != null) {
            Message.print(Template2DDetector.MODULE, "Number of areas of interest received: " + bounds.length + ".");
        }
        
        Coord3dDouble testCoordinate = null;
        // The assignment inside the condition keeps the coordinate for the scans below while
        // deciding whether messages are collected.
        if ((testCoordinate = getTestCoordinate()) != null) {
            testMessages = new ArrayList<String>();
        }

        // Do whole trajectory or list of area(s).
        
        boolean validTestCoordinate = false;
     
        if (trajectory != null) {
            validTestCoordinate = scanTrajectory(trajectory, testCoordinate);
        }
        
        // With both a trajectory and areas, the area scan runs second and its result replaces the
        // trajectory result.
        if (bounds != null) {
            validTestCoordinate = scanAreas(bounds, testCoordinate);
        }
        
        // Also taken when neither a trajectory nor areas exist, so a test coordinate is always
        // examined when configured.
        if (testCoordinate != null && !validTestCoordinate) {
            Message.print(Template2DDetector.MODULE, "Scanning test coordinate.");
            scanTestCoordinate(testCoordinate, trajectory);
        }
        
        if (testMessages != null) {
            // Each message ends with a newline, the last one included; for example "a" and "b"
            // give "a\nb\n".
            String allMessages = "";
            for (int i = 0; i < testMessages.size(); i++) {
                allMessages += testMessages.get(i) + "\n";
            }
            detector.responseParameters.put(TestMessages.TEST_MESSAGE, allMessages);
        }
    }
    
    private static String highIntensityPointsFile1 = "/high_intensity_points_1.ovf";
    private static String highIntensityPointsFile2 = "/high_intensity_points_2.ovf";
    
    // Using seed points.
    
    private ModelDefinition seedPointsDefinition;
    
    /**
     * Scans a region around each seed point instead of a trajectory or areas. A configured test
     * coordinate takes priority: it is scanned alone and the method returns without reading seed
     * points.
     */
    protected void startDetectionBySeedPoints(Map<String, Object> bounds_transfer) {

        String seedPointsPath = detector.params._seedPointsPath;
        double searchRadiusProjection = detector.params._searchRadiusProjection;
        
        // Get reference templates.
        
        getTemplates();
        
        // If a test coordinate is defined, proceed and exit.
        
        Coord3dDouble testCoordinate = null;
        if ((testCoordinate = getTestCoordinate()) != null) {
            testMessages = new ArrayList<String>();
            // No trajectory is passed, so scanSubArea gets no line and computes no ground
            // coordinate for this scan.
            scanTestCoordinate(testCoordinate, null);
            if (testMessages != null) {
                String allMessages = "";
                for (int i = 0; i < testMessages.size(); i++) {
                    allMessages += testMessages.get(i) + "\n";
                }
                detector.responseParameters.put(TestMessages.TEST_MESSAGE, allMessages);
            }
            return;
        }
        
        // Get seed points.

        List<SeedPoint> seedPoints = new ArrayList<SeedPoint>(); 
        
        // getSeedPoints fills the list in place; the returned model's definition is kept so the
        // output model definitions in createResults and createResultsMultiset can use it.
        Model model = SeedPoint.getSeedPoints(seedPointsPath, detector.DETECTOR_CRS, seedPoints);
        if (model != null) {
            seedPointsDefinition = model.getDefinition();
        }   
        
        // An empty list ends the run before the task monitor is started.
        if (seedPoints.isEmpty()) {
            Message.print(Template2DDetector.MODULE, "No seed points received.");
            return;
        }
        Message.print(Template2DDetector.MODULE, "Number of seed points received: " + seedPoints.size());
        
        // Scan each seed point sub-area.
        
        detector.startNewTaskMonitor("");
        double totalCount = 1. * seedPoints.size();
        // Each seed point gets an equal share of progress; with 8 seeds step is 0.125, and seed
        // index 3 is reported at 0.375.
        double step = 1. / totalCount;
        
        for (int i = 0; i < seedPoints.size(); i++) {
            detector.updateMonitorTo(i * step, "Scanning seed point " + (i + 1) + " of " + seedPoints.size());
            SeedPoint seedPoint = seedPoints.get(i);
            Coord3dDouble sPtCoordinate = seedPoint.getCoordinate();
            // Bounds come from the seed coordinate and the projection search radius in X and Y,
            // with zero in Z.
            SpatialBounds bounds = SpatialBounds.fromCoordinate(sPtCoordinate, searchRadiusProjection, searchRadiusProjection, 0);
            // The rectangle's corners are placed at the seed point's Z, so the area lies on the
            // seed's own height.
            SpatialArea area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[] {
                new Coord3dDouble(bounds.getMinX(), bounds.getMinY(), sPtCoordinate.getZ()),
                new Coord3dDouble(bounds.getMinX(), bounds.getMaxY(), sPtCoordinate.getZ()),
                new Coord3dDouble(bounds.getMaxX(), bounds.getMaxY(), sPtCoordinate.getZ()),
                new Coord3dDouble(bounds.getMaxX(), bounds.getMinY(), sPtCoordinate.getZ())}, true)));
            OLine3D line = null;
            // Passing the seed coordinate as imposedStartCoord keeps only the cluster near it;
            // passing seedPoint makes failures become failed projections instead of test messages.
            scanSubArea(area, null, line, sPtCoordinate, seedPoint, step);
        }
    }
    
    /**
     * Returns null unless both the coordinate and its CRS are configured; otherwise the coordinate
     * is transformed to DETECTOR_CRS and copied into a Coord3dDouble.
     */
    private Coord3dDouble getTestCoordinate() {
        Coord3dDouble cStart = null;
        Coordinate cStart_transfer = detector.params._testCoordinate;
        String cStart_transferCRS = detector.params._testCoordinateCRS;
        if (cStart_transfer != null && cStart_transferCRS != null) {
            Message.print(Template2DDetector.MODULE, "Test coordinate received: " + cStart_transfer.toString() + ".");
            Coordinate c = CRSTransform.transformCoordinate(cStart_transfer, cStart_transferCRS, detector.DETECTOR_CRS);
            cStart = new Coord3dDouble(c.getX(), c.getY(), c.getZ());
        }
        return cStart;
    }
    
    /**
     * Walks every trajectory line, builds corridor areas beside it, cuts each area into sections
     * of trajectorySection and scans each section. With a test coordinate only the sections
     * containing it are scanned. Returns whether any section did contain it.
     */
    private boolean scanTrajectory(Trajectory trajectory, Coord3dDouble imposedStartCoord) {
        
        String trajectoryAreasPath = detector.params._trajectoryAreasPath;
        double trajectory_left_min = detector.params._trajectory_left_min;
        double trajectory_left_max = detector.params._trajectory_left_max;
        double trajectory_right_min = detector.params._trajectory_right_min;
        double trajectory_right_max = detector.params._trajectory_right_max;
        double trajectorySection = detector.params._trajectorySection;
        
        // Scan whole trajectory or only a segment.
        
        if (imposedStartCoord != null) {
            // A test-coordinate run scans at most a few sections, so an indeterminate monitor is
            // used instead of fractional progress.
            detector.startNewIndeterminateTaskMonitor("Scanning test coordinate");
        } else {
            detector.startNewTaskMonitor("Scan trajectory");
        }
        Message.print(Template2DDetector.MODULE, "Scanning trajectory.");

        // Sub-divide trajectory.
        
        boolean topLoopValidTestCoordinate = false;
        int numberLines = trajectory.getLinesCount();
        double totalCount = 1. * numberLines;
        double stepTrajectoryDiv = 1. / totalCount;
        // Every nested loop checks cancellation on its own, since a break only leaves the
        // innermost loop.
        for (int t = 0; t < numberLines; t++) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            detector.updateMonitorTo(t * stepTrajectoryDiv);
            
            SpatialLine line = trajectory.getLine(t);

            // Create area around line.
            
            SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(trajectoryAreasPath, new SpatialLine[] {line},
                detector.DETECTOR_CRS, trajectory_left_min, trajectory_left_max, trajectory_right_min, trajectory_right_max);
            
            double totalBoundsCount = 1. * areas.length;
            double subTotalCount = stepTrajectoryDiv / totalBoundsCount;
            for (int b = 0; b < areas.length; b++) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                detector.updateMonitorTo(t * stepTrajectoryDiv + (b * (stepTrajectoryDiv / totalBoundsCount)));
                                        
                SpatialArea area = areas[b];
                if (area == null) {
                    continue;
                }
                // Areas that cannot contain the test coordinate are skipped before the cost of
                // dividing them.
                if (imposedStartCoord != null && 
                !area.getPath().contains(imposedStartCoord.getX(), imposedStartCoord.getY())) {
                    continue;
                }
                
                // Sub-divide area according to trajectory section. 
                
                SpatialBounds[] bounds = null;
                bounds = Trajectory.divideArea(areas[b], trajectorySection);
                
                double subTotalCount2 = subTotalCount / (1. * bounds.length);    
                for (int s = 0; s < bounds.length; s++) {

                    if (detector.monitorStopOrCancel()) {
                        break;
                    }
                    detector.updateMonitorTo(t * stepTrajectoryDiv + (b * (stepTrajectoryDiv / totalBoundsCount)) + (s * subTotalCount2));
                    
                    boolean validTestCoordinate2 = false;
                    if (imposedStartCoord != null) {
                        if (!bounds[s].contains2D(imposedStartCoord)) {
                            continue;
                        }
                        validTestCoordinate2 = true;
                    }
                    // The line handed on is looked up from the section centre, so each section
                    // gets the trajectory geometry local to it.
                    OLine3D line2 = trajectory.getLine(bounds[s].getCenter3D());

                    // The whole area and the section are both passed: the area bounds point
                    // selection and the section narrows it.
                    scanSubArea(areas[b], bounds[s], line2, imposedStartCoord, null, subTotalCount2);

                    if (imposedStartCoord != null && validTestCoordinate2) {
                        topLoopValidTestCoordinate = true;
                    }
                }
            }
        }
        
        // The flag can only become true when a test coordinate is set, so this branch is also
        // taken on every scan without one.
        if (topLoopValidTestCoordinate == false) {
            TestMessages.outsideTrajectory(testMessages);
        }

        return topLoopValidTestCoordinate;
    }

    /**
     * Cuts each area of interest into sections of trajectorySection and scans each section with no
     * trajectory line. With a test coordinate only sections containing it are scanned. Returns
     * whether such a section was found.
     */
    private boolean scanAreas(SpatialArea[] areas, Coord3dDouble TEST_CoordinateStart) {
        
        double trajectorySection = detector.params._trajectorySection;
           
        if (TEST_CoordinateStart != null) {
            detector.startNewIndeterminateTaskMonitor("Scanning test coordinate");
        } else if (areas.length == 1) {
            detector.startNewTaskMonitor("Scan area " + 1);
            Message.print(Template2DDetector.MODULE, "Scanning area.");
        } else {
            detector.startNewTaskMonitor("Scan areas");
            Message.print(Template2DDetector.MODULE, "Scanning areas.");
        }
        boolean topLoopValidTestCoordinate = false;
        
        // Checks all areas up front so a test coordinate outside every area is reported once and
        // no scanning starts.
        if (TEST_CoordinateStart != null) {
            boolean validAreaFound = false;
            for (SpatialArea area : areas) {
                if (area.getPath().contains(TEST_CoordinateStart.getX(), TEST_CoordinateStart.getY())) {
                    validAreaFound = true;
                    break;
                }
            }
            if (!validAreaFound) {
                TestMessages.outsideArea(testMessages);
                return false;
            }
        }
        
        double totalCount = 1. * areas.length;
        double stepAreasDiv = 1. / totalCount;
        for (int n = 0; n < areas.length; n++) {
            
            Message.print(Template2DDetector.MODULE, "Scanning area " + (n + 1) + " of " + areas.length);
            if (detector.monitorStopOrCancel()) {
                break;
            }
            detector.updateMonitorTo(n * stepAreasDiv);
            
            if (TEST_CoordinateStart != null && 
            !areas[n].getPath().contains(TEST_CoordinateStart.getX(), TEST_CoordinateStart.getY())) {
                continue;
            }
            
            // Split area according to given section.
            
            SpatialBounds[] bounds = Trajectory.divideArea(areas[n], trajectorySection);
            double subTotalCount = 1. * bounds.length;
            // Each area gets 1/n of the progress, split again over its sections; with 2 areas and
            // 4 sections, section 1 of area 1 reports 0.5 + 0.125 = 0.625.
            double stepAreasDiv2 = (stepAreasDiv * 1.) / subTotalCount;
            for (int b = 0; b < bounds.length; b++) {
                
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                detector.updateMonitorTo((n * stepAreasDiv) + (b * stepAreasDiv2));
                
                boolean validTestCoordinate = false;
                // In test mode any section that does not contain the coordinate is skipped without
                // scanning.
                if (TEST_CoordinateStart != null && !bounds[b].contains2D(TEST_CoordinateStart)) {
                    continue;
                }
                if (TEST_CoordinateStart != null) {
                    validTestCoordinate = true;
                }
                scanSubArea(areas[n], bounds[b], null, TEST_CoordinateStart, null, stepAreasDiv2);
                
                // After the section that holds the test coordinate is scanned, the remaining
                // sections of this area are skipped.
                if (TEST_CoordinateStart != null && validTestCoordinate) {
                    topLoopValidTestCoordinate = true;
                    break;
                }
            }
        }
        return topLoopValidTestCoordinate;  
    }

    /**
     * Scans a rectangle built around the test coordinate with half the trajectory section in X and
     * Y. The trajectory line for the coordinate is used when a trajectory exists, and the whole
     * progress range of 1 is given to that one scan.
     */
    private void scanTestCoordinate(Coord3dDouble TEST_CoordinateStart, Trajectory trajectory) {
        
        double halfTrajectorySection = 0.5 * detector.params._trajectorySection;
        
        detector.startNewTaskMonitor("Scan test coordinate");
        SpatialBounds bounds = SpatialBounds.fromCoordinate(TEST_CoordinateStart, halfTrajectorySection, 
            halfTrajectorySection, 0);
        SpatialArea area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[] {
            new Coord3dDouble(bounds.getMinX(), bounds.getMinY(), TEST_CoordinateStart.getZ()),
            new Coord3dDouble(bounds.getMaxX(), bounds.getMinY(), TEST_CoordinateStart.getZ()),
            new Coord3dDouble(bounds.getMaxX(), bounds.getMaxY(), TEST_CoordinateStart.getZ()),
            new Coord3dDouble(bounds.getMinX(), bounds.getMaxY(), TEST_CoordinateStart.getZ())}, true)));
        OLine3D line = null;
        if (trajectory != null) {
            line = trajectory.getLine(TEST_CoordinateStart);
        }
        scanSubArea(area, null, line, TEST_CoordinateStart, null, 1.);
    }
    
    /**
     * Core detection for one region. It selects ground high-intensity points, clusters them,
     * builds a neighbourhood per cluster, tests every reference template and keeps the best
     * projection. The projection is adjusted, re-analyzed, checked against the thresholds and then
     * merged or added. Each rejection either adds a failed projection (seed-point mode) or records
     * a test message.
     */
    private void scanSubArea(SpatialArea _area, SpatialBounds _bounds, OLine3D line, Coord3dDouble imposedStartCoord, 
    SeedPoint seedPoint, double progressMax) {

        int pointsMin = detector.params._pointsMin;
        double proxDistance = detector.params._proxDistance;
        double groundTrajectoryOffset = detector.params._groundTrajectoryOffset;
        double groundThickness = detector.params._groundThickness;
        double matchPercentageMin = detector.params._matchPercentageMin;
        double highIntensityPtsPercentageMin = detector.params._highIntensityPtsPercentageMin;
        double searchRadiusProjection = detector.params._searchRadiusProjection;
        int intensityMin = detector.params._intensityMin;
        String targetDir = detector.params._targetDir;
        String targetCRS = detector.params._targetCRS;
        
        SPath area = _area.getPath();
        SpatialBounds bounds = _bounds;
        
        // Guards direct calls from scanTestCoordinate and the seed-point loop, where no caller has
        // checked containment yet.
        if (imposedStartCoord != null) {
            if (!area.contains(imposedStartCoord.getX(), imposedStartCoord.getY())) {
                return;
            }
            if (_bounds != null) {
                if (!_bounds.contains2D(imposedStartCoord)) {
                    return;
                }
            }
        }
        
        Coord3dDouble groundCenter = null;
        
        // Without a trajectory line groundCenter stays null and point selection relies on the area
        // and bounds alone.
        if (line != null) {
            Coord3dDouble c = null;
            if (bounds != null) {
                // The section centre is used when a section is given, otherwise the centre of the
                // area's bounding box.
                c = bounds.getCenter3D();
            } else {
                c = _area.getBoundingBox().getCenter3D();
            }
            Coord3dDouble groundCoord = Utils.getGroundCoordinate(line, c, groundTrajectoryOffset);
            
            if (imposedStartCoord != null) {
                // The coordinate must lie within half the ground thickness of the ground height;
                // with ground Z 100 and thickness 0.4, Z from 99.8 to 100.2 passes. Outside that
                // range only a message is recorded and scanning continues.
                if (imposedStartCoord.getZ() < groundCoord.getZ() - groundThickness * 0.5
                || imposedStartCoord.getZ() > groundCoord.getZ() + groundThickness * 0.5) {
                    TestMessages.outsideTrajectoryZ(testMessages);
                }
            }
            // The center passed on for point selection is the test coordinate when there is one,
            // else the ground below the trajectory.
            groundCenter = imposedStartCoord != null ? imposedStartCoord : groundCoord;
        }
        
        List<CloudPoint> _groundPoints = Utils.getGroundHighIntensityPoints(detector, _area, _bounds, groundCenter);
        List<Coord3dDouble> groundHighIntensityPts = new ArrayList<Coord3dDouble>();
        for (CloudPoint pt : _groundPoints) {
            groundHighIntensityPts.add(pt.getCoordinate());
        }
                
        // Only a plain test-coordinate run exports the selected points, transformed to the target
        // CRS, for inspection.
        if (imposedStartCoord != null && seedPoint == null) {
            List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
            for (Coord3dDouble c1 : groundHighIntensityPts) {
                Coord3dDouble c = CRSTransform.transformCoordinate(c1, 
                    detector.DETECTOR_CRS, targetCRS);
                coords.add(c);
            }
            FileUtils.printCoordinates(coords, targetDir + highIntensityPointsFile1, targetCRS, null);
        }
        
        // Points are grouped in 2D using proxDistance as the neighbour distance.
        List<List<Coord3dDouble>> clusters2D = Clustering.getClusters2D(groundHighIntensityPts, 
        proxDistance, 3, detector.getProgressMonitor());
        
        // If no cluster lies near the test coordinate, the region is abandoned at once instead of
        // looping over clusters that would all be skipped.
        if (imposedStartCoord != null) {
            boolean containsTestCoordinate = false;
            for (int i = 0; i < clusters2D.size(); i++) {
                List<Coord3dDouble> cluster = clusters2D.get(i);
                containsTestCoordinate = Utils.clusterContains(cluster, imposedStartCoord, proxDistance);
                if (containsTestCoordinate) {
                    break;
                }
            }
            if (!containsTestCoordinate) {
                if (seedPoint != null) {
                    addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.NOT_CLUSTERED));
                } else {
                    TestMessages.notClustered(testMessages);
                }
                return;
            }
        }
        
        double total = 1. * clusters2D.size();
        // Each cluster gets an equal share of progressMax; the first cluster does not advance the
        // monitor, so n clusters add n - 1 steps.
        double step = progressMax / total;
        
        for (int c = 0; c < clusters2D.size(); c++) {
            
FileUtils.printCoordinates(clusters2D.get(c), "D:\\DEV\\16 template 2D\\4.1\\test_for_cluster.ovf", detector.DETECTOR_CRS, null);

            // On cancellation the whole sub-area stops, not only the current cluster.
            if (detector.monitorStopOrCancel()) {
                TestMessages.cancelled(testMessages);
                return;
            }
            if (c > 0) {
                detector.updateMonitorBy(step);
            }
            
            List<Coord3dDouble> cluster = clusters2D.get(c);
            // In test mode only the cluster near the test coordinate goes on to projection.
            if (imposedStartCoord != null && !Utils.clusterContains(cluster, imposedStartCoord, proxDistance)) {
                continue;
            }
                
                // Check cluster size.
                if (cluster.size() < pointsMin) {
                    if (seedPoint != null) {
                        addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.NOT_ENOUGH_POINTS));
                    } else {
                        TestMessages.notEnoughPoints(testMessages, cluster.size(), pointsMin);
                    }
                    continue;
                }

                // With a trajectory the ground centre is recomputed from the cluster itself, so
                // later neighbourhood queries centre on this cluster rather than on the section.
                if (line != null) {
                    // Recompute ground coordinate using updated bounds.
                
                    Coord3dDouble groundCoordinate = Utils.getGroundCoordinate(line, cluster, groundTrajectoryOffset);
                    groundCenter = groundCoordinate;
                }
                
                // Split area for template projection.

                List<Coord2dDouble> neighborhood = ProjectionUtils.getClusterNeighborhood(cluster, groundCenter, this);
                // A null neighbourhood is reported with size 0 so the message still shows a count.
                if (neighborhood == null || neighborhood.size() < pointsMin) {
                    Integer neighborhoodSize;
                    if (neighborhood == null) {
                        neighborhoodSize = 0;
                    } else {
                        neighborhoodSize = neighborhood.size();
                    }
                    if (seedPoint != null) {
                        addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.NOT_ENOUGH_POINTS));
                    } else {
                        TestMessages.notEnoughPoints(testMessages, neighborhoodSize, pointsMin);
                    }
                    continue;
                }
                
                // getMatchingProjections returns null when cancelled, which is handled here like
                // finding no projection.
                TemplateProjection templateProjections[] = getMatchingProjections(neighborhood, 0.5);
                if (templateProjections == null || templateProjections.length == 0) {
                    if (seedPoint != null) {
                        addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.NO_PROJECTIONS));
                    } else {
                        TestMessages.noProjections(testMessages);
                    }
                    continue;
                }
                TemplateProjection bestProjection = null;
                double best = 0;
                // The first projection is always taken, even with a match of 0; later ones replace
                // it only when strictly higher, so ties keep the earlier template.
                for (int proj = 0; proj < templateProjections.length; proj++) {
                    if (detector.monitorStopOrCancel()) {
                        TestMessages.cancelled(testMessages);
                        return;
                    }
                    double curr = templateProjections[proj].match(neighborhood);
                    if (bestProjection == null || curr > best) {
                        bestProjection = templateProjections[proj];
                        best = curr;
                    }
                }
                
                if (bestProjection == null) {
                    continue;
                }
                TemplateProjection projection = bestProjection;

                // Fine template projection.
                
                projection = ProjectionUtils.adjustProjection(projection, neighborhood, detector);

                // Re-match using the area, which can now be bigger.
                
                projection.analyze(Utils.getNeighborhood(projection.getBounds(), groundCenter, detector), 
                    searchRadiusProjection, intensityMin);
              
                List<CloudPoint> matchPoints;
                // Assigns matchPoints inside the condition; the export runs only in plain
                // test-coordinate mode when the projection holds cloud points.
                if (imposedStartCoord != null && seedPoint == null && (matchPoints = projection.getCloudPoints()) != null) {
                
                    // Export high intensity points in projection
                
                    List<Coord3dDouble> projectionIntensityPoints = new ArrayList<Coord3dDouble>();
                    for (CloudPoint pt : matchPoints) {
                        projectionIntensityPoints.add(pt.getCoordinate());
                    }
                    List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
                    for (Coord3dDouble c1 : projectionIntensityPoints) {
                        Coord3dDouble c2 = CRSTransform.transformCoordinate(c1, 
                            detector.DETECTOR_CRS, targetCRS);
                        coords.add(c2);
                    }                
                    FileUtils.printCoordinates(coords, targetDir + highIntensityPointsFile2, targetCRS, null);
                }         
                // Check that the best projection match -- after adjust and re-analyze is fine --
                // is above a given threshold. 
                
                if (projection.getMatch() < matchPercentageMin) { // Match analysis.
                    if (seedPoint != null) {
                        addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.MATCH_PERCENTAGE));
                    } else {
                        TestMessages.bestProjectionMatchMinimum(testMessages, projection.getMatch(), matchPercentageMin);
                    }
                    continue;
                } else if (projection.getHighIntensityPtsPercentage() < highIntensityPtsPercentageMin) { // Intensity points analysis.
                    if (seedPoint != null) {
                        addNewDetectedTemplate(TemplateProjection.createFailed(seedPoint, TestMessages.HIGH_INTENSITY_PTS_PERCENTAGE));
                    } else {
                        TestMessages.highIntensityPointsPercentageMinimim(testMessages, projection.getHighIntensityPtsPercentage(), highIntensityPtsPercentageMin);
                    }
                    continue;
                } 

                // The lookup is case-insensitive and gives null when no template ID matches; that
                // value goes to finalize as is.
                ReferenceTemplate refTemplate = getTemplateById(projection.getReferenceTemplateID());
                    
                projection.finalize(refTemplate);

                // The detection message is recorded before merging, so it also appears when the
                // projection is folded into an earlier one.
                TestMessages.featureDetected(testMessages, projection.getReferenceTemplateID());

                // A projection overlapping an earlier detection is folded into it rather than
                // added, so the seed point is attached only to new entries.
                if (!mergeWithDetected(projection)) {
                    if (seedPoint != null) {
                        projection.addSeedPoint(seedPoint);
                    }
                    addNewDetectedTemplate(projection);
                }
        }
    }
    
    /**
     * Asks every reference template for a projection onto the coordinates and keeps each one whose
     * match is above 0.5. Returns null if the run is cancelled partway, otherwise an array that
     * may be empty.
     */
    private TemplateProjection[] getMatchingProjections(List<Coord2dDouble> coordinates, double match_min) {
        List<TemplateProjection> projections = new ArrayList<TemplateProjection>();
        
        TemplateProjection projection;
        for (ReferenceTemplate referenceTemplate : referenceTemplates) {
            if (detector.monitorStopOrCancel()) {
                return null;
            }
            projection = referenceTemplate.getProjection(coordinates, detector);
            double match = projection.match(coordinates);
            if (match > 0.5) {
                projections.add(projection);
            }
        }
        return projections.toArray(new TemplateProjection[projections.size()]);
    }
    
    /**
     * Loads the template library once; later calls return the cached list, including an empty one,
     * without reloading.
     */
    protected List<ReferenceTemplate> getTemplates() {
        if (referenceTemplates == null) {
            referenceTemplates = ReferenceTemplate.getTemplatesLibrary();
            if (referenceTemplates.isEmpty()) {
                Message.print(Template2DDetector.MODULE, "Error: no reference templates found.");
            } else {
                Message.print(Template2DDetector.MODULE, "Number of templates received: " + referenceTemplates.size() + ".");
            }
        }
        return referenceTemplates;
    }
    
    /**
     * Returns the first template whose ID equals the given one ignoring case, or null when none
     * matches or no templates are loaded.
     */
    private ReferenceTemplate getTemplateById(String refTemplateID) {
        if (referenceTemplates == null || referenceTemplates.isEmpty()) {
            return null;
        }
        ReferenceTemplate refTemplate = null;
        for (int i = 0; i < referenceTemplates.size(); i++) {
            refTemplate = referenceTemplates.get(i);
            if (refTemplate.getReferenceTemplateID().equalsIgnoreCase(refTemplateID)) {
                return refTemplate;
            }
        }
        return null;
    }
    
    private int featureCounter = 0;
            
    /**
     * Compares the projection with each detected template in list order and stops at the first
     * whose 2D bounds overlap. That entry is updated only when the new match is strictly higher;
     * equal or lower matches leave it unchanged. Returns true whenever an overlap was found, so
     * the caller does not add the projection.
     */
    private boolean mergeWithDetected(TemplateProjection projection) {
        if (detectedTemplates == null || detectedTemplates.isEmpty()) {
            return false;
        }
        SpatialBounds b2 = projection.getBounds();
        for (TemplateProjection detectedTemplate : detectedTemplates) {
            SpatialBounds b1 = detectedTemplate.getBounds();
            if (b1.hasOverlap2D(b2)) {
                TemplateProjection p2 = projection;
                TemplateProjection p1 = detectedTemplate;
                if (p1.getMatch() < p2.getMatch()) {
                    p1.updateFrom(p2);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Writes every detected template as a feature and as a feature area into two files under the
     * target directory. Without a target CRS the point-cloud CRS is used. The directory is created
     * when missing, and nothing is written when there are no detections.
     */
    protected void createResults() {

        if (detectedTemplates == null || detectedTemplates.isEmpty()) {
            return;
        }      

        String resultsDirPath = detector.params._targetDir;
        String featuresPath = detector.params._targetFeaturesFilename;
        String targetCRS = detector.params._targetCRS;
        String extensionDirectory = detector.params._extensionDir;
        String featureAreaPath = detector.params._targetFeatureAreasFilename;
        
        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }

        File resultsDir = new File(resultsDirPath);
        if (!resultsDir.exists()) {
            resultsDir.mkdirs();
        }
        Message.print(Template2DDetector.MODULE, "Number of detected features: " + detectedTemplates.size() + ".");

        // Get dedicated DetectedProject.
        
        List templateObjects = new ArrayList();
        List templateAreas = new ArrayList();
        
        String modelTypeAttributes = DetectionFeature.MODEL_TYPE_ATTRIBUTES;
        
        ModelDefinition templateDefinition = 
        TemplateProjection.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES, 6, seedPointsDefinition).getDefinition();
        
        DetectedProject project = new DetectedProject(templateDefinition, targetCRS);
        project.setExtensionDirectory(extensionDirectory);
        project.setCreateCsvOutput(true);
        
        for (int i = 0; i < detectedTemplates.size(); i++) {
            // Each template is transformed from DETECTOR_CRS to the target CRS while its feature
            // and area objects are built.
            templateObjects.add(detectedTemplates.get(i).getFeature(detector.DETECTOR_CRS, targetCRS, modelTypeAttributes));
            templateAreas.add(detectedTemplates.get(i).getFeatureArea(detector.DETECTOR_CRS, targetCRS, modelTypeAttributes));
        }
        
        FileUtils.printFeatures2(templateObjects, extensionDirectory, resultsDirPath + "/" + featuresPath, targetCRS);
        FileUtils.printFeatures2(templateAreas, extensionDirectory, resultsDirPath + "/" + featureAreaPath, targetCRS);
    }
    
    /**
     * Writes detections into two multiset projects: results receive every template, failed ones
     * included, and outlines receive only those marked detected. Does nothing when no templates
     * exist.
     */
    protected void createResultsMultiset() {

        if (detectedTemplates == null || detectedTemplates.isEmpty()) {
            return;
        }      

        String resultsDirPath = detector.params._targetDir;
        String targetCRS = detector.params._targetCRS;
        String extensionDirectory = detector.params._extensionDir;
        
        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }

        File resultsDir = new File(resultsDirPath);
        if (!resultsDir.exists()) {
            resultsDir.mkdirs();
        }
        
        Message.print(Template2DDetector.MODULE, "Number of detected features: " + detectedTemplates.size() + ".");

        // Get dedicated DetectedProject.
        
        String modelTypeAttributes = DetectionFeature.MODEL_TYPE_ATTRIBUTES;
        
        ModelDefinition templateDefinition1 = 
        TemplateProjection.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES,
            1, seedPointsDefinition).getDefinition();
        
        DetectedProject projectResults = new DetectedProject(templateDefinition1, targetCRS);
        projectResults.setExtensionDirectory(extensionDirectory);
        projectResults.setCreateCsvOutput(true);
        
        ModelDefinition templateDefinition6 = 
        TemplateProjection.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES,
            6, seedPointsDefinition).getDefinition();
        
        DetectedProject projectOutlines = new DetectedProject(templateDefinition6, targetCRS);
        projectOutlines.setExtensionDirectory(extensionDirectory);
        projectOutlines.setCreateCsvOutput(true);
        
        for (int i = 0; i < detectedTemplates.size(); i++) {

            // Cancelling stops adding objects, but the objects already added are still written
            // below.
            if (detector.monitorCancel()) {
                break;
            }
      
            TemplateProjection detectedTemplate = detectedTemplates.get(i);
            
            projectResults.addObject(detectedTemplate.getSpatialInformationObject(templateDefinition1, modelTypeAttributes, 
            1, detector.DETECTOR_CRS, targetCRS));

            // Failed projections from seed-point scans appear in the results but never in the
            // outlines.
            if (detectedTemplate.isDetected()) {
                projectOutlines.addObject(detectedTemplate.getSpatialInformationObject(templateDefinition6, modelTypeAttributes, 
                6, detector.DETECTOR_CRS, targetCRS));
            }
        }
    
        MultisetWriteAdvanced.addResultsToProjectDataSet(Template2DDetector.FEATURE_TYPE, resultsDir, 
        false, projectResults);

        MultisetWriteAdvanced.addOutlinesToProject(Template2DDetector.FEATURE_TYPE, resultsDir, -1, 
        false, true, projectOutlines);
    }
    
    /**
     * Builds detector-model features from the templates in list order, first giving them IDs 1 to
     * n in that order. Returns an empty list, never null, when nothing was detected.
     */
    protected ArrayList<DetectedFeature> getDetectedFeatures() {
        ArrayList<DetectedFeature> detectedFeatures = new ArrayList<DetectedFeature>();
        if (detectedTemplates == null || detectedTemplates.isEmpty()) {
            return detectedFeatures;
        }
        String modelTypeDetector = DetectionFeature.MODEL_TYPE_DETECTOR;
        String targetCRS = detector.params._targetCRS;
        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }
        for (int i = 0; i < detectedTemplates.size(); i++) {
            detectedTemplates.get(i).setFeatureID(i + 1);
            DetectedFeature detectedFeature = detectedTemplates.get(i).getFeature(detector.DETECTOR_CRS, targetCRS, modelTypeDetector);
            detectedFeatures.add(detectedFeature);
        }
        return detectedFeatures;
    }
    
    /**
     * Creates the list on first use and gives each new entry the next 1-based ID; for example the
     * third entry added gets ID 3. Every added projection, failed ones included, is also reported
     * to the detector as an intermediate result.
     */
    protected void addNewDetectedTemplate(TemplateProjection projection) {
        if (detectedTemplates == null) {
            detectedTemplates = new ArrayList<TemplateProjection>();
        }
        projection.setFeatureID(detectedTemplates.size() + 1);
        detectedTemplates.add(projection);
        detector.addIntermediateResult(projection.getSpatialObject());
    }
}

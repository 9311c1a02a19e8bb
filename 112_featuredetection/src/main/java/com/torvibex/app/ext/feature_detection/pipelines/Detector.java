/*
 * Traces a pipe through a point cloud along a polyline of coordinates and hands the result to the
 * owning PipelineDetector. detectPipeline takes each pair of consecutive coordinates as a leg and
 * calls detectPipelineSegment. That method cuts a cross-section profile across the leg, can
 * replace it with a best-fit circle, and walks the profile forward and backward with
 * extendPipeline and alignPath before trimSegmentEnds shortens the ends. Consecutive segments are
 * joined at a shared point and by an arc from drawArcBetweenProfiles. The chain stops at the first
 * leg that fails or bends past the inclination limit, and the pipeline and currentSegment fields
 * carry state between these calls and into getIntermediateResults.
 */
package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.ArcCreation;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Detector {

    /**
     * Supplies every tuning parameter, the point cloud and its coordinate systems, and the
     * progress and cancel monitor; it also receives the finished pipeline through addPipeline.
     */
    protected PipelineDetector detector;
    /**
     * Built up across legs inside detectPipeline: it is created from the first accepted segment
     * and then grows with arcs and segments. It stays null if the first leg fails, and then
     * nothing is handed to the detector.
     */
    private Pipeline pipeline;
    /**
     * Segment most recently built by detectPipelineSegment. It is assigned before extension
     * starts, so getIntermediateResults can report a segment that is still being built or that
     * detectPipeline later rejects.
     */
    private PipelineSegment currentSegment;

    public Detector(PipelineDetector detector){
        this.detector = detector;
    }

    /**
     * Leg i runs from coordinates[i] to coordinates[i+1], so n coordinates give at most n-1
     * segments. With fewer than two coordinates the loop never runs and the method returns without
     * adding a pipeline. Exceptions from the point-cloud query in getCoordinates reach the caller.
     */
    protected void detectPipeline(Coord3dDouble[] coordinates, Map<String, Object> measurementAttibutes) throws Exception{

        // snapMeasurement only matters for the first leg; every later leg snaps regardless.
        boolean detectFromFirstCoordinate = detector.params.snapMeasurement;
        double angleThreshold = detector.params.inclinationMax;
        Message.print(PipelineDetector.MODULE, "Detecting pipeline with "+coordinates.length+" coordinates.");
        detector.startNewIndeterminateTaskMonitor("Detecting pipeline");
        PipelineSegment previousSegment = null;
        boolean snapToPreviousEndPoint = false;
        for(int i = 0; i < coordinates.length - 1; i++){
            if(i > 0){
                // From the second leg on, snapping is forced so the new segment starts where the
                // previous one ended and an arc can join the two.
                snapToPreviousEndPoint = true;
            }
            Message.print(PipelineDetector.MODULE, "Getting pipeline segment "+(i+1)+" of "+(coordinates.length-1)+".");
            Coord3dDouble nextEndCoordinate = coordinates[i+1];
            Coord3dDouble nextStartCoordinate = null;
            if(i == 0){
                nextStartCoordinate = coordinates[i];
            } else {
                // For later legs the start is the projection of the next user coordinate onto the
                // previous segment's detected line, not the user's vertex, so the new leg begins
                // on the pipe already found. Example: with the previous line along the x axis and
                // the next coordinate at (5, 3, 0), the start becomes (5, 0, 0).
                nextStartCoordinate =
                        previousSegment.getLine().
                                getProjectionPoint(
                                        OPoint3D.fromCoordinate(nextEndCoordinate, true)).
                                        getCoordinate();
            }
            //on the first segment snapping can be enabled by parameter
            if(i == 0 && detectFromFirstCoordinate){
                snapToPreviousEndPoint = true;
            }
            PipelineSegment segment;
            if((segment = detectPipelineSegment(
                    nextStartCoordinate,
                    nextEndCoordinate,
                    snapToPreviousEndPoint,
                    measurementAttibutes
            )) != null){
                // With a previous segment, drawArcBetweenProfiles moves the two touching ends
                // together and adds an arc segment to pipeline, and this happens before the
                // inclination check below. On the first leg the detected start is instead pinned
                // to the user's first coordinate.
                if(snapToPreviousEndPoint){
                    if(previousSegment != null){
                        drawArcBetweenProfiles(previousSegment, segment);
                    } else {
                        segment.updateStartCoordinate(nextStartCoordinate);
                    }
                }
                // The first accepted segment seeds the pipeline. Later legs reach this point with
                // pipeline already set, which drawArcBetweenProfiles above also needs.
                if(pipeline == null){
                    this.pipeline = new Pipeline(segment);
                } else {
                    //based on inclination
                    double difference = Utils.getInclinationDifference(segment, previousSegment);
                    // The segment is accepted only when the difference is a real number below
                    // inclinationMax. A NaN difference ends detection the same way a bend that is
                    // too large does.
                    if(
                            !Double.isNaN(difference) &&
                            difference < angleThreshold
                            ){
                        // currentSegment is the same object as segment, because
                        // detectPipelineSegment returns that field.
                        pipeline.addSegment(currentSegment);
                    } else {
                        //could not detect pipeline more
                        pipeline.deleteHalfArc();
                        // By this point drawArcBetweenProfiles has already added the arc for this
                        // leg and moved the previous segment's end. deleteHalfArc is called on the
                        // pipeline before leaving, and the rejected segment is not added.
                        break;
                    }
                }
                // Only accepted segments become previousSegment, which feeds both the next leg's
                // start projection and the arc join.
                previousSegment = segment;
            } else {
                // A failed leg ends the whole run, but segments found before it are kept and still
                // published below.
                Message.print(PipelineDetector.MODULE, "Pipeline not detected. ");
                if(i < coordinates.length - 1) {
                    Message.print(PipelineDetector.MODULE, "Cannot continue detection of next pipelines. ");
                }
                break;
            }
        }
        // Null only when the first leg failed or was cancelled.
        if(pipeline == null){
            return;
        }

        // The representation line and legend are built once, after all legs; addPipeline then
        // gives the result to the detector.
        pipeline.createRepresentationLine(detector);
        pipeline.setFeatureLegend(
                detector.DETECTOR_CRS,
                detector.params.printInclination
        );

        detector.addPipeline(pipeline);
    }

    /**
     * Detects one straight segment for a leg. The cross-section is taken at the leg's end when
     * snapping, otherwise at its midpoint, and is then extended both ways. Returns null if there
     * are no points in range, no profile, a cancel, or an empty representation.
     */
    protected PipelineSegment detectPipelineSegment(
            Coord3dDouble coord1, Coord3dDouble coord2,
            boolean snap,
            Map<String, Object> measurementAttributes
    ) throws Exception{

        // Local copies of the detector parameters for this pass: search cube size, slab thickness,
        // cluster spacing, the circle-fit switch and the point-cloud selection.
        double ATTRIBUTE_MAXIMUM_RANGE = detector.params.searchRadius;
        double ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD = detector.params.planeThickness;
        double ATTRIBUTE_CLUSTER_DISTANCE = detector.params.proxDist;
        boolean ATTRIBUTE_FIT_CIRCLE = detector.params.fitCircle;
        String ATTRIBUTE_POINTCLOUD_SELECTION = detector.params._pointCloudSelection;

        // coord1 becomes point 0 and coord2 point 1 of this line. A snapped section therefore sits
        // at coord2, and an unsnapped one at parameter 0.5, the midpoint.
        OLine3D line = OLine3D.fromCoordinates(coord1, coord2);
        Message.print(PipelineDetector.MODULE, "Snap measument: "+snap);
        OPoint3D origin;
        if(snap){
            origin = line.getPoint1();
        } else {
            origin = line.getPoint(0.5);
        }

        // The cutting plane passes through origin and uses the leg direction as its normal, so it
        // slices across the pipe.
        OPlane3D plane = PlaneUtils.normalizePlane(OPlane3D.create(origin, line.getDirection()));
        List<Coord3dDouble> coordinates = null;
        // The query box spans searchRadius on each axis around origin.
        if((coordinates = getCoordinates(
                SpatialBounds.fromCoordinate(
                        origin.getCoordinate(),
                        ATTRIBUTE_MAXIMUM_RANGE,
                        ATTRIBUTE_MAXIMUM_RANGE,
                        ATTRIBUTE_MAXIMUM_RANGE
                )
        )) == null || coordinates.isEmpty()){
            // When no points lie in range and a point-cloud selection is active, the measurement
            // is flagged with limit_point_cloud_selection, and the leg fails.
            if(ATTRIBUTE_POINTCLOUD_SELECTION != null && measurementAttributes != null){
                measurementAttributes.put("limit_point_cloud_selection", Boolean.TRUE);
            }
            return null;
        }
        //reduce coordinates to distance half length
        List<Coord3dDouble> reducedCoordinates = new ArrayList<Coord3dDouble>();
        // Keeps only the points within half the plane thickness on either side of the plane.
        // Example: planeThickness 0.04 keeps points at most 0.02 from the plane.
        for(Coord3dDouble coord : coordinates){
            if(plane.getDistance(OPoint3D.fromCoordinate(coord, true)) <=
                    0.5 * ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD){
                reducedCoordinates.add(coord);
            }
        }
        //get planar coordinates to work with
        List<Coord3dDouble> planeCoordinates =
                PlaneUtils.convertToPlaneCoordinates(plane, reducedCoordinates);
        // The origin goes through the same plane conversion, so it can seed the cluster search in
        // the same 2D frame as the points.
        Coord3dDouble origin2D = PlaneUtils.convertToPlaneCoordinate(plane, origin.getCoordinate());

        SPath slice;
        // Stop and cancel are checked between the costly stages of this method, and any hit makes
        // the leg fail with null.
        if(detector.monitorStopOrCancel()){
            return null;
        }
        // Builds the profile from the point cluster around the origin, with proxDist serving as
        // both the cluster spacing and the node spacing.
        slice = getSliceProfile2D(planeCoordinates,
                origin2D,
                ATTRIBUTE_CLUSTER_DISTANCE);

        //get the slice coordinates and try to create a symmetric (circular) profile on them
        if(ATTRIBUTE_FIT_CIRCLE) {
            slice = fitCircle(slice);
        }

        // Null reaches this point from getSliceProfile2D when no cluster is found. It also comes
        // from fitCircle on a profile of two or fewer points or on cancellation.
        if(slice == null){
            Message.print(PipelineDetector.MODULE, "Could not identify pipeline profile. ");
            return null;
        }

        if(detector.monitorStopOrCancel()){
            return null;
        }

        double diameter = Utils.getCircleDiameter(
                slice,
                ATTRIBUTE_FIT_CIRCLE);
        // The 2D slice is lifted back into 3D on the cutting plane. This path is the starting
        // profile that extendPipeline shifts along the pipe.
        SPath path3D = Utils.getPath3D(
                slice,
                plane);

        // The center is the centroid of the area the slice encloses, converted back to 3D with the
        // in-plane z set to 0.
        SpatialArea area = new SpatialArea(slice);
        Coord2dDouble centroid = area.getCentroid();

        Coord3dDouble p3d = PlaneUtils.convertFromPlaneCoordinate(
                plane,
                new Coord3dDouble(centroid.getX(), centroid.getY(), 0)
        );

        // Both offsets stay 0 when their print flag is off. They are stored on the segment, and
        // extendPipeline reuses them for every later profile instead of measuring again.
        double diffCenterToMaxY = 0;
        double diffCenterToMinY = 0;

        Coord3dDouble p3dTop = null;
        Coord3dDouble p3dBottom = null;

        //determine top diff
        if(detector.params._printTopLine) {
            // The top point is the centroid moved by the offset along the plane's Y axis. Example:
            // centroid (1.0, 2.0) with offset 0.15 gives (1.0, 2.15) before conversion to 3D.
            diffCenterToMaxY = Utils.getDifferenceCenterToTopBottom(
                    slice,
                    true);
            p3dTop = PlaneUtils.convertFromPlaneCoordinate(
                    plane,
                    new Coord3dDouble(centroid.getX(), centroid.getY() + diffCenterToMaxY, 0)
            );
        }
        if(detector.params._printBottomLine) {
            //determine bottom diff
            if(ATTRIBUTE_FIT_CIRCLE){
                // A fitted circle is symmetric, so the top offset is used for the bottom.
                diffCenterToMinY = Utils.getDifferenceCenterToTopBottom(
                        slice,
                        true);
            } else {
                // Without a fitted circle the bottom offset is measured on its own side of the raw
                // profile.
                diffCenterToMinY = Utils.getDifferenceCenterToTopBottom(
                        slice,
                        false);
            }
            // The bottom point lies below the centroid by the offset, mirroring the top
            // construction.
            p3dBottom = PlaneUtils.convertFromPlaneCoordinate(
                    plane,
                    new Coord3dDouble(centroid.getX(), centroid.getY() - diffCenterToMinY, 0)
            );
        }
        // Stored in the field before extension, so the segment and its growing profiles are
        // visible through getIntermediateResults during the extension loops.
        currentSegment = new PipelineSegment(
                path3D,
                p3dTop,
                p3d,
                p3dBottom,
                diameter,
                diffCenterToMaxY,
                diffCenterToMinY
        );

        if(detector.monitorStopOrCancel()){
            return null;
        }

        Message.print(PipelineDetector.MODULE, "Extend pipeline first direction...");
        // The first pass walks forward along the leg direction, appends profiles through
        // addProfile and never snaps.
        extendPipeline(
                currentSegment,
                line,
                true,
                path3D,
                p3d,
                false,
                null
        );
        Message.print(PipelineDetector.MODULE, "Extend pipeline second direction...");
        // Only a cancel aborts here. After a stop request, the second pass returns at once from
        // its own check, and the segment is still built from the profiles collected so far.
        if(detector.monitorCancel()){
            return null;
        }
        // The second pass walks the reversed line and adds profiles through addProfile0. When
        // snapping, it ends once coord1 is reached.
        extendPipeline(
                currentSegment,
                line.swapDirection(),
                false,
                path3D,
                p3d,
                snap,
                coord1
        );

        // createRepresentation also gets snap and coord1. isNull below rejects a segment whose
        // representation came out empty.
        currentSegment.createRepresentation(
                snap,
                coord1,
                detector
        );

        if(currentSegment.isNull()){
            return null;
        }

        //trim the segment ends
        trimSegmentEnds(currentSegment);

        //compute pipe segment inclination
        currentSegment.calculateSegmentInclination();

        return currentSegment;
    }

    /**
     * Fetches the point-cloud coordinates inside bounds, converted from POINTCLOUD_CRS to
     * DETECTOR_CRS and filtered by the include and exclude classification lists. Any exception
     * from the query passes to the caller.
     */
    protected List<Coord3dDouble> getCoordinates(SpatialBounds bounds) throws Exception{
        return
                PointCloudUtils.getCoordinatesBounds3D(
                        detector.pointCloud,
                        detector.POINTCLOUD_CRS,
                        detector.DETECTOR_CRS,
                        bounds,
                        0,
                        detector.params.classificationInclude,
                        detector.params.classificationExclude
                );
    }

    /**
     * Approximates the outline of the point cluster around centroid. Nodes are spaced along the
     * four sides of the cluster's 2D bounding box, and each node is replaced by the nearest
     * cluster point, giving one path around the cluster. Returns null when Utils.getCluster yields
     * no cluster.
     */
    protected SPath getSliceProfile2D(
            List<Coord3dDouble> coordinates, Coord3dDouble centroid,
            double nodeDistance
    ){
        List<Coord3dDouble> clusterCoordinates = Utils.getCluster(
                coordinates,
                centroid,
                nodeDistance,
                detector
        );
        if(clusterCoordinates == null){
            return null;
        }
        SpatialBounds bounds = PointsUtils.getBounds(clusterCoordinates);
        List<OPoint2D> profileNodes = new ArrayList<OPoint2D>();
        double minX = bounds.getMinX();
        double maxX = bounds.getMaxX();
        double minY = bounds.getMinY();
        double maxY = bounds.getMaxY();
        // The sides are walked bottom, right, top, left, so the nodes follow the box perimeter in
        // one turning direction.
        OLine2D line1 = new OLine2D(
                new OPoint2D(minX, minY, true),
                new OPoint2D(maxX, minY, true),
                true
        );
        double distance = LineUtils.convertToLineDistance(line1, nodeDistance);
        // nodeDistance becomes a step in the line's parameter, and the loop runs that parameter
        // from 0 up to at most 1. Whether a side's end node is reached depends on rounding of the
        // sum, and a corner can appear twice, as the end of one side and the start of the next.
        for(double i = 0; i <= 1; i+= distance){
            OPoint2D point = line1.getPoint(i);
            profileNodes.add(point);
        }
        OLine2D line2 = new OLine2D(
                new OPoint2D(maxX, minY, true),
                new OPoint2D(maxX, maxY, true),
                true
        );
        distance = LineUtils.convertToLineDistance(line2, nodeDistance);
        for(double i = 0; i <= 1; i+= distance){
            OPoint2D point = line2.getPoint(i);
            profileNodes.add(point);
        }
        OLine2D line3 = new OLine2D(
                new OPoint2D(maxX, maxY, true),
                new OPoint2D(minX, maxY, true),
                true
        );
        distance = LineUtils.convertToLineDistance(line3, nodeDistance);
        for(double i = 0; i <= 1; i+= distance){
            OPoint2D point = line3.getPoint(i);
            profileNodes.add(point);
        }
        OLine2D line4 = new OLine2D(
                new OPoint2D(minX, maxY, true),
                new OPoint2D(minX, minY, true),
                true
        );
        distance = LineUtils.convertToLineDistance(line4, nodeDistance);
        for(double i = 0; i <= 1; i+= distance){
            OPoint2D point = line4.getPoint(i);
            profileNodes.add(point);
        }
        // Each node is snapped to its nearest cluster point, so the profile passes through
        // measured points; several nodes may snap to the same point.
        Coord2dDouble[] coords = new Coord2dDouble[profileNodes.size()];
        for(int i = 0; i < profileNodes.size(); i++){
            coords[i] = findNearestCoordinate(profileNodes.get(i), clusterCoordinates);
        }

        return SPath.fromPart(SPart.fromCoordinates(coords, true));
    }

    /**
     * Replaces the profile with the circle that deviates least from all profile points, as scored
     * by Utils.getSumDiff. The candidate circles each pass through three profile points. Returns
     * null for a null profile, for two or fewer points, or on cancellation.
     */
    protected SPath fitCircle(SPath initialProfile){
        if(initialProfile == null){
            return null;
        }
        //try circles through profile points and keep the one with the smallest deviation
        double bestDiff = 0;
        SpatialArea bestArea = null;
        if(initialProfile.getCoordinateCount() <= 2){
            return null;
        } else {
            // Profile coordinates are lifted to 3D with z 0 so the DrawUtil circle helpers can
            // work in the plane.
            OPoint3D[] pointsOrg = new OPoint3D[initialProfile.getCoordinateCount()];
            for(int i = 0; i < pointsOrg.length; i++){
                Coordinate coordinate = initialProfile.getCoordinate(i);
                pointsOrg[i] = new OPoint3D(
                        coordinate.getX(),
                        coordinate.getY(),
                        0,
                        true
                );
            }
            // Each trial uses point i and the points 2 and 4 further on, wrapping around. For 10
            // points the trials are (0,2,4), (1,3,5) up to (4,6,8). With four or fewer points the
            // offsets shrink to 1 and 2, so three points give (0,1,2) and (1,2,0).
            int startIncrement1 = 2;
            int startIncrement2 = 4;
            if(pointsOrg.length <= 4){
                startIncrement1 = 1;
                startIncrement2 = 2;
            }
            // About half the points act as the first corner. With three or more points the loop
            // runs at least once, so bestArea is set unless cancellation returns first.
            for(int i = 0; i < 0.5 * pointsOrg.length; i++){
                if(detector.monitorStopOrCancel()){
                    return null;
                }
                int index1 = (i + startIncrement1) % pointsOrg.length;
                int index2 = (i + startIncrement2) % pointsOrg.length;
                OPoint3D p0 = pointsOrg[i];
                OPoint3D p1 = pointsOrg[index1];
                OPoint3D p2 = pointsOrg[index2];
                OPoint3D center = DrawUtil.getCircleCenterXYZ(p0, p1, p2);
                SpatialArea area =

                        DrawUtil.createCircleArea(center, p0, p1);
                double diff = Utils.getSumDiff(area, pointsOrg);
                // The null check lets the first circle win regardless of the starting bestDiff of
                // 0; on a tie the earlier circle is kept.
                if(bestArea == null || diff < bestDiff){
                    bestDiff = diff;
                    bestArea = area;
                }
            }
        }
        return bestArea.getPath();
    }

    /**
     * Walks a cross-section along the pipe from originCenterPlane, one step per iteration, and
     * adds a profile whenever the previous profile can be matched in the next slice.
     * extendBeyondSegment selects which direction line the segment supplies and whether addProfile
     * or addProfile0 records the result. The walk ends on stop or cancel, on a failed point query,
     * on a failed match, or, when snapping, once originPoint is passed.
     */
    protected void extendPipeline(
            PipelineSegment pipelineSegment,
            OLine3D initialLine, boolean extendBeyondSegment,
            SPath previousPath, Coord3dDouble originCenterPlane,
            boolean snap, Coord3dDouble originPoint
    ){
        double ATTRIBUTE_PIPE_WALK_DISTANCE = detector.params.step;
        double ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD = detector.params.planeThickness;
        double ATTRIBUTE_MAXIMUM_RANGE = detector.params.searchRadius;
        double ATTRIBUTE_PROFILE_MATCH_RANGE = detector.params.reposDistMax;
        boolean ATTRIBUTE_PRINT_LINE_1 = detector.params._printTopLine;
        boolean ATTRIBUTE_PRINT_LINE_2 = detector.params._printBottomLine;

        // Carry the last accepted center and 3D profile from one iteration to the next.
        Coord3dDouble previousCenterPlane = originCenterPlane;
        SPath path = previousPath;
        while(true){
            //test stop or cancel monitor
            if(detector.monitorStopOrCancel()){
                return;
            }

            //use the segment's direction line, or the initial line if the segment has none yet
            OLine3D line = pipelineSegment.getDirectionLine(extendBeyondSegment);
            if(line == null){
                if(extendBeyondSegment){
                    line = initialLine;
                } else {
                    line = initialLine.swapDirection();
                }
            }
            //get previous projection on the new line
            if(snap){
                // Parameter of originPoint on the current line. It is used only when snapping,
                // where originPoint is coord1 from detectPipelineSegment.
                double projectedPoint = line.getProjection(
                        OPoint3D.fromCoordinate(
                                originPoint,
                                true
                        )
                );
                //stop once the origin point lies before the end of the line
                if(projectedPoint < 1){
                    return;
                }
            }
            //project departing point next start point from previous line
            OPoint3D originPoint3D = line.getPoint(
                    line.getProjection(
                            OPoint3D.fromCoordinate(
                                    previousCenterPlane,
                                    true
                            )
                    ) +
                    LineUtils.convertToLineDistance(line, ATTRIBUTE_PIPE_WALK_DISTANCE)
            );
            // The next center is the previous center's projection onto the line plus one walk
            // step, converted to a line parameter. The new cutting plane is perpendicular to the
            // line at that center.
            OPlane3D planeImpl = PlaneUtils.normalizePlane(OPlane3D.create(originPoint3D, line.getDirection()));
            List<Coord3dDouble> coordinates = null;
            // A failing query is printed and leaves coordinates null, which ends the walk instead
            // of throwing.
            try {
                coordinates = getCoordinates(
                        SpatialBounds.fromCoordinate(
                                originPoint3D.getCoordinate(),
                                ATTRIBUTE_MAXIMUM_RANGE,
                                ATTRIBUTE_MAXIMUM_RANGE,
                                ATTRIBUTE_MAXIMUM_RANGE
                        )
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(coordinates == null){
                break;
            }
            //limit to the distance
            List<Coord3dDouble> reducedCoordinates = new ArrayList<Coord3dDouble>();
            // The same slab filter as in detectPipelineSegment: points within half planeThickness
            // on either side of the plane.
            for(Coord3dDouble coord : coordinates){
                if(planeImpl.getDistance(OPoint3D.fromCoordinate(coord, true)) <=
                        0.5 * ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD){
                    reducedCoordinates.add(coord);
                }
            }
            //get planar coordinates to work with
            List<Coord3dDouble> planeCoordinates =
                    PlaneUtils.convertToPlaneCoordinates(planeImpl, reducedCoordinates);

            //try to fit the previous path to the plane coordinates by shifting it
            SPath previousPath2D = Utils.getPath2D(path, planeImpl);
            // The previous 3D profile, expressed in the new plane's 2D frame, is shifted within
            // the plane until it best covers the new slice's points.
            SPath matchingPath = alignPath(previousPath2D, planeCoordinates, ATTRIBUTE_PROFILE_MATCH_RANGE);
            //match
            if(matchingPath == null){
                break;
            }
            // The shifted profile becomes the profile compared on the next step.
            path = Utils.getPath3D(
                    matchingPath,
                    planeImpl);
            SpatialArea area = new SpatialArea(matchingPath);
            Coord2dDouble centroid = area.getCentroid();
            Coord3dDouble centroid3D = PlaneUtils.convertFromPlaneCoordinate(
                    planeImpl,
                    new Coord3dDouble(centroid.getX(), centroid.getY(), 0)
            );
            // The new centroid seeds the projection on the next step.
            previousCenterPlane = centroid3D;
            Coord3dDouble p3dTop = null;
            Coord3dDouble p3dBottom = null;
            // Top and bottom points reuse the offsets stored on the segment when it was created
            // rather than measuring each slice.
            if(ATTRIBUTE_PRINT_LINE_1){
                Coord2dDouble coordinateTop = new Coord2dDouble(
                        centroid.getX(),
                        centroid.getY() +
                        pipelineSegment.getDifferenceCenterToTopCoordinate());
                p3dTop = PlaneUtils.convertFromPlaneCoordinate(
                        planeImpl,
                        new Coord3dDouble(coordinateTop.getX(), coordinateTop.getY(), 0)
                );
            }
            if(ATTRIBUTE_PRINT_LINE_2){
                Coord2dDouble coordinateBottom = new Coord2dDouble(
                        centroid.getX(),
                        centroid.getY() -
                                pipelineSegment.getDifferenceCenterToBottomCoordinate());
                p3dBottom = PlaneUtils.convertFromPlaneCoordinate(
                        planeImpl,
                        new Coord3dDouble(coordinateBottom.getX(), coordinateBottom.getY(), 0)
                );
            }
            // The forward pass records through addProfile and the backward pass through
            // addProfile0.
            if(extendBeyondSegment){
                pipelineSegment.addProfile(
                        path,
                        p3dTop,
                        centroid3D,
                        p3dBottom
                );
            } else {
                pipelineSegment.addProfile0(
                        path,
                        p3dTop,
                        centroid3D,
                        p3dBottom
                );
            }

        }
    }

    /**
     * Searches a grid of in-plane shifts of source for the one whose points lie near the most
     * slice coordinates, as counted by Utils.countPathPtsWithCoords within proxDist. It returns
     * the best shifted or unshifted path when the count reaches the minimum, and otherwise prints
     * the best percentage and returns null. It also returns null on stop or cancel.
     */
    private SPath alignPath(SPath source, List<Coord3dDouble> coordinates, double distance){
        double ATTRIBUTE_CLUSTER_DISTANCE = detector.params.proxDist;
        // The grid step is half the cluster distance. Example: proxDist 0.02 and reposDistMax
        // 0.035 give shifts of ±0.01, ±0.02 and ±0.03 on each axis, which is 36 shifted trials.
        double testIncrement = 0.5*ATTRIBUTE_CLUSTER_DISTANCE;
        double PERCENT = detector.params.matchProfileMin;;
        // The cast truncates: matchProfileMin 0.6 with 21 profile points requires 12 matches,
        // since 12.6 rounds down.
        int minimumMatchingPoints = (int) (PERCENT * source.getCoordinateCount());
        // The unshifted source is the baseline. A shift replaces the best path only with strictly
        // more matches and at least the minimum, so ties keep the earlier candidate.
        SPath bestPath = source;
        int highestCountMatching =
                Utils.countPathPtsWithCoords(source, coordinates, ATTRIBUTE_CLUSTER_DISTANCE);
        // There are four quadrant sweeps: positive x with positive then negative y, then negative
        // x the same way. Cancellation is checked once per x value.
        for(double x = testIncrement; x < distance; x+=testIncrement){
            if(detector.monitorStopOrCancel()){
                return null;
            }
            for(double y = testIncrement; y < distance; y+=testIncrement){
                SPath path = Utils.moveSPath(source, x, y);
                int matching =
                        Utils.countPathPtsWithCoords(path, coordinates, ATTRIBUTE_CLUSTER_DISTANCE);
                if(matching >= minimumMatchingPoints){
                    if(matching > highestCountMatching){
                        highestCountMatching = matching;
                        bestPath = path;
                    }
                }
            }
            for(double y = - testIncrement; y > - distance; y-=testIncrement){
                SPath path = Utils.moveSPath(source, x, y);
                int matching =
                        Utils.countPathPtsWithCoords(path, coordinates, ATTRIBUTE_CLUSTER_DISTANCE);
                if(matching >= minimumMatchingPoints){
                    if(matching > highestCountMatching){
                        highestCountMatching = matching;
                        bestPath = path;
                    }
                }
            }
        }
        for(double x = - testIncrement; x > - distance; x-=testIncrement){
            if(detector.monitorStopOrCancel()){
                return null;
            }
            for(double y = testIncrement; y < distance; y+=testIncrement){
                SPath path = Utils.moveSPath(source, x, y);
                int matching = Utils.countPathPtsWithCoords(path, coordinates, ATTRIBUTE_CLUSTER_DISTANCE);
                if(matching >= minimumMatchingPoints){
                    if(matching > highestCountMatching){
                        highestCountMatching = matching;
                        bestPath = path;
                    }
                }
            }
            for(double y = - testIncrement; y > - distance; y-=testIncrement){
                SPath path = Utils.moveSPath(source, x, y);
                int matching = Utils.countPathPtsWithCoords(path, coordinates, ATTRIBUTE_CLUSTER_DISTANCE);
                if(matching >= minimumMatchingPoints){
                    if(matching > highestCountMatching){
                        highestCountMatching = matching;
                        bestPath = path;
                    }
                }
            }
        }
        // The baseline is itself returned only when it reaches the minimum. Otherwise the message
        // reports the best ratio, for example 9 of 20 points as 0.45, against matchProfileMin.
        if(highestCountMatching >= minimumMatchingPoints){
            return bestPath;
        }
        //send message to console
        Message.print(PipelineDetector.MODULE, "Cannot identify profile, best match percentage: "+
                Percents.convertToPercent(1d * highestCountMatching/ (1d * source.getCoordinateCount()))+
                ". Minimum match percentage: "+ Percents.convertToPercent(PERCENT));
        return null;
    }

    /**
     * Scans linearly for the candidate with the smallest 2D distance to point. The null check lets
     * the first candidate win before difference holds a real value, and on a tie the earlier
     * candidate is kept.
     */
    private static Coord2dDouble findNearestCoordinate(OPoint2D point, List<Coord3dDouble> coordinates){
        double difference = 0;
        Coord3dDouble nearestPoint = null;
        for(Coord3dDouble candidate : coordinates){
            double distance = point.getDistance(OPoint2D.fromCoordinate(candidate, true));
            if(nearestPoint == null ||
                    distance < difference
                    ){
                difference = distance;
                nearestPoint = candidate;
            }
        }
        return Coord2dDouble.fromCoordinate(nearestPoint);
    }

    /**
     * Copies the partial results of the pipeline and of currentSegment into the given lists. Each
     * part is skipped while it is null, so the method can run before or during detection.
     */
    protected void getIntermediateResults(
            ArrayList<DetectedFeature> detectedObjects,
            ArrayList<SpatialInformationObject> infoObjects,
            ArrayList<SpatialPoint> points,
            ArrayList<SpatialLine> lines,
            ArrayList<SpatialArea> areas
    ){
        if(pipeline != null){
            pipeline.getIntermediateResults(detectedObjects, infoObjects, points, lines, areas);
        }
        if(currentSegment != null){
            currentSegment.getIntermediateResults(detectedObjects, infoObjects, points, lines, areas);
        }
    }

    /**
     * Trims both ends of a segment to the closest point cluster near each end.
     * @param segment the segment to trim
     */
    private void trimSegmentEnds(PipelineSegment segment){
        double ATTRIBUTE_ARC_RADIUS = detector.params.arcDistance;
        double ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD = detector.params.planeThickness;
        double ATTRIBUTE_CLUSTER_DISTANCE = detector.params.proxDist;
        
        //get closest points
        if(segment == null){
            return;
        }
        Message.print(PipelineDetector.MODULE, "Trimming pipeline segment ends...");
        detector.startNewIndeterminateTaskMonitor("Trimming ends");
        // The line is read once, so both ends are measured against the untrimmed line even after
        // the start has been updated.
        OLine3D line = segment.getLine();
        if(line == null){
            return;
        }
        // Set from getDiameter(). Points farther than this value from the line are ignored, and
        // half of it pads the trimmed ends.
        double segmentRadius = segment.getDiameter();
        // A value that stays null means no cluster was found at that end, and that end is left
        // unchanged.
        Double parameterStart = null;
        Double parameterEnd = null;
        List<Coord3dDouble> candidateCoordinates = null;
        //start point
        SpatialBounds boundsStart =
                SpatialBounds.fromCoordinate(
                        line.getPoint0().getCoordinate(),
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD,
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD,
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD
                );
        // The box around the start point spans planeThickness on each axis. A failed query leaves
        // candidateCoordinates null and the start untrimmed.
        try {
            candidateCoordinates = getCoordinates(boundsStart);
        } catch (Exception e) {
            // ignored
        }
        if(candidateCoordinates != null && !candidateCoordinates.isEmpty()){
            List<Coord3dDouble> mainCandidateCoordinates = new ArrayList<Coord3dDouble>();
            // Keeps only points within the diameter value of the line, dropping points off to the
            // side.
            for (Coord3dDouble coord : candidateCoordinates) {
                double distance =
                        line.getDistance(
                                OPoint3D.fromCoordinate(
                                        coord,
                                        true
                                )
                        );
                if (distance <= segmentRadius) {
                    mainCandidateCoordinates.add(coord);
                }
            }
            // The remaining points are grouped into clusters at proxDist spacing.
            List<List<Coord3dDouble>> clusterCoordinates =
                    Clustering.getClusters3D(
                            mainCandidateCoordinates,
                            ATTRIBUTE_CLUSTER_DISTANCE,
                            1,
                            null
                    );
            //get closest cluster
            List<Coord3dDouble> closestCluster = null;
            double clusterDistance = 0;
            // A cluster's distance is that of its point nearest the line, and the cluster with the
            // smallest distance wins, ties keeping the first. A stop or cancel breaks out early,
            // and the best cluster so far is used.
            for (List<Coord3dDouble> cluster : clusterCoordinates) {
                if(detector.monitorStopOrCancel()){
                    break;
                }
                double clusterDistanceTemp = Double.MAX_VALUE;
                for (Coord3dDouble candidate : cluster) {
                    if(detector.monitorStopOrCancel()){
                        break;
                    }
                    double distance =
                            line.getDistance(
                                    OPoint3D.fromCoordinate(
                                            candidate,
                                            true
                                    )
                            );
                    if(distance < clusterDistanceTemp){
                        clusterDistanceTemp = distance;
                    }
                }
                if(closestCluster == null ||
                        clusterDistanceTemp < clusterDistance
                        ){
                    clusterDistance = clusterDistanceTemp;
                    closestCluster = cluster;
                }
            }
            if(closestCluster != null){
                //closest cluster determined, now find lowest parameter for cluster
                Double parameterMinimum = null;
                // The smallest projection parameter in the winning cluster marks where pipe points
                // begin at this end.
                for(Coord3dDouble coord : closestCluster){
                    if(detector.monitorStopOrCancel()){
                        break;
                    }
                    double parameter = line.getProjection(
                            OPoint3D.fromCoordinate(coord, true)
                    );
                    if(parameterMinimum == null ||
                            parameter < parameterMinimum){
                        parameterMinimum = parameter;
                    }
                }
                parameterStart = parameterMinimum;
            }
        }

        //end point
        SpatialBounds boundsEnd =
                SpatialBounds.fromCoordinate(
                        line.getPoint1().getCoordinate(),
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD,
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD,
                        ATTRIBUTE_FLOOR_SURFACE_DISTANCE_THRESHOLD
                );
        try {
            candidateCoordinates = getCoordinates(boundsEnd);
        } catch (Exception e) {
            // Reset because the variable still holds the start-end points; without this, a failed
            // query would trim the end using them.
            candidateCoordinates = null;
        }
        if(candidateCoordinates != null && !candidateCoordinates.isEmpty()){
            List<Coord3dDouble> mainCandidateCoordinates = new ArrayList<Coord3dDouble>();
            for (Coord3dDouble coord : candidateCoordinates) {
                double distance =
                        line.getDistance(
                                OPoint3D.fromCoordinate(
                                        coord,
                                        true
                                )
                        );
                if (distance <= segmentRadius) {
                    mainCandidateCoordinates.add(coord);
                }
            }
            List<List<Coord3dDouble>> clusterCoordinates =
                    Clustering.getClusters3D(
                            mainCandidateCoordinates,
                            ATTRIBUTE_CLUSTER_DISTANCE,
                            1,
                            null
                    );
            //get closest cluster
            List<Coord3dDouble> closestCluster = null;
            double clusterDistance = 0;
            for (List<Coord3dDouble> cluster : clusterCoordinates) {
                if(detector.monitorStopOrCancel()){
                    break;
                }
                double clusterDistanceTemp = Double.MAX_VALUE;
                for (Coord3dDouble candidate : cluster) {
                    if(detector.monitorStopOrCancel()){
                        break;
                    }
                    double distance =
                            line.getDistance(
                                    OPoint3D.fromCoordinate(
                                            candidate,
                                            true
                                    )
                            );
                    if(distance < clusterDistanceTemp){
                        clusterDistanceTemp = distance;
                    }
                }
                if(closestCluster == null ||
                        clusterDistanceTemp < clusterDistance
                        ){
                    clusterDistance = clusterDistanceTemp;
                    closestCluster = cluster;
                }
            }
            if(closestCluster != null){
                //closest cluster determined, now find highest parameter for cluster
                Double parameterMaximum = null;
                // The largest projection parameter in the winning cluster marks where pipe points
                // stop at this end.
                for(Coord3dDouble coord : closestCluster){
                    double parameter = line.getProjection(
                            OPoint3D.fromCoordinate(coord, true)
                    );
                    if(parameterMaximum == null ||
                            parameter > parameterMaximum){
                        parameterMaximum = parameter;
                    }
                }
                parameterEnd = parameterMaximum;
            }
        }

        //snap pipeline to parameters
        if(parameterStart != null){
            // The start moves inward by arcDistance plus half the diameter value. Example:
            // arcDistance 0.1 and diameter 0.2 place it 0.2 units past the first pipe point.
            Coord3dDouble coordinate =
                    line.getPoint(
                            parameterStart +
                                    LineUtils.convertToLineDistance(line, ATTRIBUTE_ARC_RADIUS +
                                            segmentRadius * 0.5
                                    )
                    ).getCoordinate();
            segment.updateStartCoordinate(coordinate);
        }
        if(parameterEnd != null){
            // The end moves back from the last pipe point by the same distance.
            Coord3dDouble coordinate = line.getPoint(
                    parameterEnd -
                            LineUtils.convertToLineDistance(line, ATTRIBUTE_ARC_RADIUS +
                                    segmentRadius * 0.5
                            )
            ).getCoordinate();
            segment.updateEndCoordinate(coordinate);
        }
    }

    /**
     * Joins two consecutive segments. Both are first cut to a common point, then an arc of radius
     * arcDistance is fitted between their lines and added to the pipeline, and each segment is cut
     * back to the arc end nearest it. Needs pipeline to be non-null.
     */
    private void drawArcBetweenProfiles(
            PipelineSegment segment1,
            PipelineSegment segment2
    ){
        OLine3D line1 = segment1.getLine();
        OLine3D line2 = segment2.getLine();
        // The junction is the midpoint between segment2's start projected onto line1 and
        // segment1's end projected onto line2. Example: projections (2,0,0) and (2,0.2,0) give
        // (2,0.1,0).
        OPoint3D o1a = line1.getProjectionPoint(line2.getPoint0());
        OPoint3D o2a = line2.getProjectionPoint(line1.getPoint1());
        double x = 0.5 * (o1a.getX() + o2a.getX());
        double y = 0.5 * (o1a.getY() + o2a.getY());
        double z = 0.5 * (o1a.getZ() + o2a.getZ());
        Coord3dDouble coordinate = new Coord3dDouble(x, y, z);
        // Both segments are moved to this point before the arc is built, so the arc uses the
        // updated lines, which are read again below.
        segment1.updateEndCoordinate(coordinate);
        segment2.updateStartCoordinate(coordinate);

        //create the arc
        {
            double radius = detector.params.arcDistance;
            SpatialLine line = ArcCreation.createArcConnectingLines(
                    segment1.getLine(), segment2.getLine(),
                    radius);

            //cut the segments
            if(line == null){
                // Without an arc, the segments are left meeting at the junction and no arc segment
                // is added.
                return;
            } else {
                Coordinate[] coordinates = line.listCoordinates();
                OPoint3D p0 = OPoint3D.fromCoordinate(coordinates[0], true);
                OPoint3D p1 = OPoint3D.fromCoordinate(coordinates[coordinates.length - 1], true);
                OLine3D l1 = segment1.getLine();
                OLine3D l2 = segment2.getLine();
                // The arc can be listed in either direction, so the end closer to line1 becomes
                // segment1's end and the other becomes segment2's start.
                if(l1.getDistance(p0) < l2.getDistance(p0)){
                    segment1.updateEndCoordinate(p0.getCoordinate());
                    segment2.updateStartCoordinate(p1.getCoordinate());
                } else {
                    segment1.updateEndCoordinate(p1.getCoordinate());
                    segment2.updateStartCoordinate(p0.getCoordinate());
                }
            }

            // The arc is added here, ahead of segment2, which detectPipeline adds only after its
            // inclination check.
            PipelineSegment arcSegment = PipelineSegment.createArcSegment(line);
            pipeline.addSegment(arcSegment);
        }
    }

}

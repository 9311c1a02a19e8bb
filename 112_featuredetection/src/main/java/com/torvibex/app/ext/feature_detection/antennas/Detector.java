package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Antenna detection around given positions.
 */
public class Detector {
    private AntennaDetector antennaDetector;

    public Detector(AntennaDetector antennaDetector){
        this.antennaDetector = antennaDetector;
    }

    /**
     * Detect antennas at positions
     * @param positions position where to position the antenna
     * @param eventResult map where detection results are put, may be null
     */
    protected void detectAntennas(Coord3dDouble[] positions, Map<String, Object> eventResult){
        // A single position gets a title without a number; several positions are numbered from 1.
        // An empty array detects nothing.
        if(positions.length == 1){
            detectAtPosition(positions[0], "Getting antenna", eventResult);
        }else{
            for(int i = 0; i < positions.length; ++i){
                Coord3dDouble pos = positions[i];
                detectAtPosition(pos, "Getting antenna " + (i+1), eventResult);
            }
        }
    }

    /**
     * Detect antenna at position
     * @param position position where to position the antenna
     * @param taskMonitorTitle title in task monitor
     */
    private void detectAtPosition(Coord3dDouble position, String taskMonitorTitle, Map<String, Object> eventResult){
        Message.print(AntennaDetector.MODULE, "Starting detection of antenna...");

        double radiusXY = antennaDetector.params._search_xy_radius;
        double radiusZ = antennaDetector.params._search_z_radius;
        String pointCloudSelection = antennaDetector.params._pointCloudSelection;

        //get points in vicinity
        SpatialBounds bounds = SpatialBounds.fromCoordinate(position, radiusXY, radiusXY,
                radiusZ);
        List<Coord3dDouble> coordinates = null;
        if((coordinates = getPointsInBounds(bounds)) == null || coordinates.isEmpty()){
            Message.print(AntennaDetector.MODULE, "No points found on vicinity of given position.");
            // The flag is set only when a point cloud selection is configured and a result map was
            // supplied.
            if(pointCloudSelection != null && eventResult != null){
                eventResult.put("limit_point_cloud_selection", Boolean.TRUE);
            }
            return;
        }

        //create antenna
        Antenna antenna = null;
        if((antenna = buildAntenna(coordinates, position, taskMonitorTitle)) == null){
            return;
        }

        // Cancellation is checked between steps so a stopped task adds no antenna.
        if(antennaDetector.monitorStopOrCancel()){
            return;
        }

        //set antenna legend crs
        antenna.setFeatureLegend(antennaDetector.DETECTOR_CRS);

        if(antennaDetector.monitorStopOrCancel()){
            return;
        }

        // A failed export is printed and detection continues, so the antenna is still added.
        try {
            exportAntennaSelection(antenna);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Message.print(AntennaDetector.MODULE, "Antenna detected.");

        antennaDetector.addAntenna(antenna);
    }

    /**
     * Build an antenna from list of points. This process is performed in 3 steps: <ul><li> first
     * tries to find the slice of points that are less separated from the antenna - so we more
     * probably can remove ground; then tries to find the antenna profile on this slice of points.
     * The antenna profile is the one with the smallest perimeter. <li> second, tries to find
     * aertial and ground axis of antenna, as well as aertial direction. Once found the antenna
     * profile, we can filter only points that are inside this polygon, thus, avoiding other
     * objects that may alter search. To obtain the aertial direction, we need to know the way to
     * follow through the axis: to find this direction, it is used the balance of points of whole
     * antenna at both sides of antenna profile. <li> third, tries to get the antenna up in Z,
     * using correlation of antenna profiles with slices of points up/down depending on
     * identification required.</ul>
     *
     * @param points     list of points
     * @param position   coordinate representing the position of antenna
     * @param taskMonitorTitle title in task monitor
     * @return built object of {@link Antenna} or null if no points found or antenna could not be
     * detected
     */
    private Antenna buildAntenna(List<Coord3dDouble> points, Coord3dDouble position, String taskMonitorTitle) {
        double sliceSize = this.antennaDetector.params._z_slice_size;
        double proximityDistance = this.antennaDetector.params._prox_distance;
        double creationStepLine2D = this.antennaDetector.params._path_creation_step;
        double pathMatchMin = this.antennaDetector.params._path_match_min;

        //get bounds of points
        SpatialBounds bounds = null;
        // Invalid bounds make this return null before any slicing.
        if((bounds = PointsUtils.getBounds(points)).isInvalid()){
            return null;
        }

        //iterate over slices of points near the position and keep the profile with the smallest perimeter. In such a
        //way we can remove ground points.

        //slices go from two slice sizes below the antenna position up to a fifth of a slice size above it
        double antennaPath = 0;
        double antennaMatch = Double.MAX_VALUE;
        SPath pathSelected = null;
        double zThickness = sliceSize;
        // With a slice size of 0.5 and the position at z 10, slices are centred at 9.0, 9.5 and
        // 10.0. The next step, 10.5, exceeds the limit of 10.1. The 0.2 margin keeps the slice at
        // the position itself from being lost to floating-point drift in the repeated additions.
        for(double z = position.getZ() - (zThickness * 2); z <= position.getZ() + (zThickness * 0.2); z += zThickness){
            if(antennaDetector.monitorStopOrCancel()){
                return null;
            }

            List<Coord3dDouble> slice = filterPointsBySlice(points, z, zThickness);
            List<Coord3dDouble> sliceNear = null;
            if((sliceNear = findPointsNear(slice, position, proximityDistance)) == null){
                continue;
            }

            //find paths
            List<OPoint2D> paths = new ArrayList<OPoint2D>();
            SpatialBounds boundsSlice = PointsUtils.getBounds(sliceNear);
            double minX = boundsSlice.getMinX();
            double maxX = boundsSlice.getMaxX();
            double minY = boundsSlice.getMinY();
            double maxY = boundsSlice.getMaxY();
            OLine2D lineBottom = new OLine2D(new OPoint2D(minX, minY, true), new OPoint2D(maxX, minY, true), true);
            double distance = LineUtils.convertToLineDistance(lineBottom, creationStepLine2D);
            // The step is a fraction of the side's length, and d runs from 0 to 1 inclusive. So
            // each corner is sampled twice, once as the end of one side and once as the start of
            // the next.
            for(double d = 0; d <= 1; d += distance){
                paths.add(lineBottom.getPoint(d));
            }
            OLine2D lineRight = new OLine2D(new OPoint2D(maxX, minY, true), new OPoint2D(maxX, maxY, true), true);
            distance = LineUtils.convertToLineDistance(lineRight, creationStepLine2D);
            for(double d = 0; d <= 1; d += distance){
                paths.add(lineRight.getPoint(d));
            }
            OLine2D lineTop = new OLine2D(new OPoint2D(maxX, maxY, true), new OPoint2D(minX, maxY, true), true);
            distance = LineUtils.convertToLineDistance(lineTop, creationStepLine2D);
            for(double d = 0; d <= 1; d += distance){
                paths.add(lineTop.getPoint(d));
            }
            OLine2D lineLeft = new OLine2D(new OPoint2D(minX, maxY, true), new OPoint2D(minX, minY, true), true);
            distance = LineUtils.convertToLineDistance(lineLeft, creationStepLine2D);
            for(double d = 0; d <= 1; d += distance){
                paths.add(lineLeft.getPoint(d));
            }

            Coord2dDouble[] pathsSlice = new Coord2dDouble[paths.size()];
            for(int i = 0; i < paths.size(); ++i){
                OPoint2D pathPoint = paths.get(i);
                Coord2dDouble coordinate = null;
                // Each sample on the bounding box is snapped to the nearest slice point. The
                // result is a rough outline of the cluster, with repeated points wherever several
                // samples share a nearest point.
                if((coordinate = findNearestPoint(pathPoint, sliceNear)) != null){
                    pathsSlice[i] = coordinate;
                }
            }

            SPath pathSlice = SPath.fromPart(SPart.fromCoordinates(pathsSlice, true));
            SPath pathWithZ = Utils.addZ(pathSlice, boundsSlice.getCenterZ());
            double pathSliceMath = Utils.getPerimeter(pathWithZ);
            // The profile with the smallest perimeter wins. Here antennaMatch holds a perimeter,
            // not a match percentage, until the profile loops below reuse it.
            if(pathSliceMath < antennaMatch){
                pathSelected = pathWithZ;
                antennaMatch = pathSliceMath;
                antennaPath = z;
            }
        }

        // This stays null when no slice near the position produced a cluster.
        if(pathSelected == null){
            return null;
        }

        //create front (antenna path)
        SPath frontPath = pathSelected;

        //find antenna axis and direction
        OLine2D axisLine = computeAntennaAxis(frontPath);
        if(axisLine == null){
            return null;
        }

        //find antenna profiles
        this.antennaDetector.startNewTaskMonitor(taskMonitorTitle);
        int i = 0;
        // This is the expected number of slices over the whole height, used only for progress. For
        // example, a height of 10 with a slice size of 0.5 gives 20 slices and steps of 0.05.
        double iTotal = bounds.getSizeZ() / sliceSize;
        double iIncrement = 1d / iTotal;
        int sidePoints = 0; //computed side points for antenna. Used to detect facing right/left
        Vector antennaOffset = null;
        List<SPath> paths = new ArrayList<SPath>();
        List<Vector> offsets = new ArrayList<Vector>();
        List<Double> matches  = new ArrayList<Double>();
        List<List<Coord3dDouble>> slices = new ArrayList<>();
        for(double z = position.getZ(); z < bounds.getMaxZ(); z += sliceSize){
            if(antennaDetector.monitorStopOrCancel()){
                return null;
            }
            antennaDetector.updateMonitorTo(iIncrement * i);
            i++;

            List<Coord3dDouble> slice = filterPointsBySlice(points, z, zThickness);
            List<Coord3dDouble> sliceNear = null;
            if((sliceNear = findPointsNear(slice, position, proximityDistance)) == null){
                continue;
            }

            Vector antennaOffsetSlice = findBestOffset(frontPath, sliceNear);
            SPath antennaPathOffset = Utils.movePath(frontPath, antennaOffsetSlice);
            SPath antennaPathOffsetZ = Utils.addZ(antennaPathOffset, z);
            antennaMatch = Utils.getPathMatch(antennaPathOffsetZ, sliceNear, proximityDistance);
            // Slices with no nearby cluster are skipped and do not end the scan. Only a slice that
            // matches poorly after at least one accepted slice marks the top.
            if(antennaOffset != null && antennaMatch < pathMatchMin){
                //we expect that from the top of antenna up, there will be no antenna, thus finding a profile with
                //less than a min match we can expect that this is true

                // if antennaOffset is null, we assume that antenna has not even started, so the first slice is
                //always accepted.

                Message.print(AntennaDetector.MODULE, "Found top of the antenna, match percentage of antenna " +
                        "profile to slice is less than minimum match percentage. Match percentage: " + antennaMatch + "; " +
                        "minimum match percentage: " + pathMatchMin + ".");
                break;
            }

            //compute number of points at both sides
            sidePoints += countSideOfPath(slice, antennaPathOffsetZ, axisLine);

            //add to lists
            paths.add(antennaPathOffsetZ);
            // The z component is the height relative to the slice of the chosen profile. The axis
            // points below then get antennaPath plus this value, which is the slice's own z.
            offsets.add(new Vector(antennaOffsetSlice.getX(), antennaOffsetSlice.getY(), z - antennaPath));
            matches.add(antennaMatch);
            slices.add(sliceNear);
            antennaOffset = antennaOffsetSlice;

        }
        antennaOffset = null;
        // This loop starts one slice below the position so the slice at the position, already
        // handled by the upward loop, is not scanned again. Resetting antennaOffset makes the
        // first accepted slice below always pass the match test.
        for(double z = position.getZ() - zThickness; z > bounds.getMinZ(); z -= sliceSize){
            if(antennaDetector.monitorStopOrCancel()){
                return null;
            }
            antennaDetector.updateMonitorTo(iIncrement * i);
            i++;

            List<Coord3dDouble> slice = filterPointsBySlice(points, z, zThickness);
            List<Coord3dDouble> sliceNear = null;
            if((sliceNear = findPointsNear(slice, position, proximityDistance)) == null){
                continue;
            }

            Vector antennaOffsetSlice = findBestOffset(frontPath, sliceNear);
            SPath antennaPathOffset = Utils.movePath(frontPath, antennaOffsetSlice);
            SPath antennaPathOffsetZ = Utils.addZ(antennaPathOffset, z);
            antennaMatch = Utils.getPathMatch(antennaPathOffsetZ, sliceNear, proximityDistance);
            if(antennaOffset != null && antennaMatch < pathMatchMin){
                //we expect that from the bottom of antenna down, there will be no antenna, thus finding a profile with
                //less than a min match we can expect that this is true

                // if antennaOffset is null, we assume that antenna has not even started, so the first slice is
                //always accepted.

                Message.print(AntennaDetector.MODULE, "Found bottom of the antenna, match percentage of " +
                        "antenna profile to slice is less than minimum match percentage. Match percentage: " +
                        antennaMatch + "; minimum match percentage: " + pathMatchMin + ".");

                break;
            }

            //compute number of points at both sides
            sidePoints += countSideOfPath(slice, antennaPathOffsetZ, axisLine);

            //add to lists
            paths.add(0, antennaPathOffsetZ);
            offsets.add(0, new Vector(antennaOffsetSlice.getX(), antennaOffsetSlice.getY(), z - antennaPath));
            matches.add(0, antennaMatch);
            slices.add(0, sliceNear);
            antennaOffset = antennaOffsetSlice;
        }

        //obtain axis of antenna
        Message.print(AntennaDetector.MODULE, "Getting antenna inclination...");
        ArrayList<OPoint3D> pointsAxis = new ArrayList<OPoint3D>();
        // The axis is built from the centroid of the chosen profile moved by each slice's best
        // offset.
        SpatialArea area = new SpatialArea(frontPath);
        Coordinate centroid = area.getCentroid();
        for(Vector offset : offsets){
            OPoint3D point = new OPoint3D(centroid.getX() + offset.getX(), centroid.getY() + offset.getY(), antennaPath + offset.getZ(), true);
            pointsAxis.add(point);
        }

        OLine3D line = null;
        try {
            line = LineFinder.getLine(pointsAxis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(line == null){
            return null;
        }

        //trim axis
        line = Utils.trimLine(line, slices.get(0), slices.get(slices.size() - 1));

        if(antennaDetector.monitorStopOrCancel()){
            return null;
        }

        //get bounds of the antenna
        SpatialBounds antennaBounds = new SpatialBounds();
        // The antenna bounds cover only the nearby clusters of the accepted slices, not every
        // point loaded around the position.
        for(List<Coord3dDouble> slice : slices){
            for(Coord3dDouble cd : slice){
                antennaBounds.addCoordinate(cd);
            }
        }

        // sidePoints is a sum of -1, 0 and 1 votes, one per accepted slice. A total of zero leaves
        // the direction null.
        OLine2D direction = null;
        if(sidePoints > 0){
            //affirmative direction
            direction = axisLine;
        }else if(sidePoints < 0){
            //inverse direction
            direction = axisLine.swapDirection();
        }

        // The monitor is finished only on success; every early return leaves it open.
        antennaDetector.finishTaskMonitor();

        return new Antenna(line, paths, direction, antennaBounds, proximityDistance);
    }

    /**
     * Filter points with z range
     *
     * @param points     input list of points
     * @param z          value of z
     * @param zThickness slice of points size
     * @return list of points
     */
    private static List<Coord3dDouble> filterPointsBySlice(List<Coord3dDouble> points, double z,
                                                           double zThickness) {
        List<Coord3dDouble> list = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble coordinate : points) {
            // The band is inclusive on both ends. With z 10 and a thickness of 0.5 it keeps 9.75
            // to 10.25, so a point exactly on a boundary falls in two adjacent slices.
            if (Math.abs(coordinate.getZ() - z) <= zThickness * 0.5) {
                list.add(coordinate);
            }
        }
        return list;
    }

    /**
     * Find conglomerate of points near to given position, in concrete radius
     *
     * @param points input list of points to filter
     * @param position position to search around
     * @param radius radius to clusterize points
     * @return list of points that is is least distance to position or null if no points
     */
    private List<Coord3dDouble> findPointsNear(List<Coord3dDouble> points, Coord3dDouble position,
                                               double radius) {
        if (points == null || points.isEmpty()) {
            return null;
        }

        //cluster by radius
        List<List<Coord3dDouble>> clusters = null;
        if((clusters = Clustering.getClusters2D(points, radius, 1, antennaDetector.getProgressMonitor())) == null
                || clusters.isEmpty()){
            return null;
        }

        //find cluster that is under given radius
        for(List<Coord3dDouble> cluster : clusters){
            SpatialBounds boundsCluster = PointsUtils.getBounds(cluster);
            // The first cluster is taken if its 2D bounds contain the position and at least one of
            // its points lies within the radius. Otherwise the cluster with the closest single
            // point is used.
            if(boundsCluster.contains2D(position)){
                for(Coord3dDouble cd : cluster){
                    double distance2D = CoordinateUtils.distance2D(cd, position);
                    if(distance2D < radius){
                        return cluster;
                    }
                }
            }
        }

        //if not cluster has been found, then search for the nearest one
        return findNearestCluster(clusters, position);
    }

    /**
     * Find nearest cluster to given position.
     * @param clusters clusters of points
     * @param position position to measure distance from
     * @return nearest cluster or null if no clusters
     */
    private List<Coord3dDouble> findNearestCluster(List<List<Coord3dDouble>> clusters, Coord3dDouble position){
        List<Coord3dDouble> selectedCluster = null;
        double selectedDistance = 0;
        for(List<Coord3dDouble> cluster : clusters){
            // On cancel this returns null, which callers treat the same as finding no cluster.
            if(antennaDetector.monitorStopOrCancel()){
                return null;
            }

            for(Coord3dDouble cd : cluster){
                double distance2D = CoordinateUtils.distance2D(cd, position);
                // A cluster's distance is that of its closest point. Only a strictly smaller
                // distance replaces the current choice, so ties keep the earlier cluster.
                if(selectedCluster == null || distance2D < selectedDistance){
                    selectedCluster = cluster;
                    selectedDistance = distance2D;
                }
            }
        }

        return selectedCluster;
    }

    /**
     * Find nearest to point in list
     * @param point point to measure distance from
     * @param points candidate points
     * @return nearest point in 2D
     */
    private static Coord2dDouble findNearestPoint(OPoint2D point, List<Coord3dDouble> points){
        Coord3dDouble selected = null;
        double distance = 0;

        for(Coord3dDouble cd : points){
            OPoint2D pointCd = OPoint2D.fromCoordinate(cd, true);
            double distThis = point.getDistance(pointCd);
            if(selected == null || distThis < distance){
                selected = cd;
                distance = distThis;
            }
        }

        return Coord2dDouble.fromCoordinate(selected);
    }

    /**
     * Find offset that offers higher similarity to given points
     * @param path profile to move
     * @param nearby points to match the profile with
     * @return offset with the best match
     */
    private Vector findBestOffset(SPath path, List<Coord3dDouble> nearby){
        double offsetStep = this.antennaDetector.params._path_repos_step;
        double offsetMaximum = this.antennaDetector.params._path_repos_step_max;
        double proxDistance = this.antennaDetector.params._prox_distance;

        Vector offset = new Vector(0.0, 0.0);
        double match = Utils.getPathMatch(path, nearby, proxDistance);
        // This is a grid search in steps of offsetStep out to offsetMaximum, exclusive, in all
        // four quadrants. With a step of 0.1 and a maximum of 0.35, each coordinate reaches ±0.3.
        for(double x = -1 * offsetStep; Math.abs(x) < offsetMaximum; x -= offsetStep){
            if(antennaDetector.monitorStopOrCancel()){
                // On cancel the best offset found so far is returned, not a failure.
                return offset;
            }

            for(double y = -1 * offsetStep; Math.abs(y) < offsetMaximum; y -= offsetStep){
                Vector offsetThis = new Vector(x, y);
                SPath pathOffset = Utils.movePath(path, offsetThis);
                double matchThis = Utils.getPathMatch(pathOffset, nearby, proxDistance);
                // Only a strictly better match replaces the current one, so ties keep the offset
                // found first, starting with no offset.
                if(matchThis > match){
                    match = matchThis;
                    offset = offsetThis;
                }
            }
            for(double y = offsetStep; Math.abs(y) < offsetMaximum; y += offsetStep){
                Vector offsetThis = new Vector(x, y);
                SPath pathOffset = Utils.movePath(path, offsetThis);
                double matchThis = Utils.getPathMatch(pathOffset, nearby, proxDistance);
                if(matchThis > match){
                    match = matchThis;
                    offset = offsetThis;
                }
            }
        }
        for(double x = offsetStep; Math.abs(x) < offsetMaximum; x += offsetStep){
            if(antennaDetector.monitorStopOrCancel() ){
                return offset;
            }

            for(double y = -1 * offsetStep; Math.abs(y) < offsetMaximum; y -= offsetStep){
                Vector offsetThis = new Vector(x, y);
                SPath pathOffset = Utils.movePath(path, offsetThis);
                double matchThis = Utils.getPathMatch(pathOffset, nearby, proxDistance);
                if(matchThis > match){
                    match = matchThis;
                    offset = offsetThis;
                }
            }
            for(double y = offsetStep; Math.abs(y) < offsetMaximum; y += offsetStep){
                Vector offsetThis = new Vector(x, y);
                SPath pathOffset = Utils.movePath(path, offsetThis);
                double matchThis = Utils.getPathMatch(pathOffset, nearby, proxDistance);
                if(matchThis > match){
                    match = matchThis;
                    offset = offsetThis;
                }
            }
        }

        return offset;
    }

    /**
     * Create selection file of points classified as Antenna for given antenna.
     * @param antenna detected antenna
     * @throws Exception if the selection file could not be created
     */
    private void exportAntennaSelection(Antenna antenna) throws Exception {
        boolean getSelection = antennaDetector.params._getSelection;
        boolean getPointCloud = antennaDetector.params._getPointCloud;
        String targetSelectionPath = antennaDetector.params._targetSelectionPath;

        // Export runs only when a selection file, a point cloud, or both were requested, and a
        // target path is set.
        if(!getSelection && !getPointCloud){
            Message.print(AntennaDetector.MODULE, "Do not get antenna selection by detection parameters.");
            return;
        }

        //check if selection path is specified
        if(antennaDetector.params._targetSelectionPath == null || antennaDetector.params._targetSelectionPath.isEmpty()){
            Message.print(AntennaDetector.MODULE, "Do not get antenna selection because target selection file is not defined.");
            return;
        }

        Message.print(AntennaDetector.MODULE, "Getting antenna selection...");

        //get selection classifier
        AntennaClassifier antennaClassifier = new AntennaClassifier(antenna, this.antennaDetector.params._pointCloudSelection,
                this.antennaDetector.DETECTOR_CRS,
                this.antennaDetector.POINTCLOUD_CRS);
        try {
            OPCFile.createSelectionFile(this.antennaDetector.pointCloud.getFileName(), targetSelectionPath, antennaClassifier.getAttribute(), antennaClassifier, this.antennaDetector.getProgressMonitor());
        } finally {
            antennaClassifier.closePointCloudSelectionFormula();
            antennaClassifier.close();
        }

        if(getPointCloud){
            // The extension is replaced with .opc, so "out/sel.ops" becomes "out/sel.opc". A path
            // with no dot gets .opc appended.
            int dot = targetSelectionPath.lastIndexOf(".");
            String targetOPSName = dot < 0 ? targetSelectionPath : targetSelectionPath.substring(0, dot);
            String targetOPCName = targetOPSName + ".opc";
            try {
                FileUtils.createOPCfromOPS(this.antennaDetector.pointCloud.getFileName(), targetSelectionPath, targetOPCName,
                        null, this.antennaDetector.getProgressMonitor());
            }catch(Exception e){
                throw e;
            }

            // The selection file serves as input to the point cloud. It is removed when only the
            // point cloud was requested.
            if(!getSelection){
                FileUtils.deleteFile(targetSelectionPath);
            }
        }
    }

    /**
     * Compute the axis of the antenna: the perpendicular through the middle of the longer side of the
     * bounding rectangle of the antenna profile.
     *
     * @param path antenna profile
     * @return axis line or null if the bounding rectangle could not be computed
     */
    private OLine2D computeAntennaAxis(SPath path){
        Message.print(AntennaDetector.MODULE, "Getting antenna direction...");
        OPoint2D[] rectangle = computeBoundingRectangle(path);
        if(rectangle == null){
            return null;
        }
        // Entries 0-1 and 1-2 are adjacent sides of the rectangle. The axis is the perpendicular
        // through the midpoint of the longer one, so it runs across the profile's long side.
        OLine2D sideFirst = new OLine2D(rectangle[0], rectangle[1], true);
        OLine2D sideSecond = new OLine2D(rectangle[1], rectangle[2], true);
        if(sideFirst.getLength() > sideSecond.getLength()){
            return sideFirst.getPerpendicular(sideFirst.getPoint(0.5));
        }
        return sideSecond.getPerpendicular(sideSecond.getPoint(0.5));
    }

    /**
     * Compute bounding box rectangle of antenna profile.
     *
     * This is computed in 2D to evaluate the bounding rectangle around <i>path</i> (which is
     * computed in 2D too). The rectangle is computed as follows:
     *
     * 1. Compute the convex hull of polygon seen from top.
     * 2. Rotate rectangle through each hull edge.
     * 3. Get box rectangle of lesser area.
     *
     * @param path 3D antenna profile
     * @return bounding box rectangle of antenna profile. First point is <i>left_top</i>, second is <i>left_bottom</i>, third is
     * <i>right_bottom</i> and fourth is <i>right_top</i>. If antenna profile is invalid, returns null.
     */
    private OPoint2D[] computeBoundingRectangle(SPath path){
        OPoint2D[] points = Utils.getPathPoints(path);

        //get convex hull
        OPoint2D[] hull = computeConvexHull(points);
        if(hull == null){
            return null;
        }

        OPoint2D[] selectedRect = null;
        double rectArea = Double.MAX_VALUE;
        for(int i = 0; i < hull.length; ++i){

            //get next point in hull
            OLine2D line;
            if(i < hull.length - 1){
                // The last edge closes the hull by joining its last point back to the first.
                line = new OLine2D(hull[i], hull[i + 1], true);
            }else{
                line = new OLine2D(hull[i], hull[0], true);
            }

            //project
            OPoint2D[] rectangle = projectRectangle(line, hull);
            // Each hull edge is tried as one side of an enclosing rectangle, and the one with the
            // smallest area is kept.
            double area = Utils.getAreaRectangle(rectangle);
            if(area < rectArea){
                selectedRect = rectangle;
                rectArea = area;
            }
        }

        return selectedRect;
    }

    /**
     * Project points to line, and generate the rectangle that encloses all of them.
     *
     * Points are orientated depending on the given line. Starting point is the one at left of
     * line, and going on clock wise.
     *
     * @param line line where to project points
     * @param points list of points to be projected
     * @return new rectangle that contains all points. First point is 'left top', second is 'left
     * bottom', third is 'bottom right' and fourth is 'top right'
     */
    private static OPoint2D[] projectRectangle(OLine2D line, OPoint2D[] points){
        //first, get most distant point
        double distance = 0;
        OPoint2D ptSelected = null;
        for(OPoint2D point : points){
            // The farthest point from the edge gives the rectangle's width. The side test below
            // places the parallel line on that point's side of the edge.
            double distancePt = Math.abs(line.getDistance(point));
            if(distancePt > distance){
                distance = distancePt;
                ptSelected = point;
            }
        }

        //generate a parallel line to the one given
        OLine2D lineParallel = null;
        if(LineUtils.isToLeft(line, ptSelected)){
            lineParallel = line.getParallel(distance * -1);
        }else{
            lineParallel = line.getParallel(distance);
        }

        //get range of projections of points on line
        double distMin = Double.MAX_VALUE;
        double distMax = Double.MIN_VALUE;
        for(OPoint2D point : points){
            // The smallest and largest projections along the edge give the rectangle's length. The
            // perpendiculars through them close its two ends.
            double proj = line.getProjection(point);
            distMin = proj < distMin ? proj : distMin;
            distMax = proj > distMax ? proj : distMax;
        }
        OLine2D linePerpMn = line.getPerpendicular(line.getPoint(distMin));
        OLine2D linePerpMx = line.getPerpendicular(line.getPoint(distMax));

        //create rectangle
        OPoint2D pointLeftTop = line.getIntersectionPoint(linePerpMn);
        OPoint2D pointLeftBottom = linePerpMn.getIntersectionPoint(lineParallel);
        OPoint2D pointRightBottom = lineParallel.getIntersectionPoint(linePerpMx);
        OPoint2D pointRightTop = linePerpMx.getIntersectionPoint(line);

        OPoint2D[] points2d = new OPoint2D[4];
        points2d[0] = pointLeftTop;
        points2d[1] = pointLeftBottom;
        points2d[2] = pointRightBottom;
        points2d[3] = pointRightTop;

        return points2d;
    }

    /**
     * Compute convex hull of points.
     *
     * @param points list of points where to compute convex hull
     * @return list of points that concatenated form the convex hull, or null if the given set of points does not follow reason
     */
    private static OPoint2D[] computeConvexHull(OPoint2D[] points){

        List<OPoint2D> pts = new ArrayList<OPoint2D>();
        for(int i = 0; i < points.length - 1; ++i){
            // A point is kept only when it differs from the next one, so a run of equal points
            // collapses to its last member. The final array element is never copied; it serves
            // only as the successor of the one before it.
            if(!points[i].isEqual(points[i + 1])){
                pts.add(points[i]);
            }
        }

        //first get centroid
        double cX = 0, cY = 0;
        for(OPoint2D a : pts){
            cX += a.getX();
            cY += a.getY();
        }
        cX /= (1.0 * pts.size());
        cY /= (1.0 * pts.size());
        OPoint2D centroid = new OPoint2D(cX, cY, true);

        //compute hull: for each slices of points in group of 3, compute if middle point belongs to hull;
        //points that do not belong to it are collected and removed at the end
        List<OPoint2D> hull = new ArrayList<OPoint2D>();
        int i = 0, j = 1, k = 2;
        while(i < pts.size()){
            OPoint2D a = pts.get(i);
            // Indices past the end wrap to the start, so the last points are tested against the
            // first ones as on a closed ring.
            OPoint2D b = j < pts.size() ? pts.get(j) : pts.get(j - pts.size());
            OPoint2D c = k < pts.size() ? pts.get(k) : pts.get(k - pts.size());

            OLine2D lineAC = null;
            try {
                lineAC = new OLine2D(a, c, true);
            }catch(Exception e){}
            if(lineAC == null){
                return null;
            }
            // lineLevel runs from the centroid, at parameter 0, to its foot on AC, at parameter 1.
            // A middle point b projecting below 1 lies on the centroid's side of AC and so is not
            // on the hull.
            OLine2D lineLevel = new OLine2D(centroid, lineAC.getProjectionPoint(centroid), true);
            double proj = lineLevel.getProjection(b);
            if(proj < 1){
                //middle point is inside: discard it and keep the first point
                hull.add(b);
                ++j;
                ++k;
                continue;
            }
            // When b is kept as a hull point, the window moves on with b as the new first point.
            i = j;
            ++j;
            ++k;
        }

        // removeAll drops every point equal to a discarded one, not just the first occurrence.
        pts.removeAll(hull);

        return pts.toArray(new OPoint2D[pts.size()]);
    }

    private List<Coord3dDouble> getPointsInBounds(SpatialBounds bounds){
        //get coordinates from classifications selected for antenna
        List<Coord3dDouble> coordinates =
                PointCloudUtils.getCoordinatesBounds3D(this.antennaDetector.pointCloud, this.antennaDetector.POINTCLOUD_CRS, this.antennaDetector.DETECTOR_CRS, bounds, 0.01,
                        this.antennaDetector.params._classificationInclude, this.antennaDetector.params._classificationExclude);
        return coordinates;
    }

    /**
     * Computes on which side of the profile, along the antenna axis, the points outside the profile lie.
     * @param points points of the slice
     * @param antennaProfileOffset antenna profile placed on the slice
     * @param axis antenna axis
     * @return -1 if the points outside the profile lie mostly further along the given axis than the profile center,
     * 1 otherwise, or 0 if there are no points outside the profile
     */
    private int countSideOfPath(List<Coord3dDouble> points, SPath antennaProfileOffset, OLine2D axis){
            //first find points outside mast profile
            List<Coord3dDouble> pointsExterior = new ArrayList<Coord3dDouble>();
            // Points within the proximity distance of the profile count as part of it and take no
            // part in the side vote.
            SPath pathProfileExterior = Utils.extendMargin2D(antennaProfileOffset, this.antennaDetector.params._prox_distance);
            for(Coord3dDouble point : points){
                if(pathProfileExterior.contains(point.getX(), point.getY())){
                    continue;
                }
                pointsExterior.add(point);
            }
            if(pointsExterior.isEmpty()){
                return 0;
            }

            //then get how much points are oriented to axis
            double side = 0;
            for(Coord3dDouble point : pointsExterior){
                side += axis.getProjection(OPoint2D.fromCoordinate(point, true));
            }
            double proj = side / (1d * pointsExterior.size());
            double projCentroid = axis.getProjection(OPoint2D.fromCoordinate(Utils.getCenter(pathProfileExterior), true));
            // The return is -1 when the outside points lie, on average, further along the axis
            // than the centre of the widened profile, and 1 otherwise. The points come from the
            // whole slice, not only the nearby cluster.
            if(proj > projCentroid){
                return -1;
            }else{
                return 1;
            }
    }
}

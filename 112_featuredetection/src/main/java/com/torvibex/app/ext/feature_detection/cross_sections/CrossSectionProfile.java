/*
 * Builds a cross-section profile from a point cloud and holds its geometry and derived slopes.
 * `detect` runs the pipeline. It selects the cloud points inside the section area and height band,
 * maps them into the section's vertical plane and picks one profile point per window or ray. It
 * then drops near-duplicate and, optionally, collinear points, maps the result back to 3D, finds
 * the center point and writes the points to the output file. The profile and center fields are
 * shared state: `detect` or `updateProfile` must fill them before `updateProfilePoints`,
 * `calculateSlopeLeftRight` or the getters return anything useful. Time and height filtering can
 * run in memory or through selection files written next to the project.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds one profile per `CrossSection`; every geometric step projects through that section's
 * `verticalPlane`.
 */
public class CrossSectionProfile {
    private CrossSection section;
    /**
     * Profile points in the section plane's frame, ordered from the first (left) to the last
     * (right) end. `detect` stores them with z set to 0; `updateProfile` stores the full plane
     * coordinates.
     */
    private Coordinate[] coordinatesPlane;
    private OPoint2D pointPlaneCenter;
    /**
     * Same length and order as `coordinatesPlane`, so index i refers to one profile point in both
     * arrays.
     */
    private Coordinate[] coordinates3D;
    /**
     * Set to true only once `detect` has produced a 3D profile or `updateProfile` has replaced it;
     * `calculateSlopeLeftRight` does nothing while it is false.
     */
    private boolean detected;
    private OPoint3D point3DCenter;
    private OPoint3D point3DLeft;
    /**
     * The left and right end points stay null unless `updateProfilePoints` finds the profile ends
     * close enough to the trajectory points.
     */
    private OPoint3D point3DRight;
    /**
     * The slope and area values stay at `MISSING_VALUE` until `calculateSlopeLeftRight` or the
     * setters below assign them.
     */
    private double angleLeft = FeatureAttributes.MISSING_VALUE;
    private double angleRight = FeatureAttributes.MISSING_VALUE;
    private double angleLeftToCenter = FeatureAttributes.MISSING_VALUE;
    private double angleRightToCenter = FeatureAttributes.MISSING_VALUE;
    private double area = FeatureAttributes.MISSING_VALUE;
    private double relativeArea = FeatureAttributes.MISSING_VALUE;

    // model attributes
    public static AttributeDefinition CREATED_USER_ATTRIBUTE = new AttributeDefinition("created_user", null, 8, null);
    /**
     * Both attribute definitions are added to the model in the order user, then date, and `detect`
     * fills each point's value array in that same order.
     */
    public static AttributeDefinition CREATED_DATE_ATTRIBUTE = new AttributeDefinition("created_date", null, 8, null);

    /**
     * No geometry is computed here; the profile remains undetected until `detect` or
     * `updateProfile` runs.
     */
    public CrossSectionProfile(CrossSection section){
        this.section = section;
        detected = false;
    }

    /**
     * Every early return leaves `detected` false and writes nothing to `outputFile`. The later
     * steps depend on their order: the center point needs `coordinates3D`, and slope creation and
     * comparison read this profile after it has been written.
     */
    protected void detect(File outputFile, String outputCRSDetector, CrossSectionsDetector detector){

        String extensionDirectory = detector.params._extensionDir;
        boolean useLinesForFiltering = detector.params._fitLines;
        double maxDistLinePts = detector.params._distPtsLineMax;

        // check if there is valid section
        if(section.verticalPlane == null){
            // Without a plane, points cannot be projected into the section, so no profile can be
            // built.
            return;
        }

        // get points from cloud in section
        List<CloudPoint> listCloudPoints = selectCloudPoints(detector);
        // Null means the selection failed (unreadable cloud or selection file, invalid bounds);
        // empty means no points survived the area, height and filter tests.
        if(listCloudPoints == null || listCloudPoints.isEmpty()){
            Message.print(CrossSectionsDetector.MODULE, "Error detecting profile: no section points");
            return;
        }

        // convert to plane
        List<OPoint2D> listProfileCandidates2D = new ArrayList<>();
        // Each cloud point is converted into plane-local coordinates and reduced to its 2D form.
        // All later detection works in that 2D frame.
        for(CloudPoint point : listCloudPoints){
            OPoint3D pointPlane = PlaneUtils.convertToPlanePoint(section.verticalPlane, point.getOPoint3D());
            OPoint2D pt2D = pointPlane.to2D();
            listProfileCandidates2D.add(pt2D);
        }

        // detect points of interest
        List<OPoint2D> polyLine2DPlane = detectProfilePoints(listProfileCandidates2D, detector);
        // The duplicate removal below reads the first element, so an empty list has to stop here.
        if(polyLine2DPlane == null || polyLine2DPlane.isEmpty()){
            return;
        }

        // remove duplicate points
        polyLine2DPlane = removeDuplicatePoints(polyLine2DPlane);

        // filter (use lines) if specified
        if(useLinesForFiltering){
            // The full candidate set is passed along with the polyline, so segments are judged
            // against all section points, not just the chosen profile points.
            polyLine2DPlane = removeStraightLinePoints(polyLine2DPlane, listProfileCandidates2D, maxDistLinePts);
        }

        // convert to 3D
        List<Coordinate> listCoord = new ArrayList<>();
        for(OPoint2D pt2D : polyLine2DPlane){
            // z is set to 0 because `convertProfileTo3D` reads only x and y and supplies z = 0
            // itself.
            listCoord.add(pt2D.to3D(0).getCoordinate());
        }
        coordinatesPlane = listCoord.toArray(new Coordinate[listCoord.size()]);

        // convert profile to 3D
        convertProfileTo3D();

        // set center point 3d and plane
        computeCenterPoint();

        // check if the 3D profile exists
        if(coordinates3D == null){
            return;
        }

        // create project for result file
        detected = true;
        // The model has one attribute set holding the user and date attributes, and each point
        // gets one value per attribute.
        ModelDefinition modelDefinition = getModelDefinitionProfilePoints();
        DetectedProject project = new DetectedProject(modelDefinition, outputCRSDetector);
        project.setExtensionDirectory(extensionDirectory);

        // create points
        for(int i=0; i < coordinates3D.length; i++){
            // Object ids are 1-based: the first profile point gets id 1.
            int id = i+1;

            // create spatial point, reprojected to output CRS
            SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, coordinates3D[i]);
            // Profile coordinates are computed in the detector CRS and reprojected point by point
            // into the requested output CRS.
            spatialPoint = spatialPoint.transformCRS(detector.DETECTOR_CRS, outputCRSDetector);

            // create attributes for model
            String username = Start.getUsername();
            // The user name and timestamp are read anew for each point, so points of one profile
            // can carry different times.
            String datetime = AttributeContentTypes.DATETIME_FORMAT.format(new Date());
            AttributeSet attributeSet = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L, new Object[]{username, datetime}, true);

            // create information object
            project.addObject(SpatialInformationObject.create(id, spatialPoint, attributeSet));
        }

        // add to result file
        MultisetWriteSimplified.addVectorDataToProject(outputFile, project);

        // create slopes after the profile has been computed
        PotholeDetector.createSlopesFromProfile(section, detector);

        //compare profile to plane
        ProfileComparison.compare(this, detector);
    }

    /**
     * Returns null when the area bounds are invalid or the point cloud or a selection file cannot
     * be opened, read or written; otherwise it returns a list, possibly empty,
     * filtered by time and height when those options are set.
     */
    private List<CloudPoint> selectCloudPoints(CrossSectionsDetector detector){
        boolean filterByTime = detector.params._filterByTime;
        boolean filterByHeight = detector.params._filterByHeight;
        double pixelSizeMeters = detector.params._pixelSize;
        Integer[] classesInclude = detector.params._classificationInclude;
        Integer[] classesExclude = detector.params._classificationExclude;
        boolean saveSelectionFiles = detector.params._updateSelection;
        double crossSectionHeight = detector.params._crossSectionHeight;
        String projectDirectory = detector.params._targetDir;

        // check if the same section parameters have been used
        List<CloudPoint> crossSectionCloudPoints = new ArrayList<>();
        //if Cross Section Point Selection has been done and matched parameters
        boolean usePreviousCrossSectionSelection = false;
        // A previous cross-section selection is reused only if a selection file exists and the
        // section height and the include and exclude class arrays match those stored on the
        // section.
        if(section.selectionFileCrossSection != null && section.currentSectionHeight == crossSectionHeight &&
                section.currentClassesInclude == classesInclude &&
                section.currentClassesExclude == classesExclude){
            // use previous point cloud selection
            usePreviousCrossSectionSelection = true;
            Message.print(CrossSectionsDetector.MODULE, "Use previous point cloud selection.");

            // get section points
            PointCloudReaderMR pointCloudClipped2 = null;
            try {
                //open pointcloud
                pointCloudClipped2 = OPCReader.openFile(detector.pointCloud.getFileName(), false);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                //clip pointcloud with selection
                pointCloudClipped2 = pointCloudClipped2.clipToSelection(new PointCloudSelectionParameters(section.selectionFileCrossSection));
            } catch (Exception e) {
                e.printStackTrace();
                pointCloudClipped2.close();
                return null;
            }
            // In this branch, points come straight from the clipped cloud inside the area bounds,
            // without the polygon and height-band test the other branch applies.
            SpatialBounds bounds = SpatialBounds.fromCoordinateList(section.areaPath.listCoordinates());

            crossSectionCloudPoints = PointCloudUtils.getCloudPointsBounds2D(pointCloudClipped2,
                    detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, bounds, pixelSizeMeters,
                    classesInclude, classesExclude);
            pointCloudClipped2.close();
        }else {
            Message.print(CrossSectionsDetector.MODULE, "Do not use previous point cloud selection, because it does " +
                    "not exist or section parameters have changed.");

            // get points from cloud in trajectory area
            SpatialBounds bounds = new SpatialBounds();
            // An area path that yields no usable coordinates gives invalid bounds, and the method
            // returns null rather than an empty list.
            bounds.addCoordinates(section.areaPath.listCoordinates());
            if (bounds.isInvalid()) {
                return null;
            }

            List<CloudPoint> listCloudPoints = PointCloudUtils.getCloudPointsBounds2D(detector.pointCloud,
                    detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, bounds, pixelSizeMeters,
                    classesInclude, classesExclude);
            // select points inside area and between section heights
            for (CloudPoint point : listCloudPoints) {
                //get points within profile bounds
                if (section.areaPath.contains(point.getX(), point.getY())) {
                    if (point.getZ() < section.point.getZ() - (crossSectionHeight * 0.5)) {
                        continue;
                    }
                    if (point.getZ() > section.point.getZ() + (crossSectionHeight * 0.5)) {
                        continue;
                    }
                    crossSectionCloudPoints.add(point);
                }
            }
        }

        // filter by time and height, if option is set
        TimeFilter timeFilter = null;
        HeightFilter heightFilter = null;
        // Both filters are built from the area-selected points and stay null when their option is
        // off, so the checks below skip them.
        if(filterByTime){
            timeFilter = TimeFilter.filterByTime(crossSectionCloudPoints, detector);
        }
        if(filterByHeight){
            heightFilter = HeightFilter.filterByHeight(crossSectionCloudPoints, section.verticalPlane, detector);
        }

        //if I choose to filter by time or height write ops files and select those points inside profile
        List<CloudPoint> filteredTimeHeight = new ArrayList<>();
        // use selection file
        if(saveSelectionFiles){
            //check if directory x general selection exists
            File folder = new File(projectDirectory);
            if (!folder.exists()) {
                folder.mkdirs();//creamos el directorio para filtros
            }
            // The base selection path is `sections/<section id>/selection.ops` under the target
            // directory. Its extension is replaced to get the section file, for example
            // `.../selection.ops` becomes `.../selection_section.ops`.
            String selectionFileCrossSection = MultisetWriteSimplified.getProjectSubFile(folder,
                    "sections", section.getID(), "selection.ops").getAbsolutePath();
            String selectionOutputFile = selectionFileCrossSection.substring(0, selectionFileCrossSection.lastIndexOf(".")) +
                    "_section.ops";

            // check if there exist section selection
            if(usePreviousCrossSectionSelection){

                // rename old and set new selection file
                if(Strings.equals(section.selectionFileCrossSection,selectionFileCrossSection)) {
                    try {
                        FileSystem.renameFile(selectionFileCrossSection, selectionOutputFile);
                        section.selectionFileCrossSection = selectionOutputFile;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // create section selection file
                section.getSelection(selectionOutputFile, detector);
            }

            // get filter formula
            AttributeFormula formulaCrossSection = null;
            try {
                // The section selection becomes a formula so that time and height tests can be
                // layered on top of it.
                formulaCrossSection = OPCFile.openSelectionFile(section.selectionFileCrossSection);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // create selection file
            // create the filter with time and height
            FilterByTimeAndHeightFormula formulaCrossSectionTimeHeight = new FilterByTimeAndHeightFormula(formulaCrossSection,
                    timeFilter, heightFilter, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS);
            //Write ops file
            try {
                // The filtered selection is written for the point cloud file at the base path and
                // recorded as the profile selection. Both formulas are closed on success and on
                // failure.
                OPCFile.createSelectionFile(detector.pointCloud.getFileName(),
                        selectionFileCrossSection, formulaCrossSectionTimeHeight.getAttribute(), formulaCrossSectionTimeHeight, null);
                section.selectionFileProfile = selectionFileCrossSection;
            } catch (Exception e) {
                e.printStackTrace();
                formulaCrossSectionTimeHeight.close();
                formulaCrossSection.close();
                return null;
            }

            formulaCrossSectionTimeHeight.close();
            formulaCrossSection.close();

            // select points inside section
            PointCloudReaderMR pointCloudClipped = null;
            try {
                //open pointcloud
                pointCloudClipped = OPCReader.openFile(detector.pointCloud.getFileName(), false);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                //clip pointcloud with selection
                pointCloudClipped = pointCloudClipped.clipToSelection(new PointCloudSelectionParameters(section.selectionFileProfile));
            } catch (Exception e) {
                e.printStackTrace();
                pointCloudClipped.close();
                return null;
            }

            // get profilecloudpoints
            SpatialBounds bounds = SpatialBounds.fromCoordinateList(section.areaPath.listCoordinates());
            filteredTimeHeight = PointCloudUtils.getCloudPointsBounds2D(pointCloudClipped, detector.POINTCLOUD_CRS,
                    detector.DETECTOR_CRS, bounds, pixelSizeMeters, classesInclude, classesExclude);
            pointCloudClipped.close();
        }
        // do not use selection file
        else{
            // filter by time and height if specified
            for (CloudPoint point : crossSectionCloudPoints) {

                // check time attribute
                if (timeFilter != null && !timeFilter.checkPointTime(point)) {
                    continue;
                }
                // check height
                if (heightFilter != null && !heightFilter.checkCoordinate(point.getCoordinate())) {
                    continue;
                }

                // add points which pass filter
                filteredTimeHeight.add(point);
            }
        }
        return filteredTimeHeight;
    }

    /**
     * Works in three passes over the polyline: mark segments against the candidate points, mark
     * interior points that lie near the chord between their neighbours, then rebuild the polyline
     * from the unmarked points. `distance` is a plane-frame distance, used in all three passes.
     */
    private static List<OPoint2D> removeStraightLinePoints(List<OPoint2D> polyLine, List<OPoint2D> listPoints, double distance){
        Message.print(CrossSectionsDetector.MODULE, "Detecting straight lines in profile...");
        Message.print(CrossSectionsDetector.MODULE, "Straight line distance used: " + distance + "m.");

        // calculate for all segments how many candidate points lie near the line
        boolean[] straightLawn = new boolean[polyLine.size()];
        Arrays.fill(straightLawn, Boolean.FALSE);
        // For each segment, only candidates whose x lies between the two vertices' x values, in
        // vertex order, are counted. Example: 10 such candidates with 4 within `distance` give 4 <
        // 5, so the segment is marked.
        for(int i=0; i<polyLine.size() - 1; i++){
            OPoint2D pt1 = polyLine.get(i);
            OPoint2D pt2 = polyLine.get(i + 1);

            // create line between two points
            OLine2D line = null;
            // Building a line can fail, for example when both vertices coincide; such a segment is
            // skipped and stays unmarked.
            try {
                line = new OLine2D(pt1, pt2, true);
            } catch (Exception e) {
                continue;
            }
            if(line == null){
                continue;
            }

            // count how many points of all points are near the line
            int countTotal = 0;
            int countNear = 0;
            for(OPoint2D candidate: listPoints){
                if(candidate.getX() < pt1.getX() || candidate.getX() > pt2.getX()){
                    continue;
                }
                countTotal++;
                double dist = line.getDistance(candidate);
                if(dist <= distance){
                    countNear++;
                }
            }

            // mark segment if fewer than half of the candidate points between pt 1 and 2 are within distance
            if(countNear < (0.5 * countTotal)){
                straightLawn[i] = true;
            }
        }

        // if a straight line has been found, filter out points lying within a maxXDistance from that line
        boolean[] straightLawnFiltered = new boolean[polyLine.size()];
        Arrays.fill(straightLawnFiltered, Boolean.FALSE);

        // A sliding window over three vertices tests the middle one against the chord from the
        // anchor to the third. Example: for A, B, C, D with B near chord AC, B is marked and C is
        // next tested against AD. The anchor only moves when a vertex is kept. Index 0 and the
        // last index are never marked, and fewer than three vertices skip the window entirely.
        int pt1Index = 0;
        int pt2Index = 1;
        int pt3Index = 2;
        while(pt3Index <= polyLine.size()-1){
            OPoint2D pt1 = polyLine.get(pt1Index);
            OPoint2D pt3 = polyLine.get(pt3Index);

            // create line between starting and ending point
            OLine2D line = new OLine2D(pt1, pt3, true);

            OPoint2D pt2 = polyLine.get(pt2Index);
            double dist = line.getDistance(pt2);
            if(dist <= distance){
                // add to remove list
                straightLawnFiltered[pt2Index] = true;
                // move along one line
                pt2Index = pt3Index;
                pt3Index++;
            }else{
                // else: move index to next point (make next point the new starting point)
                pt1Index = pt2Index;
                pt2Index = pt3Index;
                pt3Index++;
            }
        }

        // filter polyLine
        List<OPoint2D> polyLineFiltered = new ArrayList<>();
        // Walks from one unmarked vertex to the next. The loop ends because the last vertex is
        // never marked, so `pt2` eventually reaches it.
        int pt2 = 0;
        for(int pt1=0; pt1<polyLine.size() -1; pt1 = pt2){

            // if points pt1 and pt2 have to be included, include all middle points as well
            int start = pt1;
            for(int k=start; k<polyLine.size(); k++){
                if(!straightLawnFiltered[k]){
                    pt1 = k;
                    break;
                }
            }

            int stop = pt1 + 1;
            for(int k=stop; k<polyLine.size(); k++){
                if(!straightLawnFiltered[k]){
                    pt2 = k;
                    break;
                }
            }

            // add first point
            if(polyLineFiltered.isEmpty()){
                // The first kept vertex is added only once; after that, each step adds only the
                // points in between and its closing vertex, so no vertex is repeated.
                polyLineFiltered.add(polyLine.get(pt1));
            }

            // add all points in between
            polyLineFiltered.addAll(Utils.getInBetweens(polyLine, pt1, pt2, distance));

            // add second point
            polyLineFiltered.add(polyLine.get(pt2));
        }

        // add last point
        if(polyLineFiltered.isEmpty()){
            // Reached only for a single-point polyline, where the walk never runs; that point is
            // returned alone.
            polyLineFiltered.add(polyLine.get(polyLine.size() - 1));
        }

        Message.print(CrossSectionsDetector.MODULE, "Number of profile points removed: " + 0 + ".");

        return polyLineFiltered;
    }

    /**
     * The list must not be empty, since the first point is read without a check. Each point is
     * compared with the last point kept, not the last point seen. Example: 0, 0.005, 0.012 along a
     * line keeps 0 and 0.012, because 0.005 is only 0.005 from 0.
     */
    private static List<OPoint2D> removeDuplicatePoints(List<OPoint2D> listPoints){
        List<OPoint2D> pointsOPS = new ArrayList<>();

        // filter input points so that distance between subsequent points is > 0
        OPoint2D ptPrev = listPoints.get(0);
        pointsOPS.add(ptPrev);
        for(int i=1; i<listPoints.size(); i++){
            OPoint2D ptCur = listPoints.get(i);
            double distPts = ptPrev.getDistance(ptCur);
            if(distPts > 0.01){
                pointsOPS.add(ptCur);
                ptPrev = ptCur;
            }
        }
        return pointsOPS;
    }

    /**
     * Rebuilds `coordinates3D` from scratch. Each plane point is taken with z = 0 and mapped back
     * to world coordinates through the section's vertical plane.
     */
    private void convertProfileTo3D(){
        // check profile
        if(coordinatesPlane == null){
            return;
        }
        coordinates3D = new Coordinate[coordinatesPlane.length];
        for(int i=0; i<coordinatesPlane.length; i++){
            Coordinate pointCoord = coordinatesPlane[i];
            Coordinate pointConverted = PlaneUtils.convertFromPlaneCoordinate(section.verticalPlane, new Coord3dDouble(pointCoord.getX(), pointCoord.getY(), 0));
            coordinates3D[i] = pointConverted;
        }
    }

    /**
     * Searches the 3D profile for the first segment that passes the section point's horizontal
     * position. It solves along x when the segment runs more in x than in y, otherwise along y,
     * and accepts a parameter in 0..1.
     */
    private void computeCenterPoint(){
        // check profile
        if(coordinates3D == null){
            return;
        }

        // find center point:
        // center point is on the cross section path in the 3D profile
        for(int i=0; i<coordinates3D.length-1; i++){
            // get profile segment
            OLine3D line = null;
            // Segments that cannot form a line, such as repeated coordinates, are skipped.
            try {
                line = OLine3D.fromCoordinates(coordinates3D[i], coordinates3D[i+1]);
            } catch (Exception e) {
                continue;
            }

            // get section parameter
            double lineParam;
            if(Math.abs(line.getDirection().getX()) > Math.abs(line.getDirection().getY())) {
                lineParam = line.getPointAtX(section.point.getX());
            }else{
                lineParam = line.getPointAtY(section.point.getY());
            }

            // get section point
            if(lineParam >=0 && lineParam <=1){
                this.point3DCenter = line.getPoint(lineParam);
                this.pointPlaneCenter = PlaneUtils.convertToPlanePoint(section.verticalPlane, point3DCenter).to2D();
                break;
            }
        }

        // if section point has not been found, use the section point
        if(pointPlaneCenter == null){
            this.pointPlaneCenter = PlaneUtils.convertToPlanePoint(section.verticalPlane, section.point).to2D();
        }
    }

    /**
     * Needs a 3D profile and non-null trajectory points. The center is recomputed first, then each
     * end is accepted only if its 2D distance to the matching trajectory point is at most
     * `maxXDistance`. Example: a left end at (10, 0), a trajectory point at (10, 3) and a maximum
     * of 2.5 give a distance of 3, so the left point stays null.
     */
    protected void updateProfilePoints(OPoint3D leftTrajectoryPt, OPoint3D rightTrajectoryPt,
                                       double maxXDistance, CrossSectionsDetector params){

        // set left and right points
        if(coordinates3D == null){
            return;
        }

        computeCenterPoint();

        // Both ends are cleared first so that a failed distance test never leaves a point from an
        // earlier call.
        point3DLeft = null;
        point3DRight = null;
        // get first and last polyline point
        Coordinate ptLeft = coordinates3D[0];
        Coordinate ptRight = coordinates3D[coordinates3D.length-1];

        // if distance < max distance 2D, set left point of profile
        if(CoordinateUtils.distance2D(ptLeft, leftTrajectoryPt.getCoordinate()) <= maxXDistance){
            this.point3DLeft = OPoint3D.fromCoordinate(ptLeft, true);
        }

        // if x-distance < max distance 2D, set right point of profile
        if(CoordinateUtils.distance2D(ptRight, rightTrajectoryPt.getCoordinate()) <= maxXDistance){
            this.point3DRight = OPoint3D.fromCoordinate(ptRight, true);
        }

    }

    /**
     * Builds a new model each call with one default attribute set; its attribute order matches the
     * value array built in `detect`.
     */
    protected static ModelDefinition getModelDefinitionProfilePoints(){
        // define profile points model attributes
        AttributeSetDefinition attributeSetDetector = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributeSetDetector.add(CREATED_USER_ATTRIBUTE);
        attributeSetDetector.add(CREATED_DATE_ATTRIBUTE);
        return ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDetector});
    }

    protected boolean isDetected(){
        return this.detected;
    }

    protected OPoint3D getPoint3DCenter(){
        return this.point3DCenter;
    }

    protected OPoint3D getPoint3DLeft(){
        return this.point3DLeft;
    }

    protected OPoint3D getPoint3DRight(){
        return this.point3DRight;
    }

    protected OPoint2D getPointPlaneCenter(){ return this.pointPlaneCenter; }

    /**
     * Calculates the slope angles in degrees between the profile end points and the center point in the plane.
     */
    protected void calculateSlopeLeftRight(){
        if(!isDetected()){
            return;
        }
        if(pointPlaneCenter == null){
            return;
        }

        // The first and last plane coordinates are taken as the left and right profile ends,
        // matching the order `updateProfilePoints` uses for the 3D ends.
        Coordinate crossSectionProfileLeft = coordinatesPlane[0];

        Coordinate crossSectionProfileRight = coordinatesPlane[coordinatesPlane.length-1];
        Coordinate coordCenter = pointPlaneCenter.getCoordinate();

        //left slope
        double angleLeftTemp = Math.asin(Math.abs(crossSectionProfileLeft.getY() - coordCenter.getY()) /
                CoordinateUtils.distance2D(crossSectionProfileLeft, coordCenter));
        angleLeftTemp = Math.toDegrees(angleLeftTemp);
        if(coordCenter.getY() > crossSectionProfileLeft.getY()){
            angleLeftTemp = -angleLeftTemp;
        }
        angleLeft = angleLeftTemp;

        //right slope
        double angleRightTemp = Math.asin(Math.abs(coordCenter.getY() - crossSectionProfileRight.getY()) /
                CoordinateUtils.distance2D(coordCenter,crossSectionProfileRight));
        angleRightTemp = Math.toDegrees(angleRightTemp);
        if(coordCenter.getY() > crossSectionProfileRight.getY()){
            angleRightTemp = -angleRightTemp;
        }
        angleRight = angleRightTemp;

        // also store angle from left to center and from right to center
        // this corresponds to the reverse slope
        angleLeftToCenter = - 1.0 * angleLeft;
        angleRightToCenter = - 1.0 *angleRight;
    }

    protected double getAngleLeft(){
        return this.angleLeft;
    }

    protected double getAngleLeftToCenter(){
        return this.angleLeftToCenter;
    }

    protected double getAngleRight(){
        return this.angleRight;
    }

    protected double getAngleRightToCenter(){
        return this.angleRightToCenter;
    }

    /**
     * Replaces the profile with externally supplied coordinates. Each one is transformed from
     * `profileCRS` to `outputCRS` and then projected into the section plane. This method sets no
     * center point, so `updateProfilePoints` (which recomputes it) must run before
     * `calculateSlopeLeftRight` can produce values.
     */
    protected void updateProfile(Coord3dDouble[] profileCoords, String profileCRS, String outputCRS){
        if(section.verticalPlane == null){
            Message.print(CrossSectionsDetector.MODULE, "Error updating profile: cross section" +
                    " plane is null.");
            return;
        }

        coordinates3D = new Coordinate[profileCoords.length];
        coordinatesPlane = new Coordinate[profileCoords.length];
        for(int i=0; i<profileCoords.length; i++){
            Coord3dDouble pt = profileCoords[i];

            // transform coordinates into pojects CRS, and store 3D profile
            this.coordinates3D[i] = CRSTransform.transformCoordinate(pt, profileCRS, outputCRS);

            // reproject in section plane
            this.coordinatesPlane[i] = PlaneUtils.convertToPlaneCoordinate(section.verticalPlane,
                    (Coord3dDouble) coordinates3D[i]);
        }
        this.detected = true;
    }

    /**
     * Returns the stored array itself, so changes made by callers affect this profile.
     */
    protected Coordinate[] getCoordinatesProfilePlane(){
        return this.coordinatesPlane;
    }

    protected Coordinate[] getCoordinatesProfile3D(){
        return this.coordinates3D;
    }

    /**
     * The circular mode delegates to ray-based detection. The linear mode samples windows along a
     * horizontal line through the section point, clipped to the section area.
     */
    private List<OPoint2D> detectProfilePoints(List<OPoint2D> allPoints, CrossSectionsDetector detector){
        List<OPoint2D> pointsOfInterest = new ArrayList<>();

        int indexValueOfInterest = detector.params._valueOfInterest;
        double distInterval = detector.params._profilePointInterval;
        double distRadius = detector.params._profilePointRadius;
        boolean circularProfile = detector.params._profileDetectionTypeCircular;

        if(circularProfile){
            return getProfilePointsCircular(allPoints, this, detector);
        }

        // A horizontal unit line through the section point in plane coordinates is mapped to world
        // coordinates, trimmed to the area path, and mapped back. Its ends then span the section's
        // extent in the plane.
        OPoint3D centerPoint = PlaneUtils.convertToPlanePoint(this.section.verticalPlane, this.section.point);
        OPoint2D center2D = centerPoint.to2D();
        OPoint2D pointOnLine = new OPoint2D(centerPoint.getX() + 1, centerPoint.getY(), true);
        OLine2D hzLine = new OLine2D(center2D, pointOnLine, true);

        // get trajectory within crosssection
        OPoint3D lstPtPlane = PlaneUtils.convertFromPlanePoint(this.section.verticalPlane,
                hzLine.getPoint0().to3D(0));
        OPoint3D rstPtPlane = PlaneUtils.convertFromPlanePoint(this.section.verticalPlane,
                hzLine.getPoint1().to3D(0));
        OLine2D hzLine2D = OLine2D.fromPoints(lstPtPlane.to2D(), rstPtPlane.to2D());
        OLine3D hzLine3D = Utils.trimLineToPath(hzLine2D, this.section.areaPath);
        OPoint3D leftPtPlane = PlaneUtils.convertToPlanePoint(this.section.verticalPlane,
                hzLine3D.getPoint0());
        OPoint3D rightPtPlane = PlaneUtils.convertToPlanePoint(this.section.verticalPlane,
                hzLine3D.getPoint1());
        OLine2D lineSection = new OLine2D(leftPtPlane.to2D(), rightPtPlane.to2D(), true);

        // Interval and radius are converted into the line's parameter units. With a relative
        // interval of 0.3, `i` takes 0, 0.3, 0.6, about 0.9, then 1.2 is clamped to 1 and the loop
        // stops, so the far end is always sampled.
        double relativeDistInterval = LineUtils.convertToLineDistance(lineSection, distInterval);
        double relativeDistRadius = LineUtils.convertToLineDistance(lineSection, distRadius);
        for(double i = 0; i<(1 + relativeDistInterval); i+=relativeDistInterval){
            if(i > 1){
                i = 1;
            }
            List<OPoint2D> interest = new ArrayList<>();
            SpatialBounds bounds = new SpatialBounds();
            for (OPoint2D candidate : allPoints) {
                // A candidate joins the window when its projection parameter on the section line
                // lies within the relative radius of `i`.
                double distCandidate = Math.abs(i - lineSection.getProjection(candidate));
                if (distCandidate <= relativeDistRadius) {
                    interest.add(candidate);
                    bounds.addCoordinate(candidate.getCoordinate());
                }
            }
            List<Coordinate> listCoordinates = new ArrayList<>();
            // `Utils.getPointOfInterest` picks one point of the window using
            // `indexValueOfInterest`; windows with no result add nothing.
            OPoint2D ptOfInterest = Utils.getPointOfInterest(lineSection.getPoint(i), interest, indexValueOfInterest);
            if(ptOfInterest != null){
                pointsOfInterest.add(ptOfInterest);
            }
            if(i == 1){
                break;
            }
        }
        return pointsOfInterest;
    }

    /**
     * Casts rays from the section point, shifted in plane y by the vertical offset, every
     * `distLines` degrees over 0 up to 360. Example: 10 degrees gives 36 rays. Each ray
     * contributes at most one point.
     */
    private List<OPoint2D> getProfilePointsCircular(List<OPoint2D> listPoints2D,
                                                    CrossSectionProfile profile, CrossSectionsDetector detector){
        double distPointsCircle = detector.params._profilePointRadius;
        double verticalShift = detector.params._profileTrajectoryVerticalOffset;
        double distLines = detector.params._profilePointIntervalDeg;
        int indexValueOfInterest = detector.params._valueOfInterest;

        Message.print(CrossSectionsDetector.MODULE, "Detecting profile points around trajectory.");
        List<OPoint2D> pointsOfInterest = new ArrayList<>();
        OPoint3D center = PlaneUtils.convertToPlanePoint(profile.section.verticalPlane, profile.section.point);
        OPoint3D shiftedCenter = new OPoint3D(center.getX(), center.getY() + verticalShift, 0, true);

        List<SpatialLine> debugLines = new ArrayList<>();
        for (double angle = 0; angle < 360; angle += distLines) {
            OLine2D line = Utils.getLineFromAngle(shiftedCenter.to2D(), angle, true);
            // get trajectory within crosssection (bounds of cut profile)
            debugLines.add(new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{line.getPoint0().to3D(0).getCoordinate(),
                    line.getPoint1().to3D(0).getCoordinate()}, false))));

            List<OPoint2D> interest = new ArrayList<>();
            for (OPoint2D candidate : listPoints2D) {
                // Candidates with a negative projection parameter lie behind the ray's start and
                // are ignored, so each ray looks in one direction only.
                if (line.getProjection(candidate) < 0) {
                    continue;
                }
                double distCandidate = line.getDistance(candidate);
                if (distCandidate <= distPointsCircle) {
                    interest.add(candidate);
                }
            }
            OPoint2D ptOfInterest = Utils.getPointOfInterest(line, interest, indexValueOfInterest);
            if (ptOfInterest != null) {
                //if min, transform coords to oLine, which is angled
                OPoint2D min = line.getProjectionPoint(ptOfInterest);
                pointsOfInterest.add(min);
            }
        }
        return pointsOfInterest;
    }

    /**
     * The area values are assigned by other code; until then they hold `MISSING_VALUE`.
     */
    protected void setArea(double area){
        this.area = area;
    }

    protected void setRelativeArea(double value){
        this.relativeArea = value;
    }

    protected double getArea(){
        return this.area;
    }

    protected double getRelativeArea(){
        return this.relativeArea;
    }
}

/*
 * Builds cross-sections along a 3D path or from a single two-point line, detects a profile in each
 * section, and derives slope angles between neighbouring sections, writing each stage to files
 * under the target directory. The detector's public stages share the crossSections list and must
 * run in order: createCrossSections or createFreeCrossSection fills it, prepareSections writes
 * each section's point selection, detectProfiles finds profiles, and recalculateAngles writes
 * left, center and right result points with their angles. All geometry is computed in the detector
 * CRS and converted to the target CRS only when written. Width lines and width areas are read from
 * file on first use and kept for later sections.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetReadSimplified;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.cross_section.SectionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Operations: creation of cross-sections, detection of the profile in each
 * cross-section, calculation of angles between cross-sections.
 */
public class Detector {

    /**
     * Log tag shared with CrossSectionsDetector so messages from both classes carry the same
     * module name.
     */
    protected static String MODULE = CrossSectionsDetector.MODULE;

    /**
     * Owner that supplies the parameters, the CRS constants, the progress monitor and the
     * stop/cancel checks.
     */
    private CrossSectionsDetector detector;
    /**
     * Null until a create method runs; each create call replaces it. Section IDs are 1-based and
     * follow list order.
     */
    private List<CrossSection> crossSections;

    /**
     * Loaded lazily on the first section built with the two-lines width option, then reused for
     * every later section.
     */
    private WidthLines widthLines;
    /**
     * Loaded lazily on the first section built with the area width option, one entry per area in
     * the file, then reused.
     */
    private WidthArea[] widthAreas;

    public Detector(CrossSectionsDetector detector) {
        this.detector = detector;
    }

    /**
     * Walks the 3D path at the configured offset and interval and builds one cross-section at each
     * position. If the path or its CRS cannot be read, it only logs and returns, leaving
     * crossSections untouched.
     */
    protected void createCrossSections() throws Exception {

        //Get 3D path
        String path3DFilePath = detector.params._path3DFilePath;
        double offset = detector.params._offset;
        double interval = detector.params._interval;
        Message.print(MODULE, "Getting 3D path from: " + path3DFilePath);
        List<SpatialLine> lines;
        try {
            lines = FileUtils.getLines(MODULE, path3DFilePath);
        } catch (Exception e) {
            Message.print(MODULE, "Error: no 3D path received.");
            return;
        }
        String path3DCRS;
        try {
            path3DCRS = DataSetCRS.getResourceCRS(path3DFilePath);
        } catch (Exception e) {
            Message.print(MODULE, "Error getting CRS of lines.");
            return;
        }

        //Transform lines to CRS of detector
        SpatialLine[] arrayLines = new SpatialLine[lines.size()];
        // Path lines are converted to the detector CRS before positions are taken, so every later
        // distance and plane is in that CRS.
        for (int i = 0; i < lines.size(); i++) {
            arrayLines[i] = (lines.get(i)).transformCRS(path3DCRS, detector.DETECTOR_CRS);
        }
        Path3DManager man = new Path3DManager(arrayLines, offset, interval);

        //Create cross-sections
        this.crossSections = new ArrayList<CrossSection>();
        Path3DManager.PathPosition position;
        while ((position = man.getNextPosition()) != null) {
            // A stop or cancel ends the loop early, but the sections built so far are kept.
            if (detector.monitorStopOrCancel()) {
                break;
            }
            // The ID is the list size plus one, so IDs run 1, 2, 3 with no gaps. A null result,
            // such as a width-lines file without exactly two lines, ends the walk.
            CrossSection cs = buildCrossSection(this.crossSections.size() + 1,
                    position.getLine(), position.getLinePosition());
            if (cs == null) {
                break;
            }

            crossSections.add(cs);
        }
        Message.print(MODULE, "Number of cross sections created: " + crossSections.size());
        // Only a cancel skips writing. A plain stop still writes the partial set of sections.
        if (detector.monitorCancel()) {
            return;
        }

        writeSectionsProject();
    }

    /**
     * Builds one cross-section from a file holding the two end points of a free section line. The
     * section is a rectangle of the configured thickness centred on that segment, cut by the
     * vertical plane through the two points.
     */
    protected void createFreeCrossSection() {

        String freeSectionLinePath = detector.params._freeSectionLinePath;
        double crossSectionThickness = detector.params._crossSectionThickness;

        Message.print(MODULE, "Create free cross section.");

        // First attempt: read the file as plain 3D coordinates. The CRS is taken here and is used
        // by the transform below; failures are ignored so the second attempt can still run.
        Coordinate[] coordinates3File = null;
        String coordinates3File_CRS = null;
        try {
            //read input free section as plain 3D coordinates
            Coord3dDouble[] doubles = FileUtils.getCoordinates3DFromFile(freeSectionLinePath);
            coordinates3File_CRS = DataSetCRS.getResourceCRS(freeSectionLinePath);
            if (doubles != null) {
                coordinates3File = new Coordinate[doubles.length];
                for (int i = 0; i < coordinates3File.length; i++) {
                    coordinates3File[i] = doubles[i];
                }
            }
        } catch (Exception e) {
        }

        // Second attempt: read the file as lines. On success, the first line's coordinates replace
        // any from the first attempt.
        try {
            //check if input free section is a line (two or more points)
            List<SpatialLine> lstSpatialLine = FileUtils.getLines(CrossSectionsDetector.MODULE, freeSectionLinePath);
            SpatialLine line1 = lstSpatialLine.get(0);
            Coordinate[] coordinatesAux = line1.listCoordinates();
            coordinates3File = new Coordinate[coordinatesAux.length];
            for (int i = 0; i < coordinatesAux.length; i++) {
                coordinates3File[i] = coordinatesAux[i];
            }
        } catch (Exception e) {
        }

        // Only a line with exactly two points is accepted. One point, three or more points, or
        // nothing read all end in the error message.
        if (coordinates3File != null && coordinates3File.length == 2) {
            //path of free section has the coordinates of two points
            //transform coordinates to detection crs
            Coordinate[] coordinatesFreeSection = new Coordinate[coordinates3File.length];
            for (int i = 0; i < coordinates3File.length; i++) {
                coordinatesFreeSection[i] = CRSTransform.transformCoordinate(coordinates3File[i],
                        coordinates3File_CRS, detector.DETECTOR_CRS);
            }
            OLine3D line3D1 = OLine3D.fromCoordinates(coordinatesFreeSection[0], coordinatesFreeSection[1]);
            OPoint3D centerPoint = line3D1.getPoint(0.5);
            // The rectangle is built in 2D. Two parallels sit at minus and plus half the
            // thickness, for example 0.5 each side for a thickness of 1.0, and both end points are
            // projected onto each parallel.
            OLine2D line2D = OLine2D.fromCoordinates(coordinatesFreeSection[0], coordinatesFreeSection[1]);
            double distanceToLine = crossSectionThickness / 2;
            OLine2D line2DParal0 = line2D.getParallel(-1 * distanceToLine);
            OLine2D line2DParal1 = line2D.getParallel(distanceToLine);
            // The corners go start and end on one parallel, then end and start on the other, so
            // they run around the rectangle. Each corner takes the Z of the end point it was
            // projected from.
            OPoint3D proj1 = line2DParal0.getProjectionPoint(line2D.getPoint0()).to3D(line3D1.getPoint0().getZ());
            OPoint3D proj2 = line2DParal0.getProjectionPoint(line2D.getPoint1()).to3D(line3D1.getPoint1().getZ());
            OPoint3D proj3 = line2DParal1.getProjectionPoint(line2D.getPoint1()).to3D(line3D1.getPoint1().getZ());
            OPoint3D proj4 = line2DParal1.getProjectionPoint(line2D.getPoint0()).to3D(line3D1.getPoint0().getZ());
            Coordinate[] coordinates = new Coordinate[]{proj1.getCoordinate(), proj2.getCoordinate(), proj3.getCoordinate(), proj4.getCoordinate()};
            SPart spart = SPart.fromCoordinates(coordinates, true);
            SPath freePath = SPath.fromPart(spart);
            // The third plane point lies one unit directly above the first, which makes the plane
            // vertical through the two section points.
            OPoint3D planePoint1 = OPoint3D.fromCoordinate(coordinatesFreeSection[0], true);
            OPoint3D planePoint2 = OPoint3D.fromCoordinate(coordinatesFreeSection[1], true);
            OPoint3D planePoint3 = new OPoint3D(planePoint1.getX(), planePoint1.getY(), planePoint1.getZ() + 1, true);
            OPlane3D plane = new OPlane3D(planePoint1, planePoint2, planePoint3);
            OPlane3D normPlane = PlaneUtils.normalizePlane(plane);

            crossSections = new ArrayList<CrossSection>();
            // The free section always gets ID 1. Its start, midpoint and end are stored as
            // explicit section points.
            CrossSection freeCrossSection = new CrossSection(1, centerPoint, freePath, normPlane);
            freeCrossSection.setFreeSectionPoints(line3D1.getPoint0(), centerPoint, line3D1.getPoint1());
            crossSections.add(freeCrossSection);
            Message.print(MODULE, "Number of cross sections created: " + crossSections.size());
            writeSectionsProject();

        } else {
            Message.print(MODULE, "Error creating free cross section.");
        }
    }

    /**
     * Builds a cross-section.
     *
     * @param id
     * @param line line de la route que coupe la section
     * @param linePosition
     * @return
     */
    private CrossSection buildCrossSection(int id, OLine3D line, double linePosition) throws Exception {

        // Width option chosen in the parameters. An option that matches no branch leaves the path
        // null.
        int widthOption = detector.params._width_option;
        String widthObjectFilepath = detector.params._widthObjectFilepath;
        double crossSectionThickness = detector.params._crossSectionThickness;

        OPoint3D point = line.getPoint(linePosition);
        SPath path = null;
        // These two points are output parameters. The width helpers set them to the ends of the
        // section line through the chosen point, and they later define the section plane.
        OPoint3D planePoint1 = OPoint3D.create();
        OPoint3D planePoint2 = OPoint3D.create();
        if (widthOption == Params.WIDTH_OPTION_FIXED) {
            //compute the path of the section according with fixed width
            double widthFixed = detector.params._widthFixed;
            // A fixed width is split evenly, so a widthFixed of 10 gives 5 on each side of the
            // axis.
            path = computeWidthPath(line, point, linePosition,
                    widthFixed * 0.5, widthFixed * 0.5, crossSectionThickness,
                    planePoint1, planePoint2);
        } else if (widthOption == Params.WIDTH_OPTION_LEFT_RIGHT_OFFSET) {
            //compute the path of the section according with left and right offset expected width
            double widthLeft = detector.params._widthLeft;
            double widthRight = detector.params._widthRight;
            path = computeWidthPath(line, point, linePosition, widthLeft,
                    widthRight, crossSectionThickness, planePoint1, planePoint2);
        } else if (widthOption == Params.WIDTH_OPTION_2_LINES) {
            //compute the path of the section according with two lines
            if (this.widthLines == null) {
                Message.print(MODULE, "Getting width lines from file: " + widthObjectFilepath);
                List<SpatialLine> lines = FileUtils.getLines(MODULE, widthObjectFilepath);
                if (lines.size() != 2) {
                    Message.print(MODULE, "Error: expected number of lines is 2. ");
                    return null;
                }
                SpatialLine[] arrayLines = lines.toArray(new SpatialLine[2]);
                String widthLinesCRS = DataSetCRS.getResourceCRS(widthObjectFilepath);
                this.widthLines = new WidthLines(arrayLines,
                        widthLinesCRS, detector.DETECTOR_CRS);
            }
            // Thickness is converted into a distance along the path segment, halved, and placed
            // either side of the point's projection onto the segment. This gives the two
            // perpendicular bounding lines of the section.
            double thickness3d = crossSectionThickness;
            OLine2D actualLineAxis2D = new OLine2D(line.getPoint0().to2D(), line.getPoint1().to2D(), true);
            double dist1 = LineUtils.convertToLineDistance(actualLineAxis2D, thickness3d);

            // The placement comes from projecting the 3D point onto the 2D axis, not from
            // linePosition, so it is in the same units as dist1.
            double initialPlacement = actualLineAxis2D.getProjection(point.to2D());
            double distProjecLeft = initialPlacement - (dist1 * 0.5);
            double distProjecRight = initialPlacement + (dist1 * 0.5);

            OLine2D orientedSection2D_0 = LineUtils.getPerpendicular(actualLineAxis2D, distProjecLeft);
            OLine2D orientedSection2D_1 = LineUtils.getPerpendicular(actualLineAxis2D, distProjecRight);

            // The perpendicular through the point itself gives the plane points. They take the
            // point's Z, so the plane below is vertical through the section's centre line.
            OLine2D character = LineUtils.getPerpendicular(actualLineAxis2D, initialPlacement);
            planePoint1.setX(character.getPoint0().getX());
            planePoint1.setY(character.getPoint0().getY());
            planePoint1.setZ(point.getZ());
            planePoint2.setX(character.getPoint1().getX());
            planePoint2.setY(character.getPoint1().getY());
            planePoint2.setZ(point.getZ());

            // The section outline is whatever the two width lines cut between the two bounding
            // perpendiculars.
            path = this.widthLines.createPathFrom(orientedSection2D_0, orientedSection2D_1, false);
        } else if (widthOption == Params.WIDTH_OPTION_AREA) {
            //compute the path of the section according with section areas
            if (this.widthAreas == null) {
                Message.print(MODULE, "Getting width areas from file: " + widthObjectFilepath);
                List<SpatialArea> areas = FileUtils.getAreas(MODULE, widthObjectFilepath);
                SpatialArea[] arrayAreas = areas.toArray(new SpatialArea[areas.size()]);
                String widthAreasCRS = DataSetCRS.getResourceCRS(widthObjectFilepath);
                this.widthAreas = new WidthArea[arrayAreas.length];
                for (int i = 0; i < arrayAreas.length; i++) {
                    SpatialArea sa = arrayAreas[i];
                    this.widthAreas[i] = new WidthArea(sa, widthAreasCRS, detector.DETECTOR_CRS);
                }
            }
            // Can return null when the point lies in no width area. The plane points then remain
            // unset, so the section gets a null path and a null plane.
            path = computeAreaPath(line, point, crossSectionThickness,
                    this.widthAreas, planePoint1, planePoint2);
        }
        OPlane3D normalizedPlane = null;
        // The plane is built only when both points were filled with non-zero values. Otherwise the
        // section is created with a null plane.
        if (!planePoint1.isZero() && !planePoint2.isZero()) {
            // A third point one unit above planePoint1 makes the plane vertical and containing the
            // section line.
            OPoint3D planePoint3 = new OPoint3D(planePoint1.getX(), planePoint1.getY(), planePoint1.getZ() + 1, true);
            OPlane3D plane = new OPlane3D(planePoint1, planePoint2, planePoint3);
            normalizedPlane = PlaneUtils.normalizePlane(plane);
        }
        Message.print(MODULE, "Creating cross section " + id + ".");
        CrossSection cs = new CrossSection(id, point, path, normalizedPlane);
        return cs;
    }



    /**
     * Calculates the definition of a cross-section in a plane (fixed width or
     * width towards the left and the right).
     *
     * @param line 3D line of the path
     * @param point point along the line
     * @param position
     * @param widthLeft
     * @param widthRight
     * @param crossSectionThickness
     * @param planePoint1
     * @param planePoint2
     * @return
     */
    private static SPath computeWidthPath(OLine3D line, OPoint3D point,
            double position, double widthLeft, double widthRight,
            double crossSectionThickness, OPoint3D planePoint1, OPoint3D planePoint2) {
        OLine2D line2DAxis = new OLine2D(line.getPoint0().to2D(),
                line.getPoint1().to2D(), true);
        // Thickness becomes a distance along the axis. The bounds are then position plus or minus
        // half of it, for example 4.0 plus or minus 0.25 when the converted distance is 0.5.
        double dist1 = LineUtils.convertToLineDistance(line2DAxis, crossSectionThickness);
        double distProjecLeft = position - (dist1 * 0.5);
        double distProjecRight = position + (dist1 * 0.5);
        OLine2D perpen0 = LineUtils.getPerpendicular(line2DAxis, distProjecLeft);
        OLine2D perpen1 = LineUtils.getPerpendicular(line2DAxis, distProjecRight);

        Coordinate[] coordinates = new Coordinate[4];
        // Widths are converted separately for each perpendicular, because each conversion depends
        // on the line it is measured along.
        double widthLeftDist0 = LineUtils.convertToLineDistance(perpen0, widthLeft);
        double widthLeftDist1 = LineUtils.convertToLineDistance(perpen1, widthLeft);
        double widthRightDist0 = LineUtils.convertToLineDistance(perpen0, widthRight);
        double widthRightDist1 = LineUtils.convertToLineDistance(perpen1, widthRight);
        // A negative distance puts a corner on the left side and a positive one on the right. The
        // order left0, right0, right1, left1 traces the outline around.
        coordinates[0] = perpen0.getPoint(-1 * widthLeftDist0).to3D(point.getZ()).getCoordinate();
        coordinates[1] = perpen0.getPoint(widthRightDist0).to3D(point.getZ()).getCoordinate();
        coordinates[2] = perpen1.getPoint(widthRightDist1).to3D(point.getZ()).getCoordinate();
        coordinates[3] = perpen1.getPoint(-1 * widthLeftDist1).to3D(point.getZ()).getCoordinate();

        OLine2D lineial = LineUtils.getPerpendicular(line2DAxis, position);
        double widthLeftDistNorm = LineUtils.convertToLineDistance(lineial, widthLeft);
        double widthRightDistNorm = LineUtils.convertToLineDistance(lineial, widthRight);

        // The plane points span the full left-to-right width on the centre perpendicular, for
        // example 3 to the left and 5 to the right when widthLeft is 3 and widthRight is 5.
        planePoint1.setCoordinate(lineial.getPoint(-1 * widthLeftDistNorm).to3D(point.getZ()).getCoordinate());
        planePoint2.setCoordinate(lineial.getPoint(widthRightDistNorm).to3D(point.getZ()).getCoordinate());

        return SPath.fromPart(SPart.fromCoordinates(coordinates, true));
    }

    /**
     * Calculates the definition of a cross-section in a width area.
     *
     * @param line 3D line of the path
     * @param point point along the line
     * @param crossSectionThickness
     * @param areas
     * @param planePoint1
     * @param planePoint2
     * @return
     */
    private static SPath computeAreaPath(OLine3D line, OPoint3D point,
            double crossSectionThickness, WidthArea[] areas,
            OPoint3D planePoint1, OPoint3D planePoint2) {
        WidthArea widthArea = null;
        for (WidthArea wa : areas) {
            if (wa.contains(point)) {
                widthArea = wa;
                break;
            }
        }
        if (widthArea == null) {
            return null;
        }
        OLine2D line2DAxis = new OLine2D(line.getPoint0().to2D(),
                line.getPoint1().to2D(), true);
        double dist1 = LineUtils.convertToLineDistance(line2DAxis, crossSectionThickness);
        // The point is projected onto the 2D axis so the bounds at plus and minus half the
        // converted thickness lie in the axis's own units.
        double initialPlacement = line2DAxis.getProjection(point.to2D());
        double distProjecLeft = initialPlacement - (dist1 * 0.5);
        double distProjecRight = initialPlacement + (dist1 * 0.5);

        OLine2D orientedSection2D0 = LineUtils.getPerpendicular(line2DAxis, distProjecLeft);
        OLine2D orientedSection2D1 = LineUtils.getPerpendicular(line2DAxis, distProjecRight);

        // The plane points are the end points of the perpendicular through the section point, at
        // the point's Z, matching the two-lines option.
        OLine2D character = LineUtils.getPerpendicular(line2DAxis, initialPlacement);
        planePoint1.setX(character.getPoint0().getX());
        planePoint1.setY(character.getPoint0().getY());
        planePoint1.setZ(point.getZ());
        planePoint2.setX(character.getPoint1().getX());
        planePoint2.setY(character.getPoint1().getY());
        planePoint2.setZ(point.getZ());

        SPath path = widthArea.createPathFrom(orientedSection2D0,
                orientedSection2D1, point, false);

        return path;
    }

    /**
     * Writes the cross-sections file.
     */
    private void writeSectionsProject() {
        String targetDir = detector.params._targetDir;
        String targetCRS = detector.params._targetCRS;
        String extensionDir = detector.params._extensionDir;

        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }

        // A missing target CRS falls back to the point cloud CRS. The other write steps in this
        // class use the same rule.
        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }
        ModelDefinition modelDefinition = SectionUtils.getModelDefinitionSections();
        DetectedProject project = new DetectedProject(modelDefinition, targetCRS);
        project.setExtensionDirectory(extensionDir);
        for (int i = 0; i < crossSections.size(); i++) {
            CrossSection cs = crossSections.get(i);
            if (cs.isCreated()) {
                project.addObject(cs.getSpatialInformationObjectArea(
                        modelDefinition, detector.DETECTOR_CRS, targetCRS));
            }
        }
        File dsSection = MultisetWriteSimplified.getProjectVectorFile(targetDirFile,
                "sections.ovf");
        MultisetWriteSimplified.addVectorDataToProject(dsSection, project);
    }

    /**
     * For each created section, writes its selection to sections/<ID>/selection.ops. A non-null
     * fsection limits the work to the section with that ID. It returns true even when there are no
     * sections or the run is stopped.
     */
    protected boolean prepareSections(Integer fsection) {
        String targetDir = detector.params._targetDir;
        if (crossSections == null || crossSections.isEmpty()) {
            Message.print(MODULE, "No cross sections created.");
            return true;
        }
        detector.startNewTaskMonitor("");
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        // Each section takes an equal share of the progress bar. With 4 sections the bar reads 0,
        // 0.25, 0.5 and 0.75 before each one, then 1.0 at the end.
        double part = 1d / (1d * crossSections.size());
        for (int i = 0; i < crossSections.size(); i++) {
            // When filtering by ID, skipped sections still take their share of the progress bar,
            // so progress jumps to the chosen section's slot.
            if (fsection != null) {
                if (crossSections.get(i).getID() != fsection.intValue()) {
                    continue;
                }
            }
            Message.print(MODULE, "Preparing cross section " + crossSections.get(i).getID() + ".");
            // The stop check comes after the log line, so the section being stopped on is still
            // logged.
            if (detector.monitorStopOrCancel()) {
                break;
            }
            double progress = i * part;
            // The label counts by list position (i + 1), not by section ID.
            detector.updateMonitorTo(progress, "Preparing section " + (i + 1)
                    + " of " + crossSections.size());
            CrossSection cs = crossSections.get(i);
            if (cs.isCreated()) {
                File csFile = MultisetWriteSimplified.getProjectSubFile(targetDirFile, "sections",
                        cs.getID(), "selection.ops");
                cs.getSelection(csFile.getAbsolutePath(), detector);
            }

        }
        detector.updateMonitorTo(1.0);
        return true;
    }

    /**
     * Detects the profile of each created section from its profile.ovf location. Every detected
     * profile point is sent to the detector as an intermediate result in the point cloud CRS. The
     * ID filter works as in prepareSections.
     */
    protected boolean detectProfiles(Integer fsection) {
        String targetDir = detector.params._targetDir;
        String targetCRS = detector.params._targetCRS;
        if (crossSections == null || crossSections.isEmpty()) {
            Message.print(MODULE, "No cross sections created.");
            return true;
        }
        detector.startNewTaskMonitor("");
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }
        double part = 1d / (1d * crossSections.size());
        for (int i = 0; i < crossSections.size(); i++) {
            if (fsection != null) {
                if (crossSections.get(i).getID() != fsection.intValue()) {
                    continue;
                }
            }
            Message.print(MODULE, "Detecting profile of cross section " + crossSections.get(i).getID() + ".");
            if (detector.monitorStopOrCancel()) {
                break;
            }
            double progress = i * part;
            detector.updateMonitorTo(progress, "Detecting profile " + (i + 1)
                    + " of " + crossSections.size());
            CrossSection cs = crossSections.get(i);
            if (cs.isCreated()) {
                File selectionFile = MultisetWriteSimplified.getProjectSubFile(targetDirFile,
                        "sections", cs.getID(),
                        "profile.ovf");
                // Detection writes to the section's profile file in the target CRS. Only sections
                // that report isDetected afterwards give a profile point.
                cs.detectProfile(selectionFile, targetCRS, detector);

                if (cs.isDetected()) {
                    SpatialPoint actualPoint = cs.getProfilePoint(detector.DETECTOR_CRS,
                            detector.POINTCLOUD_CRS);
                    if (actualPoint != null) {
                        detector.addIntermediateResult(actualPoint);
                    }
                }
            }
        }
        detector.updateMonitorTo(1.0);

        // Angles are recalculated only after a full run. A single-section run leaves them for a
        // later recalculateAngles(true) call, which rereads every profile from disk.
        if (fsection == null) {
            return recalculateAngles(false);
        }

        return true;
    }

    /**
     * Writes three result points per section (left, center, right) with their angles. Profiles are
     * first reread from disk when loadProfiles is true, for example after a single-section
     * detection. It runs over every section, whether or not it was created or detected, and always
     * returns true.
     */
    protected boolean recalculateAngles(boolean loadProfiles) {

        String targetDir = detector.params._targetDir;
        String targetCRS = detector.params._targetCRS;
        String extensionDir = detector.params._extensionDir;
        boolean profileDetectionTypeCircular = detector.params._profileDetectionTypeCircular;

        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }

        if (targetCRS == null) {
            targetCRS = detector.POINTCLOUD_CRS;
        }
        if (loadProfiles) {
            loadProfiles(targetDirFile);
        }
        // Profile points must be refreshed before computeAngles, which reads each section's left,
        // center and right 3D points.
        updateProfilePoints2();
        computeAngles();

        // The shared project attribute set is extended with the section attributes. Which
        // attributes are added depends on whether circular profile detection is enabled.
        AttributeSetDefinition atrDefinitions
                = MultisetWriteUtil.getProjectAttributeSetDefinition();
        for (AttributeDefinition atr
                : CrossSection.getAttributesPoints(profileDetectionTypeCircular)) {
            atrDefinitions.add(atr);
        }
        ModelDefinition definition = MultisetWriteUtil.getProjectModelDefinition(
                1, atrDefinitions, true);
        DetectedProject project = new DetectedProject(definition, targetCRS);
        project.setExtensionDirectory(extensionDir);
        // Object numbers continue from the project's current object count. With one object added
        // per call, section k in list order gets 3k+1, 3k+2 and 3k+3 for left, center and right.
        for (int i = 0; i < crossSections.size(); i++) {
            CrossSection crossSection = crossSections.get(i);
            project.addObject(crossSection.getSpatialInformationObjectPoint(
                    definition, detector.DETECTOR_CRS, targetCRS,
                    CrossSection.PROFILE_POSITION_LEFT,
                    project.getObjects().size() + 1, profileDetectionTypeCircular));
            project.addObject(crossSection.getSpatialInformationObjectPoint(
                    definition, detector.DETECTOR_CRS, targetCRS,
                    CrossSection.PROFILE_POSITION_CENTER,
                    project.getObjects().size() + 1, profileDetectionTypeCircular));
            project.addObject(crossSection.getSpatialInformationObjectPoint(
                    definition, detector.DETECTOR_CRS, targetCRS,
                    CrossSection.PROFILE_POSITION_RIGHT,
                    project.getObjects().size() + 1, profileDetectionTypeCircular));
        }
        MultisetWriteSimplified.addResultsToProjectDataSet(
                CrossSectionsDetector.FEATURE_TYPE, targetDirFile, project);

        return true;
    }

    /**
     * Computes the angles between cross-sections.
     */
    private void computeAngles() {
        for (int i = 0; i < crossSections.size(); i++) {

            double angNextLeft;
            double angNextCenter;
            double angNextRight;
            double angPreviousLeft;
            double angPreviousCenter;
            double angPreviousRight;

            if (i < crossSections.size() - 1) {

                //angNext: alpha
                OPoint3D point01 = crossSections.get(i).getPoint3D();
                OPoint3D point11 = crossSections.get(i + 1).getPoint3D();
                angNextCenter = FeatureAttributes.MISSING_VALUE;
                if (point01 != null && point11 != null) {
                    double angleRad
                            = Points3D.calculateAnglePoints(point11, point01,
                                    new OPoint3D(point11.getX(), point11.getY(), point01.getZ(), true));
                    angNextCenter = Math.toDegrees(angleRad);
                }

                OPoint3D pLeft0 = crossSections.get(i).getPoint3DLeft();
                OPoint3D pLeft1 = crossSections.get(i + 1).getPoint3DLeft();
                angNextLeft = FeatureAttributes.MISSING_VALUE;
                if (pLeft0 != null && pLeft1 != null) {
                    double angleRad
                            = Points3D.calculateAnglePoints(pLeft1, pLeft0,
                                    new OPoint3D(pLeft1.getX(), pLeft1.getY(), pLeft0.getZ(), true));
                    angNextLeft = Math.toDegrees(angleRad);
                }

                OPoint3D pRight0 = crossSections.get(i).getPoint3DRight();
                OPoint3D pRight1 = crossSections.get(i + 1).getPoint3DRight();
                angNextRight = FeatureAttributes.MISSING_VALUE;
                if (pRight0 != null && pRight1 != null) {
                    double angleRad
                            = Points3D.calculateAnglePoints(pRight1, pRight0,
                                    new OPoint3D(pRight1.getX(), pRight1.getY(), pRight0.getZ(), true));
                    angNextRight = Math.toDegrees(angleRad);
                }

                //angPrevious: -alpha
                angPreviousCenter = angNextCenter;
                angPreviousLeft = angNextLeft;
                angPreviousRight = angNextRight;
                if (angPreviousCenter != FeatureAttributes.MISSING_VALUE) {
                    angPreviousCenter = angPreviousCenter * -1;
                }
                if (angPreviousLeft != FeatureAttributes.MISSING_VALUE) {
                    angPreviousLeft = angPreviousLeft * -1;
                }
                if (angPreviousRight != FeatureAttributes.MISSING_VALUE) {
                    angPreviousRight = angPreviousRight * -1;
                }

                crossSections.get(i).setAngleNext(angNextLeft, angNextCenter, angNextRight);
                crossSections.get(i + 1).setAnglePrevious(angPreviousLeft, angPreviousCenter, angPreviousRight);

                // Section 0 never receives a previous angle from an earlier iteration, so it is
                // set to missing here.
                if (i == 0) {
                    //First point: previous angles are missing values
                    angPreviousCenter = FeatureAttributes.MISSING_VALUE;
                    angPreviousLeft = FeatureAttributes.MISSING_VALUE;
                    angPreviousRight = FeatureAttributes.MISSING_VALUE;
                    crossSections.get(i).setAnglePrevious(angPreviousLeft,
                            angPreviousCenter, angPreviousRight);
                }
            } else {
                //Last point.
                angNextCenter = FeatureAttributes.MISSING_VALUE;
                angNextLeft = FeatureAttributes.MISSING_VALUE;
                angNextRight = FeatureAttributes.MISSING_VALUE;
                crossSections.get(i).setAngleNext(angNextLeft, angNextCenter, angNextRight);
            }
            // Runs after both angle sets of section i are known. Previous was set on iteration i -
            // 1, or just above for i == 0, and next on this iteration.
            crossSections.get(i).calculateAnglesProfile();
        }
    }

    /**
     * Loads profiles from the profile files.
     *
     * @param targetDirFile
     */
    private void loadProfiles(File targetDirFile) {
        for (int i = 0; i < crossSections.size(); i++) {
            File csFile = MultisetReadSimplified.getProjectSubFile(targetDirFile,
                    "sections",
                    crossSections.get(i).getID(),
                    "profile.ovf");
            crossSections.get(i).updateProfile(csFile, detector.DETECTOR_CRS);
        }
    }

    /**
     * Recomputes each section's profile points with the configured profile point radius, in list
     * order.
     */
    private void updateProfilePoints2() {
        double profilePointRadius = detector.params._profilePointRadius;
        for (int i = 0; i < crossSections.size(); i++) {
            crossSections.get(i).updateProfilePoints(profilePointRadius, detector);
        }
    }

}

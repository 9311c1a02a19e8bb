/*
 * Writes per-cross-section vector files of slope angles along detected road profiles, plus one
 * point file of places where the slope between neighbouring profiles departs from the usual value.
 * Each detector method reads output CRS, extension directory and target directory from the shared
 * CrossSectionsDetector parameters. It builds a one-attribute-set model and a DetectedProject,
 * adds one line object per profile segment or per vertex-to-next-profile link, and writes the
 * project under a "sections" subfolder keyed by the section ID. Only sections that are created and
 * whose profile is detected take part. The methods that compare adjacent sections rely on
 * nearestPointOnProfile to pair each vertex with the following profile.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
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
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PotholeDetector {

    /**
     * Supplies the parameters and the DETECTOR_CRS and POINTCLOUD_CRS values that every instance
     * method reads; it is set once in the constructor.
     */
    private CrossSectionsDetector detector;

    public PotholeDetector(CrossSectionsDetector detector) {
        this.detector = detector;
    }

    /**
     * Writes one file per usable section, with a line per pair of consecutive profile vertices,
     * carrying the segment's angle in degrees measured on the 2D profile-plane coordinates.
     */
    protected void detectPotholesJVE(List<CrossSection> crossSections) {

        String outputCRS = detector.params._targetCRS;
        String extDir = detector.params._extensionDir;
        String outputDir = detector.params._targetDir;
        // Without a target CRS, output stays in the point cloud CRS; the geometry is still
        // transformed from DETECTOR_CRS to that value.
        if (outputCRS == null) {
            outputCRS = detector.POINTCLOUD_CRS;
        }
        // mkdirs is called only when the folder is missing and its result is not checked; a
        // failure surfaces later when the project file is written.
        File detectionOutputDir = new File(outputDir);
        if (!detectionOutputDir.exists()) {
            detectionOutputDir.mkdirs();
        }
        for (int i = 0; i < crossSections.size(); i++) {
            CrossSection crossSection = crossSections.get(i);
            if (!crossSection.isCreated()) {
                continue;
            }
            if (!crossSection.getProfile().isDetected()) {
                continue;
            }
            Coordinate[] coordinates = crossSection.getProfile().getCoordinatesProfile3D();
            Coordinate[] proj = crossSection.getProfile().getCoordinatesProfilePlane();

            ModelDefinition parentDefinition = detectPotholesJVE_CreateModelDefinition();
            DetectedProject project = new DetectedProject(parentDefinition, outputCRS);
            project.setExtensionDirectory(extDir);

            // The loop stops one short of the end, so a profile with n vertices gives n-1
            // segments, and a profile with 0 or 1 vertices gives an empty project.
            for (int j = 0; j < coordinates.length - 1; j++) {
                OLine2D profLine2D = OLine2D.fromCoordinates(proj[j], proj[j + 1]);
                // The 2D segment angle is converted from what getAngle returns to degrees; the
                // object stores the signed value and its absolute value, in the attribute order
                // set by detectPotholesJVE_CreateModelDefinition.
                double angle = Math.toDegrees(profLine2D.getAngle());

                SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{coordinates[j], coordinates[j + 1]}, false));
                SpatialLine line = new SpatialLine(path);
                // Object IDs are 1-based segment indices, so segment j between vertices j and j+1
                // gets ID j+1.
                SpatialInformationObject obj = SpatialInformationObject.create(
                        j + 1,
                        line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                        AttributeSet.create(parentDefinition.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle)}, true));
                project.addObject(obj);
            }

            // Each section gets its own "potholes.ovf" inside a subfolder named by its ID, so
            // sections do not overwrite each other.
            File modelFile = MultisetWriteSimplified.getProjectSubFile(detectionOutputDir, "sections", crossSection.getID(), "potholes.ovf");
            MultisetWriteSimplified.addVectorDataToProject(modelFile, project);
        }
    }

    /**
     * Pairs each section with the next one and, for every vertex of the first profile, writes a
     * line to the nearest point of the second profile, carrying the angle between that line and
     * its horizontal counterpart as getAngle returns it, with no degree conversion.
     */
    protected void detectPotholesKDU1(List<CrossSection> crossSections) {

        String outputCRS = detector.params._targetCRS;
        String extDir = detector.params._extensionDir;
        String outputDir = detector.params._targetDir;
        if (outputCRS == null) {
            outputCRS = detector.POINTCLOUD_CRS;
        }
        File detectionOutputDir = new File(outputDir);
        if (!detectionOutputDir.exists()) {
            detectionOutputDir.mkdirs();
        }
        // The last section has no successor, so it is only used as the second member of a pair; a
        // list with fewer than two sections produces no output.
        for (int i = 0; i < crossSections.size() - 1; i++) {
            CrossSection crossSection1 = crossSections.get(i);
            CrossSection crossSection2 = crossSections.get(i + 1);
            if (!crossSection1.isCreated() || !crossSection2.isCreated()) {
                continue;
            }
            if (!crossSection1.getProfile().isDetected() ||
                    !crossSection2.getProfile().isDetected()) {
                continue;
            }
            Coordinate[] coordinates1 = crossSection1.getProfile().getCoordinatesProfile3D();
            Coordinate[] coordinates2 = crossSection2.getProfile().getCoordinatesProfile3D();

            ModelDefinition parentDefinition = detectPotholesJVE_CreateModelDefinition();
            DetectedProject project = new DetectedProject(parentDefinition, outputCRS);
            project.setExtensionDirectory(extDir);


            for (int j = 0; j < coordinates1.length; j++) {
                Coordinate proj2 = nearestPointOnProfile(coordinates1[j], coordinates2);
                // A null projection means the next profile has fewer than two vertices, and the
                // vertex gets no object.
                if (proj2 == null) {
                    continue;
                }
                OLine3D profLine2 = OLine3D.fromCoordinates(coordinates1[j], proj2);

                // The horizontal reference shares the start point and ends at the projection's X
                // and Y but at the start vertex's Z, so the angle between the two lines is the
                // inclination of the link. For example, from (0,0,0) to (3,4,1) the reference ends
                // at (3,4,0).
                OLine3D hor = OLine3D.fromCoordinates(coordinates1[j], new Coord3dDouble(proj2.getX(), proj2.getY(), coordinates1[j].getZ()));
                Double angle = profLine2.getAngle(hor);
                // A null angle is skipped here, whereas detectPotholesKDU first maps the parallel
                // case to zero.
                if (angle == null) {
                    continue;
                }

                SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{coordinates1[j], proj2}, false));
                SpatialLine line = new SpatialLine(path);
                SpatialInformationObject obj = SpatialInformationObject.create(
                        j + 1,
                        line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                        AttributeSet.create(parentDefinition.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle)}, true));
                project.addObject(obj);
            }
            File modelFile = MultisetWriteSimplified.getProjectSubFile(detectionOutputDir, "sections", crossSection1.getID(), "potholesKDU.ovf");
            MultisetWriteSimplified.addVectorDataToProject(modelFile, project);
        }
    }

    /**
     * Compares each profile with the next one: the angles of the lines to the nearest points
     * of the next profile are written out, and the middle points of the lines whose angle
     * differs from the median by more than 2 degrees are collected into a point file.
     */
    protected void detectPotholesKDU(List<CrossSection> crossSections) {

        String outputCRS = detector.params._targetCRS;
        String extDir = detector.params._extensionDir;
        String outputDir = detector.params._targetDir;
        if (outputCRS == null) {
            outputCRS = detector.POINTCLOUD_CRS;
        }
        File detectionOutputDir = new File(outputDir);
        if (!detectionOutputDir.exists()) {
            detectionOutputDir.mkdirs();
        }


        // Collects flagged midpoints across all section pairs, already in the output CRS; it is
        // written once after the loop, so one point file covers the whole run.
        List<Coordinate> points = new ArrayList<>();

        for (int i = 0; i < crossSections.size() - 1; i++) {

            CrossSection crossSection1 = crossSections.get(i);
            CrossSection crossSection2 = crossSections.get(i + 1);
            if (!crossSection1.isCreated() || !crossSection2.isCreated()) {
                continue;
            }
            if (!crossSection1.getProfile().isDetected() ||
                    !crossSection2.getProfile().isDetected()) {
                continue;
            }
            Coordinate[] coordinates1 = crossSection1.getProfile().getCoordinatesProfile3D();
            Coordinate[] coordinates2 = crossSection2.getProfile().getCoordinatesProfile3D();

            ModelDefinition parentDefinition = detectPotholesJVE_CreateModelDefinition();
            DetectedProject project = new DetectedProject(parentDefinition, outputCRS);
            project.setExtensionDirectory(extDir);

            // Holds one degree value per vertex of the first profile; vertices that get no angle
            // keep 0, and these zeros still feed the median and standard deviation below.
            double[] angles = new double[coordinates1.length];

            for (int j = 0; j < coordinates1.length; j++) {
                Coordinate proj2 = nearestPointOnProfile(coordinates1[j], coordinates2);
                if (proj2 == null) {
                    angles[j] = 0;
                    System.out.println(" **** continue, proj2 == null, j " + j);
                    continue;
                }

                OLine3D profLine2 = OLine3D.fromCoordinates(coordinates1[j], proj2);
                OLine3D hor = OLine3D.fromCoordinates(coordinates1[j], new Coord3dDouble(proj2.getX(), proj2.getY(), coordinates1[j].getZ()));

                Double angle = profLine2.getAngle(hor);
                // When the link is parallel to its horizontal reference (no height change),
                // getAngle can return null; that case is treated as a zero slope rather than
                // skipped.
                if (angle == null && profLine2.isParallel(hor)) {
                    angle = 0d;
                }
                if (angle == null) {
System.out.println(" **** continue, angle == null, j " + j);
                    angles[j] = 0;
                    continue;
                }
                // statistics use degrees, the written object keeps the angle as returned
                angles[j] = Math.toDegrees(angle);

                SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{coordinates1[j], proj2}, false));
                SpatialLine line = new SpatialLine(path);
                SpatialInformationObject obj = SpatialInformationObject.create(
                        j + 1,
                        line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                        AttributeSet.create(parentDefinition.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle)}, true));
                project.addObject(obj);
            }
            // Written under the first section's ID as "potholesKDU2.ovf", separate from the files
            // of the other two methods.
            File modelFile = MultisetWriteSimplified.getProjectSubFile(detectionOutputDir, "sections", crossSection1.getID(), "potholesKDU2.ovf");
            MultisetWriteSimplified.addVectorDataToProject(modelFile, project);

            // extract inconsistent points
            double med = Statistics.getMedian(angles);
            // Median and standard deviation are computed over this section pair only, so the
            // 2-degree threshold below is relative to each pair's own typical slope.
            final double sdev = Statistics.getSDev(angles);
            System.out.println("***** median " + med + "   sdev = " + sdev);
            Statistics.getAmplitude(angles);

            for (int j = 0; j < coordinates1.length; j++) {
                // A vertex is flagged when its angle is more than 2 degrees from the pair's
                // median. For example, with median 1.0 an angle of 3.5 differs by 2.5 and is
                // flagged, while 2.9 differs by 1.9 and is not.
                if (Math.abs(angles[j] - med) > 2) {
                // The nearest point is recomputed with the same inputs as in the first loop, so
                // vertices that had no projection there get null again and are skipped.
                Coordinate nearestPoint = nearestPointOnProfile(coordinates1[j], coordinates2);
                if (nearestPoint == null) {
                    continue;
                }
                // The flagged point is the midpoint of the link; for example, (0,0,0) and (2,4,1)
                // give (1,2,0.5).
                double X = (coordinates1[j].getX() + nearestPoint.getX())*0.5;
                double Y = (coordinates1[j].getY() + nearestPoint.getY())*0.5;
                double Z = (coordinates1[j].getZ() + nearestPoint.getZ())*0.5;

                Coordinate centralPoint = new Coord3dDouble(X, Y, Z);
                // Each point is transformed on its own from DETECTOR_CRS to the output CRS before
                // being kept.
                points.add(CRSTransform.transformCoordinate(centralPoint, detector.DETECTOR_CRS, outputCRS));
                }

            }
        }

        // The point file sits directly in the output folder rather than in a per-section
        // subfolder, and it is written even when no point was flagged.
        File modelFile = MultisetWriteSimplified.getProjectVectorFile(detectionOutputDir, "potholes_point_issues.ovf");
        FileUtils.printCoordinates(points, modelFile.getAbsolutePath(), outputCRS, null);
    }

    /**
     * Builds a new model whose single attribute set holds the angle and the absolute angle, in
     * that order; every AttributeSet created from it must supply its values in the same order.
     */
    private static ModelDefinition detectPotholesJVE_CreateModelDefinition() {
        AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        asd.add(FeatureAttributes.ANGLE_ATTRIBUTE);
        asd.add(FeatureAttributes.ABSOLUTE_ANGLE_ATTRIBUTE);
        ModelDefinition md = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[]{asd});
        return md;
    }

    /**
     * Returns the projection of point onto the segments next to the profile vertex closest to it
     * in 2D. A profile with fewer than two coordinates gives null, because the end cases read
     * coordinate[1] and coordinate[length - 2].
     */
    private static Coordinate nearestPointOnProfile(Coordinate point, Coordinate[] coordinate) {
        // The projection uses a 3D point, while the nearest vertex below is chosen by 2D distance
        // only, so heights do not affect which vertex is picked.
        OPoint3D _point = OPoint3D.fromCoordinate(point, true);
        int n = 0;
        double mdistance = Double.MAX_VALUE;
        double distance;
        // The strict comparison keeps the first vertex on ties; with an empty array the loop does
        // nothing and n stays 0.
        for (int j = 0; j < coordinate.length; j++) {
            if ((distance = CoordinateUtils.distance2D(point, coordinate[j])) < mdistance) {
                mdistance = distance;
                n = j;
            }
        }

        // The length check comes after the search, so an empty or single-vertex profile still runs
        // the loop before null is returned.
        if (coordinate.length < 2) {
            return null;
        }

        // first point
        if (n == 0) {
            // At an end vertex only one adjacent segment exists, and the projection on its line is
            // returned with no limit to the segment's extent.
            OLine3D lineBetween1 = OLine3D.fromCoordinates(coordinate[0], coordinate[1]);
            Coordinate proj1 = lineBetween1.getProjectionPoint(_point).getCoordinate();
            return proj1;
        }

        // last point
        if (n == coordinate.length - 1) {
            OLine3D lineBetweenLast = OLine3D.fromCoordinates(coordinate[coordinate.length - 2], coordinate[coordinate.length - 1]);
            Coordinate proj1 = lineBetweenLast.getProjectionPoint(_point).getCoordinate();
            return proj1;
        }

        // project on lines before the point n, and after the point n
        OLine3D lineBefore = OLine3D.fromCoordinates(coordinate[n -1], coordinate[n]);
        OLine3D lineAfter = OLine3D.fromCoordinates(coordinate[n], coordinate[n + 1]);
        // On lineBefore the parameter is 1 at vertex n, and on lineAfter it is 0 at vertex n; the
        // checks below compare each value with that shared vertex.
        double t1 = lineBefore.getProjection(_point);
        double t2 = lineAfter.getProjection(_point);

        // The point lies at or before the end of the preceding segment and before the start of the
        // following one, so the preceding segment is used; t1 is not clamped, so t1 = -0.3 yields
        // a point beyond coordinate[n-1].
        if (t1 <= 1 && t2 < 0) {
            Coordinate proj1 = lineBefore.getPoint(t1).getCoordinate();
            return proj1;
        }
        // The point lies past the end of the preceding segment and at or after the start of the
        // following one, so the following segment is used.
        if (t1 > 1 && t2 >= 0) {
            Coordinate proj2 = lineAfter.getPoint(t2).getCoordinate();
            return proj2;
        }
        // otherwise take the projection closer to the shared point n
        if (Math.abs(1 - t1) < Math.abs(t2)) {
            // The remaining cases are both projections falling inside their segments or both
            // falling outside. For example, t1 = 0.9 and t2 = 0.2 give distances 0.1 and 0.2, so
            // the preceding segment wins.
            Coordinate proj1 = lineBefore.getPoint(t1).getCoordinate();
            return proj1;
        }
        Coordinate proj2 = lineAfter.getPoint(t2).getCoordinate();
        return proj2;
    }

    /**
     * Writes two files for one section: the signed slope in degrees of every profile segment, and
     * a simplified pair of slopes from each profile end to the section's central point. Angles
     * come from the profile-plane coordinates, while the written lines use the 3D coordinates.
     */
    protected static void createSlopesFromProfile(CrossSection crossSection, CrossSectionsDetector detector) {

        String outputCRS = detector.params._targetCRS;
        String extDir = detector.params._extensionDir;
        String outputDir = detector.params._targetDir;
        if (outputCRS == null) {
            outputCRS = detector.POINTCLOUD_CRS;
        }
        File detectionOutputDir = new File(outputDir);
        if (!detectionOutputDir.exists()) {
            detectionOutputDir.mkdirs();
        }
        if (!crossSection.isCreated()) {
            return;
        }
        if (!crossSection.getProfile().isDetected()) {
            return;
        }
        Coordinate[] coordinates = crossSection.getProfile().getCoordinatesProfile3D();
        Coordinate[] proj = crossSection.getProfile().getCoordinatesProfilePlane();

        ModelDefinition parentDefinition = detectPotholesJVE_CreateModelDefinition();
        DetectedProject project = new DetectedProject(parentDefinition, outputCRS);
        project.setExtensionDirectory(extDir);

        for (int j = 0; j < coordinates.length - 1; j++) {
            Coordinate p1 = proj[j];
            Coordinate p2 = proj[j + 1];
            // Segments whose plane coordinates are missing are skipped but keep their index, so
            // IDs still match segment positions.
            if (p1 == null || p2 == null) {
                continue;
            }

            // The slope is asin of the vertical difference over the 2D length, and it is negated
            // when Y rises from p1 to p2. For example, p1 = (0,0) and p2 = (2,1) give length 2.236
            // and asin(0.447) = 26.57 degrees, which becomes -26.57.
            double angle = CoordinateUtils.distance2D(p1, p2);
            angle = Math.asin(Math.abs(p1.getY() - p2.getY()) / angle);
            angle = Math.toDegrees(angle);
            if (p2.getY() > p1.getY()) angle = -angle;
            // Coincident points give 0/0 and so NaN, and such segments are skipped rather than
            // written.
            if (Double.isNaN(angle)) {
                continue;
            }

            SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{coordinates[j], coordinates[j + 1]}, false));
            SpatialLine line = new SpatialLine(path);
            SpatialInformationObject obj = SpatialInformationObject.create(
                    j + 1,
                    line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                    AttributeSet.create(parentDefinition.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle)}, true));
            project.addObject(obj);
        }
        File modelFile = MultisetWriteSimplified.getProjectSubFile(detectionOutputDir, "sections", crossSection.getID(), "profile_slopes.ovf");
        MultisetWriteSimplified.addVectorDataToProject(modelFile, project);


        // slopes from the profile ends to the central point
        AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        asd.add(FeatureAttributes.ANGLE_ATTRIBUTE);
        asd.add(FeatureAttributes.ABSOLUTE_ANGLE_ATTRIBUTE);
        asd.add(FeatureAttributes.ANGLE_FROM_CENTER_ATTRIBUTE);
        ModelDefinition md = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[]{asd});
        DetectedProject project2 = new DetectedProject(md, outputCRS);
        project2.setExtensionDirectory(extDir);

        // The central point is in 3D; it is mapped into the section's vertical plane so it can be
        // compared with the plane coordinates of the profile ends.
        OPoint3D centralPoint = crossSection.getPoint3D();

        // calculate slope between left and central point
        Coordinate p1i2D = null;
        if (centralPoint != null) {
            OPoint2D pp2D = PlaneUtils.convertToPlanePoint(crossSection.verticalPlane, centralPoint).to2D();
            p1i2D = pp2D.getCoordinate();
        }
        Coordinate p1 = proj[0];
        Coordinate p2 = p1i2D;
        // p2 is non-null only when the central point exists, which is what makes the
        // centralPoint.getCoordinate() call below safe.
        if (p1 != null && p2 != null) {
            double angle = CoordinateUtils.distance2D(p1, p2);
            angle = Math.asin(Math.abs(p1.getY() - p2.getY()) / angle);
            angle = Math.toDegrees(angle);
            if (p2.getY() > p1.getY()) angle = -angle;
            if (!Double.isNaN(angle)) {
                SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{coordinates[0], centralPoint.getCoordinate()}, false));
                SpatialLine line = new SpatialLine(path);
                // The third attribute negates the left slope, so the angle from the centre reads
                // in the direction away from the central point, matching the sign convention of
                // the right-hand object.
                SpatialInformationObject obj = SpatialInformationObject.create(
                        1,
                        line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                        AttributeSet.create(md.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle), -angle}, true));
                project2.addObject(obj);
            }
        }

        // calculate slope between central point and right
        p1 = p1i2D;
        // The right-hand object uses the last plane coordinate and the last 3D coordinate, so both
        // arrays are expected to be the same length.
        p2 = proj[proj.length - 1];
        if (p1 != null && p2 != null) {
            double angle = CoordinateUtils.distance2D(p1, p2);
            angle = Math.asin(Math.abs(p1.getY() - p2.getY()) / angle);
            angle = Math.toDegrees(angle);
            if (p2.getY() > p1.getY()) angle = -angle;
            if (!Double.isNaN(angle)) {
                SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{centralPoint.getCoordinate(), coordinates[coordinates.length - 1]}, false));
                SpatialLine line = new SpatialLine(path);
                SpatialInformationObject obj = SpatialInformationObject.create(
                        2,
                        line.transformCRS(detector.DETECTOR_CRS, outputCRS),
                        AttributeSet.create(md.getAttributeSet(0), 0, new Object[]{angle, Math.abs(angle), angle}, true));
                project2.addObject(obj);
            }
        }

        // Both output files share the section's subfolder, and the simplified file is written even
        // when neither slope could be computed.
        File modelFile2 = MultisetWriteSimplified.getProjectSubFile(detectionOutputDir, "sections", crossSection.getID(), "profile_slopes_simplified.ovf");
        MultisetWriteSimplified.addVectorDataToProject(modelFile2, project2);
    }
}

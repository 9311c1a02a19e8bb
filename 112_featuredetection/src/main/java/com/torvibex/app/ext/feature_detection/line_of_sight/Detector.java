/*
 * Builds the viewing volume of each camera position as 3D faces, writes the faces of each position
 * to its own vector file and collects them into one project data set. It can also mark the point
 * cloud points seen from the position in a selection file. start resolves the target CRS, loads
 * the positions and calls processPosition once per position, then hands the collected objects to
 * the project data set. processPosition makes either a circular cone of eight pyramid faces plus a
 * circular base, or a rectangular frustum from computeRays and buildPaths. For the selection it
 * first writes a temporary view-window selection, reads and clips the point cloud against it, then
 * writes the final line-of-sight selection.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Detector {

    /**
     * Shared source of parameters, CRS constants, the point cloud file and the progress monitor.
     * Every method except the static geometry helpers reads it.
     */
    private LineOfSightDetector detector;
    /**
     * Type attribute values written by writeViewFaces: the last path of each face array (the
     * rectangular bottom or the circle base) is tagged front, and every earlier path is tagged
     * side.
     */
    private static String frontLabel = "front";
    private static String sideLabel = "side";

    public Detector(LineOfSightDetector detector) {
        this.detector = detector;
    }


    /**
     * Processes all view positions and adds the resulting view faces to the project data set.
     */
    protected void start()  {

        String positionsFilename = detector.params._positionsFilename;
        String targetDir = detector.params._targetDir;
        String crs = detector.params._targetCRS;
        String extensionDir = detector.params._extensionDir;
        // Each position writes its vector and selection files under this directory, so it is
        // created up front when missing.
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists())
            targetDirFile.mkdirs();

        // determine the target crs

        if (crs == null) {
            // With no configured CRS, the CRS stored with the positions resource is tried, and any
            // failure there is ignored. If that still yields null, the point cloud CRS is used, so
            // crs is never null past this block.
            try {
                crs = DataSetCRS.getResourceCRS(positionsFilename);
            } catch (Exception e) {
                //
            }
            if (crs == null)
                crs = detector.POINTCLOUD_CRS;
        }



        List<ViewPosition> viewPositions = new ArrayList<ViewPosition>();
        // Fills viewPositions in DETECTOR_CRS and returns the model they came from, whose
        // definition is reused for the output objects.
        Model viewPositionModel = ViewPosition.getViewPositions(positionsFilename, detector.DETECTOR_CRS, viewPositions);
        Message.print(LineOfSightDetector.MODULE, "Number of view positions received: " + viewPositions.size());


        // The output definition keeps the id, name and attribute sets of the positions model, so
        // each view face object can carry the attributes of its position.
        ModelDefinition modelDefinition = getModelDefinitionViewFaces(viewPositionModel);
        DetectedProject detectedProject = new DetectedProject(modelDefinition, crs);
        detectedProject.setExtensionDirectory(extensionDir);



        // process each view position
        for (int k = 0; k < viewPositions.size(); k++) {
            ViewPosition viewPosition = viewPositions.get(k);
            // The list index is passed in, which lets a position derive its ID from its place in
            // the list.
            int viewPositionID = viewPosition.getID(k);

            // Each position gets its own vector file, keyed by its ID, in the target directory.
            File projectVectorFile = MultisetWriteSimplified.getProjectVectorFile(targetDirFile, viewPositionID, "view.ovf");

            processPosition(viewPosition, MultisetWriteSimplified.getProjectSelectionFile(targetDirFile, viewPositionID).getAbsolutePath(),projectVectorFile.getAbsolutePath(), crs);

            // processPosition can return before storing faces (zero field of view), so only
            // positions that ended up with faces contribute an object.
            if (viewPosition.hasViewFace())
                detectedProject.addObject(viewPosition.getViewFacesObject(detectedProject.getModelDefinition(),detector.DETECTOR_CRS, crs));
        }


        // add the results to the project data set

        MultisetWriteSimplified.addResultsToProjectDataSet(LineOfSightDetector.FEATURETYPE, targetDirFile, detectedProject);
    }


    /**
     * Builds the view faces of a view position, writes them to the vector file and, if requested,
     * creates the line of sight selection file.
     */
    private void processPosition(ViewPosition viewPosition, String selectionFilename, String vectorFilename, String crs) {

        // The maximum search distance sets the length of the central ray, and so the distance of
        // the view plane from the position.
        double projectionDistance = detector.params._searchDistanceMax;

        boolean circlePerimeter = detector.params._circlePerimeter;
        boolean createSelectionFile = detector.params._getSelection;


        // project a ray from the view position and create the plane at its end
        OLine3D ray = ViewProjection.createRay(OPoint3D.fromCoordinate(viewPosition.getPosition(), true), viewPosition.getPan(), viewPosition.getTilt(), projectionDistance);
        // The view plane passes through the far end of the central ray, and its normal is the
        // reversed ray direction, pointing back toward the position.
        OPlane3D origPlane = OPlane3D.create(ray.getPoint1(), ray.swapDirection().getDirection());
        OPlane3D plane = PlaneUtils.normalizePlane(origPlane);
        SPath[] viewFaces = null;

        if (circlePerimeter) {
            // Base circle radius is the ray length times the tangent of half the horizontal FOV.
            // For a 100 m ray and a 60° FOV, that is 100 · tan 30° ≈ 57.7.
            double radius = ray.getLength() * Math.tan(Math.toRadians(viewPosition.getFOVWidth() * 0.5));

            // create the perimeter circle
            OPoint3D center = PlaneUtils.convertToPlanePoint(plane, ray.getPoint1());
            // The circle is drawn flat around the ray end in plane coordinates and then converted
            // back into 3D, so it lies in the tilted view plane.
            SpatialArea circle = DrawUtil.createCircleAreaHorizontal(center, radius, 0.0);
            Coordinate[] circleCoords = circle.listCoordinates();
            for (int k = 0; k < circleCoords.length; k++) {
                circleCoords[k] = PlaneUtils.convertFromPlaneCoordinate(plane, (Coord3dDouble) circleCoords[k]);
            }

            List<SPath> pyramidPathList = new ArrayList<SPath>();
            Coord3dDouble center3d = viewPosition.getPosition();
            int faceNumber = 8;
            // The ring is cut into eight arcs. With 64 circle coordinates each arc spans 8 steps,
            // and i visits 0, 8, …, 56.
            int pointNumber = circleCoords.length / faceNumber;

            for (int i = 0; i < circleCoords.length; i += pointNumber) {

                Coordinate[] coords = new Coordinate[pointNumber + 1];
                int coordsIndex = 0;
                // The inclusive bound makes each arc end on the first point of the next arc. An
                // index past the end wraps to the first circle point, which closes the last arc.
                for (int j = i; j <= (i + pointNumber); j++) {
                    if (j < circleCoords.length)
                        coords[coordsIndex] = circleCoords[j];
                    else
                        coords[coordsIndex] = circleCoords[0];
                    coordsIndex++;
                }
                // Each side polygon runs from the arc's last point to the apex at the view
                // position, then to the arc's first point and along the inner arc points. Closing
                // it returns to the last point, giving a wedge between apex and arc.
                Coordinate[] pyramidCoords = new Coordinate[pointNumber+2];
                pyramidCoords[0] = coords[coords.length - 1];
                pyramidCoords[1] = center3d;
                pyramidCoords[2] = coords[0];
                int index = 3;
                for (int j = 1; j < coords.length-1; j++) {
                    pyramidCoords[index] = coords[j];
                    index++;
                }
                SPart part = SPart.fromCoordinates(pyramidCoords, true);
                SPath path = SPath.fromPart(part);
                pyramidPathList.add(path);
            }

            // The full circle is added last so that writeViewFaces tags it as the front face.
            SPart part = SPart.fromCoordinates(circleCoords, true);
            SPath path = SPath.fromPart(part);
            pyramidPathList.add(path);

            viewFaces = pyramidPathList.toArray(new SPath[pyramidPathList.size()]);


        } else {

            // computeRays returns null when a field of view is zero; then nothing is written or
            // stored for this position.
            OLine3D[] rays = computeRays(viewPosition, ray, plane);
            if (rays == null)
                return;

            // The four corner rays become four triangular sides and one bottom, rotated in the
            // view plane by the position's roll.
            viewFaces = buildPaths(rays, plane, viewPosition.getRoll());
        }

        // write the vector file
        writeViewFaces(viewFaces, vectorFilename, crs);
        // The position records its vector file and faces before the optional selection step, so
        // these survive even if that step fails.
        viewPosition.setVectorCreated(vectorFilename);
        viewPosition.setViewFaces(viewFaces);

        SPath[] paths = viewFaces;
        // All faces are merged into one area. Its shape drives the view-window classifier and its
        // bounding box limits the points read below.
        SPath path = Areas.join(paths);
        SpatialArea area = new SpatialArea(path);
        if (!createSelectionFile)
            return;

        // The temporary name drops the extension and appends "_temp.ops", e.g. "out/12.ops"
        // becomes "out/12_temp.ops".
        String tmpSelectionFilename = selectionFilename.substring(0,selectionFilename.lastIndexOf(".")) + "_temp.ops";

        ViewWindowClassifier viewWindowClassifier = new ViewWindowClassifier(area, viewPosition, ray, plane, circlePerimeter, detector);
        try {
            // First pass: writes a temporary selection of the points that the view-window
            // classifier marks as inside the viewing volume.
            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), tmpSelectionFilename, ViewWindowClassifier.ATTRIBUTE, viewWindowClassifier, detector.getProgressMonitor());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the classifier is closed here because the normal close at the end is
            // never reached.
            viewWindowClassifier.close();
            return;
        }


        PointCloudReaderMR pointCloudReader = null;
        try {
            // The temp file already exists at this point, so a failure to open the reader also
            // deletes it.
            pointCloudReader = OPCReader.openFile(detector.pointCloud.getFileName(), false);
        } catch (Exception e) {
            e.printStackTrace();
            viewWindowClassifier.close();
            FileUtils.deleteFile(tmpSelectionFilename);
            return;
        }

        try {
            System.out.println(" ***** number of point cloud points size 0 = " + pointCloudReader.getPointCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Clipping to a 0.2 pixel size between the two CRSs; if it throws, the unclipped
            // reader is kept.
            pointCloudReader = pointCloudReader.clipToPixelSize(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, 0.2);
        } catch (Exception e) {
            //
        }

        try {
            System.out.println(" ***** number of point cloud points size 1 = " + pointCloudReader.getPointCount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Restricts the reader to the points in the temporary selection. On failure the reader
            // from the previous step stays in use.
            pointCloudReader = pointCloudReader.clipToSelection(new PointCloudSelectionParameters(tmpSelectionFilename));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            System.out.println(" ***** number of point cloud points size 2 = " + pointCloudReader.getPointCount());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reads the remaining points within the 2D bounding box of the joined faces, converted
        // from the point cloud CRS to DETECTOR_CRS so they match the ray geometry.
        List<Coord3dDouble> coordinates = PointCloudUtils.getCoordinatesBounds2D(pointCloudReader, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, area.getBoundingBox(), 0.0, null, null);
        System.out.println(" **** coordinates size " + coordinates.size());

        // These points, not the coordinate list, are handed to the line-of-sight classifier below.
        List<OPoint3D> lidarPoints = new ArrayList<OPoint3D>();
        for (Coord3dDouble c : coordinates)
            lidarPoints.add(OPoint3D.fromCoordinate(c,true));

        // filter out coordinates that have blocking objects
        List<Coord3dDouble> filteredCoordinates = new ArrayList<Coord3dDouble>();
        double radius = detector.params._lineOfSightRadius;
        double losRadius = radius;
        if (radius < 0.2)
            radius = 0.2;
        double linePixelSize = detector.params._objectThickness;

        OPoint3D p0 = ray.getPoint0();
        for (Coord3dDouble c : coordinates) {
            OLine3D los = new OLine3D(p0, OPoint3D.fromCoordinate(c, true), true);
            SpatialBounds boundsLos = new SpatialBounds();
            boundsLos.addPoint(los.getPoint0());
            boundsLos.addPoint(los.getPoint1());
            double lineDistance = LineUtils.convertToLineDistance(los, linePixelSize);
            Double angle = los.getAngle(OLine3D.fromCoordinates(new Coord3dDouble(los.getPoint0().getX(), los.getPoint0().getY(), los.getPoint1().getZ()), los.getPoint1().getCoordinate()));

            if (angle == null) {
                filteredCoordinates.add(c);
                continue;
            }
            for (OPoint3D pc : lidarPoints) {
                if (boundsLos.contains3D(pc.getCoordinate())) {
                    if (los.getDistance(pc) <= radius) {
                        double projPosition = los.getProjection(pc);
                        if ((projPosition >= 0) && (projPosition < (1.0 - lineDistance))) {
                            double maxDistance = radius / Math.sin(angle);
                            if (los.getPoint1().getDistance(pc) > (maxDistance * 1.5)) {
                                filteredCoordinates.add(c);
                                break;
                            }
                        }
                    }
                }

            }
        }

        // write the results
        LineOfSightClassifier lineOfSightClassifier = new LineOfSightClassifier(viewWindowClassifier, lidarPoints, ray.getPoint0(), detector);
        // Second pass: writes the final selection, using the view-window result, the loaded points
        // and the ray origin. The position records the file only when this succeeds.
        try {
            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), selectionFilename, LineOfSightClassifier.ATTRIBUTE, lineOfSightClassifier, detector.getProgressMonitor());
            viewPosition.setSelectionCreated(selectionFilename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both classifiers are closed only after the final pass, since the line-of-sight
        // classifier is built on top of the view-window one.
        viewWindowClassifier.close();
        lineOfSightClassifier.close();

        // The temporary selection exists only to feed the second pass, so it is removed whatever
        // the outcome.
        FileUtils.deleteFile(tmpSelectionFilename);
    }

    /**
     * Computes the four corner rays of the view window from the horizontal and vertical fields of view.
     *
     * @param viewPosition
     * @param ray
     * @param plane
     * @return an array of four rays from the view position to the corners of the view window on the given plane,
     * or null if a field of view is zero
     */
    private static OLine3D[] computeRays(ViewPosition viewPosition, OLine3D ray, OPlane3D plane) {

        // create the rays corresponding to the two planes of the angles

        double fovWidth = viewPosition.getFOVWidth();
        // Both angles are in degrees and are halved on each side of the central ray, so a zero
        // angle would collapse the window.
        double fovHeight = viewPosition.getFOVHeight();
        if ((fovWidth == 0) || (fovHeight == 0)) {
            Message.print(LineOfSightDetector.MODULE, "Error: fov cannot be zero.");
            return null;
        }

        // p0, the view position, is the shared origin of every corner ray.
        OPoint3D p0 = ray.getPoint0();

        // create the vertical plane to compute the intersections for the vertical FOV
        OPlane3D verticalPlane = OPlane3D.createVertical(ray.getPoint0(), new OPoint3D(ray.getPoint1().getX(), ray.getPoint1().getY(), ray.getPoint0().getZ(), true));
        OPlane3D normPlaneFovHeight = PlaneUtils.normalizePlane(verticalPlane);
        // get the plane points in a system with the origin in the intersection plane
        OPoint3D pp0 = PlaneUtils.convertToPlanePoint(normPlaneFovHeight, ray.getPoint0());
        OPoint3D pp1 = PlaneUtils.convertToPlanePoint(normPlaneFovHeight, ray.getPoint1());
        // get the points of the two FOV planes and convert them to the original coordinate system
        OPoint3D p02 = pp1.copy(true);
        // The ray end is moved so the ray start becomes the origin, rotated by half the vertical
        // FOV, and moved back. The rotation is thus about the view position, not about the plane
        // origin.
        p02._subtract(pp0);
        OPoint3D rp1 = Rotations.rotate(p02, Math.toRadians(fovHeight * 0.5));
        rp1._add(pp0);
        OPoint3D p2 = pp1.copy(true);
        p2._subtract(pp0);
        OPoint3D rp2 = Rotations.rotate(p2, Math.toRadians(-fovHeight * 0.5));
        rp2._add(pp0);
        p02 = PlaneUtils.convertFromPlanePoint(normPlaneFovHeight, rp1);
        p2 = PlaneUtils.convertFromPlanePoint(normPlaneFovHeight, rp2);
        // get the FOV rays
        OLine3D fovRay = OLine3D.fromPoints(p0, p02);
        OLine3D fovRay2 = OLine3D.fromPoints(p0, p2);
        // get the intersections of the FOV rays with the plane
        OPoint3D p3 = plane.getLineIntersection(fovRay);
        OPoint3D p4 = plane.getLineIntersection(fovRay2);

        // now compute the horizontal FOV
        OPoint3D P0 = ray.getProjectionPoint(p02);
        OPlane3D horizontalPlane = OPlane3D.create(P0, OLine3D.fromPoints(P0, p02).getDirection());
        OPlane3D normPlaneFovWidth = PlaneUtils.normalizePlane(horizontalPlane);
        OPoint3D scp0 = PlaneUtils.convertToPlanePoint(normPlaneFovWidth, ray.getPoint0());
        OPoint3D sp1 = PlaneUtils.convertToPlanePoint(normPlaneFovWidth, ray.getPoint1());
        sp1._subtract(scp0);
        // Same translate-rotate-translate as above, with opposite signs giving the two horizontal
        // edges at ±half the horizontal FOV.
        OPoint3D srp1 = Rotations.rotate(sp1, Math.toRadians(-fovWidth * 0.5));
        srp1._add(scp0);
        OPoint3D sp2 = PlaneUtils.convertToPlanePoint(normPlaneFovWidth, ray.getPoint1());
        sp2._subtract(scp0);
        OPoint3D srp2 = Rotations.rotate(sp2, Math.toRadians(fovWidth * 0.5));
        srp2._add(scp0);

        OPoint3D hp1 = PlaneUtils.convertFromPlanePoint(normPlaneFovWidth, srp1);
        OPoint3D hp2 = PlaneUtils.convertFromPlanePoint(normPlaneFovWidth, srp2);
        // get the FOV horizontal rays
        OLine3D fovRay3 = OLine3D.fromPoints(p0, hp1);
        OLine3D fovRay4 = OLine3D.fromPoints(p0, hp2);
        // get the intersections of the FOV rays with the plane
        OPoint3D p5 = plane.getLineIntersection(fovRay3);
        OPoint3D p6 = plane.getLineIntersection(fovRay4);

        // find all the remaining view face points
        OPoint3D PP0,PP1,PP2,PP3,PP4;
        OLine2D line1, perpLine1, line2, perpLine2, line3, perpLine3, line4, perpLine4;

        // All five points are taken into the view plane's 2D system so the window can be built
        // with 2D lines.
        PP0 = PlaneUtils.convertToPlanePoint(plane, ray.getPoint1()); // point along the position ray
        PP1 = PlaneUtils.convertToPlanePoint(plane, p3); // first vertical FOV intersection point
        PP2 = PlaneUtils.convertToPlanePoint(plane, p4); // second vertical FOV intersection point
        PP3 = PlaneUtils.convertToPlanePoint(plane, p5); // first horizontal FOV intersection point
        PP4 = PlaneUtils.convertToPlanePoint(plane, p6); // second horizontal FOV intersection point

        line1 = new OLine2D(PP0.to2D(), PP1.to2D(), true);
        // The perpendicular through each FOV midpoint is an edge line of the window, since it is
        // at right angles to the direction from the window centre.
        perpLine1 = LineUtils.getPerpendicular(line1, PP1.to2D());

        line2 = new OLine2D(PP0.to2D(), PP2.to2D(), true);
        perpLine2 = LineUtils.getPerpendicular(line2, PP2.to2D());

        line3 = new OLine2D(PP0.to2D(), PP3.to2D(), true);
        perpLine3 = LineUtils.getPerpendicular(line3, PP3.to2D());

        line4 = new OLine2D(PP0.to2D(), PP4.to2D(), true);
        perpLine4 = LineUtils.getPerpendicular(line4, PP4.to2D());

        // the corners are the intersections of the perpendiculars through the FOV points
        OPoint3D[] points = new OPoint3D[4];
        try {
            // Each corner is where a vertical-FOV edge meets a horizontal-FOV edge, in the order
            // 2/3, 2/4, 1/4, 1/3, which walks round the rectangle. A failed intersection leaves
            // that corner null.
            points[0] = PlaneUtils.convertFromPlanePoint(plane, perpLine2.getIntersectionPoint(perpLine3).to3D(0.0));
        } catch (Exception e) {
        }
        try {
            points[1] = PlaneUtils.convertFromPlanePoint(plane, perpLine2.getIntersectionPoint(perpLine4).to3D(0.0));
        } catch (Exception e) {
        }
        try {
            points[2] = PlaneUtils.convertFromPlanePoint(plane, perpLine1.getIntersectionPoint(perpLine4).to3D(0.0));
        } catch (Exception e) {
        }
        try {
            points[3] = PlaneUtils.convertFromPlanePoint(plane, perpLine1.getIntersectionPoint(perpLine3).to3D(0.0));
        } catch (Exception e) {
        }

        // Corners that could not be computed leave a null ray in the same slot, so the array
        // always has four entries.
        OLine3D[] rays = new OLine3D[4];
        for (int k = 0; k < points.length; k++) {
            if (points[k] != null)
                rays[k] = OLine3D.fromPoints(p0, points[k]);
        }

        return rays;
    }

    private static SPath[] buildPaths(OLine3D[] rays, OPlane3D plane, double rotateAngle) {

        // The corner rays share the view position as start, so its plane-coordinate image serves
        // as the pivot for the roll.
        OPoint3D pc0 = PlaneUtils.convertToPlanePoint(plane, rays[0].getPoint0());

        OPoint3D[] points = new OPoint3D[rays.length];
        for (int i = 0; i < rays.length; i++) {
            // The rays already end on the plane, so the intersection returns their end points.
            points[i] = plane.getLineIntersection(rays[i]);
            // A nonzero roll, in degrees, turns each corner about the pivot inside the plane,
            // rotating the whole window about the view axis.
            if (Math.abs(rotateAngle) > 0) {
                OPoint3D rp0 = PlaneUtils.convertToPlanePoint(plane, points[i]);
                rp0._subtract(pc0);
                OPoint3D rp2 = Rotations.rotate(rp0, Math.toRadians(rotateAngle));
                rp2._add(pc0);
                points[i] = PlaneUtils.convertFromPlanePoint(plane, rp2);
            }
        }

        // build the faces - 4 sides and bottom
        SPath[] paths = new SPath[5];
        Coord3dDouble[] coords = new Coord3dDouble[points.length];
        for (int i = 0; i < points.length; i++) {
            coords[i] = points[i].getCoordinate();
            Coord3dDouble[] coords0;
            // Each side triangle joins the view position to corner i and the next corner, wrapping
            // from the last corner to the first.
            if (i < (points.length - 1))
                coords0 = new Coord3dDouble[]{rays[i].getPoint0().getCoordinate(), points[i].getCoordinate(), points[i+1].getCoordinate()};
            else
                coords0 = new Coord3dDouble[]{rays[i].getPoint0().getCoordinate(), points[i].getCoordinate(), points[0].getCoordinate()};
            paths[i] = SPath.fromPart(SPart.fromCoordinates(coords0, true));
        }
        // The bottom polygon through all corners goes in the last slot, so writeViewFaces tags it
        // front.
        paths[4] = SPath.fromPart(SPart.fromCoordinates(coords, true));

        return paths;
    }


    /**
     * A standalone 3D definition with id 1 and a single attribute set holding only the type
     * attribute. writeViewFaces builds the same definition inline for each vector file.
     */
    protected static ModelDefinition getModelDefinitionViewFaces() {

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributeSetDefinition.add(FeatureAttributes.TYPE_ATTRIBUTE);

        return ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[]{attributeSetDefinition});
    }


    /**
     * Unlike the overload above, this one takes the id, name and attribute sets from the given
     * model, and it takes the coordinate model and the two numeric settings from the fixed values.
     */
    protected static ModelDefinition getModelDefinitionViewFaces(Model model) {

        // copy the id, name and attribute sets from the view position model
        ModelDefinition viewModelDefinition = model.getDefinition();
        ModelDefinition modelDefinition = ModelDefinition.create(viewModelDefinition.getId(), viewModelDefinition.getName(), CoordinateModel.CM_3D,
                6, 2, viewModelDefinition.listAttributeSets());

        return modelDefinition;
    }


    private void writeViewFaces(SPath[] paths, String outputFilename, String crs) {

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributeSetDefinition.add(FeatureAttributes.TYPE_ATTRIBUTE);
        // Each vector file gets its own model with just the type attribute, independent of the
        // project definition.
        Model model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[]{attributeSetDefinition}));
        for (int i = 0; i < paths.length; i++) {
            // Null paths are skipped, while object ids stay tied to the array index, so they may
            // have gaps.
            if (paths[i] != null) {
                if (crs == null)
                    System.out.println(" *** target crs = null");
                if (detector.DETECTOR_CRS == null)
                    System.out.println(" *** detector crs = null");
                if (detector == null)
                    System.out.println(" **** detector == null");
                if (paths[i] == null)
                    System.out.println(" *** faces i = null");


                // Faces are built in DETECTOR_CRS and moved to the target CRS before storage, so
                // the file and the project data set share one CRS.
                SpatialArea area = new SpatialArea(paths[i]).transformCRS(detector.DETECTOR_CRS, crs);
                Object[] attributeValues;
                // Position decides the tag: only the final path, the base, is front.
                if (i < paths.length - 1)
                    attributeValues = new Object[] {sideLabel};
                else
                    attributeValues = new Object[] {frontLabel};
                // create object
                model.addObject(SpatialInformationObject.create(i+1, area, AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, attributeValues, true)), true);
            }
        }

        // save the file
        try {
            // A failed write is only printed; the caller still records the file name as created.
            FileUtils.createOVFFile(model, outputFilename, crs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}

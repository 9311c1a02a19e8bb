/*
 * Static helpers that turn 2D segmentation results into 3D geometry and link 3D points back to
 * photos. They cover four jobs: finding a photo projection by name in a project's Planar or
 * Panorama dataset, projecting 3D points to pixel positions, reshaping flat label arrays, and
 * building closed outlines from point sets. The outline pipeline runs createOutline (or
 * createOutlineSAVE) first: it drops z, gets an outline from Outline2D, then densifyOutline adds
 * vertices along long edges, insertMissingPoints splices leftover input points into the ring, and
 * findNearestZ restores heights. create3DOutline extrudes a 2D outline between the min and max z
 * of a bounds box. No state is shared between calls.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Outline2D;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Strings;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only static methods, so callers need no instance and no call order.
 */
public class Utils {



    /**
     * Searches the Planar dataset first and the Panorama dataset second. In each one it takes the
     * objects inside the point cloud's bounds and returns the projection of the first photo whose
     * string form contains photoName. Returns null when neither dataset yields a match.
     */
    protected static PhotoProjection getPhotoByName(String projName, String photoName) throws Exception {
        Project project = MobileMapping.openProject(projName);
        I_DataSet dataSet = null;
        I_DataSet dataSet_P = null;
        // A failed dataset lookup is swallowed and leaves that dataset null, so that source is
        // simply skipped.
        try {
            dataSet = project.getDataSet("Planar");
        } catch (Exception e) {
        }
        try {
            dataSet_P = project.getDataSet("Panorama");
        } catch (Exception e) {
        }
        String fileName = project.getPointCloudFile();
        PointCloudReader reader = StandardReaders.getReader(fileName);
        // The area filter uses the extent of the project's point cloud file, so only photo objects
        // inside the scanned area are checked.
        SpatialBounds scanBounds = reader.getPointBounds();
        AreaFilter filter = new AreaFilter(scanBounds);
        ObjectHolder[] objects = null;
        // The braced block below is not this if's body and always runs. When dataSet is null,
        // objects stays null and the inner check skips the search.
        if (dataSet != null)
            objects = dataSet.filterObjects(filter);
        {
            if (objects != null && objects.length > 0) {

                ObjectWrapper[] wrappers = ObjectWrapper
                        .create(dataSet.getOrbitClient(), objects);
                for (ObjectWrapper wrapper : wrappers) {
                    PhotoImage image = project.getType().getPhotoImage(
                            null, wrapper, null, null, null, null);
                    if (image != null) {
                        String s = image.toString();
                        // This is a substring match, so a name contained in several photo names
                        // matches whichever image comes first in the wrapper order.
                        if (Strings.contains(s, photoName)) {

                            return image.getProjection();

                        }

                    }

                }
            }
        }

        // Reset so the Planar result cannot be reused when the Panorama dataset is missing.
        objects = null;
        if (dataSet_P != null)
            objects = dataSet_P.filterObjects(filter);
        {
            if (objects != null && objects.length > 0) {

                ObjectWrapper[] wrappers = ObjectWrapper
                        .create(dataSet_P.getOrbitClient(), objects);

                for (ObjectWrapper wrapper : wrappers) {
                    PhotoImage image = project.getType().getPhotoImage(
                            null, wrapper, null, null, null, null);
                    if (image != null) {
                        String s = image.toString();
                        if (Strings.contains(s, photoName)) {

                            return image.getProjection();

                        }

                    }

                }
            }
        }

        return null;
    }


    /**
     * Returns a new array of the same length and leaves source unchanged. Entries equal to
     * currentValue are kept and every other entry becomes newValue. For example, source {1,2,1}
     * with currentValue 1 and newValue 0 gives {1,0,1}.
     */
    protected static int[] isolatePixels( int[] source, int currentValue, int newValue) {

        int[] isolatedClusters = new int[source.length];
        for( int i=0; i<source.length; i++){
            if(source[i] == currentValue)
                isolatedClusters[i] = source[i];
            else
                isolatedClusters[i] = newValue;
        }
        return isolatedClusters;
    }

    /**
     * Reads the flat array with h as the inner stride, so labelMap[i*h+j] goes to [i][j]. For
     * example, with w=2 and h=3, index 4 lands at [1][1]. labelMap must hold at least w*h entries
     * or the read goes out of bounds.
     */
    protected static int[][] convert2D(int[] labelMap, int w, int h){
        int[][] labelMap2D = new int[w][h];
        // create 2D map
        for (int i=0; i<w; i++) {
            for (int j = 0; j < h; j++) {
                labelMap2D[i][j] = labelMap[i * h + j];
            }
        }
        return labelMap2D;
    }

    /**
     * Returns a new coordinate shifted by the point's x, y and z. The input coordinate is not
     * changed.
     */
    protected static Coord3dDouble moveCoordinate(Coord3dDouble coord, OPoint3D transformPoint){
        return new Coord3dDouble(coord.getX()+transformPoint.getX(),
                coord.getY()+transformPoint.getY(),
                coord.getZ()+transformPoint.getZ());
    }

    /**
     * Builds a closed three-vertex 2D path with z dropped by to2D. The vertices are the start of
     * arrayLines[0], a point along arrayLines[0], and a point along arrayLines[2]. The last two
     * sit at ratio converted to a line parameter by LineUtils.convertToLineDistance. arrayLines
     * needs at least three entries because index 2 is read.
     */
    protected static SPath getPath2D(OLine3D[] arrayLines, double ratio) {
        int start1 = 0;
        double tStart;
        int end1 = 2;
        double tEnd;
        Coord2dDouble[] coord2DPath = new Coord2dDouble[3];
        // first, ON the line
        coord2DPath[start1] = arrayLines[start1].getPoint0().to2D().getCoordinate();
        tStart = LineUtils.convertToLineDistance(arrayLines[start1], ratio);
        coord2DPath[1] = arrayLines[start1].getPoint(tStart).to2D().getCoordinate();
        tEnd = LineUtils.convertToLineDistance(arrayLines[end1], ratio);
        coord2DPath[2] = arrayLines[end1].getPoint(tEnd).to2D().getCoordinate();
        SPath linePath = SPath.fromPart(SPart.fromCoordinates(coord2DPath, true));
        return linePath;
    }

    /**
     * Moves the point from projCRS into the projection's position CRS, then asks the projection
     * for a world-to-pixel mapping using a copy of the transformed point. Returns null if the
     * mapping reports failure or the buffer is invalid, otherwise the fractional pixel position
     * fx, fy.
     */
    public static Point2D.Double getPixelPosition( PhotoProjection pp, String projCRS, OPoint3D original3D){
        boolean success;
        OPoint3D copy3D = OPoint3D.fromCoordinate(original3D.getCoordinate(), false);
        // transform to Positional CRS
        OPoint3D referenceLocation3D = CRSTransform.transformPoint(copy3D,
                projCRS, pp.getPositionCRS());
        BufferPixelPosition bufferPixels = BufferPixelPosition.create();
        success = pp.getPixelPositionWorld(referenceLocation3D.copy(true),
                bufferPixels, true);

        if (!success) {
            return null;
        }
        if (!bufferPixels.isValid()) {
            return null;
        }
        return new Point2D.Double(bufferPixels.fx, bufferPixels.fy);
    }

    /**
     * Same lookup and null cases as getPixelPosition, but the transformed point goes straight to
     * the projection without the copies made there.
     */
    protected static Point2D.Double getPixelPosition2( PhotoProjection pp, String projCRS, OPoint3D reference3D){

        boolean success;
        BufferPixelPosition bufferPixels = BufferPixelPosition.create();
        success = pp.getPixelPositionWorld(CRSTransform.transformPoint(reference3D,
                projCRS, pp.getPositionCRS()), bufferPixels, true);

        if (!success) {
            return null;
        }
        if (!bufferPixels.isValid()) {
            return null;
        }
        return new Point2D.Double(bufferPixels.fx, bufferPixels.fy);
    }

    /**
     * Runs the same outline pipeline as createOutline but keeps each vertex's own nearest z
     * instead of flattening all vertices to one height.
     */
    protected static SPath createOutlineSAVE(List<Coord3dDouble> coordinates, double delta, ProgressMonitor progressMonitor) {
        SPath outline2D;
        Coord3dDouble[] coord;

        List<Coord2dDouble> coordinates2D = new ArrayList<Coord2dDouble>();
        for (Coord3dDouble coordinate : coordinates) {
            coordinates2D.add(new Coord2dDouble(coordinate.getX(), coordinate.getY()));
        }
        double tolerance = delta;
        // create outline using external utility
        outline2D = Outline2D.getOutline(coordinates2D, tolerance, false, progressMonitor);
        // densify added path points to close to the tolerance distance
        SPath densOutline = densifyOutline(outline2D, coordinates2D, tolerance);
        // append missing points from original list

        SPath denseOutlineWithAddedPoints = insertMissingPoints(densOutline, coordinates2D);

        // add z values to the ouline via nearest point search
        Coordinate[] denseCoords = denseOutlineWithAddedPoints.listCoordinates();
        coord = new Coord3dDouble[denseCoords.length];
        for (int i = 0; i < denseCoords.length; i++) {
            // find closest z value to the considered point
            double z = findNearestZ(denseCoords[i], coordinates);
            coord[i] = new Coord3dDouble(denseCoords[i].getX(), denseCoords[i].getY(), z);
        }

        return SPath.fromPart(SPart.fromCoordinates(coord, true));

    }

    /**
     * The result is a closed 3D path whose vertices all carry the lowest of the per-vertex nearest
     * z values.
     */
    protected static SPath createOutline(List<Coord3dDouble> coordinates, double delta, ProgressMonitor progressMonitor) {
        SPath outline2D;
        Coord3dDouble[] coord;

        List<Coord2dDouble> coordinates2D = new ArrayList<Coord2dDouble>();
        for (Coord3dDouble coordinate : coordinates) {
            coordinates2D.add(new Coord2dDouble(coordinate.getX(), coordinate.getY()));
        }
        double tolerance = delta;
        // create outline using external utility
        outline2D = Outline2D.getOutline(coordinates2D, tolerance, false, progressMonitor);
        // densify added path points to close to the tolerance distance
        SPath densOutline = densifyOutline(outline2D, coordinates2D, tolerance);
        // append missing points from original list

        SPath densOutlineWithAddedPoints = insertMissingPoints(densOutline, coordinates2D);

        // add z values to the ouline via nearest point search
        Coordinate[] denseCoords = densOutlineWithAddedPoints.listCoordinates();

        // find the mim height
        double minZ = Double.MAX_VALUE;
        coord = new Coord3dDouble[denseCoords.length];

        // Each dense vertex takes z from its nearest input point, and the lowest such z is tracked
        // at the same time.
        for (int i = 0; i < denseCoords.length; i++) {
            // find closest z value to the considered point
            double z = findNearestZ(denseCoords[i], coordinates);
            coord[i] = new Coord3dDouble(denseCoords[i].getX(), denseCoords[i].getY(), z);
            if(z<minZ)
                minZ = z;
        }

        // use min height for the whole outline
        for (int i = 0; i < coord.length; i++) {
            // Flattening happens only after the full scan, because minZ is not final until then.
            // For example, nearest z values 3.2, 2.9 and 3.5 all become 2.9.
            coord[i].setZ(minZ);
        }

        return SPath.fromPart(SPart.fromCoordinates(coord, true));

    }

    // get z value from closes point among trhe candidates
    private static double findNearestZ(Coordinate coordinate, List<Coord3dDouble> candidates) {
        // Starts with a zero-size box at the coordinate and widens it by a margin of 0.2 for up to
        // five rounds. The first round that contains any candidate in 2D returns the z of the
        // 3D-nearest one there. If no round finds one, all candidates are scanned. With an empty
        // candidate list, z stays null and unboxing it on return throws a NullPointerException.
        Double z = null;
        SpatialBounds bnds = SpatialBounds.fromCoordinate(coordinate,0,0,0);
        double dist;
        Coord3dDouble closestCoord = null;
        double distToClosest;
        for (int i=0; i<5; i++) {
            // extend bounds
            bnds.extendMargin(0.2,false);
            // The best match is reset each round, so only candidates inside the current box
            // compete.
            distToClosest = Double.MAX_VALUE;
            z = null;
            closestCoord = null;
            for (Coord3dDouble candidate : candidates) {
                // Containment is tested in 2D only, while the ranking below uses 3D distance.
                if (bnds.contains2D(candidate)) {
                    dist = CoordinateUtils.distance3D(candidate, coordinate);
                    if(dist<distToClosest) {
                        closestCoord = candidate;
                        distToClosest = dist;
                        z = closestCoord.getZ();
                    }
                }
            }
            if(closestCoord!=null)
                return z;
        }
        // no point found within the extended bounds: search all candidates
        distToClosest = Double.MAX_VALUE;
        z = null;
        closestCoord = null;
        for (Coord3dDouble candidate : candidates) {
            dist = CoordinateUtils.distance3D(candidate, coordinate);
            if(dist<distToClosest) {
                closestCoord = candidate;
                distToClosest = dist;
                z = closestCoord.getZ();
            }
        }
        return z;
    }

    /**
     * Walks every edge of the ring, including the closing edge from the last vertex back to the
     * first. Edges shorter than delta are kept as they are. Longer edges are stepped at intervals
     * of delta, converted to a line parameter below 1. At each step the nearest input point near
     * the perpendicular is inserted, or the interpolated point if none is near.
     */
    private static SPath densifyOutline(SPath outliner, List<Coord2dDouble> coordinates, double delta){
        // densify the outline until no distance between points exceed delta
        List<OPoint2D> cloud = new ArrayList<OPoint2D>();
        for (Coord2dDouble coordinate : coordinates) {
            cloud.add(OPoint2D.fromCoordinate(coordinate, true));
        }
        Coordinate[] coord2D = outliner.listCoordinates();
        List<Coordinate> denseCoord = new ArrayList<Coordinate>();
        // Seeds the list with the first vertex, which also closes the ring. An outline with no
        // coordinates fails on this index.
        denseCoord.add(coord2D[0]);
        double tolerance = delta;
        for(int i= 0; i<coord2D.length; i++){
            OLine2D aLine;
            if(i<coord2D.length-1)
                aLine = OLine2D.fromCoordinates(coord2D[i],coord2D[i+1]);
            else
                aLine = OLine2D.fromCoordinates(coord2D[i],coord2D[0]);;
            if(aLine.getLength()<tolerance){
                // This adds the edge's end vertex. The closing edge adds none, because that vertex
                // is coord2D[0], which was added before the loop.
                if(i<coord2D.length-1)
                    denseCoord.add(coord2D[i+1]); // no densification if the segment is shorter than delta
                continue;
            }
            // If this yields 0.3, for example, the stations visited are 0.3, 0.6 and 0.9, and the
            // loop stops before reaching the edge's end vertex.
            double unitStep = LineUtils.convertToLineDistance(aLine, tolerance);
            double unitPosition = unitStep;
            while(unitPosition<1){
                // add dense point
                OPoint2D aPoint = aLine.getPoint(unitPosition);
                // find nearest point in cloud
                OLine2D perpendicular = LineUtils.getPerpendicular(aLine, unitPosition);
                // get all cloud point and find the closest
                double distance = Double.MAX_VALUE;
                double distanceCurr;
                OPoint2D nearestPoint = null;
                for(OPoint2D point : cloud){
                    // check if the point is within insert plane
                    if(perpendicular.getDistance(point)>tolerance*0.25)
                        continue;
                    distanceCurr = point.getDistance(aPoint);
                    if(distanceCurr<distance){
                        distance = distanceCurr;
                        nearestPoint = point;
                    }
                }

                // Snapping prefers real input points over synthetic ones. Consecutive stations can
                // still pick the same point, and insertMissingPoints later removes such
                // duplicates.
                if(nearestPoint!=null)
                    denseCoord.add(nearestPoint.getCoordinate());
                else
                    denseCoord.add(aPoint.getCoordinate());
                unitPosition = unitPosition + unitStep;
            }

            // Appending the end vertex after the interior stations keeps the vertices in ring
            // order.
            if(i<coord2D.length-1)
                denseCoord.add(coord2D[i+1]);
        }
        Coordinate[] coordinatesArrayR = denseCoord.toArray(new Coordinate[denseCoord.size()]);
        return SPath.fromPart(SPart.fromCoordinates(coordinatesArrayR,true));
    }

    /**
     * Deduplicates the dense ring by 2D equality, keeping first occurrences. Input points that the
     * ring does not contain and that are not already vertices are treated as missing. Each missing
     * point is then spliced in, one at a time, either onto its nearest edge or in place of its
     * nearest vertex. Each insertion changes the ring the next point is measured against, so list
     * order affects the result.
     */
    private static SPath insertMissingPoints( SPath dense, List<Coord2dDouble> points){
        // find the missing point
        // get all path vertex
        List<Coordinate> pathVertex = new ArrayList<Coordinate>();
        for(Coordinate coor : dense.listCoordinates()){
            boolean found = false;
            for(Coordinate fnd : pathVertex){
                if(fnd.isEqual2D(coor)){
                    found = true;
                    break;
                }
            }
            if(!found)
                pathVertex.add(coor);
        }

        // find missing points
        List<Coord2dDouble> missing = new ArrayList<Coord2dDouble>();

        for(Coord2dDouble dot : points){
            // Points the path reports as contained are skipped, so only points the ring does not
            // contain can be added.
            if(dense.contains(dot.getX(),dot.getY()))
                continue;
            // is it already in pathVertex
            boolean found = false;
            for(Coordinate fnd : pathVertex){
                if(fnd.isEqual2D(dot)){
                    found = true;
                    break;
                }
            }
            if(!found)
                missing.add(dot);
        }
        // add each point to the Vertex List
        // measure distance to closest vertex
        // measure distance  to closest edge
        while(!missing.isEmpty()) {
            // get next point
            OPoint2D point = OPoint2D.fromCoordinate(missing.get(0), true);
            // indexOfVertex and indVertex stay -1 when no vertex or no edge qualifies. The
            // branches below choose between them on that basis.
            int indexOfVertex = -1;
            double dToClosestVertex = Double.MAX_VALUE;
            double tempDistance = -1;
            int indVertex = -1;
            double dToClosestEdge = Double.MAX_VALUE;
            // get the closest point

            for (int i=0;i<pathVertex.size(); i++){
                tempDistance = CoordinateUtils.distance2D(pathVertex.get(i),point.getCoordinate());
                if(tempDistance<dToClosestVertex) {
                    indexOfVertex = i;
                    dToClosestVertex = tempDistance;
                }
                int index0 = i;
                int index1 = i+1;
                // Wrapping the end index to 0 makes the last-to-first segment an edge too.
                if(index1==pathVertex.size())
                    index1 = 0;
                OLine2D line = OLine2D.fromCoordinates(pathVertex.get(index0),pathVertex.get(index1));

                double closeness = line.getProjection(point);

                // Only edges whose perpendicular foot falls within the segment, projection between
                // 0 and 1, can receive the point.
                if(closeness<0 || closeness>1)
                    continue;
                double distance = line.getDistance(point);
                if(distance<dToClosestEdge){
                    // insertion point found
                    indVertex = index1;
                    dToClosestEdge = distance;
                }
            }
            // insert at position
            if(indexOfVertex==-1 && indVertex != -1){
                pathVertex.add(indVertex,missing.get(0));
            }
            else if(indVertex==-1 && indexOfVertex != -1) {
                pathVertex.add(indexOfVertex, missing.get(0));
                pathVertex.remove(indexOfVertex + 1);
            }
            else if(dToClosestEdge<dToClosestVertex) {
                pathVertex.add(indVertex, missing.get(0));
            }
            else {
                pathVertex.add(indexOfVertex, missing.get(0));
                pathVertex.remove(indexOfVertex + 1);
            }
            // Removing the head only after insertion keeps missing.get(0) valid in every branch
            // above.
            missing.remove(0);
        }

        // after removing all points transform to SPath and return
        Coordinate[] coordinatesArrayR = pathVertex.toArray(new Coordinate[pathVertex.size()]);
        return SPath.fromPart(SPart.fromCoordinates(coordinatesArrayR,true));
    }

    /**
     * Returns null for a null outline, null bounds or invalid bounds. Otherwise it builds a prism
     * from the outline's corners with a bottom ring at minZ and a top ring at maxZ, then one
     * quadrilateral wall per edge, including the closing edge. The result has corners.length plus
     * 2 parts, for example 6 for a four-corner outline.
     */
    protected static SPath create3DOutline(SPath outline2D, SpatialBounds bounds) {
        if (outline2D != null  && bounds != null && !bounds.isInvalid()) {
            Coordinate[] sideUpper;
            Coordinate[] corners = outline2D.listCoordinates();
            double minZ = bounds.getMinZ();
            double maxZ = bounds.getMaxZ();
            // build the bottom and top faces, then the side walls
            List<SPart> contour = new ArrayList<SPart>();
            Coordinate[] side = new Coordinate[corners.length];
            sideUpper = new Coordinate[corners.length];

            for (int i = 0; i < corners.length; i++) {
                // Bottom and top share each corner's x and y, so every wall is vertical.
                side[i] = new Coord3dDouble(corners[i].getX(), corners[i].getY(), minZ);
                sideUpper[i] = new Coord3dDouble(corners[i].getX(), corners[i].getY(), maxZ);
            }
            contour.add(SPart.fromCoordinates(side, true));
            contour.add(SPart.fromCoordinates(sideUpper, true));

            // Each wall runs bottom i, bottom i+1, top i+1, top i, tracing a loop around the
            // quadrilateral.
            for (int i = 0; i < side.length - 1; i++) {
                Coordinate[] module = new Coordinate[]{side[i], side[i + 1], sideUpper[i + 1], sideUpper[i]};
                contour.add(SPart.fromCoordinates(module, true));
            }
            // The closing wall joins the last corner back to the first, so the sides fully enclose
            // the outline.
            Coordinate[] module = new Coordinate[]{side[side.length - 1], side[0], sideUpper[0], sideUpper[side.length - 1]};
            contour.add(SPart.fromCoordinates(module, true));
            // A CM_3D path keeps the z values of the parts added to it.
            SPath result = new SPath(CoordinateModel.CM_3D);
            for (SPart part : contour) {
                result.addPart(part);
            }
            return result;
        }
        return null;
    }

}

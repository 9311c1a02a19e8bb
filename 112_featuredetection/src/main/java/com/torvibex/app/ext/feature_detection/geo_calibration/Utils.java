/*
 * Static helpers for geo-calibration work on calibration points, point-cloud neighbourhoods and
 * roughly four-cornered shapes. getCalibrationPoints reads reference points and their IDs from a
 * dataset file, and getNeighborhood fetches cloud points within a radius of a coordinate.
 * getClusters groups 2D coordinates, using getDiagonals2D to decide first whether the input is
 * already compact. getLines and getSPath turn an SPart into closing edges and a containment shape;
 * getOutliers and getCoordsOut classify coordinates against them, and calculateLastCoordinate
 * rebuilds a missing corner. print adds detected features to a model and writes it to a file.
 */
package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Returns the cloud points within impreciseness of c, measured in 3D. It first runs a cheap 2D
     * box query around c, then filters the result by true distance, which drops the box corners
     * and points far away in Z. If the query throws, the stack trace is printed and an empty list
     * is returned.
     */
    protected static List<CloudPoint> getNeighborhood(PointCloudReader pcr, String colSchema, Coordinate c, String colFid, double impreciseness)
    {
        SpatialBounds sb = SpatialBounds.fromCoordinateList(new Coordinate[]{c});

        // Grows the single-point bounds by impreciseness so the box covers the whole search radius
        // in x and y.
        sb.extendMargin(impreciseness,true);
        List<CloudPoint> clouds = null;
        try {
            clouds = PointCloudUtils.getCloudPointsBounds2D(pcr,colSchema,colFid,sb,0.0,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            clouds = new ArrayList<>();
        }

        // Points to drop are gathered in a separate list because removing from clouds while
        // iterating over it would fail on standard lists.
        List<CloudPoint> toRemove = new ArrayList<>();
        for(CloudPoint cp : clouds)
        {
            if (CoordinateUtils.distance3D(c,cp.getCoordinate()) > impreciseness)
            {
                toRemove.add(cp);
            }
        }
        clouds.removeAll(toRemove);
        return clouds;

    }

    /**
     * Appends one CalibrationPoint per object to the caller's list, placed at the object's first
     * coordinate, with its ID taken from the ID attribute. Returns a copy of that attribute's
     * definition, or null when the file holds no models.
     */
    protected static AttributeDefinition getCalibrationPoints(String calibrationPointsFile,List<CalibrationPoint> calibPoints) throws Exception {
        MemoryDataSet mds = MemoryDataSet.loadFile(calibrationPointsFile);
        Model[] models = mds.getModels();
        if(models == null || models.length == 0)
        {
            Message.print(GeoCalibration.MODULE,"No points found on "+calibrationPointsFile+".");
            return null;
        }
        AttributeDefinition ad = null;
        // The ID attribute index is looked up only once, from the first model's attribute set
        // definition, and reused for all later models. The j loop does not break, so if several
        // attributes qualify the last one wins.
        Integer idAtt = null;
        for(Model m : models)
        {
            List<SpatialInformationObject> siobjs = m.listObjects();
            ModelDefinition md = m.getDefinition();
            AttributeSetDefinition asd = md.getAttributeSet(0);
            for(int i=0; i<siobjs.size(); i++)
            {
                CalibrationPoint cp = new CalibrationPoint(siobjs.get(i).getSpatialObject().listCoordinates()[0]);
                AttributeSet as = siobjs.get(i).getAttributeSetAt(0);
                if(idAtt == null)
                {
                    for(int j=0; j<asd.getRawAttributeCount();j++)
                    {
                        String name = asd.get(j).getName();
                        if(AttributeUtils.isIdAttribute(name))
                        {
                            idAtt = j;
                            ad = asd.get(j).copy();
                        }
                    }
                }
                // The ID is read from the object's first attribute set at the same raw index found
                // in the definition.
                cp.setID(as.getRawObject(idAtt));
                calibPoints.add(cp);
            }
        }
        return ad;
    }
    /**
     * Returns corner candidates: the 2D farthest pair, then the point farthest from that diagonal
     * on one side and the farthest on the other side, so at most four. With two or three points
     * only the farthest pair is returned.
     */
    protected static Coord3dDouble[] getDiagonals2D(java.util.List<Coord3dDouble> cluster)
    {
        if(cluster == null || cluster.size() < 4)
        {
            if(cluster.size() >=2)
                return getFarthestPair(cluster);
            else
                return null;
        }
        //studying the longest diag
        Coord3dDouble[] ends = getFarthestPair(cluster);
        if(ends == null)
            return null;
        double currentLineMaxLength = 0;
        double otherLineMaxLength = 0;
        Coord3dDouble highestLength = null;
        Coord3dDouble lowestLength = null;
        // Every point is rotated by the diagonal's angle to the Y axis. Its rotated x is compared
        // with the rotated ends[0] to decide which side of the diagonal it lies on.
        double m = new Equation2D(ends[0],ends[1]).getAngleToY();
        Coord3dDouble secondEnd = Rotations.rotateCoordinates3D(ends[0],m);
        for(Coord3dDouble cd : cluster)
        {
            OPoint2D op2d = OPoint2D.fromCoordinate(cd, false);
            // The identity check skips only the two end objects themselves. Coincident copies
            // still pass, but a distance of 0 never beats the initial 0.
            if(cd == ends[0] || cd == ends[1])
            {
                continue;
            }
            double x = Rotations.rotateCoordinates3D(cd,m).getX();
            if(x < secondEnd.getX())
            {
                double d = new OLine2D(OPoint2D.fromCoordinate(ends[0],false), OPoint2D.fromCoordinate(ends[1],false), false).getDistance(op2d);
                if (d > currentLineMaxLength) {
                    currentLineMaxLength = d;
                    highestLength = cd;
                }

            }
            else
            {
                double d = new OLine2D(OPoint2D.fromCoordinate(ends[0],false), OPoint2D.fromCoordinate(ends[1],false), false).getDistance(op2d);
                if (d > otherLineMaxLength) {
                    otherLineMaxLength = d;
                    lowestLength = cd;
                }
            }
        }
        // When every other point lies on the diagonal, both side points stay null and only two
        // coordinates are returned. getClusters checks for exactly four before using the second
        // pair.
        List<Coord3dDouble> diags = new ArrayList<>();
        if(ends[0] != null)
            diags.add(ends[0]);
        if(ends[1] != null)
            diags.add(ends[1]);
        if(highestLength != null)
            diags.add(highestLength);
        if(lowestLength != null)
            diags.add(lowestLength);

        return diags.toArray(new Coord3dDouble[diags.size()]);

    }
    /**
     * Brute-force O(n²) search over all pairs by 2D distance. Ties keep the first pair found, and
     * null is returned when all points coincide, because a distance of 0 never exceeds the initial
     * 0.
     */
    private static Coord3dDouble[] getFarthestPair(List<Coord3dDouble> cluster)
    {
        if(cluster == null || cluster.size() < 2)
        {
            return null;
        }
        double longestLength = 0;
        Coord3dDouble[] ends = null;
        for(int i=0; i<cluster.size()-1;i++)
        {
            for(int j=i+1; j<cluster.size();j++)
            {
                double d =CoordinateUtils.distance2D(cluster.get(i),cluster.get(j));
                if(d>longestLength)
                {
                    longestLength = d;
                    ends = new Coord3dDouble[]{cluster.get(i),cluster.get(j)};
                }
            }
        }

        return ends;
    }
    /**
     * Arithmetic mean of x, y and z. For example, (0,0,0) and (2,4,6) give (1,2,3).
     */
    protected static Coord3dDouble getCenter(Coord3dDouble[] cds)
    {
        if(cds == null || cds.length == 0)
        {
            return null;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        for(Coord3dDouble cd : cds)
        {
            x += cd.getX();
            y += cd.getY();
            z += cd.getZ();
        }
        return new Coord3dDouble(x/(1.0*cds.length), y/(1.0*cds.length), z/(1.0*cds.length));
    }
    /**
     * Builds one edge per coordinate: lines[i] runs from corner i to corner i+1, and the last edge
     * closes back to corner 0. The indexes that getOutliers and calculateLastCoordinate use rely
     * on this ordering.
     */
    protected static OLine2D[] getLines(SPart sp)
    {
        Coord3dDouble[] coords = new Coord3dDouble[sp.getCoordinateCount()];
        for(int i=0; i<sp.getCoordinateCount();i++)
        {
            coords[i] = Coord3dDouble.fromCoordinate(sp.getCoordinate(i));
        }
        OLine2D[]  lines = new OLine2D[coords.length];
        for(int i=0; i<coords.length;i++)
        {
            if(i == coords.length-1)
                lines[i] = new OLine2D(OPoint2D.fromCoordinate(coords[i],false),OPoint2D.fromCoordinate(coords[0],false),false);
            else
                lines[i] = new OLine2D(OPoint2D.fromCoordinate(coords[i],false),OPoint2D.fromCoordinate(coords[i+1],false),false);
        }
        return lines;
    }
    protected static SPath getSPath(SPart sp)
    {
        return SPath.fromPart(sp);
    }
    protected static SPart getSPart(Coord3dDouble[] coords)
    {
        return SPart.fromCoordinates(coords,true);
    }
    protected static OLine2D getLine2D(Coordinate c1,Coordinate c2)
    {
        return new OLine2D(OPoint2D.fromCoordinate(c1,false),OPoint2D.fromCoordinate(c2,false),false);
    }
    /**
     * Divides the absolute distance by the segment length, so getPoint receives a ratio. A segment
     * 10 long with dist 2.5 gives 0.25.
     */
    protected static Coord2dDouble getPointAtDistance(OLine2D line2D,double dist)
    {
        return line2D.getPoint(dist/line2D.getPoint0().getDistance(line2D.getPoint1())).getCoordinate();
    }
    /**
     * Rebuilds the null corner of a four-corner array as if the shape were a rectangle. The two
     * edges joining the three known corners each get a perpendicular at their far end, and the two
     * perpendiculars meet at the missing corner. Z is the mean Z of the known corners. Returns
     * null when the perpendiculars do not intersect.
     */
    protected static Coord3dDouble calculateLastCoordinate(Coord3dDouble[] input)
    {
        // index of the first missing corner; 0 when none is missing
        int missing = -1;
        double m = 0;
        for(int i=0; i<input.length; i++)
        {
            if(input[i] == null)
            {
                if(missing < 0)
                    missing = i;
            }
            else
                m+=input[i].getZ();
        }
        if(missing < 0)
            missing = 0;
        // Dividing by length-1 gives the mean of the known corners when exactly one is null. Known
        // Z values 1, 2 and 3 give 2.
        m = m/(1.0*(input.length-1));
        OLine2D line0 = null;
        OLine2D line1 = null;
        // Worked case for missing 0: line1 runs from corner 2 to 3 and line0 from 1 to 2. The
        // perpendicular at corner 3 follows edge 3→0, the perpendicular at corner 1 follows edge
        // 1→0, and they meet at corner 0.
        if(missing == 0) {
            line0 = getLine2D(input[1], input[2]);
            line1 = getLine2D(input[2], input[3]);
        }
        else if(missing == 1)
        {
            line0 = getLine2D(input[2], input[3]);
            line1 = getLine2D(input[3], input[0]);
        }
        else if(missing == 2)
        {
            line0 = getLine2D(input[3], input[0]);
            line1 = getLine2D(input[0], input[1]);
        }
        else if(missing == 3)
        {
            line0 = getLine2D(input[0], input[1]);
            line1 = getLine2D(input[1], input[2]);
        }
        OLine2D per0 = line1.getPerpendicular(line1.getPoint1());
        OLine2D per1 = line0.getPerpendicular(line0.getPoint0());
        if(per1.checkIntersection(per0) != null)
        {
            // The value from getIntersection is passed to per1.getPoint to obtain the meeting
            // point in 2D.
            OPoint2D intersection = per1.getPoint(per1.getIntersection(per0));
            return new Coord3dDouble(intersection.getX(),intersection.getY(),m);
        }
        return null;
    }
    /**
     * Each coordinate outside the path is assigned to its nearest edge; points lying exactly on an
     * edge are ignored. For each of the first four edges, the assigned point farthest from that
     * edge is returned, or null if none was assigned. The array has targets.length slots, but only
     * indexes 0 to 3 are filled.
     */
    protected static Coord3dDouble[] getOutliers(SPart targetPath,OLine2D[]  targets, List<Coord3dDouble> clusters)
    {
        SPath path = getSPath(targetPath);
        Coord3dDouble[] toReturn = new Coord3dDouble[targets.length];
        List<Coord3dDouble> list0 = new ArrayList<>();
        List<Coord3dDouble> list1 = new ArrayList<>();
        List<Coord3dDouble> list2 = new ArrayList<>();
        List<Coord3dDouble> list3 = new ArrayList<>();
        for(Coord3dDouble cd : clusters)
        {
            if(!path.contains(cd.getX(),cd.getY()))
            {
                double len = 0;
                Integer ind = null;
                for (int j=0; j<targets.length;j++)
                {
                    OLine2D ol2 = targets[j];
                    double lenDist = ol2.getDistance(OPoint2D.fromCoordinate(cd,false));
                    // The null check lets the first edge set len. The strict comparison keeps the
                    // lower edge index on ties.
                    if(ind == null || lenDist < len)
                    {
                        ind = j;
                        len = lenDist;
                    }
                }
                if(len != 0)
                {
                    if(ind == 0)
                        list0.add(cd);
                    else if(ind == 1)
                        list1.add(cd);
                    else if(ind == 2)
                        list2.add(cd);
                    else if(ind == 3)
                        list3.add(cd);
                }
            }
        }
        if(!list0.isEmpty())
        {
            toReturn[0] = getFarthestFromLine(targets[0],list0);
        }
        if(!list1.isEmpty())
        {
            toReturn[1] = getFarthestFromLine(targets[1],list1);
        }
        if(!list2.isEmpty())
        {
            toReturn[2] = getFarthestFromLine(targets[2],list2);
        }
        if(!list3.isEmpty())
        {
            toReturn[3] = getFarthestFromLine(targets[3],list3);
        }
        return toReturn;
    }
    /**
     * A single-element list is returned directly. Otherwise ties keep the first point encountered.
     */
    private static Coord3dDouble getFarthestFromLine(OLine2D line, List<Coord3dDouble> list)
    {
        if(list.size() == 1)
            return list.get(0);
        double len = 0;
        Coord3dDouble result = null;
        for(Coord3dDouble cd : list)
        {
            double lenDist = line.getDistance(OPoint2D.fromCoordinate(cd,false));
            if(result == null || lenDist > len)
            {
                result = cd;
                len = lenDist;
            }
        }
        return result;
    }
    /**
     * Keeps only coordinates strictly outside the shape: not contained in the path and not lying
     * exactly on any edge. The edge test covers boundary points that the containment check may
     * report as outside.
     */
    protected static List<Coord3dDouble> getCoordsOut(SPart path,Coord3dDouble[] coords)
    {
        List<Coord3dDouble> toReturn = new ArrayList<>();
        OLine2D[] lineList = getLines(path);
        SPath sPath = getSPath(path);
        for(Coord3dDouble cd : coords)
        {
            boolean hasSegments = false;
            if(!sPath.contains(cd.getX(),cd.getY()))
            {
                for(OLine2D ol2 : lineList)
                {
                    double len = ol2.getDistance(OPoint2D.fromCoordinate(cd,false));
                    if(len == 0)
                    {
                        hasSegments = true;
                        break;
                    }
                }
            }
            else
                hasSegments = true;

            if(!hasSegments)
            {
                toReturn.add(cd);
            }
        }
        return toReturn;
    }
    /**
     * Inputs with fewer than four points, null included, come back as one cluster. So does input
     * whose diagonal spans are both shorter than impreciseness. Otherwise clusters grow from the
     * first remaining point until a full pass adds nothing. Each pass absorbs points whose
     * Points3D.distance to the current members, in 2D, is below ck.
     */
    protected static List<List<Coord3dDouble>> getClusters(List<Coord3dDouble> input, double impreciseness, double ck) {
        List<List<Coord3dDouble>> clusters = new ArrayList<>();
        if(input == null || input.size() < 4)
        {
            clusters.add(input);
            return clusters;
        }
        double d0 = 0;
        double d1 = 0;
        Coord3dDouble[] outliers = getDiagonals2D(input);
        // All points coincide in 2D, so they form one compact cluster.
        if(outliers == null)
        {
            clusters.add(input);
            return clusters;
        }
        d0 = CoordinateUtils.distance2D(outliers[0], outliers[1]);
        // With fewer than four diagonal points d1 stays 0, so only the main diagonal decides
        // compactness.
        if(outliers.length == 4)
            d1 = CoordinateUtils.distance2D(outliers[2], outliers[3]);
        if(d0 < impreciseness && d1 < impreciseness)
        {
            clusters.add(input);
            return clusters;
        }
        List<Coord3dDouble> list = new ArrayList<>(input);
        while(!list.isEmpty())
        {
            List<Coord3dDouble> newList = new ArrayList<>();
            Coord3dDouble current = list.get(0);
            newList.add(current);
            list.remove(0);
            while(true)
            {
                List<Coord3dDouble> toRemove = new ArrayList<>();
                for(Coord3dDouble cd : list)
                {
                    // The member list is copied on every check, so points added earlier in the
                    // same pass can already attract later ones.
                    if(Points3D.distance(cd,new ArrayList<>(newList), CoordinateModel.CM_2D) < ck)
                    {
                        newList.add(cd);
                        toRemove.add(cd);
                    }
                }
                if(toRemove.isEmpty())
                {
                    break;
                }
                else
                {
                    list.removeAll(toRemove);
                }
            }
            // Groups of one or two points are dropped. The result may be empty and may cover fewer
            // points than the input.
            if(newList.size() > 2) {
                clusters.add(new ArrayList<>(newList));
            }
        }
        return clusters;
    }
    /**
     * Adds each feature's object to mod, which changes the caller's model, then writes the model
     * under the given folder and name. A failed write is only printed, not rethrown.
     */
    protected static void print(List<DetectedFeature> detectedFeatures,Model mod,String folder,String name)
    {
        for(DetectedFeature df : detectedFeatures) {
            mod.addObject(df.getObject(),true);
        }
        try {
            FileUtils.createOVFFile(mod,folder,name,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

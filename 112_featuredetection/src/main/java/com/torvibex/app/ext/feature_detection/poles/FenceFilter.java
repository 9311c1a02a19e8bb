/*
 * Decides whether a pole candidate is really a fence or a sign-like flat structure by slicing the
 * surrounding points horizontally. filter takes neighbourhood points from the detector, trims them
 * in Z and in 2D, then walks slices over the pole's height. Each slice is grown from the pole's
 * points, stripped of the pole itself, and measured with two widths. Wide slices form a crown,
 * which cleanCrownForNoise thins before its height is compared with the pole height. A positive
 * result registers a message and the pole with detector.candidatesToDeliver; every threshold comes
 * from detector.params.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FenceFilter {

    private PoleDetector detector;

    public FenceFilter(PoleDetector detector){
        this.detector = detector;
    }

    /**
     * Filter fences.
     * @param pole Pole to check.
     * @param historic Historic of found messages
     * @return True if the pole is identified as a fence.
     */
    public boolean filter(Pole pole, List<String> historic, boolean monitored){
        Coord3dDouble center = pole.getBounds().getCenter3D();
        // Neighbourhood box around the pole centre, sized by _poleNeighborhood in X and Y and zero
        // in Z, used to query nearby points.
        SpatialBounds neighborhood = SpatialBounds.fromCoordinate(center,
                detector.params._poleNeighborhood, detector.params._poleNeighborhood, 0);
        List<Coord3dDouble> points = detector.getPointsBounds(neighborhood);
        SpatialBounds poleBounds = Utils.getBounds(pole.getCoordinates());
        // The Z window starts _groundMargin above the pole base to leave out ground returns and
        // ends _poleMaxZRange above it; e.g. base 10, margin 0.3, range 8 gives limits 10.3 and
        // 18.
        double minZ = poleBounds.getMinZ() + detector.params._groundMargin;
        double maxZ = poleBounds.getMinZ() + detector.params._poleMaxZRange;
        points = Utils.trimCoordinatesZ(points, minZ, maxZ, detector);
        points = Utils.trimCoordinates2D(points, center, detector.params._poleNeighborhood, detector);
        //on each horizontal slice compute the diam
        List<Coord3dDouble> crownPoints = new ArrayList<Coord3dDouble>();
        int numSlices = 0;
        double sumDiam = 0;
        double sumDiam2 = 0;
        List<Double> diames = new ArrayList<Double>();
        List<Double> diames2 = new ArrayList<Double>();
        List<Double> ratios = new ArrayList<Double>();
        int numVoid = 0;
        // Slices span the pole's own Z extent, not the neighbourhood's, in steps of
        // _poleSliceZRange.
        for(double z = poleBounds.getMinZ(); z<=poleBounds.getMaxZ(); z+=detector.params._poleSliceZRange){
            List<Coord3dDouble> slicePoints = Utils.getHorizontalSlice(points, z, z+detector.params._poleSliceZRange, detector);
            // numVoid only counts empty slices once the crown has started, so gaps below the first
            // wide slice do not shorten the crown height.
            if(slicePoints.isEmpty()) {
                if(!crownPoints.isEmpty()){
                    ++numVoid;
                }
                continue;
            }
            List<Coord3dDouble> lsSliceExpection = new ArrayList<Coord3dDouble>();
            //add the pole points of the slice, within the pole height
            if(z<=poleBounds.getMaxZ())
                lsSliceExpection.addAll(Utils.getHorizontalSlice(pole.getCoordinates(), z, z + detector.params._poleSliceZRange, detector));
            // When the pole has no points at this height, the centre seeds the expansion so
            // attached points can still be grown.
            if(lsSliceExpection.isEmpty())
                lsSliceExpection.add(center);
            // Grows the seed set with slice points lying within 0.75 of _proximityDist, collecting
            // the structure attached to the pole at this height.
            TreeFilter.expand(lsSliceExpection, slicePoints, 0.75 * detector.params._proximityDist, detector);

            //avoid the pole that has not been removed yet
            removePolePoints(lsSliceExpection, pole.getCoordinates());
            removePolePoints(lsSliceExpection, Arrays.asList(center));

            //keep the coordinates that have survived the expansion
            if(!lsSliceExpection.isEmpty()) {
                ++numSlices;

                //compute the longer diam
                OLine2D poleDiam = Utils.getDiam(new ArrayList<Coord3dDouble>(lsSliceExpection), detector);
                if(poleDiam==null){
                    if(!crownPoints.isEmpty()){
                        ++numVoid;
                    }

                }else {
                    double diam = poleDiam.getLength();
                    //max radius
                    double diam2 = Utils.getMaxRadius(poleDiam, new ArrayList<Coord3dDouble>(lsSliceExpection), detector);
                    sumDiam += diam;
                    sumDiam2 += diam2;
                    diames.add(diam);
                    diames2.add(diam2);
                    // The slice's points join the crown if either width exceeds _signMinDiam.
                    if((diam > detector.params._signMinDiam)||(diam2>detector.params._signMinDiam)) {
                        crownPoints.addAll(lsSliceExpection);
                    }
                    ratios.add(diam2/diam);
                }
            } else if(!crownPoints.isEmpty()){
                ++numVoid;
            }
        }
        // With no measured slices both averages are 0/0, i.e. NaN; every comparison below is then
        // false and filter returns false.
        double avgDiam = sumDiam / (1.0*numSlices);
        double avgDiam2 = sumDiam2 / (1.0*numSlices);
        Utils.debugprint(false, " [fence detector] avg diam 1 = "+ avgDiam);
        Utils.debugprint(false, " [fence detector] avg diam 2 = "+ avgDiam2);
        Utils.debugprint(false, " [fence detector] sign width = "+ detector.params._signMaxThick);
        Utils.debugprint(false, " [fence detector] sign min diam = "+ detector.params._signMinDiam);
        Utils.debugprint(false, " [fence detector] start clean crown, size "+ crownPoints.size());

        // Noise cleaning must run before the crown height is taken, since it removes whole slices.
        cleanCrownForNoise(crownPoints, pole, detector.params._poleSliceZRange);
        Utils.debugprint(false, " [fence detector] end clean crown, size "+ crownPoints.size());

        double hCrown = 0;
        // Any exception while bounding the crown leaves hCrown at 0, which cannot exceed the
        // threshold.
        try {
            hCrown = Utils.getBounds(crownPoints).getSizeZ();
            Utils.debugprint(false, " [fence detector] height crown = "+ hCrown + " num nulls = " + numVoid+"  slice width = "+detector.params._poleSliceZRange);
            // Void slices are subtracted from the span; e.g. a 3.0 span with 2 voids of 0.5 gives
            // 2.0.
            if(numVoid!=0)
                hCrown -= numVoid*detector.params._poleSliceZRange;
        }catch(Exception e){}
        // This value is the pole height less 0.2, used as the denominator of the crown fraction.
        double diamPole = pole.getHeihgt()-0.2;
        // && binds tighter than ||, so this holds when one average width is at most twice
        // _signMaxThick while the other exceeds _poleMaxDiam, or when either average is under a
        // tenth of the other; e.g. 0.1 and 2.0 give a ratio of 0.05.
        if(avgDiam<=2*detector.params._signMaxThick && avgDiam2>detector.params._poleMaxDiam
                || (avgDiam2<=2*detector.params._signMaxThick && avgDiam>detector.params._poleMaxDiam) ||
                (avgDiam/avgDiam2<0.1)|| (avgDiam2/avgDiam<0.1)) {
            Utils.debugprint(false, " [fence detector] tem perfil para ser uma fence");
            // Fraction of the pole height covered by the crown; e.g. hCrown 2.0 with pole height
            // 5.2 gives 2.0 / 5.0 = 0.4.
            double percent_height = hCrown / diamPole;
            Utils.debugprint(false, " [fence detector] height crown = "+hCrown + "  pole = " + diamPole);
            Utils.debugprint(false, " [fence detector] percent height = " + percent_height);
            Utils.debugprint(false, " [fence detector] min large slices = " + detector.params._fencesMinLargeSlices_p);
            if (percent_height > detector.params._fencesMinLargeSlices_p) {
                Utils.debugprint(false, " [fence detector] return true");
                String[] message = ErrorMessages.foundFence(percent_height, detector.params._fencesMinLargeSlices_p,
                        historic, monitored);
                // The candidate is registered with the detector before true is returned, so
                // callers get the message without handling it.
                detector.candidatesToDeliver.addCandidate(message, pole);
                return true;
            }

        }
        Utils.debugprint(false, " [fence detector] return false");
        return false;
    }

    /**
     * Clean the crown for noise. For each slice z of delta z we calculate the maximum 2D distance of its points
     * to the pole center and the number of points. Slices whose distance or number of points is below 30% of
     * the maximum are removed.
     */
    protected static void cleanCrownForNoise(List<Coord3dDouble> crown3D, Pole pole, double deltaZ){
        SpatialBounds crownBounds = Utils.getBounds(crown3D);
        // An invalid bounds returns early and leaves the list untouched.
        if(crownBounds.isInvalid()) return;

        Coord3dDouble poleCenter = pole.getCenterPoint();

        // One more entry than the ceiling of span/deltaZ, so the loop index, which only runs while
        // z is below maxZ, always fits.
        int numSlices = (int) Math.ceil(crownBounds.getSizeZ()/deltaZ)+1;
        double[] maxDistPntToCenter = new double[numSlices];
        int[] histogram = new int[numSlices];
        double[] zCut = new double[numSlices];
        int pos = -1;
        // A crown with zero Z span skips this loop; both maxima are then 0, no slice is below its
        // threshold, and nothing is removed.
        for(double z = crownBounds.getMinZ(); z<crownBounds.getMaxZ(); z+=deltaZ){
            ++pos;
            List<Coord3dDouble> pntsSlice = getPointsInZRange(crown3D, z, z + deltaZ);
            if(pntsSlice.isEmpty()){
                maxDistPntToCenter[pos] = 0;
                histogram[pos] = 0;
            } else {
                Double maxDist = null;
                for(Coord3dDouble c: pntsSlice){
                    double dist = CoordinateUtils.distance2D(c, poleCenter);
                    if(maxDist==null || maxDist < dist){
                        maxDist = dist;
                    }
                }
                maxDistPntToCenter[pos] = maxDist==null ? 0: maxDist;
                histogram[pos] = pntsSlice.size();
            }

            zCut[pos] = z;
        }

        // Thresholds are 30% of the largest value; e.g. a maximum reach of 2.0 cuts slices
        // reaching under 0.6, and a fullest slice of 50 points cuts slices under 15 points.
        double maxRMinValue = 0.3*Statistics.getMax(maxDistPntToCenter);
        double maxBin = 0.3 * Statistics.getMax(histogram);
        List<Coord3dDouble> lsCut = new ArrayList<>();
        for (int s=0; s<numSlices; s++){
            boolean define = maxDistPntToCenter[s]<maxRMinValue || histogram[s]<maxBin;
            if(define) {
                // Both range ends are inclusive, so a point exactly on a slice boundary is cut if
                // either neighbouring slice is cut.
                lsCut.addAll(getPointsInZRange(crown3D, zCut[s], zCut[s]+deltaZ));
            }
        }
        crown3D.removeAll(lsCut);
    }

    /**
     * Returns the coordinates whose Z lies in [zMin, zMax], with both ends included.
     */
    private static List<Coord3dDouble> getPointsInZRange(List<Coord3dDouble> coords, double zMin, double zMax) {
        List<Coord3dDouble> ls = new ArrayList<>();
        for(Coord3dDouble c: coords){
            Coord3dDouble c3D = c;
            if(c3D.getZ()>=zMin && c3D.getZ()<=zMax)
                ls.add(c3D);
        }
        return ls;
    }

    /**
     * Despite the variable name, the loop keeps the largest 2D distance between two distinct point
     * objects; an empty or null list, or a single point, gives 0.
     */
    protected static double getDiamSlice(List<Coord3dDouble> slicePoints) {
        double diam = 0;
        if(slicePoints==null ||slicePoints.isEmpty()) return diam;
        Double minDist = null;
        for(Coord3dDouble c: slicePoints){
            for(Coord3dDouble cc: slicePoints){
                if(c!=cc){
                    double dist = CoordinateUtils.distance2D(c,cc);
                    if(minDist==null || minDist < dist){
                        minDist = dist;
                    }
                }
            }
        }
        return minDist==null ? diam : minDist;
    }


    /**
     * Remove the points that belong to the pole cloud.
     */
    protected static void removePolePoints(List<Coord3dDouble> slicePoints, List<Coord3dDouble> poleCoords) {
        // The slice bounds serve as a quick filter, so only pole coordinates inside them are
        // compared point by point.
        List<Coord3dDouble> ls = new ArrayList<Coord3dDouble>();
        SpatialBounds bounds = Utils.getBounds(slicePoints);
        for(Coord3dDouble c: poleCoords){
            if(bounds.contains3D(c)){
                for(Coord3dDouble s: slicePoints)
                    if(c.isEqual3D(s)) {
                        ls.add(s);
                        break;
                    }
            }
        }
        slicePoints.removeAll(ls);
    }
}

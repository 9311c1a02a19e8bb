/*
 * Decides whether a detected pole carries a traffic sign by looking at the points around its base,
 * and registers the pole as a candidate if it does. filter cuts a neighbourhood of points around
 * the pole into horizontal slices. In each slice it grows the non-pole points attached to the pole
 * and measures them with two diameters. It then averages these diameters with averageAboveMean,
 * ignoring sparse slices. A plate that is thin one way and wide the other, and whose height is a
 * small enough share of the pole, counts as a sign. The helpers expand and removePolePoints come
 * from TreeFilter, and all parameters, point queries and cancellation checks come from the shared
 * PoleDetector.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

public class SignFilter {

    /**
     * Supplies the parameters, the point-cloud query, the stop/cancel monitor and the candidate
     * registry used by filter.
     */
    private PoleDetector poleDetector;

    public SignFilter(PoleDetector poleDetector) {
        this.poleDetector = poleDetector;
    }

    /**
     * Tries to detect if the pole is related to a traffic sign.
     * In this case, the candidate is registered.
     * @param pole The pole to filter
     * @param error Error to attach to the pole
     * @param solve Passed on when building the traffic sign message.
     * @return True if the traffic sign candidate was created.
     */
    public boolean filter(Pole pole, List<String> error, boolean solve) {

        Utils.debugprint(false, " cheguei babe!");

        // PREPARE PARAMETERS

        Coord3dDouble coord = pole.getBottomCoordinate(0.0);
        // The search box is centred on the pole's bottom coordinate and sized by _poleNeighborhood
        // in X and Y.
        SpatialBounds bounds = SpatialBounds.fromCoordinate(coord, poleDetector.params._poleNeighborhood,
                poleDetector.params._poleNeighborhood, 0.0);

        // IS IT A POINT NEIGHBOURHOOD?

        Utils.debugprint(false," vou pegar a neighborhood");

        List<Coord3dDouble> neighbourhood = poleDetector.getPointsBounds(bounds);

        Utils.debugprint(false," tenho a neighborhood");

        // Keep the points within the pole's height range and around its base

        SpatialBounds bpole = Utils.getBounds(pole.getCoordinates());
        // Keeps only points from _groundMargin above the pole's lowest point up to _poleMaxZRange
        // above it, so ground points near the base are left out.
        neighbourhood = Utils.trimCoordinatesZ(neighbourhood,
                bpole.getMinZ() + poleDetector.params._groundMargin,
                bpole.getMinZ() + poleDetector.params._poleMaxZRange,
                poleDetector);
        // A second trim in 2D around the base coordinate, also limited by _poleNeighborhood.
        neighbourhood = Utils.trimCoordinates2D(neighbourhood, coord, poleDetector.params._poleNeighborhood,
                poleDetector);

        Utils.debugprint(false, "  neuighborhood size = " + neighbourhood.size());

        // CHECK IF THE NEIGHBOURHOOD HAS ANY POINTS

        bounds = Utils.getBounds(neighbourhood);
        if (bounds.isInvalid()) {
            Utils.debugprint(false, " [signs filter] return false, bounds neighbourhood == invalid");
        }
        // Invalid bounds mean the trimmed neighbourhood has no points, so there is nothing to
        // test.
        if (bounds.isInvalid()) {
            return false;
        }

        // DETECT WIDE SLICES BUT FILTER COMPLETELY WIDE SIGNS

        List<Coord3dDouble> crownCoords = new ArrayList<>();
        int num_slices = 0;
        List<Double> diams1 = new ArrayList<>();
        List<Double> diams2 = new ArrayList<>();
        List<Integer> numPointsSlice = new ArrayList<>();

        // Slices are _poleSliceZRange thick, starting at the lowest neighbourhood point, and the
        // loop stops early if the detector is stopped or cancelled.
        for (double i = bounds.getMinZ() ; i <= bounds.getMaxZ() && !poleDetector.monitorStopOrCancel();
             i += poleDetector.params._poleSliceZRange) {
            List<Coord3dDouble> slice = Utils.getHorizontalSlice(neighbourhood, i,
                    i + poleDetector.params._poleSliceZRange, poleDetector);
            if (!slice.isEmpty()) {

                List<Coord3dDouble> pointsSlice = new ArrayList<>();

                // Pole points seed the slice only while the slice starts at or below the pole's
                // top.
                if (bpole.getMaxZ() >= i) {
                    pointsSlice.addAll(Utils.getHorizontalSlice(pole.getCoordinates(), i,
                            i + poleDetector.params._poleSliceZRange, poleDetector));
                }

                if (pointsSlice.isEmpty()) {
                    // Without a seed, expand would have nothing to grow from, so the base
                    // coordinate stands in as the starting point.
                    pointsSlice.add(coord);
                } // pole base always belong to the slice

                // Grows from the seed through slice points closer than 0.75 times _proximityDist.
                // Removing the pole's own points afterwards leaves only what is attached to the
                // pole.
                TreeFilter.expand(pointsSlice, slice, 0.75 * poleDetector.params._proximityDist, poleDetector);
                TreeFilter.removePolePoints(pointsSlice, pole.getCoordinates(), poleDetector);

                if(!pointsSlice.isEmpty()) {

                    num_slices++;
                    // diam1 is the length of the line from Utils.getDiam, and diam2 is
                    // Utils.getMaxRadius measured against that line. The three lists are filled
                    // together, so index i refers to the same slice in each.
                    OLine2D diam = Utils.getDiam(new ArrayList<>(pointsSlice), poleDetector);
                    if (diam != null) {

                        double diam1 = diam.getLength();
                        double diam2 = Utils.getMaxRadius(diam, new ArrayList<>(pointsSlice), poleDetector);

                        Utils.debugprint(false, "    > slice diam 1 = " + diam1 + "   diam 2 = " + diam2
                                + "     numpts " + pointsSlice.size());
                        diams1.add(diam1);
                        diams2.add(diam2);
                        numPointsSlice.add(pointsSlice.size());

                        // Only slices wider than _signMinDiam in either direction add their points
                        // to the crown used for the height check.
                        if(diam1 > poleDetector.params._signMinDiam || diam2 > poleDetector.params._signMinDiam) {
                            crownCoords.addAll(pointsSlice);
                        }
                    }
                }
            }
        }

        TreeFilter.removePolePoints(crownCoords, pole.getCoordinates(), poleDetector);

        // Sparse slices are ignored by this averaging. If no slice had a diameter, the division
        // gives NaN, every later comparison is false, and filter returns false.
        double diam1 = averageAboveMean(diams1, numPointsSlice, poleDetector);
        double diam2 = averageAboveMean(diams2, numPointsSlice, poleDetector);

        Utils.debugprint(false, " [sign detector] num slices crown = " + num_slices +
                "   num points crown = " + crownCoords.size());
        Utils.debugprint(false, " [sign detector] avg diam 1 = " + diam1);
        Utils.debugprint(false, " [sign detector] avg diam 2 = " + diam2);
        Utils.debugprint(false, " [sign detector] sign width = " + poleDetector.params._signMaxThick);
        Utils.debugprint(false, " [sign detector] sign min diam = " + poleDetector.params._signMinDiam);

        // HEIGHTS OF POLE AND CANDIDATE

        double heightCrown = 0;
        // If computing the crown bounds throws, heightCrown stays 0, and the height-ratio test
        // below then passes as long as the pole height is positive.
        try {
            heightCrown = Utils.getBounds(crownCoords).getSizeZ();
        } catch (Exception ignored) {}

        // The pole height is measured from the lowest neighbourhood point, not from the pole's own
        // lowest point.
        double heightPole = pole.getHeightAbove(bounds.getMinZ());

        int numberLarge = 0;

        // WE CAN HAVE THE LARGE SIDE TOWARDS THE IDP

        if (diam1 <= 2 * poleDetector.params._signMaxThick && diam2 > poleDetector.params._signMinDiam) {

            // This branch runs when the average first diameter is at most twice _signMaxThick and
            // the second exceeds _signMinDiam. For example, with _signMaxThick 0.1 and
            // _signMinDiam 0.5, diameters of 0.15 and 0.6 pass.
            for (Double d : diams2) {
                if (d > poleDetector.params._signMinDiam) {
                    numberLarge = numberLarge + 1;
                }
            }

            Utils.debugprint(false, "  percentage large = " + 1.0 * numberLarge / (1.0 * diams2.size()));
            Utils.debugprint(false, "  large " + numberLarge + "  total " + diams2.size());

            // For example, a crown 0.8 tall on a pole 4.0 tall gives 0.2, which must not exceed
            // _signMaxHeight_p.
            double percentHeight = heightCrown / heightPole;

            Utils.debugprint(false,  " [sign detector] height crown = " + heightCrown + "  pole = " + heightPole);
            Utils.debugprint(false, " [sign detector] percent height = " + percentHeight);

            if(percentHeight <= poleDetector.params._signMaxHeight_p) {

                Utils.debugprint(false, " [sign detector] return true");
                // The pole is registered with the sign tags, and true tells the caller a candidate
                // was created.
                String[] tags = ErrorMessages.foundTrafficSign(error, solve);
                poleDetector.candidatesToDeliver.addCandidate(tags, pole);

                return true;
            }
        }

        // IT CAN BE THE OTHER SIDE

        if (diam2 <= 2 *poleDetector.params._signMaxThick && diam1> poleDetector.params._signMinDiam) {

            // This mirrors the first branch with the two diameters swapped, covering a plate seen
            // edge-on from the other direction.
            for(Double d : diams1) {
                if (d > poleDetector.params. _signMinDiam) {
                    numberLarge = numberLarge + 1;
                }
            }

            Utils.debugprint(false, "  percentage large = " + 1.0 * numberLarge / (1.0 * diams1.size()));
            Utils.debugprint(false, "  large " + numberLarge + "  total " + diams1.size());
            Utils.debugprint(false, "  diams1 " + diams1.size() + "  diams2 " + diams2.size());

            double percentHeight = heightCrown / heightPole;

            Utils.debugprint(false, " [sign detector] height crown = " + heightCrown + "  pole = " + heightPole);
            Utils.debugprint(false, " [sign detector] percent height = " + percentHeight);
            Utils.debugprint(false, " [sign detector] max percent height = " + poleDetector.params._signMaxHeight_p);

            if (percentHeight <= poleDetector.params._signMaxHeight_p) {

                Utils.debugprint(false, " [sign detector] return true");

                String[] tags = ErrorMessages.foundTrafficSign(error, solve);
                poleDetector.candidatesToDeliver.addCandidate(tags, pole);

                return true;
            }
        }

        Utils.debugprint(false, " [sign detector] return false");
        // Neither orientation matched, or the crown was too tall relative to the pole.
        return false;
    }

    // Averages the diameters of the slices holding more than half the mean number of points
    private static double averageAboveMean(List<Double> diams, List<Integer> num_slice, PoleDetector poleDetector) {

        // The mean point count is taken over all slices that produced a diameter.
        double sum = 0.0;
        for(Integer i : num_slice) {
            sum += i;
        }

        double mean  = sum / (1.0 *num_slice.size());
        double average = 0;
        int numNonLeaves = 0;

        for(int i = 0 ; i < diams.size() && !poleDetector.monitorStopOrCancel() ; i++) {

            // For example, counts [10, 2, 8] give a mean of 6.67 and a cut-off of 3.33. Diameters
            // [1.0, 0.3, 0.8] then average to (1.0 + 0.8) / 2 = 0.9.
            if(num_slice.get(i) > mean * 0.5) {
                average += diams.get(i);
                numNonLeaves++;
            }
        }

        // numNonLeaves counts the slices kept; if it is 0, the result is NaN.
        average = average / (1.0 * numNonLeaves);

        return average;
    }

}

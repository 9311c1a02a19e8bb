/*
 * Decides whether a detected pole is really part of a tree by growing the points attached to the
 * pole slice by slice. It keeps the slices wider than _poleMaxDiam, groups them into pole
 * attachments and picks one as the crown. The crown must pass tests on its size, shape and height
 * before the pole is registered as a tree candidate. filter reads parameters, the point query,
 * cancellation and the candidate registry from the shared PoleDetector. The static helpers expand
 * and removePolePoints mutate the lists passed to them and are also used by SignFilter.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

public class TreeFilter {

    /**
     * Shared detector that provides parameters, the point-cloud query, the stop/cancel monitor and
     * the candidate registry.
     */
    private PoleDetector poleDetector;

    public TreeFilter(PoleDetector poleDetector) {
        this.poleDetector = poleDetector;
    }


    /**
     * Tries to detect natural elements (trees)
     * that could be related to the pole.
     * In this case, the candidate is registered.
     * @param pole The pole to filter
     * @param error Error to attach to the pole
     * @param solve Passed on when building the tree message.
     * @return True if the candidate tree was created.
     */
    public boolean filter(Pole pole, List<String> error, boolean solve) {


        // The growth distance for trees comes from _treeProxDist, unlike the 0.75 * _proximityDist
        // that SignFilter uses.
        double proximityTreeDist = poleDetector.params._treeProxDist;

        Utils.debugprint(false, " [tree detector] start, hello buddy");

        // PREPARE PARAMETERS

        Coord3dDouble coord = pole.getBottomCoordinate(0.0);
        // The query box uses twice _poleNeighborhood, but trimCoordinates2D below narrows the
        // points back to _poleNeighborhood around the base.
        SpatialBounds bounds = SpatialBounds.fromCoordinate(coord, 2*poleDetector.params._poleNeighborhood,
                2*poleDetector.params._poleNeighborhood, 0.0);

        // IS IT A POINT NEIGHBOURHOOD?

        Utils.debugprint(false, " [tree detector] ver ter a neighborhood ");

        List<Coord3dDouble> neighbourhood = poleDetector.getPointsBounds(bounds);

        Utils.debugprint(false, " [tree detector] tenho a neighborhood");

        // Keep the points within the pole's height range and around its base

        SpatialBounds bpole = Utils.getBounds(pole.getCoordinates());
        neighbourhood = Utils.trimCoordinatesZ(neighbourhood, bpole.getMinZ() + poleDetector.params._groundMargin,
                bpole.getMinZ() + poleDetector.params._poleMaxZRange, poleDetector);
        neighbourhood = Utils.trimCoordinates2D(neighbourhood, coord, poleDetector.params._poleNeighborhood, poleDetector);

        // CHECK IF THE NEIGHBOURHOOD HAS ANY POINTS

        bounds = Utils.getBounds(neighbourhood);
        // No points are left after trimming, so no crown can exist.
        if (bounds.isInvalid()) {
            return false;
        }

        List<Coord3dDouble> crownCoords = new ArrayList<>();
        List<Coord3dDouble> pointsDiamSlice = new ArrayList<>();

        // DETECT WIDE SLICES BUT FILTER COMPLETELY WIDE CROWNS
        // THESE WIDE SLICES ARE STORED FOR LATTER

        double avg_diam_1 = 0;
        double avg_diam_2 = 0;
        List<Double> ratioDiams = new ArrayList<>();

        // Slices here are _treeSlice thick, which is separate from the sign filter's
        // _poleSliceZRange.
        for (double i = bounds.getMinZ() ; i <= bounds.getMaxZ() && !poleDetector.monitorStopOrCancel();
             i += poleDetector.params._treeSlice)
        {
            List<Coord3dDouble> slice = Utils.getHorizontalSlice(neighbourhood, i,
                    i + poleDetector.params._treeSlice, poleDetector);

            if(!slice.isEmpty()) {

                List<Coord3dDouble> addSlice = new ArrayList<>();

                // Pole points seed only slices that start at or below the pole's top. Otherwise
                // the base coordinate seeds the growth.
                if (i <= bpole.getMaxZ()) {
                    addSlice.addAll(Utils.getHorizontalSlice(pole.getCoordinates(), i, i + poleDetector.params._treeSlice, poleDetector));
                }
                if (addSlice.isEmpty()) {
                    addSlice.add(coord);
                } // pole base always belong to the slice

                // Grows the seed through slice points within _treeProxDist, then drops the pole's
                // own points.
                expand(addSlice, slice, proximityTreeDist, poleDetector);
                removePolePoints(addSlice, pole.getCoordinates(), poleDetector);

                if(!addSlice.isEmpty()) {

                    crownCoords.addAll(addSlice);
                    OLine2D diam = Utils.getDiam(new ArrayList<>(addSlice), poleDetector);

                    if (diam != null) {

                        double diam1 = diam.getLength();
                        double diam2 = Utils.getMaxRadius(diam, new ArrayList<>(addSlice), poleDetector);

                        // These are running sums over all measured slices, not divided by a count,
                        // and they are passed to foundTree at the end.
                        avg_diam_1 = avg_diam_1 + diam1;
                        avg_diam_2 = avg_diam_2 + diam2;

                        // A slice wider than _poleMaxDiam in either direction is kept as possible
                        // crown material.
                        if (diam1 > poleDetector.params._poleMaxDiam ||
                                diam2 > poleDetector.params._poleMaxDiam) {
                            pointsDiamSlice.addAll(addSlice);
                        }

                        ratioDiams.add(diam2 / diam1);

                    }
                }
            }
        }

        Utils.debugprint(false, " [tree detector] crown size 0 = " + crownCoords.size());

        // The wide-slice points are stripped of pole points and cleaned of noise. They are then
        // grouped into attachments, one of which is chosen as the crown.
        removePolePoints(pointsDiamSlice, pole.getCoordinates(), poleDetector);

        FenceFilter.cleanCrownForNoise(pointsDiamSlice, pole, poleDetector.params._treeSlice);
        List<PoleAttachment> attachments;
        attachments = PoleAttachment.createPoleAttachments(pointsDiamSlice, poleDetector.params._treeSlice, poleDetector);
        Utils.debugprint(false, " [tree detector]  pole attachments = " + attachments.size());

        PoleAttachment crowAttachment = PoleAttachment.selectPoleAttachmentToBeTreeCrown(attachments, pole, poleDetector);
        // With no attachment suitable as a crown, the pole is not treated as a tree.
        if(crowAttachment == null){
            Utils.debugprint(false, " [tree filter] return false, crown attachment is null");
            return false;
        }

        double ratioSize = crowAttachment.getBounds().getSizeZ() / bpole.getSizeZ();
        // For example, a crown 0.5 tall on a pole 4.0 tall gives 0.125, which is rejected as too
        // small.
        if(ratioSize < 0.2) {
            Utils.debugprint(false, " [tree filter] return false, the crown is too small");
            return false;
        }

        // The chosen attachment is re-sliced using _groundMargin as the slice parameter.
        List<List<Coord3dDouble>> crownSlices = crowAttachment.getSlices(poleDetector.params._groundMargin, poleDetector);
        double crown_diam_1 = 0;
        double crown_diam_2 = 0;
        double avg_diam_ratio = 0;

        for(List<Coord3dDouble> slice : crownSlices) {

            if(poleDetector.monitorStopOrCancel()) {
                break;
            }

            OLine2D diam = Utils.getDiam(new ArrayList<>(slice), poleDetector);
            if(diam != null) {

                double diam1 = diam.getLength();
                double diam2 = Utils.getMaxRadius(diam, new ArrayList<>(slice), poleDetector);

                // The ratio is first diameter over second. The averages below divide by the total
                // slice count, including slices where getDiam returned null.
                avg_diam_ratio += diam1 / diam2;
                crown_diam_1 += diam1;
                crown_diam_2 += diam2;
            }
        }

        crown_diam_1 = (crown_diam_1 / crownSlices.size());
        crown_diam_2 = (crown_diam_2 / crownSlices.size());
        avg_diam_ratio = (avg_diam_ratio / crownSlices.size());

        // The crown must be elongated enough on average, reaching at least _treeMinRatioDiam.
        if(avg_diam_ratio < poleDetector.params._treeMinRatioDiam) {
            Utils.debugprint(false, " [tree filter] return false, nao passou no avg diam");
            return false;
        }

        // Both average crown diameters must exceed half of _poleMaxDiam.
        if(crown_diam_1 <= 0.5 * poleDetector.params._poleMaxDiam
                || crown_diam_2 <= 0.5 * poleDetector.params._poleMaxDiam){

            Utils.debugprint(false, " [tree detector] return false, nao passou nos 2 diameters");
            return false;
        }
        double maxZ = crowAttachment.getBounds().getMaxZ();
        double heightSignal = bpole.getSizeZ();
        // The share of the pole height reached by the crown top. For example, a pole from Z 100
        // with size 5 and a crown top at 103 gives 0.6, which is rejected.
        double percentAtt = (maxZ - bpole.getMinZ()) / heightSignal;

        Utils.debugprint(false, " percent att = " + percentAtt + "  should be higher that 70%");

        if(percentAtt < 0.7){
            Utils.debugprint(false, " [tree detector]  return false, attachment is too low");
            return false;
        }

        // create the element
        Utils.debugprint(false, " [tree detector] return true, passou em todos ");
        // The pole is registered as a tree candidate, with the summed slice diameters passed into
        // the tags.
        String[] tags = ErrorMessages.foundTree(avg_diam_1, avg_diam_2, poleDetector.params._poleMaxDiam, error, solve);
        poleDetector.candidatesToDeliver.addCandidate(tags, pole);
        return true;
    }

    // Moves slice points closer than proxTree to the growing set until no more are added
    protected static void expand(List<Coord3dDouble> pole_coords, List<Coord3dDouble> slice, double proxTree, PoleDetector poleDetector) {

        // Each pass moves slice points within proxTree of the growing set into pole_coords. Passes
        // repeat until one adds nothing, so chains of nearby points are followed outward.
        boolean anyChange = true;
        List<Coord3dDouble> added = new ArrayList<>();

        while(anyChange && !poleDetector.monitorStopOrCancel()) {
            anyChange = false;
            added.clear();

            for(Coord3dDouble coordAux : slice) {

                if(poleDetector.monitorStopOrCancel()) {
                    break;
                }

                // The copy is taken per point, so points added earlier in the same pass already
                // count as anchors.
                double dist = Points3D.distance(coordAux, new ArrayList<>(pole_coords), CoordinateModel.CM_2D);

                if(dist < proxTree) {
                    pole_coords.add(coordAux);
                    added.add(coordAux);
                    anyChange = true;
                }
            }

            // Added points are removed from slice only after the pass, which avoids modifying the
            // list while it is being iterated.
            slice.removeAll(added);
        }
    }

    protected static void removePolePoints(List<Coord3dDouble> crownCoords, List<Coord3dDouble> pole, PoleDetector poleDetector) {

        // Matches are collected first and removed after the loops, so crownCoords is not modified
        // while iterating.
        List<Coord3dDouble> toRemove = new ArrayList<>();

        for(Coord3dDouble coord : crownCoords) {

            if(poleDetector.monitorStopOrCancel()) {
                break;
            }

            for(Coord3dDouble coordAux : pole) {

                if(poleDetector.monitorStopOrCancel()) {
                    break;
                }

                // A point is marked once, on its first 3D match with any pole coordinate.
                if(coordAux.isEqual3D(coord)) {
                    toRemove.add(coord);
                    break;
                }
            }
        }

        crownCoords.removeAll(toRemove);
    }
}

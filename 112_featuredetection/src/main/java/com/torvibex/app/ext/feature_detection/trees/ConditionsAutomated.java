/*
 * Runs the validation checks applied to a detected trunk or tree, reading every threshold from the
 * detector's parameters. Each check returns true to let detection go on. Apart from
 * checkMinCellPoints and checkTrunkNeighbourhood, each check returns true at once when the
 * validate-trees parameter is off. On failure a check appends a description to the shared messages
 * list through TestingMessages. The Tree-based checks also log the three-part info and hand the
 * detector either a TreeCandidate or a failed tree, so the caller only has to stop on false. The
 * coordinate-list form of the ground-offset check may add extra trunk points to the caller's list.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class ConditionsAutomated {

    private TreeDetector detector;
    /**
     * Shared list that receives the text of each failed check; the same list is passed to every
     * TestingMessages call in this class.
     */
    private List<String> messages;

    public ConditionsAutomated(TreeDetector detector, List<String> messages ) {
        this.detector=detector;
        this.messages=messages;
    }

    /**
     * Valid when the cell holds at least the configured minimum of points; unlike most checks
     * here, it runs whether or not tree validation is enabled. Example: with a minimum of 20, a
     * cell of 19 points fails and the message records both numbers.
     */
    protected boolean checkMinCellPoints(int nbPtsInCell) {
        boolean valid = true;
        final int min = detector.params._grid_cell_pts_min;
        if (nbPtsInCell < detector.params._grid_cell_pts_min) {
            valid=false;
            TestingMessages.notEnoughPtsCell(messages, nbPtsInCell, min);
        }
        return valid;
    }

    /**
     * Takes the vertical extent of the candidate points and adds the ground scan minimum before
     * comparing with the minimum trunk height, so trunk below the scanned band still counts.
     * Example: a Z extent of 1.5 plus a ground value of 0.5 against a minimum of 2.0 gives 2.0 >=
     * 2.0, which passes.
     */
    protected boolean checkTrunkHeight(List<Coord3dDouble> candidate){
        if(!isValidationEnabled()){
            return true;
        }
        final double ground=detector.params._ground_scan_min;
        final double min = detector.params._trunk_height_min;
        SpatialBounds bounds = PointsUtils.getBounds(candidate);
        final boolean valid=(bounds.getSizeZ()+ground >= min);
        if (!valid) {
            TestingMessages.trunkHeightMin(messages, bounds.getSizeZ()+ground, min );
        }
        return valid;
    }

    /**
     * Trunk may be too short if it was not well detected
     */
    protected boolean checkTrunkHeight(Tree treeRep, boolean isCandidate,
                                                       Coord3dDouble point, SeedPoint seedPoint) {
        // Uses the same threshold as the list form, but on the tree's stored trunk height and
        // without the ground scan offset.
        if(!isValidationEnabled()){
            return true;
        }
        final double min = detector.params._trunk_height_min;
        final boolean valid=treeRep.getTrunkHeight() >= min;
        if (!valid) {
            String[] info = TestingMessages.trunkHeightMin(messages, treeRep.getTrunkHeight(), min);
            Message.print(TreeDetector.logTag,"Detetion failed - Issue: "+info[0]);
            Message.print(TreeDetector.logTag,"Detection failed - Issue description: "+info[1]);
            Message.print(TreeDetector.logTag,"Detection failed - Resolution advice: "+info[2]);
            // Failure is recorded before returning: a candidate is kept with its info, and
            // otherwise a failed tree is placed at the scanned point with its seed point.
            if (isCandidate) {
                detector.addCandidate(new TreeCandidate(treeRep, info, detector.DETECTOR_CRS));
            } else {
                detector.addTree(Tree.createFailedTree(point, info, seedPoint));
            }
        }
        return valid;
    }

    /**
     * Trunk may be deeper in ground if it was not well detected
     */
    protected boolean checkTrunkOffsetFromGround(List<Coord3dDouble> coordinates, final double groundHeight) {
        if (!isValidationEnabled()) {
            return true;
        }
        // max is the allowed gap between ground and trunk bottom, distance is the horizontal
        // search radius around trunk points, and sliceThickness is the largest vertical gap
        // accepted between the trunk and the points found below it.
        double max = detector.params._trunk_offset_from_ground_max;
        double distance=detector.params._trunkProxDist;
        double sliceThickness = detector.params._trunkSliceThickness;

        SpatialBounds bound = PointsUtils.getBounds(coordinates);
        // With no points there is no trunk bottom to measure, so the check fails without adding a
        // message.
        if(bound.isInvalid()){
            return false;
        }
        final double trunkBottom=bound.getMinZ();

        // A trunk that starts below the given ground height, or at most max above it, needs no
        // further search.
        if (groundHeight > trunkBottom) {
            return true;
        }

        if ((trunkBottom - groundHeight) <= max) {
            return true;
        }

        // The trunk bounds are widened by the search radius and queried in 2D, so points under the
        // trunk's footprint are gathered at any height.
        bound.extendMargin(distance, true);
        List<Coord3dDouble> candidates =detector.getCoordinates2D(bound);
        List<Coord3dDouble> pointsInRadius = new ArrayList<>();

        double selectedHeight;
        for (Coord3dDouble candidate : candidates) {
            if (detector.monitorStopOrCancel()) {
                break;
            }

            selectedHeight = candidate.getZ();

            // Only points strictly below the trunk bottom and at or above the ground are kept,
            // since only they could extend the trunk downward.
            if (selectedHeight >= trunkBottom || selectedHeight < groundHeight) {
                continue;
            }

            // A point is kept as soon as it lies within the radius of any trunk point; the break
            // stops it being added twice.
            for (Coord3dDouble trunkPt : coordinates) {
                final double dist = CoordinateUtils.distance2D(candidate, trunkPt);
                if (dist <= distance) {
                    pointsInRadius.add(candidate);
                    break;
                }
            }

        }


        // The lower points are accepted when they join the trunk (gap under one slice) and reach
        // within max of the ground. Example: trunk bottom 1.2, ground 0.0, max 0.3, slice 0.25.
        // Points spanning 0.1 to 1.0 give 0.2 < 0.25 and 0.1 <= 0.3, so they are appended to the
        // caller's list and the check passes. An empty set gives invalid bounds and fails.
        SpatialBounds completeBounds = PointsUtils.getBounds(pointsInRadius);
        if (completeBounds.isValid()
                && ((trunkBottom - completeBounds.getMaxZ()) < sliceThickness)
                && ((completeBounds.getMinZ() - groundHeight) <= max)) {
            coordinates.addAll(pointsInRadius);
            return true;
        } else {
            // The reported offset is the trunk's own gap above the ground, not that of the points
            // found below it.
            TestingMessages.treeOffsetFromGround(messages,trunkBottom-groundHeight, max);
            return false;
        }

    }

    /**
     * Trunk may be deeper in ground if it was not well detected
     */
    protected boolean checkTrunkOffsetFromGround(Tree treeRep, final double groundHeight,
                                                 boolean isCandidate, Coord3dDouble point, SeedPoint seedPoint) {

        // Unlike the list form, no search for lower points is made here: a gap above max fails at
        // once.
        if (!isValidationEnabled()) {
            return true;
        }
        double max = detector.params._trunk_offset_from_ground_max;
        final double trunkBottom=treeRep.getBottomCoordinate().getZ();
        if (groundHeight > trunkBottom) {
            return true;
        }
        if ((trunkBottom - groundHeight) <= max) {
            return true;
        }

        String[] info = TestingMessages.treeOffsetFromGround(messages, trunkBottom-groundHeight, max);
        Message.print(TreeDetector.logTag,"Detetion failed - Issue: "+info[0]);
        Message.print(TreeDetector.logTag,"Detection failed - Issue description: "+info[1]);
        Message.print(TreeDetector.logTag,"Detection failed - Resolution advice: "+info[2]);
        // The failure is recorded as a candidate or as a failed tree, in the same way as the other
        // Tree-based checks.
        if (isCandidate) {
            detector.addCandidate(new TreeCandidate(treeRep, info, detector.DETECTOR_CRS));
        } else {
            detector.addTree(Tree.createFailedTree(point, info, seedPoint));
        }
        
        return false;

    }
    

    /**
     * Check percentage of empty trunk areas 
     * Slices of relatively low height may be analyzed
     * */
    protected boolean checkTrunkConsistency(Tree treeRep, boolean isCandidate,
                                                       Coord3dDouble point, SeedPoint seedPoint) {
        if(!isValidationEnabled()){
            return true;
        }        
        
        // Slices are half the configured trunk slice thickness, so gaps are looked for at a finer
        // step than in the other checks.
        final double sliceThickness = 0.5*detector.params._trunkSliceThickness;

        double min = treeRep.getZMin();
        double endPoint = min + treeRep.getTrunkHeight();
        double diameter = treeRep.getTrunkDiameter();
        // The trunk diameter is used as the horizontal margin around the tree position, with 0.1
        // as a floor so that a zero or tiny diameter still collects points.
        double radius = (diameter < 0.1) ? 0.1 : diameter;      
        
        SpatialBounds cylinderBounds = SpatialBounds.fromCoordinate(treeRep.getRepresentation(), radius, radius, 0);
        List<Coord3dDouble> candidates = detector.getCoordinates2D(cylinderBounds);

        int slicesTotal = 0;
        int slicesWithNoPts = 0;
        // Walks upward from the tree's lowest Z over the trunk height and counts the slices with
        // no points. Example: a trunk height of 2.0 and a configured thickness of 0.5 give slices
        // of 0.25, eight in all. Four empty slices make a ratio of 0.5, which reaches the limit
        // and fails.
        while (min < endPoint) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            slicesTotal++;

            List<Coord3dDouble> edgePoints = Utils.getSliceFromMinMax(candidates, min, min + sliceThickness);
            if (edgePoints.isEmpty()) {
                slicesWithNoPts++;
            }
            min += sliceThickness;
        }

        final double max = 0.5;
        // If no slice was walked (trunk height zero or less, or a cancel before the first slice),
        // the ratio is NaN, the comparison is false and the check passes.
        final double percentageOfNoPtsSlicesCylinder = (1.0*slicesWithNoPts) / (1.0*slicesTotal);
        if (percentageOfNoPtsSlicesCylinder >= max) {
            String[] info = TestingMessages.trunkNullSlicesOfPts(messages, percentageOfNoPtsSlicesCylinder);
            Message.print(TreeDetector.logTag,"Detetion failed - Issue: "+info[0]);
            Message.print(TreeDetector.logTag,"Detection failed - Issue description: "+info[1]);
            Message.print(TreeDetector.logTag,"Detection failed - Resolution advice: "+info[2]);
            if (isCandidate) {
                detector.addCandidate(new TreeCandidate(treeRep, info, detector.DETECTOR_CRS));
            } else {
                detector.addTree(Tree.createFailedTree(point, info, seedPoint));
            }
            return false;
        }
        
        return true;
    }
    
    
        
    
    /**
     * Check minimum tree height
     */
    protected boolean checkTreeHeight(Tree treeRep, boolean isCandidate,
                                                     Coord3dDouble point, SeedPoint seedPoint) {
        if(!isValidationEnabled()){
            return true;
        }        
        
        // Compares the stored tree height with the configured minimum; the failure path matches
        // the trunk checks.
        final double min = detector.params._tree_height_min;
        if (treeRep.getTreeHeight() < min) {
            String[] info = TestingMessages.treeHeightMin(messages, treeRep.getTreeHeight(), min);
            Message.print(TreeDetector.logTag,"Detetion failed - Issue: "+info[0]);
            Message.print(TreeDetector.logTag,"Detection failed - Issue description: "+info[1]);
            Message.print(TreeDetector.logTag,"Detection failed - Resolution advice: "+info[2]);
            if (isCandidate) {
                detector.addCandidate(new TreeCandidate(treeRep, info, detector.DETECTOR_CRS));
            } else {
                detector.addTree(Tree.createFailedTree(point, info, seedPoint));
            }
            
            return false;
        }
        return true;
    }

    /**
     * Check minimum crown diameter
     */
    protected boolean checkCrownDiameter(Tree treeRep, boolean isCandidate,Coord3dDouble point, SeedPoint seedPoint) {

        if(!isValidationEnabled()){
            return true;
        }
        
        // The crown diameter is checked against its configured minimum; a tree below it is
        // recorded as failed or as a candidate.
        final double treeCd = treeRep.getCrownDiameter();
        final double min = detector.params._crown_diam_min;
        if (treeCd < min) {
            String[] info = TestingMessages.crownDiameterMin(messages,treeCd, min);
            Message.print(TreeDetector.logTag,"Detetion failed - Issue: "+info[0]);
            Message.print(TreeDetector.logTag,"Detection failed - Issue description: "+info[1]);
            Message.print(TreeDetector.logTag,"Detection failed - Resolution advice: "+info[2]);
            if (isCandidate) {
                detector.addCandidate(new TreeCandidate(treeRep, info, detector.DETECTOR_CRS));
            } else {
                detector.addTree(Tree.createFailedTree(point, info, seedPoint));
            }
            return false;
        }
        return true;

    }

    /**
     * Check whether automatic tree validation is enabled
     */
    private boolean isValidationEnabled() {
        return detector.params._validate_trees;
    }


    /**
     * Compares each horizontal slice of the trunk with the ring of points around it. The trunk
     * bounds are widened by one slice thickness, and a neighbourhood as wide as the larger of
     * their X and Y sizes is added on every side. Returns true when the share of slices counted by
     * sPNoisy reaches the configured percentage; this check ignores the validation flag.
     */
    protected boolean checkTrunkNeighbourhood(List<Coord3dDouble> trunkCoordinates) {

        final double sliceThickness = detector.params._trunkSliceThickness;
        final double maxO = detector.params._trunk_clean_neigh_percent;

        SpatialBounds bounds = PointsUtils.getBounds(trunkCoordinates);
        if (bounds.isInvalid()) {
            return false;
        }
        bounds.extendMargin(sliceThickness, false);
        final double neighbourhood = bounds.getSizeX() > bounds.getSizeY() ? bounds.getSizeX() : bounds.getSizeY();

        SpatialBounds neighbourBounds = bounds.copy();
        neighbourBounds.extendMargin(neighbourhood, false);
        
        // All points in the 2D neighbourhood box, at any height, are fetched once and then split
        // into slices below.
        List<Coord3dDouble> candidates = detector.getCoordinates2D(neighbourBounds);

        List<Coord3dDouble> ptsSliceIn = new ArrayList<>();
        List<Coord3dDouble> ptsOut = new ArrayList<>();

        int sP = 0;
        int sPNoisy = 0;

        double start = bounds.getMinZ();

        while (start <= bounds.getMaxZ()) {
            if (detector.monitorStopOrCancel()) {
                break;
            }

            List<Coord3dDouble> temp = new ArrayList<>();
            List<Coord3dDouble> tempOut = new ArrayList<>();

            for (Coord3dDouble candidate : candidates) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }

                if (candidate.getZ() >= start
                        && candidate.getZ() <= start + sliceThickness) {
                    temp.add(candidate);
                }
            }
            // Points assigned to a slice are removed so that later slices scan a shrinking list.
            // Both slice bounds are inclusive, so a point exactly on a boundary goes to the lower
            // slice.
            Utils.removeAll(candidates, temp, detector);

            int countN = 0;
            int countO = 0;
            for (Coord3dDouble selectedCoord : temp) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                
                // Points inside the widened trunk bounds in 2D count as trunk; the others count as
                // neighbourhood.
                if (bounds.contains2D(selectedCoord)) {
                    countN++;
                    ptsSliceIn.add(selectedCoord);
                } else {
                    countO++;
                    tempOut.add(selectedCoord);
                    ptsOut.add(selectedCoord);              
                }
            }

            sP++;

            // Slice counts when points outside the trunk bounds are fewer than half of those inside
            if (countO < (0.5 * countN)) {
                sPNoisy++;
            }

            start += sliceThickness;
        }

        // Example: with 10 slices, 7 of them counted in sPNoisy, the ratio is 0.7. A configured
        // value of 0.6 passes, while 0.8 fails with a message.
        final double percentageOfNoisySlices = (1.0 * sPNoisy) / (1.0 * sP);
        if (percentageOfNoisySlices >= maxO) {
            return true;
        }
        
        TestingMessages.trunkNeighborhood(messages, percentageOfNoisySlices, maxO);
        Message.print(TreeDetector.logTag,"Trunk neighborhood is not clean enough.");

        return false;
    }

}

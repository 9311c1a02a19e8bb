package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to check the conditions to accept a pole candidate
 * Every method of the class that is actually a condition to check has the following:
 * - The same name, or beginning with check
 * - Messages are added +to the errorList depending of the parameters, however there is no return with an array
 * - Returns a boolean
 * - The messages are added following the order of the conditions in the error lists
 */
public class Conditions {

    private PoleDetector poleDetector;

    public Conditions(PoleDetector poleDetector) {

        this.poleDetector = poleDetector;
    }

    //-------------------------
    //Conditions for processing
    //-------------------------

    /**
     * CONDITION 1:
     * Check if the z size of the cell is greater than the minimum pole height
     */
    protected boolean checkCellHeight(SpatialBounds cellBounds,List<String> warnings, boolean validation) {
        if (cellBounds.getSizeZ() >= poleDetector.params._poleMinZRange){
            return true;
        }else {
            // Cell checks only write messages; nothing is delivered, and with null warnings the
            // rejection is silent.
            if (warnings != null) {
                ErrorMessages.cellHeight(cellBounds.getSizeZ(), poleDetector.params._poleMinZRange, warnings, validation);
            }
            return false;
        }
    }

    //-------------------------
    // Conditions for candidates
    //-------------------------

    /**
     * CONDITION 2.
     * Checks if the height of the candidate points list is greater than the minimum setting
     * accepts or rejects
     */
    protected boolean checkPoleHeight(List<Coord3dDouble> candidate, List<String> warnings, boolean validation) {

        SpatialBounds poleBounds = Utils.getBounds(candidate);
        if ( poleBounds.isValid() && poleBounds.getSizeZ() >= poleDetector.params._poleMinZRange) {
            return true;
        } else {
            String[] errorConditions;
            if (poleBounds.isValid()) {
                errorConditions = ErrorMessages.poleHeight(poleBounds.getSizeZ(), poleDetector.params._poleMinZRange, warnings, validation);
            } else {
                // Empty or invalid bounds are reported as height 0 and the candidate is still
                // delivered as rejected.
                errorConditions = ErrorMessages.poleHeight(0, poleDetector.params._poleMinZRange, warnings, validation);
            }
            // Every rejected candidate is handed to candidatesToDeliver with its messages, so
            // rejections stay visible in the output.
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(new Candidate(candidate,poleDetector)));
            return false;
        }
    }

    /**
     * CONDITION 3.
     * Checks if the number of points in the cell is greater than the minimum setting
     * accepts or rejects
     */
    protected boolean checkMinCellPoints (int minNumPoints, List<String> warnings, boolean validation) {

        if (minNumPoints >= poleDetector.params._gridCellMinPts) {
            return true;
        }else{
            if (warnings != null) {
                ErrorMessages.cellMinNumPts(minNumPoints, poleDetector.params._gridCellMinPts, warnings, validation);
            }
            return false;
        }
    }

    /**
     * CONDITION 4.
     * Checks if the average diameter of the neighborhood is between the minimum and maximum settings
     * If not, tries to trim the candidate to a stretch of slices within the maximum diameter
     * accepts or rejects
     */
    protected boolean checkDiameterNeighborhood(Candidate candidate, List<String> warnings, boolean validation,
                                               PoleDetector poleDetector) {

        double slice = poleDetector.params._poleSliceZRange;
        double sumaDiams = 0;
        int divisor = 0;
        int r = 0;
        SpatialBounds temp = Utils.getBounds(candidate.getCoordinates());
        boolean[] diameterError = new boolean[(int)Math.ceil(temp.getSizeZ()/slice) + 1];
        // A cancel stops slicing early; the mean then covers only the slices processed.
        for (double z = temp.getMinZ(); z < temp.getMaxZ() && !poleDetector.monitorStopOrCancel(); z+= slice){
            // The parameter poleDetector drives slicing and cancelling here, while thresholds are
            // read from the field.
            List<Coord3dDouble> rotada = Utils.getHorizontalSlice(candidate.getCoordinates(),z,z+slice, poleDetector);
            List<Coord3dDouble> rotada2 = new ArrayList<>(rotada);
            // The divisor counts every slice, including those whose diameter throws, while the sum
            // only gets successful diameters; failed slices lower the mean.
            divisor++;
            double diametro = -1;
            try{
                diametro = Utils.getDiam(rotada2,this.poleDetector).getLength();
                sumaDiams += diametro;
                if (diametro > this.poleDetector.params._poleMaxDiam)
                    diameterError[r]=true;
                else
                    diameterError[r]=false;
            }catch (Exception e){
            }
            // r advances for every slice, so diameterError is indexed by slice position; a slice
            // whose diameter throws keeps false.
            r = r + 1;
        }
        diameterError = Arrays.copyOf(diameterError, r);
        double mediaDiams = sumaDiams/(1*divisor);
        if (mediaDiams < this.poleDetector.params._poleMinDiam || mediaDiams > this.poleDetector.params._poleMaxDiam) {
            // A successful trim accepts the candidate with no message and skips the mean-diameter
            // rejection below.
            if (trimCandidateToGap(candidate, diameterError,poleDetector))
                return true;
            if (mediaDiams < this.poleDetector.params._poleMinDiam) {
                String[] errorConditions = ErrorMessages.neighborhoodTooThin(mediaDiams, this.poleDetector.params._poleMinDiam, warnings, validation);
                this.poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(candidate));
            } else if (mediaDiams > this.poleDetector.params._poleMaxDiam) {
                String[] errorConditions = ErrorMessages.neighborhoodTooLarge(mediaDiams, this.poleDetector.params._poleMaxDiam, warnings, validation);
                this.poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(candidate));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Trims the candidate to the first run of slices without diameter error that is at least
     * the minimum pole height. Returns true if the candidate was trimmed.
     */
    private boolean trimCandidateToGap(Candidate candidate, boolean[] diameterError,PoleDetector poleDetector) {
        double step = this.poleDetector.params._poleSliceZRange;
        SpatialBounds bounds = Utils.getBounds(candidate.getCoordinates());
        Integer current = null;
        for (int i = 0 ; i < diameterError.length && !poleDetector.monitorStopOrCancel(); i++){
            if( ! diameterError[i]){
                if (current == null){
                    current = i;
                }
                if (i == diameterError.length - 1) {
                    //the trimming has found the end
                    double size = (i + 1 - current) * step;
                    if (size >= this.poleDetector.params._poleMinZRange) {
                        double start = bounds.getMinZ() + current * step;
                        double end = start + size;
                        candidate.trimCandidate(start, end);
                        return true;
                    }
                }
            } else{
                //diameter error
                if (current != null){
                    //the trimming has found its end
                    double size = (i - current) * step;
                    if (size >= this.poleDetector.params._poleMinZRange) {
                        double start = bounds.getMinZ() + current * step;
                        double end = start + size;
                        candidate.trimCandidate(start, end);
                        // Only the first run reaching _poleMinZRange is kept; the candidate is
                        // trimmed in place.
                        return true;
                    }
                    current = null;
                }
            }
        }
        return false;
    }

    /**
     * CONDITION 5.
     * Checks if the total number of points of the pole is over the minimum setting
     * accepts or rejects
     */
    protected boolean checkMinNumPts (List<Circle> circles, List<String> warnings, boolean validation){

        int numPuntos = 0;
        for (Circle c : circles){
            numPuntos += c.getCoordinates().size();
        }
        if (numPuntos < poleDetector.params._poleMinPts) {
            String[] errorConditions = ErrorMessages.minNumPointsPole(numPuntos, poleDetector.params._poleMinPts, warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(Utils.getCoordinates(circles,poleDetector)));
            return false;
        }else{
            return true;
        }
    }

    /**
     * CONDITION 6.
     * Checks the match between consecutive horizontal slices
     * accepts or rejects
     */
    protected boolean checkMatchSobreposition (List<Circle> circles, List<String> warnings, boolean validation) {

        List<Coord3dDouble> todos = new ArrayList<>();
        for (Circle c : circles) {
            if (poleDetector.monitorStopOrCancel())
                break;
            todos.addAll(c.getCoordinates());
        }
        SpatialBounds bounds = Utils.getBounds(todos);
        if (bounds.isInvalid())
            return false;
        double divisor = 0;
        double sobreposition = 0;
        Mask anterior = null;
        double slice = poleDetector.params._poleSliceZRange;
        double vueltas = 1 - poleDetector.params._poleSliceOverlap_p;
        List<Integer> puntosAntes = new ArrayList<>();
        // Windows advance by slice*(1-overlap): slice 0.2 and overlap 0.5 give a step of 0.1, so
        // windows [z,z+0.2] and [z+0.1,z+0.3] share half their height.
        for (double z = bounds.getMinZ(); z < bounds.getMaxZ() && !poleDetector.monitorStopOrCancel(); z+= (slice*vueltas)){
            List<Coord3dDouble> slicePoints = Utils.getHorizontalSlice(todos, z, z+slice, poleDetector);
            if(! slicePoints.isEmpty()) {
                // Empty windows leave anterior unchanged, so each non-empty slice is compared with
                // the last non-empty one, not necessarily the adjacent window.
                if (anterior != null) {
                    double sobreposicion = anterior.getMatchPercentage(slicePoints, poleDetector);
                    // A NaN match is left out of both the sum and the divisor, so it does not drag
                    // the mean toward zero.
                    if (!Double.isNaN(sobreposicion)) {
                        sobreposition += sobreposicion;
                        divisor++;
                    }
                }
                anterior = Mask.createMask(slicePoints, poleDetector.params._maskCellSize, poleDetector);
                puntosAntes.add(anterior.getNumPositives());
            }
        }
        double sobreposicionMedia = sobreposition/(1*divisor);
        if (sobreposicionMedia < poleDetector.params._maskMinMatch_p) {
            String[] errorConditions = ErrorMessages.similarityOfConsecutiveSlices(sobreposicionMedia, poleDetector.params._maskMinMatch_p, warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(Utils.getCoordinates(circles,poleDetector)));
            return false;
        }
        return true;
    }

    /**
     * CONDITION 7.
     * Checks if the relation between the diameter and the convex hull of a slice of the pole candidate
     * to be exceeded is over the minimum setting
     * accepts or rejects
     */
    protected boolean checkCirclesDiams(List<Circle> circles, List<String> warnings, boolean validation) {

        int c = 0;
        for (Circle circle : circles) {
            if (poleDetector.monitorStopOrCancel())
                break;
            if (!circle.checkCircle(poleDetector.params._circlesMinRatio)) {
                c = c + 1;
            }
        }
        // An empty circle list gives 0/0 = NaN, which fails the > test, so the check passes. After
        // a cancel the count is partial but the divisor is the full list size.
        double aceptado = ((double)c)/(1*circles.size());
        if (aceptado > poleDetector.params._maxLargeSlices_p) {
            String[] errorConditions = ErrorMessages.percentageOfBadCircles(aceptado, poleDetector.params._maxLargeSlices_p, warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(Utils.getCoordinates(circles,poleDetector)));
            return false;
        }else {
            return true;
        }
    }

    /**
     * CONDITION 8.
     * Checks the percentage of slices forming the candidate that is over the maximum diameter allowed
     * accepts or rejects
     */
    protected boolean checkPoleWidth(List<Circle> circles, List<String> warnings, boolean validation) {

        int largeSlices = 0;
        for (Circle circle : circles) {
            if (poleDetector.monitorStopOrCancel())
                break;
            if (circle.getDiameter() > poleDetector.params._poleMaxDiam) {
                largeSlices = largeSlices + 1;
            }
        }
        // Same ratio as condition 7, measured against _poleMaxDiam instead of the circle ratio;
        // e.g. 3 wide circles out of 10 give 0.3.
        double acceptedLargeSlices_p = ((double)largeSlices)/(1*circles.size());
        if (acceptedLargeSlices_p > poleDetector.params._maxLargeSlices_p) {
            String[] errorConditions = ErrorMessages.poleWidth(acceptedLargeSlices_p, poleDetector.params._maxLargeSlices_p, warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(Utils.getCoordinates(circles,poleDetector)));
            return false;
        }
        return true;
    }

    /**
     * CONDITION 9.
     * Extends the candidate points in potential neighboring slices
     * Insert the candidate points in a cluster
     * Add points from the cluster near the candidate if too few
     * Checks the width of the neighborhood again
     */
    protected boolean checkNeighborhood(Candidate candidate, List<String> warnings, boolean validation,
                                        PoleDetector poleDetector) {

        double tamVecindario = this.poleDetector.params._proximityDist;

        SpatialBounds bounds = Utils.getBounds(candidate.getCoordinates());
        // The search box grows by twice the candidate's largest diameter so points attached to the
        // pole are fetched too.
        bounds.extendMargin(candidate.getMaxDiam() * 2, false);

        List<Coord3dDouble> candidateAndNeighbours = this.poleDetector.getPointsBounds(bounds);

        double minz = Utils.getBounds(candidateAndNeighbours).getMinZ();

        // Only points from groundMargin up to groundMargin+_poleMaxZRange above the lowest fetched
        // point are considered, leaving out ground returns.
        List<Coord3dDouble> verticalSlice = Utils.trimCoordinatesZ(candidateAndNeighbours,
                (minz+this.poleDetector.params._groundMargin),
                (minz+this.poleDetector.params._groundMargin+this.poleDetector.params._poleMaxZRange), poleDetector);

        List<Coord3dDouble> neighbours = new ArrayList<>();

        List<Coord3dDouble> vecinos = candidate.getCoordinates();

        double mediavecinos = 0;
        // mediavecinos is the mean number of candidate points within _proximityDist of each
        // candidate point. It sets the density a neighbouring cluster must reach.
        for (Coord3dDouble pto : vecinos) {
            if (this.poleDetector.monitorStopOrCancel())
                break;
            List<Coord3dDouble> grupito = Utils.getClosePts(pto, vecinos, tamVecindario, this.poleDetector);
            if (grupito != null)
                mediavecinos += grupito.size();
        }
        mediavecinos = mediavecinos / (1 * vecinos.size());

        SpatialBounds vecinosBounds = Utils.getBounds(vecinos);
        for (Coord3dDouble p : verticalSlice) {
            if (poleDetector.monitorStopOrCancel())
                break;
            // Points outside the candidate's own bounds become neighbours directly. Inside them, a
            // point is excluded only if it coincides exactly (distance 0) with a candidate point.
            if (! vecinosBounds.contains3D(p)){
                //TODO check the criteria
                neighbours.add(p);
                continue;
            }
            boolean isVecino = false;
            for (Coord3dDouble pVecino : vecinos) {
                if (poleDetector.monitorStopOrCancel())
                    break;
                if (CoordinateUtils.distance3D(pVecino, p) == 0) {
                    isVecino = true;
                    break;
                }
            }
            if (!isVecino)
                neighbours.add(p);
        }

        List<Coord3dDouble> pendientes2 = new ArrayList<>(neighbours);
        List<Coord3dDouble> aceptados = new ArrayList<>();
        List<Coord3dDouble> pendientes3 = new ArrayList<>();

        while (!pendientes2.isEmpty() ) {
            if (poleDetector.monitorStopOrCancel())
                break;
            Coord3dDouble v = pendientes2.get(0);
            List<Coord3dDouble> cluster = Utils.getClosePts(v, pendientes2, this.poleDetector.params._proximityDist, this.poleDetector);
            // Greedy growth: the first pending point seeds a cluster. A cluster smaller than half
            // the candidate's mean neighbour count is dropped with all points within
            // _proximityDist of the seed, and the next is tried. The first dense enough cluster is
            // accepted and ends the loop, so at most one cluster is added.
            if (cluster.size() < mediavecinos*0.5) {
                pendientes3 = new ArrayList<>();
                SpatialBounds boundsV = SpatialBounds.fromCoordinate(v, this.poleDetector.params._proximityDist,
                        this.poleDetector.params._proximityDist, this.poleDetector.params._proximityDist);
                // The seed itself is at distance 0, so it always lands outside pendientes3; each
                // pass removes at least one point and the loop ends.
                for (Coord3dDouble fto : pendientes2) {
                    if (!boundsV.contains3D(fto))
                        pendientes3.add(fto);
                    else if (CoordinateUtils.distance3D(fto, v) > this.poleDetector.params._proximityDist)
                        pendientes3.add(fto);
                }
                pendientes2 = new ArrayList<>(pendientes3);
            } else {
                aceptados.addAll(cluster);
                break;
            }
        }
        candidate.extend(aceptados, tamVecindario);
        candidate.removeAttachments();
        // After extending and removing attachments, condition 4 runs again on the changed
        // candidate and may trim or reject it.
        if (!checkDiameterNeighborhood(candidate, warnings, validation, poleDetector))
            return false;
        return true;
    }

    /**
     * CONDITION 10.
     * Checks if the pole candidate is close to the terrain
     */
    protected boolean checkDistanceFloor(Candidate candidate, double lowestPoint, List<String> warnings, boolean validation) {

        double margin = poleDetector.params._groundMargin;
        double maxDistanceFromTheGround = poleDetector.params._groundMaxDist;
        Coord3dDouble base = candidate.getBottomPoint();
        // A candidate without a bottom point is rejected with no message and is not delivered.
        if (base == null)
            return false;
        // With lowestPoint 100, margin 0.5 and maxDist 1, a base above 101.5 is rejected; a base
        // at 102 reports 2.5.
        double distAlSuelo = base.getZ() - lowestPoint + margin;
        if (base.getZ() > (lowestPoint + margin + maxDistanceFromTheGround)) {
            String[] errorConditions = ErrorMessages.distanceToTheFloor(margin, maxDistanceFromTheGround, distAlSuelo, warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, new Pole(candidate));
            return false;
        }
        return true;
    }

    /**
     * This is a special condition that has to be checked at the very end, after scanning the candidates range and merging
     * pole parts that are too close.
     * After that we can reckon de pole height, by considering the lowest vertical slice.
     */
    protected boolean checkPoleHeightAfterScanningRange(Pole candidate, List<String> warnings, boolean validation) {
        double maxHeight = poleDetector.params._poleMaxZRange;
        double diameter = poleDetector.params._poleMaxDiam;
        double slice = poleDetector.params._poleSliceZRange;

        Integer[] classifInclude = poleDetector.params.classificationInclude;
        Integer[] classifExclude = poleDetector.params.classificationExclude;

        OLine3D lineaInclinada = candidate.getInclinationLine();
        if (lineaInclinada == null) {
            if (warnings != null) {
                ErrorMessages.failedToGetPoleInclination(warnings, validation);
            }
            return false;
        }

        SpatialBounds boundsCandidato = candidate.getBounds();
        boundsCandidato.extendMargin(diameter*0.5, false);
        List<Coord3dDouble> lasPointCloud = PointCloudUtils.getCoordinatesBounds2D(
                poleDetector.pointCloud,
                poleDetector.POINTCLOUD_CRS,
                poleDetector.DETECTOR_CRS,
                boundsCandidato,
                0,
                classifInclude,
                classifExclude
        );

        List<Coord3dDouble> filteredPoints = new ArrayList<>();
        SpatialBounds filteredPointsBounds = new SpatialBounds();
        for (Coord3dDouble pto : lasPointCloud) {
            if (poleDetector.monitorStopOrCancel())
                break;

            // Only points at or above the candidate's top are kept, so only an upward continuation
            // of the pole is examined.
            if (pto.getZ() < boundsCandidato.getMaxZ()) continue; // TODO this condition can be removed?

            OPoint3D projectedPoint = OPoint3D.fromCoordinate(pto, true);
            double dist = lineaInclinada.getDistance(projectedPoint);
            // A point belongs to the continuation if it lies within half the maximum pole diameter
            // of the inclination line.
            if (dist <= diameter * 0.5) {
                filteredPoints.add(pto);
                filteredPointsBounds.addCoordinate(pto);
            }
        }
        // No points above the candidate leave it unchanged and accepted.
        if (filteredPointsBounds.isInvalid()) return true; // TODO return false?
        // A gap above the top larger than three slices, e.g. 0.75 for slices of 0.25, is treated
        // as a separate object; the candidate is accepted unmerged.
        if ((filteredPointsBounds.getMinZ() - boundsCandidato.getMaxZ()) > slice * 3) return true;

        // The vertical gap between the two parts is counted: the size spans from the candidate's
        // bottom to the top of the points above, merged when within _poleMaxZRange.
        double size = filteredPointsBounds.getMaxZ() - boundsCandidato.getMinZ();

        if (size <= maxHeight) {
            candidate.merge(new Pole(filteredPoints), true);
            return true;
        } else {
            String[] errorConditions = ErrorMessages.poleHeightMoreThanMax(maxHeight, size ,warnings, validation);
            poleDetector.candidatesToDeliver.addCandidate(errorConditions, candidate);
            return false;
        }
    }

}

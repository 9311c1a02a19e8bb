/*
 * Searches one rectangular cell of a point cloud for upright pole-like structures and hands each
 * plausible one to Candidate for its own scan. scan fetches the cell's points from the detector
 * and trims them to the selection when the cell is only partly inside it. It keeps a horizontal Z
 * slice above ground, builds a normalized 2D density histogram, and groups its dense bins into
 * clusters. Clusters that are too wide or fail the Gaussian check are dropped. When a test
 * coordinate is given, failures add explanatory messages to msgs, and the detector's stop/cancel
 * monitor is polled between stages to end early.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.ClusterNew;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a cell for analyzing poles
 *
 */
public class Cell {
    /**
     * Horizontal extent of the cell; the shown code assigns it only in the constructor and uses it
     * both to fetch points and for containment tests.
     */
    private SpatialBounds bounds;



    /**
     * Default constructor
     *
     * @param bounds the cell bounds
     */
    public Cell(SpatialBounds bounds) {
        this.bounds = bounds;
    }

    public SpatialBounds getBounds2D() {
        return this.bounds;
    }

    /**
     * Only X and Y are compared, so a point at any height inside the footprint counts.
     */
    protected boolean contains(Coordinate coordinate) {
        return bounds.contains2D(coordinate);
    }



    /**
     * Scan the cell for possible poles
     *
     * @param selection the selection area
     * @param detector  the detector
     * @return always false; candidates found are scanned directly
     */
    protected boolean scan(SpatialArea selection, PoleDetector detector, Coord3dDouble trajPosition,
                           Coordinate testCoordinate, List<String> msgs,
            SeedPoint seed, Map<String, Object> errorFlags) {
        boolean ret = false;
        final double groundMargin = detector.params._groundMargin; // in m
        final double ground_from_trajectory = detector.params._ground_from_trajectory; // in m
        final double poleSectionHeight = detector.params._poleMaxZRange;
        String mainPointCloudID = detector.params._pointCloudSelection;

        Utils.debugprint(false, " [scan cell] start");

        // For example, a maximum pole diameter of 0.4 m gives 0.3 here, and clusters wider than
        // 2.5 times this, 0.75 m, are rejected below.
        final double maxRadius = detector.params._poleMaxDiam * 0.75; // in m

        // Find the coordinates.
        // Recheck for potential overlapping issues at the cell level
        List<Coord3dDouble> allCoordinates = detector.getPointsBounds(this.bounds);

        // The cell is counted as inside only if all four corners overlap the selection, each
        // tested as a single-point bounds. A null selection leaves this true, so filterOverlapping
        // is never called with a null area.
        boolean isCellCompletelyInSelection = true;
        if (selection != null) {
            Coord2dDouble[] allCoordinates2d = new Coord2dDouble[]{
                    new Coord2dDouble(this.bounds.getMinX(), this.bounds.getMinY()),
                    new Coord2dDouble(this.bounds.getMinX(), this.bounds.getMaxY()),
                    new Coord2dDouble(this.bounds.getMaxX(), this.bounds.getMinY()),
                    new Coord2dDouble(this.bounds.getMaxX(), this.bounds.getMaxY())};
            for (Coord2dDouble coord : allCoordinates2d) {
                if (!selection.hasOverlap(SpatialBounds.fromCoordinateList(new Coord2dDouble[]{coord}))) {
                    isCellCompletelyInSelection = false;
                    break;
                }
            }
        }
        // Refilter the coordinates to recheck the intersection
        if (!isCellCompletelyInSelection) {
            // Per-point filtering runs only for cells that straddle the selection edge, because it
            // is far more costly than the corner test.
            allCoordinates = filterOverlapping(selection, allCoordinates, detector);
        }

        // This local shadows the field and describes the surviving points. An invalid result is
        // treated as all points lying outside the selection.
        SpatialBounds bounds = Utils.getBounds(allCoordinates);
        // CASO EM QUE OS PONTOS SAO EXTERIORES A SELECAO
        if (bounds.isInvalid()) {
            // The flag is recorded only when a main point cloud selection is configured and the
            // caller supplied a map.
            if (mainPointCloudID != null && errorFlags != null) {
                errorFlags.put("limit_point_cloud_selection", true);
            }
            return ret;
        }

        // Whether a seed was given; it is passed to the message helpers and to Candidate.scan.
        boolean hasPoint = seed != null;

        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        // Get trimmed points based on gotten bounds
        double minZ = bounds.getMinZ();


        // The ground base is the lowest point's Z unless a trajectory position exists, in which
        // case it is that position's Z plus the configured ground offset.
        if (trajPosition != null) {
            // Senao usa a altitude relativa do Ground se estiver definida
            minZ = trajPosition.getZ() + ground_from_trajectory;
        }

        // The slice runs from minZ + groundMargin up to maxZ. For example, minZ 10, margin 0.5 and
        // range 2 keep points between 10.5 and 12.5.
        double maxZ = minZ + groundMargin + poleSectionHeight; // Altura da seccao

        List<Coord3dDouble> coordinates = Utils.trimCoordinatesZ(allCoordinates, minZ + groundMargin, maxZ, detector);

        // An empty slice ends the scan; a message is added only in test-coordinate mode.
        if (coordinates.isEmpty()) { // Testar se existem ainda coordenadas para analisar
            if (testCoordinate != null) {
                ErrorMessages.cellPointsOutsideZBounds(detector.params._groundMargin, detector.params._poleMaxZRange, msgs, hasPoint);
            }
            return ret;
        }

        // Bounds are recomputed so the histogram covers only the sliced points.
        bounds = Utils.getBounds(coordinates); // Get new bounds based on Z filter


        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        Utils.debugprint(false, " [scan cell] bounds coordinates size = " + bounds.getSizeX() + "  " + bounds.getSizeY());

        // Check minimum number of points for cell
        Conditions conditions = new Conditions(detector);
        // The same Conditions instance is reused later when each candidate is scanned.
        if (!conditions.checkMinCellPoints(coordinates.size(), msgs, hasPoint)) {
            Utils.debugprint(false, " [scan cell] nao passou no check cell min pts");
            return ret;
        }

        Utils.debugprint(false, " [scan cell] passou no check cell min pts");
        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        // Build the histogram with coordinates
        Histo histo = new Histo(coordinates, detector.params._histogramCell, detector);
        double[][] histo2D = histo.getNormalized();
        int[][] histo2D_int = new int[histo2D.length][];
        double val;
        String strLine;
        for (int i = 0; i < histo2D.length; i++) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            strLine = "";
            int[] linha = new int[histo2D[i].length];

            for (int j = 0; j < histo2D[i].length; j++) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                val = histo2D[i][j];

                // Normalized densities are quantized into ten bands of 0.1. For example, 0.65
                // becomes 6 and 0.95 becomes 9; anything below 0.1, including negatives, becomes
                // 0.
                if (val >= 0.9) {
                    linha[j] = 9;
                } else if (val >= 0.8) {
                    linha[j] = 8;
                } else if (val >= 0.7) {
                    linha[j] = 7;
                } else if (val >= 0.6) {
                    linha[j] = 6;
                } else if (val >= 0.5) {
                    linha[j] = 5;
                } else if (val >= 0.4) {
                    linha[j] = 4;
                } else if (val >= 0.3) {
                    linha[j] = 3;
                } else if (val >= 0.2) {
                    linha[j] = 2;
                } else if (val >= 0.1) {
                    linha[j] = 1;
                } else {
                    linha[j] = 0;
                }

                // strLine only feeds the debug print of each histogram row.
                strLine = strLine + linha[j] + "  ";
            }
            histo2D_int[i] = linha;
            Utils.debugprint(false, "      " + strLine);
        }

        // A cancel inside the loops can leave rows unset or partly filled, so this return stops
        // them from being read below.
        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        // Find peaks on the histogram
        List<Coord2dDouble> peaks = new ArrayList<Coord2dDouble>();

        // Peaks are stored as histogram bin indices (i, j), not world coordinates. A level of at
        // least 6 means a normalized density of at least 0.6.
        for (int i = 0; i < histo2D_int.length; i++) {
            for (int j = 0; j < histo2D_int[i].length; j++) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                if (histo2D_int[i][j] >= 6) {
                    peaks.add(new Coord2dDouble(i, j));
                }
            }
        }
        Utils.debugprint(false, " [scan cell] Peaks size = " + peaks.size());

        // Start the clustering of the found peaks
        List<ClusterNew> clusters = clusterPeaks(peaks, 2, detector);

        Utils.debugprint(false, " [scan cell] Clusters size = " + clusters.size());
        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        // In test-coordinate mode, some cluster must lie near the test point or the scan stops
        // with a message.
        if (testCoordinate != null) {
            /** calculo das coordenadas do centro do clusters em coordenadas x,y reais */
            boolean foundPeakCLose = false;

            ClusterNew poleCluster;
            for (int iC = 0; iC < clusters.size(); iC++) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                poleCluster = clusters.get(iC);

                Coordinate coor = poleCluster.getClusterCenter();

                // The cluster center is truncated to integer bin indices before histo converts it
                // to world X/Y.
                Coord2dDouble coor2D = new Coord2dDouble(histo.getX((int) coor.getX(), (int) coor.getY()),
                        histo.getY((int) coor.getX(), (int) coor.getY())); // coordenadas do centroide do cluster

                // Calcular o raio de cada cluster, dado cada cluster centroid
                double clusterRadius = poleCluster.getClusterRadius(detector.getProgressMonitor()) * detector.params._histogramCell;
                double clusterCenterDist = CoordinateUtils.distance2D(coor2D, testCoordinate);

                Utils.debugprint(false, " [scan cell] dist testcoord to cl center = " + clusterCenterDist + " radius cl = " + clusterRadius);
                Utils.debugprint(false, " [scan cell]    neighborhood = " +
                        detector.params._poleNeighborhood + " proximity dist = " + detector.params._proximityDist);

                // With proximityDist 0.5, cluster radius 0.3 and neighborhood 1.0, any center
                // closer than 1.0 m passes, because the larger bound wins.
                if (clusterCenterDist < detector.params._proximityDist + clusterRadius
                        || clusterCenterDist < detector.params._poleNeighborhood) {
                    // A cluster lies in proximity of the test position
                    foundPeakCLose = true;
                    break;
                }
            }

            if (!foundPeakCLose) {
                ErrorMessages.peakNotFound(detector.params._histogramCell, detector.params._gridCellSize, msgs, hasPoint);
                return ret;
            }
        }
        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        List<Candidate> candidates = new ArrayList<Candidate>();
        for (ClusterNew cluster : clusters) {
            if (detector.monitorStopOrCancel()) {
                return ret;
            }
            Utils.debugprint(false, " [scan cell] For cluster " + clusters.indexOf(cluster));
            List<Coord2dDouble> cluster2D = new ArrayList<Coord2dDouble>();

            // Each peak bin is mapped to world X/Y so that diameters below are measured in meters.
            for (Coordinate coord : cluster.getCoordinates()) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                cluster2D.add(new Coord2dDouble(histo.getX((int) coord.getX(), (int) coord.getY()),
                        histo.getY((int) coord.getX(), (int) coord.getY())));
            }

            Utils.debugprint(false, " [scan cell]     Cluster peak pts = " + cluster2D.size());

            //Check if each cluster of Peaks has the expected diameter of poles
            OLine2D diamCluster = Utils.getDiam(new ArrayList<Coordinate>(cluster2D), detector);

            double diamCluster2 = 0;
            if (diamCluster != null) {
                diamCluster2 = 2 * Utils.getMaxRadius(diamCluster, new ArrayList<Coordinate>(cluster2D), detector);
            }

            if ((diamCluster != null && diamCluster.getLength() > maxRadius * 2.5) || diamCluster2 > maxRadius * 2.5) {
                Utils.debugprint(false, " [scan cell]]      continue, diameters > max radius");
                Utils.debugprint(false, " [scan cell]]       diameter = " + diamCluster.getLength() + "  > 1.5 max radius " + maxRadius);
                Utils.debugprint(false, " [scan cell]]       diam perpenidcular " + diamCluster2 + "  > 1.5 max radius  " + maxRadius);
                Utils.debugprint(false, "  continue");
            } else {

                // The Gaussian check compares the cluster with all sliced points; null means the
                // density does not look like a pole.
                Candidate candidate = Utils.checkGaussian(cluster2D, coordinates, maxRadius, detector);
                if (candidate == null) {
                    if (testCoordinate != null) {
                        ErrorMessages.gaussianPeakNotFound(msgs, hasPoint);
                    }
                }
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }

        }
        // The console message is printed only when the caller collects messages.
        if (candidates.isEmpty()) {
            if (msgs != null) {
                Message.print(PoleDetector.MODULE, "Pole not detected because no density peak was found.");
            }
            return ret;
        }

        /** Identificando o poste mais proximo da coordenada de teste */
        if (testCoordinate != null && candidates.size() > 1) {
            Candidate the_candidate = null;
            double min_dist = Double.MAX_VALUE;
            for (Candidate candidate : candidates) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
                double dist = CoordinateUtils.distance2D(candidate.getBottomPoint(), testCoordinate);
                if (dist < min_dist) {
                    min_dist = dist;
                    the_candidate = candidate;
                }
            }
            if (the_candidate != null) {
                candidates = new ArrayList<Candidate>();
                candidates.add(the_candidate);
            }
        }

        if (detector.monitorStopOrCancel()) {
            return ret;
        }

        Utils.debugprint(false, " [scan cell] Found " + candidates.size() + " candidate poles.");
        // Check candidates with fit
        for (int i = 0; i < candidates.size(); i++) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            Utils.debugprint(false, " [scan cell] Scan Candidate " + i);
            // Each candidate runs its own scan from the slice base minZ, without the ground
            // margin. Its results stay with Candidate and are not reflected in this method's
            // return value.
            candidates.get(i).scan(selection, minZ, conditions, msgs, seed);
        }

        Utils.debugprint(false, " [scan cell] terminei");

        return ret;
    }

    /**
     * Clusters a list of peaks of the histogram
     *
     * @param peaks    the peaks list
     * @param diameter the distance in meters
     * @return the clusters
     */
    private static List<ClusterNew> clusterPeaks(List<Coord2dDouble> peaks, double diameter, PoleDetector detector) {
        // With a minimum of one point per cluster, every peak ends up in some cluster, even an
        // isolated one.
        int minNumPointsCluster = 1;

        List<List<Coord2dDouble>> listClusters = Clustering.getClustersCoordinates2D(peaks, 2.0, minNumPointsCluster, detector.getProgressMonitor());

        List<ClusterNew> clusters = new ArrayList<ClusterNew>();

        for (List<Coord2dDouble> coords : listClusters) {
            // Each index list is wrapped as a 2D ClusterNew so that its center and radius can be
            // queried later.
            clusters.add(new ClusterNew(CoordinateModel.CM_2D, Utils.toCoordinates(coords)));
        }

        return clusters;
    }

    /**
     * Filters the coordinates that will be intersected by the current selection area.
     *
     * @param selection   the selection area
     * @param coordinates the coordinates to filter
     * @return the coordinates overlapping the selection
     */
    private static List<Coord3dDouble> filterOverlapping(SpatialArea selection, List<Coord3dDouble> coordinates, PoleDetector detector) {
        List<Coord3dDouble> ret = new ArrayList<Coord3dDouble>();

        for (Coord3dDouble coord : coordinates) {
            if (detector.monitorStopOrCancel()) {
                break;
            }
            // Each point is tested as zero-size bounds, so only its own position decides overlap.
            // On cancel the partial list built so far is returned.
            if (selection.hasOverlap(SpatialBounds.fromCoordinate(coord, 0, 0, 0))) {
                ret.add(coord);
            }
        }
        return ret;
    }
}

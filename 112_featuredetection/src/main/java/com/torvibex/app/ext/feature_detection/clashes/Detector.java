/*
 * Finds point-cloud points that fall inside a clearance shape swept along a track and groups them
 * into clusters of three exclusive zones: hit, near hit and watch list. detectClashes loads the 2D
 * shape, the track lines and the roll points, builds track segments, and creates three
 * CollisionSelection formulas that differ only in margin and area type. Each formula is paired
 * with an AttributeFileWriter. scanPointCloud walks every level, block and tile to write the three
 * attribute files and, on level 0 with clustering on, feeds selected points to addPointToClashes.
 * The shared clashes list is then filtered by type, merged, optionally split by classification,
 * size-filtered, numbered and given track distances and outlines.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.util.clash.ClashLine;
import com.torvibex.detection.util.clash.ClashUtils;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.AttributeFileWriter;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pulls params, the point cloud, both CRS strings and the progress monitor from the wrapped
 * ClashDetector, and keeps the resulting clusters in clashes between calls.
 */
public class Detector {
    private ClashDetector detector;

    /**
     * Snapshot of the three type flags taken at construction; only getIntermediateResults reads
     * these fields, while detectClashes and scanPointCloud read params again into same-named
     * locals.
     */
    private boolean flagAllHits, includeNearHits, includeWatchList;
    /**
     * Starts empty and is filled point by point during the scan; mergeClashes replaces it with new
     * list instances, so callers holding an earlier reference do not see later results.
     */
    private ArrayList<Clash> clashes;

    /**
     * Later changes to detector.params do not reach the three flag fields copied here.
     */
    public Detector(final ClashDetector detector) {
        this.detector = detector;
        this.clashes = new ArrayList<Clash>();
        flagAllHits = this.detector.params.flagAllHits;
        includeNearHits = this.detector.params.includeNearHits;
        includeWatchList = this.detector.params.includeWatchList;
    }

    /**
     * Runs the whole pipeline, and the order of its steps matters. The scan must fill clashes
     * before type filtering. Merging comes before classification splitting, and the minimum-size
     * filter follows the splitting, so undersized per-class sub-clusters are dropped too. IDs are
     * assigned only after the last removal, so they run 1..n without gaps.
     */
    protected void detectClashes() throws Exception {

        Message.print(ClashDetector.MODULE, "Start detection of clashes...");

        // process all the values from params
        final String resultsPath = detector.params._targetDirPath;
        final String pathFile = detector.params._path;

        // These locals shadow the fields of the same names and are read fresh from params on each
        // call.
        final boolean flagAllHits = detector.params.flagAllHits;
        final boolean includeNearHits = detector.params.includeNearHits;
        final boolean includeWatchList = detector.params.includeWatchList;
        final boolean cutBottom = detector.params.cutBottom;
        final double includeNearMargin = detector.params.marginNearHits;
        final double includeWatchMargin = detector.params.marginWatchList;
        final boolean get2DOutlines = detector.params._get2DOutline;
        final boolean get3Doutlines = detector.params._get3DOutline;
        final double outlineStep = detector.params._outlineStep;
        final boolean outlineFitRectangle = detector.params._outlinefitRectangle;
        final boolean interpolateRoll = detector.params._interpolateRoll;
        final double interpolationStep = detector.params._interpolationStep;
        final boolean applyClassification = detector.params._applyClassification;

        Message.print(ClashDetector.MODULE, "Getting shape from: " + detector.params._shape2D);
        // Both the shape path and its offset from the origin come from the same shape file and are
        // passed together to every selection.
        final SPath shape = ShapeParameters.getShapePathAndCheckPosition(new File(detector.params._shape2D));

        final OPoint2D shapePosition = Utils.getShapeVectorFromOrigin(new File(detector.params._shape2D));

        Message.print(ClashDetector.MODULE, "Getting trajectory from: " + detector.params._path);
        // Track lines are read in the detector CRS; the converted OLine3D array is used both to
        // build segments and later to measure each cluster's distance from the track start.
        final ArrayList<ClashLine> oLine3DArrayList = ClashUtils.getClashLines(pathFile, detector.DETECTOR_CRS);
        Message.print(ClashDetector.MODULE, "Number of track paths: " + oLine3DArrayList.size());
        OLine3D[] oLine3DS = Utils.getTrackLines(oLine3DArrayList, detector.DETECTOR_CRS);

        final List<RollPoint> rollPoints = RollPoint.getRollPoints(oLine3DArrayList, detector.DETECTOR_CRS);

        // An empty or null roll list is only reported; generateActionPoints is still called with
        // it below.
        if (rollPoints == null || rollPoints.isEmpty()) {
            Message.print(ClashDetector.MODULE, "No roll points received.");
        } else {
            Message.print(ClashDetector.MODULE, "Number of roll points received: " + rollPoints.size());
        }

        // generate Roll Action Points from rollPoints
        RollPoint[] rollActionPoints = RollPoint.generateActionPoints(rollPoints, interpolateRoll, interpolationStep);

        // True only when roll interpolation is on and the step is exactly zero; for example
        // interpolateRoll true with step 0.5 gives false, so interpolation uses a 0.5 m step
        // instead of per point.
        final boolean interpolatePerPoint = interpolateRoll && interpolationStep == 0;

        // The interpolation mode is logged only when action points exist.
        if (rollActionPoints != null) {
            if (!interpolateRoll) {
                Message.print(ClashDetector.MODULE, "No interpolation of rolls will be done.");
            } else if (interpolatePerPoint) {
                Message.print(ClashDetector.MODULE, "Interpolation of roll will be done per point.");
            } else {
                Message.print(ClashDetector.MODULE, "Interpolation of roll will be done using a step of " + interpolationStep + " meters.");
            }
        }

        // create an array of segments from the track and the roll points
        TrackSegment[] segments = TrackSegment.organizeSegmentsAndShapes(oLine3DS, rollActionPoints, interpolatePerPoint);

        // Each zone gets its own attribute file under the results directory, and each file is fed
        // by the selection of matching area type.
        final File path = new File(resultsPath);
        final String hitPoints_file = MultisetWriteAdvanced.getProjectTypeSelectionFile(path, false, ClashDetector.HITS_FILE).getPath();
        final String nearHit_file = MultisetWriteAdvanced.getProjectTypeSelectionFile(path, false, ClashDetector.NEARHITS_FILE).getPath();
        final String watchList_file = MultisetWriteAdvanced.getProjectTypeSelectionFile(path, false, ClashDetector.WATCHLIST_FILE).getPath();

        final PointAttribute hit = new PointAttribute("hit", "", 1, AttributeFormula.FALSE);
        final PointAttribute nearHit = new PointAttribute("nearHit", "", 1, AttributeFormula.FALSE);
        final PointAttribute watchList = new PointAttribute("watchList", "", 1, AttributeFormula.FALSE);

        // All three selections share shape, position, segments, CRSs and cutBottom; they differ in
        // margin (0 for hits, includeNearMargin, includeWatchMargin) and in area type.
        CollisionSelection f1 = new CollisionSelection(null, shape, shapePosition, null, 0, TrackSegment.AREA_TYPE_HITS, segments, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, cutBottom);
        CollisionSelection f2 = new CollisionSelection(null, shape, shapePosition, null, includeNearMargin, TrackSegment.AREA_TYPE_NEAR_HITS, segments, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, cutBottom);
        CollisionSelection f3 = new CollisionSelection(null, shape, shapePosition, null, includeWatchMargin, TrackSegment.AREA_TYPE_WATCH_LIST, segments, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, cutBottom);

        // Each writer evaluates its own selection formula into its own named attribute.
        AttributeFileWriter afw1 = OPCFile.createAttributeFileWriter(detector.pointCloud, hitPoints_file, hit, f1);
        AttributeFileWriter afw2 = OPCFile.createAttributeFileWriter(detector.pointCloud, nearHit_file, nearHit, f2);
        AttributeFileWriter afw3 = OPCFile.createAttributeFileWriter(detector.pointCloud, watchList_file, watchList, f3);

        // The selections are closed only after the scan, because scanPointCloud calls prepareFor
        // on them for every level.
        scanPointCloud(detector.pointCloud, f1, afw1, f2, afw2, f3, afw3, detector.POINTCLOUD_CRS);
        f1.close();
        f2.close();
        f3.close();

        // filter clashes (first cluster list)
        List<Clash> clashesToRemove;

        // Removals are gathered in a separate list and applied with removeAll afterwards, because
        // removing from an ArrayList inside its for-each loop throws
        // ConcurrentModificationException. The types are compared against the literal strings
        // "Hit", "Near" and "Watch".
        if (!flagAllHits) {
            clashesToRemove = new ArrayList<Clash>();
            for (Clash h : clashes) {
                if (Strings.equals(h.getType(), "Hit")) {
                    clashesToRemove.add(h);
                }
            }
            clashes.removeAll(clashesToRemove);
        }
        if (!includeNearHits) {
            clashesToRemove = new ArrayList<Clash>();
            for (Clash h : clashes) {
                if (Strings.equals(h.getType(), "Near")) {
                    clashesToRemove.add(h);
                }
            }
            clashes.removeAll(clashesToRemove);
        }
        if (!includeWatchList) {
            clashesToRemove = new ArrayList<Clash>();
            for (Clash h : clashes) {
                if (Strings.equals(h.getType(), "Watch")) {
                    clashesToRemove.add(h);
                }
            }
            clashes.removeAll(clashesToRemove);
        }

        // merge clashes
        mergeClashes();

        // Splitting by class runs only when requested and when the cloud actually stores
        // classification data.
        if (applyClassification && detector.pointCloud.hasPointData(StandardAttributes.CLASSIFICATION.getName()))
            applyClassification();

        // remove clashes that have less than specified minimum points (first cluster list)
        clashesToRemove = new ArrayList<Clash>();
        // For example, with _clusterPtsMin 5 a cluster of 4 points is removed and one of 5 is
        // kept.
        for (Clash h : clashes)
            if (h.getClusterSize() < detector.params._clusterPtsMin)
                clashesToRemove.add(h);
        clashes.removeAll(clashesToRemove);

        // IDs follow the list order after all removals, starting at 1.
        for (int i = 0; i < clashes.size(); i++) {
            clashes.get(i).setFeatureID(i + 1);
        }

        int totalCount = clashes.size();
        // For 4 clusters each result advances the monitor by 0.25.
        double valuePerStep = 1.0 / totalCount;

        detector.startNewTaskMonitor("Creating results 0/" + totalCount);

        // Every cluster distance is measured from this single origin of the track lines.
        Coord3dDouble trackStartingCoordinate = Utils.getOrigin(oLine3DS);

        // On cancel the loop stops, and the remaining clusters get no distance, legend or outline.
        for (int i = 0; i < totalCount && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(valuePerStep * i, "Creating results " + (i + 1) + "/" + totalCount);

            Clash h = clashes.get(i);

            // The representation point is recomputed here because merging and splitting have
            // changed the cluster contents since it was created.
            h.updateRepresentationPoint();

            ClearanceObject clearanceObject = h.getClearanceObject();
            Coord3dDouble hitCoord = clearanceObject.getSpatialBounds().getCenter3D();

            // The centre of the cluster bounds is projected onto the nearest track line. The
            // stored distance is the straight 3D distance from the track origin to that
            // projection, not a length along the track. For example, origin (0,0,0) and projection
            // (30,40,0) give 50.
            OLine3D oLine3D1 = Utils.getClosestTrackLine(oLine3DS, hitCoord);

            OPoint3D point3D = oLine3D1.getProjectionPoint(OPoint3D.fromCoordinate(hitCoord, true));
            double distToPath = CoordinateUtils.distance3D(trackStartingCoordinate, point3D.getCoordinate());
            h.getClearanceObject().setDistance(distToPath);
            h.setFeatureLegend(detector.DETECTOR_CRS);

            // One call covers both outline kinds, using the same step and rectangle-fit setting.
            if (get2DOutlines || get3Doutlines)
                h.createOutline(outlineStep, outlineFitRectangle, detector.getProgressMonitor());
        }
    }

    /**
     * Method to scan the whole point cloud
     */
    private void scanPointCloud(PointCloudReaderMR pointCloud, AttributeFormula f1, AttributeFileWriter afw1,
                                CollisionSelection f2, AttributeFileWriter afw2, CollisionSelection f3, AttributeFileWriter afw3, String POINTCLOUD_CRS) throws Exception {
        // These flags only decide which zone types become clusters; the three attribute files are
        // written for every point regardless.
        final boolean flagAllHits = detector.params.flagAllHits;
        final boolean includeNearHits = detector.params.includeNearHits;
        final boolean includeWatchList = detector.params.includeWatchList;
        final boolean cluster = detector.params._clusterHits;

        // The classification filter applies only to clustering, not to the attribute files.
        // Setting either array, include or exclude, turns the filter on.
        final Integer[] classificationInclude = detector.params.classificationInclude;
        final Integer[] classificationExclude = detector.params.classificationExclude;
        boolean filterClassification = (classificationInclude != null) || (classificationExclude != null);

        // The process of selecting points is initialized.
        detector.startNewTaskMonitor("Scanning track...");

        // Each writer follows a fixed lifecycle: prepareFile once, then per level prepareLevel,
        // per block prepareBlock, default or tile writes and finishBlock, then finishLevel, and
        // finally finishFile.
        if (afw1 != null) afw1.prepareFile();
        if (afw2 != null) afw2.prepareFile();
        if (afw3 != null) afw3.prepareFile();

        // Iterate over all levels, blocks and tiles of the point cloud.

        // Creates a CloudPointList object to be filled with the points of each tile.
        CloudPointList cpl = new CloudPointList(null);

        // A single result holder is reused for every formula evaluation and is overwritten by each
        // getFormulaValue call.
        AttributeValue res = new AttributeValue();

        // Deleted points are included in each tile read.
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        request.setReadDeleted(true);

        // Updating monitor
        final double progressByLoD = 1.0 / (1.0 * pointCloud.getLevelCount());

        for (int lodLevel = 0; lodLevel < pointCloud.getLevelCount(); lodLevel++) {
            // Update monitor
            detector.updateMonitorTo(progressByLoD * lodLevel);
            Message.print(ClashDetector.MODULE, "Processing level " + lodLevel);
            Message.print(ClashDetector.MODULE, "Preparing formulas");

            // We must prepare the selection and the selected point cloud

            f1.prepareFor(pointCloud, lodLevel);
            f2.prepareFor(pointCloud, lodLevel);
            f3.prepareFor(pointCloud, lodLevel);

            if (afw1 != null) afw1.prepareLevel(pointCloud, lodLevel);
            if (afw2 != null) afw2.prepareLevel(pointCloud, lodLevel);
            if (afw3 != null) afw3.prepareLevel(pointCloud, lodLevel);

            // The point count is only logged.
            long pointCount = pointCloud.getLevelPointCount(lodLevel);
            Message.print(ClashDetector.MODULE, "Level has " + pointCount + " points");

            // Reads all the blocks that are contained in this level.
            BlockIndex[] bis = pointCloud.getBlockIndexes(lodLevel);

            // Updating progress...
            double progressByBlock = progressByLoD / (1.0 * bis.length);
            // The counter starts at -1 so the first block adds no progress; each later block adds
            // progressByBlock, for example 0.25/3 per block when there are 4 levels and 3 blocks.
            int track = -1;
            for (BlockIndex bi : bis) {
                if (++track > 0) {
                    detector.updateMonitorBy(progressByBlock);
                }

                // A cancel between blocks leaves the block loop, but the level is still finished
                // below and the outer loop goes on. Each remaining level is then prepared, breaks
                // on its first block and is finished, and finishFile still runs.
                if (detector.monitorStopOrCancel()) {
                    break;
                }

                if (afw1 != null) afw1.prepareBlock(lodLevel, bi);
                if (afw2 != null) afw2.prepareBlock(lodLevel, bi);
                if (afw3 != null) afw3.prepareBlock(lodLevel, bi);

                // Reads all the tiles that are intersecting the block.
                TileIndex[] tis = pointCloud.getBlockTileIndexes(bi);

                // Because of short-circuiting, f2 is asked only if f1 reports a default block and
                // f3 only if both do; the block is written as default without reading points only
                // when all three agree.
                boolean all = true;
                all &= f1.isDefaultBlock(bi);

                if (all) {
                    all &= f2.isDefaultBlock(bi);
                    if (all) {
                        all &= f3.isDefaultBlock(bi);
                    }
                }

                // if all formulas give default values for the block, write it directly.
                if (all) {
                    if (afw1 != null) {
                        afw1.writeDefaultBlock(lodLevel, bi, tis.length, bi.getPointCount());
                    }
                    if (afw2 != null) {
                        afw2.writeDefaultBlock(lodLevel, bi, tis.length, bi.getPointCount());
                    }
                    if (afw3 != null) {
                        afw3.writeDefaultBlock(lodLevel, bi, tis.length, bi.getPointCount());
                    }
                } else {
                    // iterate over the tiles to read the points
                    for (TileIndex ti : tis) {

                        // A cancel inside the tile loop finishes the current block and level and
                        // then returns at once, skipping finishFile and finishTaskMonitor.
                        if (detector.monitorStopOrCancel()) {
                            if (afw1 != null) afw1.finishBlock(lodLevel, bi);
                            if (afw2 != null) afw2.finishBlock(lodLevel, bi);
                            if (afw3 != null) afw3.finishBlock(lodLevel, bi);
                            if (afw1 != null) afw1.finishLevel(lodLevel);
                            if (afw2 != null) afw2.finishLevel(lodLevel);
                            if (afw3 != null) afw3.finishLevel(lodLevel);

                            return;
                        }

                        // The same three-way default check as for blocks, applied to a single
                        // tile.
                        boolean all2 = true;
                        all2 &= f1.isDefaultTile(bi, ti);

                        if (all2) {
                            all2 &= f2.isDefaultTile(bi, ti);
                            if (all2) {
                                all2 &= f3.isDefaultTile(bi, ti);
                            }
                        }

                        // if all formulas give default values for the tile, write it directly.
                        if (all2) {
                            if (afw1 != null) {
                                afw1.writeDefaultTile(lodLevel, bi, ti, ti.getPointCount());
                            }
                            if (afw2 != null) {
                                afw2.writeDefaultTile(lodLevel, bi, ti, ti.getPointCount());
                            }
                            if (afw3 != null) {
                                afw3.writeDefaultTile(lodLevel, bi, ti, ti.getPointCount());
                            }
                        } else {
                            // Clear previous list
                            cpl.getList().clear();
                            // Reads the points from this tile.
                            pointCloud.readTilePoints(ti, request, cpl);

                            // Write as an array
                            boolean[] deleted = new boolean[cpl.size()];

                            if (afw1 != null) {
                                afw1.writeTile(lodLevel, bi, ti, cpl.getList(), cpl.size(), deleted);
                            }
                            if (afw2 != null) {
                                afw2.writeTile(lodLevel, bi, ti, cpl.getList(), cpl.size(), deleted);
                            }
                            if (afw3 != null) {
                                afw3.writeTile(lodLevel, bi, ti, cpl.getList(), cpl.size(), deleted);
                            }

                            // Clusters are built from level 0 points only; points of other levels
                            // are written to the attribute files but never clustered.
                            if (cluster && lodLevel == 0) {
                                // iterate over the resulting points
                                for (int i = 0; i < cpl.size(); i++) {
                                    // compare shape with point
                                    boolean include1 = false;
                                    boolean include2 = false;
                                    CloudPoint p = cpl.getList().get(i);

                                    // if flag to filter classification, evaluate first the point
                                    if (!filterClassification || PointCloudUtils.usePoint(p, classificationInclude, classificationExclude)) {
                                        // The zones are exclusive by precedence: hit, then near
                                        // hit, then watch list. A point inside the hit zone is
                                        // never tested against f2 or f3, so with flagAllHits false
                                        // it joins no cluster at all rather than falling through
                                        // to near hit.
                                        f1.getFormulaValue(bi, ti, p, res);
                                        if (res.getBoolean()) {
                                            include1 = true;
                                            if (flagAllHits) addPointToClashes(p, POINTCLOUD_CRS, Clash.TYPE_HIT);
                                        }

                                        if (!include1) {
                                            f2.getFormulaValue(bi, ti, p, res);
                                            if (res.getBoolean()) {
                                                include2 = true;
                                                if (includeNearHits)
                                                    addPointToClashes(p, POINTCLOUD_CRS, Clash.TYPE_NEAR_HIT);
                                            }
                                        }

                                        if (!include1 && !include2) {
                                            f3.getFormulaValue(bi, ti, p, res);
                                            // f3 is evaluated even when includeWatchList is false,
                                            // but a watch point becomes a cluster only when the
                                            // flag is set.
                                            if (res.getBoolean() && includeWatchList) {
                                                addPointToClashes(p, POINTCLOUD_CRS, Clash.TYPE_WATCH_LIST);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                if (afw1 != null) afw1.finishBlock(lodLevel, bi);
                if (afw2 != null) afw2.finishBlock(lodLevel, bi);
                if (afw3 != null) afw3.finishBlock(lodLevel, bi);
            }

            // we finish this level
            if (afw1 != null) afw1.finishLevel(lodLevel);
            if (afw2 != null) afw2.finishLevel(lodLevel);
            if (afw3 != null) afw3.finishLevel(lodLevel);
        }

        if (afw1 != null) afw1.finishFile(pointCloud.getLevelCount());
        if (afw2 != null) afw2.finishFile(pointCloud.getLevelCount());
        if (afw3 != null) afw3.finishFile(pointCloud.getLevelCount());

        // The process of selecting points is finished.
        detector.finishTaskMonitor();
    }

    /**
     * Drops oversized clusters, then merges same-type clusters that checkMergeClashes accepts
     * within _clusterDistance, and finally keeps only clusters not marked mergedIntoAnother.
     */
    private void mergeClashes() {
        final double clusterDistance = detector.params._clusterDistance;

        // Clean up collision objects
        ArrayList<Clash> hits = new ArrayList<Clash>();
        for (Clash h : clashes) {
            // Clusters with 1001 or more points are discarded before merging; for example 1000
            // points is kept and 1001 is dropped.
            if (h.size() < 1001) {
                hits.add(h);
            }
        }

        Message.print(ClashDetector.MODULE, "Cleaned up list of clusters from " + clashes.size() + " to " + hits.size() + ".");

        clashes = hits;

        int totalCount = clashes.size();

        detector.startNewTaskMonitor("Merging hits 0/" + totalCount);

        // For example, 8 clusters give a step of 0.125 per outer iteration.
        double valuePerStep = 1.0 / totalCount;

        for (int i = 0; i < totalCount && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(valuePerStep * i, "Merging hits " + (i + 1) + "/" + totalCount);

            Clash h1 = clashes.get(i);

            System.out.println(" ***** merging hit " + i + "  size " + h1.size());

            // A cluster already absorbed into another is skipped as a merge target.
            if (h1.mergedIntoAnother) {
                continue;
            }

            // Passes over the other clusters repeat while dirty is set. dirty is set when any
            // same-type checkMergeClashes call in the pass merged.
            boolean dirty = true;

            // Each pass compares h1 with every other live cluster. A new pass starts whenever any
            // merge in the previous pass reported true, and passes stop after one with no merge or
            // on cancel.
            while (dirty && !detector.monitorStopOrCancel()) {
                dirty = false;

                for (int j = 0; j < clashes.size() && !detector.monitorStopOrCancel(); j++) {
                    if (j == i) {
                        continue;
                    }

                    Clash h2 = clashes.get(j);

                    if (h2.mergedIntoAnother) {
                        continue;
                    }

                    // Only clusters of the same type can merge, so a hit cluster never absorbs a
                    // near-hit cluster.
                    if (Strings.equals(h1.getType(), h2.getType())) {
                        dirty |= Clash.checkMergeClashes(h1, h2, clusterDistance, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS);
                    }
                }
            }
        }

        // Absorbed clusters stay in the list during the loops so the indexes i and j stay valid,
        // and they are removed only here.
        hits = new ArrayList<Clash>();
        for (Clash h : clashes) {
            if (!h.mergedIntoAnother) {
                hits.add(h);
            }
        }

        clashes = new ArrayList<Clash>(hits);
    }

    /**
     * Check this point against the collision objects and, try to merge them
     *
     * @param p              Point to check
     * @param POINTCLOUD_CRS CRS assigned to a newly created clearance object
     * @param objectType     Type of collision object (Hit, nearHit or watchList)
     */
    private void addPointToClashes(CloudPoint p, String POINTCLOUD_CRS, String objectType) {
        // Called per selected point during the scan, so it runs once for each clustered point.
        final double clusterDistance = detector.params._clusterDistance;

        // first check whether this point collides with one from the detected objects up to now

        boolean added = false;

        // Clusters are searched in list order, and the point joins only the first same-type
        // cluster whose belongsToCluster accepts it. If a point lies near two clusters, only the
        // first grows; the two can be joined later by mergeClashes. Cost grows with the number of
        // clusters.
        for (Clash h : clashes) {
            if (h.getType() != objectType) {
                continue;
            }

            ClearanceObject co = h.getClearanceObject();

            if (h.getClearanceObject().belongsToCluster(p, clusterDistance)) {
                // A copy is stored so the cluster keeps its own point rather than the object held
                // in the tile list that the scan reuses.
                co.add(p.copy());
                added = true;
                break;
            }
        }

        if (added) {
            return;
        }

        // add this point to a new clash
        ClearanceObject co = new ClearanceObject(objectType);
        co.add(p.copy());
        co.setCRS(POINTCLOUD_CRS);

        Clash h = new Clash(co);

        clashes.add(h);
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the detector's own
     * clusters.
     */
    protected ArrayList<Clash> getHits() {
        return clashes;
    }

    /**
     * A cluster is reported only if its type string matches a flag snapshotted at construction,
     * not the current params.
     */
    protected void getIntermediateResults(final ArrayList<DetectedFeature> results,
                                          final ArrayList<SpatialInformationObject> geometries, final ArrayList<SpatialPoint> spatialPoints,
                                          final ArrayList<SpatialLine> spatialLines, final ArrayList<SpatialArea> spatialAreas) {
        if (clashes == null) {
            return;
        }

        for (Clash h : clashes) {
            if ((Strings.equals(h.getType(), "Hit") && flagAllHits) || (Strings.equals(h.getType(), "Near") && includeNearHits) || (Strings.equals(h.getType(), "Watch") && includeWatchList)) {
                h.getIntermediateResults(results, geometries, spatialPoints, spatialLines, spatialAreas);
            }
        }
    }

    /**
     * Clusters with a single class keep their place and get that class set. Each mixed-class
     * cluster is removed and replaced by one new cluster per class. For example, points with
     * classes 2, 2, 6 become a class-2 cluster of 2 points and a class-6 cluster of 1 point.
     */
    private void applyClassification() {
        if (clashes == null || clashes.isEmpty()) {
            return;
        }

        Message.print(ClashDetector.MODULE, "Applying classification to clusters...");

        Message.print(ClashDetector.MODULE, "Number of clashes before classification: " + clashes.size());

        List<Clash> newHits = new ArrayList<Clash>();
        List<Clash> clasesForRemoval = new ArrayList<Clash>();

        for (Clash h : clashes) {
            if (h.hasMoreThanOneClass()) {
                clasesForRemoval.add(h);
            }
            else {
                h.setClassification();
                continue;
            }

            List<Clash> newHitsForHit = new ArrayList<Clash>();

            // A point whose class cannot be read throws and is skipped, so it ends up in none of
            // the sub-clusters.
            for (CloudPoint p : h.getClearanceObject().getList()) {
                try {
                    // Get class of the point
                    int cl = p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt();

                    Clash sub = null;
                    boolean found = false;

                    // Sub-clusters are searched linearly by class, so each class gets exactly one
                    // sub-cluster per original cluster.
                    for (Clash h2 : newHitsForHit) {
                        sub = h2;
                        if (sub.getClassification() == cl) {
                            sub.addPoint(p);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // new clash for class of this point
                        sub = new Clash(h.getType(), p, cl);
                        newHitsForHit.add(sub);
                    }
                } catch (Exception e) {
                    // points that fail here are skipped
                }
            }

            newHits.addAll(newHitsForHit);
        }

        // Both list changes happen after the loop so clashes is not modified while being iterated;
        // the new sub-clusters are appended at the end and change the later ID order.
        clashes.removeAll(clasesForRemoval);
        clashes.addAll(newHits);
        Message.print(ClashDetector.MODULE, "Number of clashes after classification: " + clashes.size());
    }
}

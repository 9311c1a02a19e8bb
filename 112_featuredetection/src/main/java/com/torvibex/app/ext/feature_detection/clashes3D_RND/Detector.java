/*
 * Finds clashes between a cross-section shape swept along track lines and the points of a point
 * cloud, in three bands: hits, near hits and a watch list, each with its own margin. detectClashes
 * builds the shape, track segments with roll values and three CollisionSelection formulas.
 * writeClashes then scans the cloud level by level, block by block and tile by tile, writing one
 * attribute file per band. On level 0 it also grows point clusters in the shared clashes list
 * through addPointToClash. The list is then filtered by band flags, merged, optionally split by
 * classification, pruned by size, numbered and given a distance along the track. getHits and
 * getIntermediateResults read this list, so they give the final result only after detectClashes
 * has run.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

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
 * This class contains all methods for detecting clashes.
 *
 */
public class Detector {

    /**
     * The owning detector; it supplies the parameters, both coordinate systems, the point cloud
     * reader and the progress monitor.
     */
    private ClashDetector clashDetector;
    /**
     * Clusters found so far. addPointToClash fills it during the scan, and each later stage
     * rewrites or replaces it, so it holds the final result only after detectClashes returns.
     */
    private ArrayList<Clash> clashes;

    /**
     * Copies of the band flags, taken at construction. getIntermediateResults uses them to decide
     * which clash types are reported, so later changes to params are not seen there.
     */
    private boolean allHitsFlag;
    private boolean nearHitsFlag;
    private boolean watchListFlag;


    public Detector(ClashDetector clashDetector){
        this.clashDetector = clashDetector;
        clashes = new ArrayList<>();

        allHitsFlag = this.clashDetector.params.flagAllHits;
        nearHitsFlag = this.clashDetector.params.includeNearHits;
        watchListFlag = this.clashDetector.params.includeWatchList;
    }


    /**
     * Method that manages the process: extracts the parameters, executes the clash detection
     * and organizes the results obtained.
     */
    protected void detectClashes() throws Exception{
        Message.print(ClashDetector.MODULE, "Start detection of clashes...");


        //GETTING ALL THE PARAMETERS AND THE POINT CLOUD READER

        String targetDirPath = clashDetector.params._targetDirPath;
        String path = clashDetector.params._path;
        boolean flagAllHits = clashDetector.params.flagAllHits;
        boolean 	nearHits = clashDetector.params.includeNearHits;
        boolean watchList = clashDetector.params.includeWatchList;
        boolean cutBottom = clashDetector.params.cutBottom;

        double marginNearHits = clashDetector.params.marginNearHits;
        double marginWatchList = clashDetector.params.marginWatchList;

        boolean _get2DOutline = clashDetector.params._get2DOutline;

        boolean _get3DOutline = clashDetector.params._get3DOutline;

        double _outlineStep = clashDetector.params._outlineStep;

        boolean _outlinefitRectangle = clashDetector.params._outlinefitRectangle;

        boolean _interpolateRoll = clashDetector.params._interpolateRoll;
        double _interpolationStep = clashDetector.params._interpolationStep;

        boolean _applyClassification = clashDetector.params._applyClassification;



        //READING THE SHAPE

        Message.print(ClashDetector.MODULE, "Getting shape from: " + clashDetector.params._shape2D);
        // The shape file is read twice: once as a checked 2D path for the swept cross-section and
        // once as the offset vector from its origin. Both values go to every selection below.
        SPath shapePath2D = ShapeParameters.getShapePathAndCheckPosition(new File(clashDetector.params._shape2D));
        OPoint2D shapeVector = Utils.getShapeVectorFromOrigin(new File(clashDetector.params._shape2D));



        //READING THE TRAJECTORY

        Message.print(ClashDetector.MODULE, "Getting trajectory from: " + clashDetector.params._path);
        // Track paths are read in DETECTOR_CRS. Their line form, trackLines, is used for the
        // segments, for the origin of distances and for finding the closest line to each clash at
        // the end.
        ArrayList<ClashLine> paths = ClashUtils.getClashLines(path, clashDetector.DETECTOR_CRS);
        Message.print(ClashDetector.MODULE, "Number of track paths: " + paths.size());
        OLine3D[] trackLines = Utils.getTrackLines(paths, clashDetector.DETECTOR_CRS);


        //ROLL POINTS

        List<RollPoint> rollPoints = RollPoint.getRollPoints(paths, clashDetector.DETECTOR_CRS);
        // An empty or null roll list is only reported here; it is still passed to
        // generateActionPoints, and that result decides whether an interpolation message is
        // printed.
        if(rollPoints==null || rollPoints.isEmpty()) {
            Message.print(ClashDetector.MODULE, "No roll points received.");
        } else {
            Message.print(ClashDetector.MODULE, "Number of roll points received: " + rollPoints.size());
        }
        RollPoint[] rollPointsArray = RollPoint.generateActionPoints(rollPoints, _interpolateRoll, _interpolationStep);
        // True only when interpolation is on and the step is exactly 0.0, which means one roll
        // value per point; e.g. a step of 0.5 gives false and the 0.5 meter message.
        boolean eachPoint = (_interpolateRoll==true && _interpolationStep==0.0);
        if(rollPointsArray!=null){
            if(_interpolateRoll==false) Message.print(ClashDetector.MODULE, "No interpolation of rolls will be done.");
            else if(eachPoint==true) Message.print(ClashDetector.MODULE, "Interpolation of roll will be done per point.");
            else Message.print(ClashDetector.MODULE, "Interpolation of roll will be done using a step of " + _interpolationStep + " meters.");
        }
        // The same segment array is shared by the three selections, so all bands follow the same
        // swept geometry and differ only by margin.
        TrackSegment[] segments = TrackSegment.organizeSegmentsAndShapes(trackLines, rollPointsArray, eachPoint);



        //DEFINING THE OUTPUT FILES - HITS, NEAR HITS AND WATCH LIST

        File targetDir = new File(targetDirPath);
        // Three target files in the project selection folder, one per band; each receives a
        // one-bit attribute named for its band.
        String outputFileHits =  MultisetWriteAdvanced.getProjectTypeSelectionFile(targetDir, false,
                ClashDetector.HITS_FILE).getPath();
        String outputFileNearHits = MultisetWriteAdvanced.getProjectTypeSelectionFile(targetDir, false,
                ClashDetector.NEARHITS_FILE).getPath();
        String outputFileWatchList = MultisetWriteAdvanced.getProjectTypeSelectionFile(targetDir, false,
                ClashDetector.WATCHLIST_FILE).getPath();
        PointAttribute hitAttribute = new PointAttribute("hit", "", 1, AttributeFormula.FALSE);
        PointAttribute nearHitAttribute = new PointAttribute("nearHit", "", 1, AttributeFormula.FALSE);
        PointAttribute watchListAttribute = new PointAttribute("watchList", "", 1, AttributeFormula.FALSE);

        // Hits use margin 0 and so cover the bare shape; near hits and the watch list widen it by
        // marginNearHits and marginWatchList. With margins 0.1 and 0.5, a point 0.3 m outside the
        // shape falls only in the watch list selection.
        CollisionSelection hitSelection = new CollisionSelection(null, shapePath2D,
                shapeVector, null, 0, TrackSegment.AREA_TYPE_HITS,
                segments, clashDetector.POINTCLOUD_CRS, clashDetector.DETECTOR_CRS, cutBottom, shapePath2D);

        CollisionSelection nearHitSelection = new CollisionSelection(null, shapePath2D,
                shapeVector, null, marginNearHits, TrackSegment.AREA_TYPE_NEAR_HITS,
                segments, clashDetector.POINTCLOUD_CRS, clashDetector.DETECTOR_CRS, cutBottom, shapePath2D);

        CollisionSelection watchSelection = new CollisionSelection(null, shapePath2D,
                shapeVector, null, marginWatchList, TrackSegment.AREA_TYPE_WATCH_LIST,
                segments, clashDetector.POINTCLOUD_CRS, clashDetector.DETECTOR_CRS, cutBottom, shapePath2D);

        // Each writer pairs its selection formula with the cloud and its output file; writeClashes
        // drives all three through the same prepare, write and finish sequence.
        AttributeFileWriter hitSelectWriter = OPCFile.createAttributeFileWriter(
                clashDetector.pointCloud, outputFileHits, hitAttribute, hitSelection);

        AttributeFileWriter nearhitSelectWriter = OPCFile.createAttributeFileWriter(
                clashDetector.pointCloud, outputFileNearHits, nearHitAttribute, nearHitSelection);

        AttributeFileWriter watchSelectWriter = OPCFile.createAttributeFileWriter(
                clashDetector.pointCloud, outputFileWatchList, watchListAttribute, watchSelection);



        //GETTING POSSIBLE HITS

        writeClashes(clashDetector.pointCloud, hitSelection, hitSelectWriter, nearHitSelection, nearhitSelectWriter,
                watchSelection, watchSelectWriter, clashDetector.POINTCLOUD_CRS);

        // writeClashes finishes its own task monitor, so a new one is started for the
        // post-processing steps that follow.
        clashDetector.startNewIndeterminateTaskMonitor("Getting hits...");

        // The selections are not evaluated after the scan, so they are closed before the clusters
        // are processed.
        hitSelection.close();
        nearHitSelection.close();
        watchSelection.close();

        // Clusters of a disabled band are removed by type string before merging. Matches are
        // collected first and removed after the loop, since removing from clashes while iterating
        // over it would throw ConcurrentModificationException.
        if(flagAllHits==false){
            List<Clash> toRemove = new ArrayList<>();
            for(Clash c : clashes){
                if(Strings.equals(c.getType(), "Hit")){
                    toRemove.add(c);
                }
            }
            clashes.removeAll(toRemove);
        }

        if(nearHits==false){
            List<Clash> toRemove = new ArrayList<>();
            for(Clash c : clashes){
                if(Strings.equals(c.getType(), "Near")){
                    toRemove.add(c);
                }
            }
            clashes.removeAll(toRemove);
        }

        if(watchList==false){
            List<Clash> toRemove = new ArrayList<>();
            for(Clash c : clashes){
                if(Strings.equals(c.getType(), "Watch")){
                    toRemove.add(c);
                }
            }
            clashes.removeAll(toRemove);
        }



        //MERGING THE POSSIBLE CLASHES

        mergeClashes();



        //APPLYING POSSIBLE CLASSIFICATION METADATA

        if(_applyClassification==true && clashDetector.pointCloud.hasPointData(StandardAttributes.CLASSIFICATION.getName())){
            applyClassification();
        }


        //THROWING AWAY THE SMALLEST CLUSTERS

        List<Clash> toRemove = new ArrayList<>();
        for(Clash c : clashes){
            if(c.getClusterSize()<clashDetector.params._clusterPtsMin){
                toRemove.add(c);
            }
        }
        clashes.removeAll(toRemove);


        //NUMBERING THE CLASHES

        for(int i=0; i<clashes.size(); i++){
            clashes.get(i).setFeatureID(i+1);
        }

        //ASSOCIATING A DISTANCE FOR THE CLASHES

        Coord3dDouble origin = Utils.getOrigin(trackLines);

        for(Clash c : clashes){

            // The representation point is refreshed first, since merging and splitting may have
            // changed the point set.
            c.updateRepresentationPoint();

            ClearanceObject co = c.getClearanceObject();
            Coord3dDouble centerCo = co.getSpatialBounds().getCenter3D();
            // The center of the clash bounds is projected onto its closest track line, and the
            // distance is the 3D distance from the origin to that projection; e.g. origin (0,0,0)
            // and projection (30,40,0) give 50.
            OLine3D closestLine = Utils.getClosestTrackLine(trackLines, centerCo);

            double distance = CoordinateUtils.distance3D(origin, closestLine.getProjectionPoint(
                    OPoint3D.fromCoordinate(centerCo, true)).getCoordinate());
            c.getClearanceObject().setDistance(distance);
            c.setFeatureLegend(clashDetector.DETECTOR_CRS);

            // Outlines are built once if either 2D or 3D output is requested, using _outlineStep
            // and, when set, a fitted rectangle.
            if(_get2DOutline==true || _get3DOutline==true){
                c.createOutline(_outlineStep, _outlinefitRectangle, clashDetector.getProgressMonitor());
            }
        }

    }



    /**
     * This method manages the reading of the point cloud that is intended to find possible hits.
     */
    private void writeClashes(
            PointCloudReaderMR reader, AttributeFormula hitSelection,
            AttributeFileWriter hitWriter,
            CollisionSelection nearHitSelection, AttributeFileWriter nearHitWriter,
            CollisionSelection watchListSelection, AttributeFileWriter watchListWriter,
            String pointCloudCrs) throws Exception{

        boolean useClusters_hits = clashDetector.params._clusterHits;
        Integer[] classificationInclude = clashDetector.params.classificationInclude;
        Integer[] classificationExclude = clashDetector.params.classificationExclude;

        // ppos is 0 when neither an include nor an exclude classification list is given; the
        // per-point test then skips PointCloudUtils.usePoint and evaluates every point.
        int ppos = classificationInclude==null && classificationExclude==null ? 0 : 1;


        clashDetector.startNewTaskMonitor("Scanning track...");

        // Writers are null-checked throughout, so the scan works with any subset of them. Each one
        // goes through prepareFile, then prepareLevel per level, prepareBlock and finishBlock per
        // block, finishLevel, and finally finishFile.
        if (hitWriter != null){
            hitWriter.prepareFile();
        }

        if (nearHitWriter != null){
            nearHitWriter.prepareFile();
        }

        if (watchListWriter != null){
            watchListWriter.prepareFile();
        }

        //
        // Preparations
        //
        CloudPointList pointList = new CloudPointList(null);
        AttributeValue selectResult = new AttributeValue();

        ReadRequest request=ReadRequest.getGeometryAndAttributes();
        // Deleted points are read too, so they reach the writers and the clustering loop like any
        // other point.
        request.setReadDeleted(true);

        //
        // Scan all levels
        //
        double pLevels=1.0/(1.0*reader.getLevelCount());
        for (int levelIndex = 0; levelIndex < reader.getLevelCount(); ++levelIndex)
        {

            clashDetector.updateMonitorTo(levelIndex*pLevels);

            Message.print(ClashDetector.MODULE,"Processing level "+levelIndex);

            Message.print(ClashDetector.MODULE,"Preparing formulas");
            // Selections and writers are prepared for the level before its blocks are queried; the
            // default-block tests and formula calls below depend on this.
            hitSelection.prepareFor(reader, levelIndex);
            nearHitSelection.prepareFor(reader,levelIndex);
            watchListSelection.prepareFor(reader, levelIndex);

            if (hitWriter != null)
            {
                hitWriter.prepareLevel(reader, levelIndex);
            }
            if (nearHitWriter != null)
            {
                nearHitWriter.prepareLevel(reader, levelIndex);
            }
            if(watchListWriter != null){
                watchListWriter.prepareLevel(reader, levelIndex);
            }

            long levelPointCount=reader.getLevelPointCount(levelIndex);
            Message.print(ClashDetector.MODULE,"Level has "+levelPointCount+" points");

            //
            // Scan all blocks in the level
            //
            BlockIndex[] blockIndexes = reader.getBlockIndexes(levelIndex);
            // Each block is an equal share of its level, and calls_pBlock starts at -1 so the
            // first block adds nothing. With 0.25 per level and 4 blocks, blocks 2 to 4 add 0.0625
            // each, reaching 0.1875 on level 0 before level 1 sets 0.25.
            double pBlock=pLevels/(1.0*blockIndexes.length);
            int calls_pBlock=-1;
            for (BlockIndex blockIndex : blockIndexes)
            {
                if (++calls_pBlock>0){
                    clashDetector.updateMonitorBy(pBlock);
                }

                // A cancel between blocks only leaves the block loop; the level is still finished
                // below, and the outer loop goes on to the next level.
                if(clashDetector.monitorStopOrCancel()){
                    break;
                }

                if (hitWriter != null)
                {
                    hitWriter.prepareBlock(levelIndex, blockIndex);
                }
                if (nearHitWriter != null)
                {
                    nearHitWriter.prepareBlock(levelIndex, blockIndex);
                }
                if(watchListWriter != null)
                {
                    watchListWriter.prepareBlock(levelIndex, blockIndex);
                }

                TileIndex[] tileIndices = reader.getBlockTileIndexes(blockIndex);

                // If every selection gives its default value for the whole block, no need to scan points
                boolean deletedBlock = hitSelection.isDefaultBlock(blockIndex) && nearHitSelection.isDefaultBlock(blockIndex)
                        && watchListSelection.isDefaultBlock(blockIndex);
                // No tile of such a block is read, so it adds no points to any cluster; the
                // writers get only its tile count and point count.
                if (deletedBlock)
                {
                    if (hitWriter != null)
                    {
                        hitWriter.writeDefaultBlock(levelIndex, blockIndex, tileIndices.length,
                                blockIndex.getPointCount());
                    }
                    if (nearHitWriter != null)
                    {
                        nearHitWriter.writeDefaultBlock(levelIndex, blockIndex, tileIndices.length,
                                blockIndex.getPointCount());
                    }
                    if (watchListWriter!= null){
                        watchListWriter.writeDefaultBlock(levelIndex, blockIndex, tileIndices.length,
                                blockIndex.getPointCount());
                    }

                }
                else
                {
                    //
                    // Check all tiles, specific formula and simple selections
                    //
                    for (TileIndex tileIndex : tileIndices)
                    {
                        // A cancel inside a block finishes the current block and level for all
                        // writers, then replaces the clusters with an empty list and returns.
                        // finishFile and finishTaskMonitor are not reached on this path, and
                        // detectClashes continues with no clashes.
                        if(clashDetector.monitorStopOrCancel()){
                            // FINISH ALL (blocks and levels)
                            if (hitWriter != null)
                            {
                                hitWriter.finishBlock(levelIndex, blockIndex);
                            }
                            if (nearHitWriter != null)
                            {
                                nearHitWriter.finishBlock(levelIndex, blockIndex);
                            }
                            if(watchListWriter != null){
                                watchListWriter.finishBlock(levelIndex, blockIndex);
                            }

                            if (hitWriter != null)
                            {
                                hitWriter.finishLevel(levelIndex);
                            }
                            if(nearHitWriter != null)
                            {
                                nearHitWriter.finishLevel(levelIndex);
                            }
                            if (watchListWriter!=null){
                                watchListWriter.finishLevel(levelIndex);
                            }

                            clashes = new ArrayList<>();

                            return;
                        }
                        // Same test per tile: if all three selections give their default value,
                        // the tile is written from its point count without reading points.
                        boolean deletedTile = hitSelection.isDefaultTile(blockIndex, tileIndex)
                                && nearHitSelection.isDefaultTile(blockIndex, tileIndex)
                                && watchListSelection.isDefaultTile(blockIndex, tileIndex);

                        if (deletedTile)
                        {
                            if (hitWriter != null)
                            {
                                hitWriter.writeDefaultTile(levelIndex, blockIndex, tileIndex, tileIndex.getPointCount());
                            }
                            if (nearHitWriter != null)
                            {
                                nearHitWriter.writeDefaultTile(levelIndex, blockIndex, tileIndex, tileIndex.getPointCount());
                            }
                            if (watchListWriter != null)
                            {
                                watchListWriter.writeDefaultTile(levelIndex, blockIndex, tileIndex, tileIndex.getPointCount());
                            }
                        }
                        else
                        {
                            //
                            // Not a default tile, process it
                            //
                            pointList.getList().clear();
                            reader.readTilePoints(tileIndex, request, pointList);

                            // All entries stay false, so each writer treats every point read as
                            // present.
                            boolean[] deleted=new boolean[pointList.size()];

                            if (hitWriter != null)
                            {
                                hitWriter.writeTile(levelIndex, blockIndex, tileIndex, pointList.getList(),
                                        pointList.size(), deleted);
                            }
                            if (nearHitWriter != null)
                            {
                                nearHitWriter.writeTile(levelIndex, blockIndex, tileIndex, pointList.getList(),
                                        pointList.size(), deleted);
                            }
                            if (watchListWriter != null)
                            {
                                watchListWriter.writeTile(levelIndex, blockIndex, tileIndex, pointList.getList(),
                                        pointList.size(), deleted);
                            }


                            // Clusters are built only from level 0 and only when _clusterHits is
                            // set; the writers above still run on every level.
                            if(clashDetector.params._clusterHits==true && levelIndex==0){

                                for(int i=0; i<pointList.size(); i++){

                                    boolean hitFound = false;
                                    boolean nearHitFound = false;

                                    CloudPoint point = pointList.getList().get(i);

                                    // With classification lists given, only points accepted by
                                    // usePoint are tested against the bands.
                                    if(ppos == 0 || PointCloudUtils.usePoint(point, classificationInclude, classificationExclude)==true){

                                        // Bands are tested in priority order (hit, near hit, watch
                                        // list), and a point joins at most one cluster type. A
                                        // point inside the hit shape is never tested against the
                                        // wider margins, so it is not also added as a near hit.
                                        hitSelection.getFormulaValue(blockIndex, tileIndex, point, selectResult);
                                        if(selectResult.getBoolean()==true){
                                            hitFound=true;
                                            if(useClusters_hits==true){
                                                addPointToClash(point, pointCloudCrs, Clash.TYPE_HIT);
                                            }
                                        }

                                        if(hitFound==false){
                                            nearHitSelection.getFormulaValue(blockIndex, tileIndex, point, selectResult);
                                            if(selectResult.getBoolean()==true){
                                                nearHitFound=true;
                                                if(useClusters_hits==true){
                                                    addPointToClash(point, pointCloudCrs, Clash.TYPE_NEAR_HIT);
                                                }
                                            }
                                        }

                                        if(hitFound==false && nearHitFound==false){
                                            watchListSelection.getFormulaValue(blockIndex, tileIndex, point, selectResult);
                                            if(selectResult.getBoolean()==true && useClusters_hits==true){
                                                addPointToClash(point, pointCloudCrs, Clash.TYPE_WATCH_LIST);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Prepare for next block
                if (hitWriter != null)
                {
                    hitWriter.finishBlock(levelIndex, blockIndex);
                }
                if (nearHitWriter != null)
                {
                    nearHitWriter.finishBlock(levelIndex, blockIndex);
                }
                if(watchListWriter != null){
                    watchListWriter.finishBlock(levelIndex, blockIndex);
                }
            }

            if (hitWriter != null)
            {
                hitWriter.finishLevel(levelIndex);
            }
            if(nearHitWriter != null)
            {
                nearHitWriter.finishLevel(levelIndex);
            }

            if (watchListWriter!=null){
                watchListWriter.finishLevel(levelIndex);
            }
        }

        if (hitWriter != null)
        {
            hitWriter.finishFile(reader.getLevelCount());
        }
        if (nearHitWriter!=null)
        {
            nearHitWriter.finishFile(reader.getLevelCount());
        }
        if (watchListWriter!=null){
            watchListWriter.finishFile(reader.getLevelCount());
        }

        clashDetector.finishTaskMonitor();
    }




    /**
     * This method tries to merge every two clusters that are closer than the distance established by the user.
     */
    private void mergeClashes(){

        // The same distance limit used when growing clusters point by point.
        double maxDista = clashDetector.params._clusterDistance;

        // Each clash not yet merged acts as c1 and is compared with every other unmerged clash of
        // the same type.
        for(int i=0; i<clashes.size(); i++){
            Clash c1 = clashes.get(i);

            if(c1.mergedIntoAnother==false){

                boolean check = true;

                // The full comparison repeats while any checkMergeClashes call in the last pass
                // returned true, since a true result may change c1 and bring more clashes within
                // maxDista. It stops after a pass in which every call returned false.
                while(check==true){
                    check = false;

                    for(int j=0; j<clashes.size(); j++){
                        if(j!=i){
                            Clash c2 = clashes.get(j);

                            if(c2.mergedIntoAnother==false && Strings.equals(c1.getType(), c2.getType())){
                                // The call comes before || check, so it runs for every pair even
                                // after an earlier true in the same pass.
                                check = Clash.checkMergeClashes(c1, c2, maxDista, clashDetector.DETECTOR_CRS, clashDetector.POINTCLOUD_CRS) || check;
                            }
                        }
                    }
                }
            }
        }

        // Clashes flagged mergedIntoAnother are dropped, and the rest keep their relative order.
        List<Clash> temp = new ArrayList<>();

        for(Clash c : clashes){
            if(c.mergedIntoAnother==false){
                temp.add(c);
            }
        }

        clashes = new ArrayList<>(temp);
    }




    /**
     * This method processes every point considered inside one of the shapes and tries to incorporate it
     * to an existent cluster (if it is close enough to one of its points). If it is not possible to
     * incorporate to one of the existent clusters, the method creates a new clash and adds it to the list
     * of detected clashes.
     */
    private void addPointToClash(CloudPoint p, String crs, String type){

        double maxDista = clashDetector.params._clusterDistance;

        boolean found = false;

        // The point joins the first clash of its type that Utils.belongsToCluster places within
        // _clusterDistance. Only that clash is extended, even if the point is also near another
        // one; mergeClashes later compares such neighbours.
        for(Clash c : clashes){
            if(c.getType()==type){
                ClearanceObject co = c.getClearanceObject();
                if(Utils.belongsToCluster(co.getList(), p, maxDista)){
                    // A copy is stored rather than p, because pointList is cleared and refilled
                    // for each tile.
                    co.add(p.copy());
                    found=true;
                    break;
                }
            }
        }

        // If no cluster of this type is near enough, the point starts a new clash tagged with its
        // type and the point cloud CRS.
        if(found==false){
            ClearanceObject co = new ClearanceObject(type);
            co.add(p.copy());
            co.setCRS(crs);
            Clash newClash = new Clash(co);
            clashes.add(newClash);
        }
    }



    /**
     * Returns the live list, not a copy; it holds the final clashes only after detectClashes.
     */
    protected ArrayList<Clash> getHits(){
        return clashes;
    }


    /**
     * This method obtains all the detected clashes and prepares them to be stored in the layers.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> interSet,
                                          ArrayList<SpatialInformationObject> surfaces,
                                          ArrayList<SpatialPoint> pointSet,
                                          ArrayList<SpatialLine> lineSet,
                                          ArrayList<SpatialArea> polygonSet){

        // Nothing is added to the output lists when there is no list.
        if(clashes==null){
            return;
        }

        // && binds before ||, so a clash is reported when its type matches any band whose flag was
        // set at construction; each clash adds its own objects to the five output lists.
        for(Clash c : clashes){
            if(Strings.equals(c.getType(), "Hit") && allHitsFlag ||
                    Strings.equals(c.getType(), "Near") && nearHitsFlag ||
                    Strings.equals(c.getType(), "Watch") && watchListFlag) {
                c.getIntermediateResults(interSet, surfaces, pointSet, lineSet, polygonSet);
            }
        }
    }



    /**
     * Splits every clash whose points carry more than one classification value into one clash per
     * value, and sets the classification on clashes that have only one.
     */
    private void applyClassification(){

        if(clashes==null || clashes.isEmpty()){
            return;
        }

        Message.print(ClashDetector.MODULE, "Applying classification to clusters...");

        Message.print(ClashDetector.MODULE, "Number of clashes before classification: " + clashes.size());

        List<Clash> forRemove = new ArrayList<>();
        List<Clash> forAdd = new ArrayList<>();

        for(Clash c : clashes){
            if(c.hasMoreThanOneClass()==true){
                forRemove.add(c);

                List<Clash> classified = new ArrayList<>();

                for(CloudPoint point : c.getClearanceObject().getList()){
                    // Points whose classification cannot be read are caught and left out of every
                    // split part, so the parts together can hold fewer points than the original.
                    try {
                        int classv = point.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt();
                        boolean check = false;
                        // A linear lookup by value; e.g. classes 2, 5, 2 give two clashes in order
                        // of first appearance: class 2 with two points and class 5 with one.
                        for(Clash cl : classified){
                            if(cl.getClassification()==classv){
                                cl.addPoint(point);
                                check = true;
                                break;
                            }
                        }
                        if(check==false){
                            classified.add(new Clash(c.getType(), point, classv));
                        }
                    } catch (Exception e){
                    }
                }

                forAdd.addAll(classified);
            } else {
                c.setClassification();
            }
        }

        // Originals are removed and parts appended only after the loop, so iteration over clashes
        // is not disturbed; split parts move to the end of the list, which sets their later
        // numbering.
        clashes.removeAll(forRemove);
        clashes.addAll(forAdd);

        Message.print(ClashDetector.MODULE, "Number of clashes after classification: " + clashes.size());
    }

}

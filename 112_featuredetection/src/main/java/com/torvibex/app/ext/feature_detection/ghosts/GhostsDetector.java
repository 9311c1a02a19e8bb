/*
 * Classifies the points of a point cloud file as ghost points against a ground surface, a minimum
 * and maximum ground offset and include/exclude classification classes, and writes the result as a
 * selection file. There are three entry points, and they differ only in where the ground comes
 * from: a DEM built per tile from the cloud itself, a DEM loaded once from a file, or a fixed
 * ground height. Each one reads its settings from a parameter map and transforms the included and
 * excluded areas from the source CRS into a geocentric CRS chosen near the first included area. It
 * then cuts every included area into tiles of tileSize and classifies each tile into its own
 * selection file, named by appendTileSuffix. When all areas are done, the tile files are merged
 * into the target file and deleted, or on cancel only deleted; main runs the fixed-height variant
 * from command line arguments.
 */
package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.app.ext.feature_detection.dem.CreateDEMfromOPC;
import com.torvibex.app.ext.feature_detection.dem.DEM;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-run state: every detect method is static and keeps its intermediate data in local
 * variables, so concurrent runs share only the static MODULE and tileSize values.
 */
public class GhostsDetector {

    /**
     * The name of this module.
     */
    protected static String MODULE = "GhostDetector";

    /**
     * Instance state reachable only through getCRS and setCRSDetector; none of the static
     * detection methods read it.
     */
    private String crs;

    /**
     * Returns whatever setCRSDetector last stored, or null if it was never called.
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Stores the CRS string on this instance only; the static detection runs take their CRS from
     * their sourceCRS argument instead.
     */
    public void setCRSDetector(String crs) {
        this.crs = crs;
    }

    /**
     * Returns the constant 0 for every instance; no field feeds into it.
     */
    public double getCamereHeight() {
        return 0d;
    }

    /**
     * Edge length handed to Utils.divideArea by all three detect methods, so it fixes the tile
     * size for DEM creation, classification and per-tile file naming alike. It is static and
     * shared, so changing it affects every run in the process.
     */
    private static double tileSize = 30;

    /**
     * Classifies one tile against a ready DEM and writes the result to targetPath. Unlike
     * detectFromFixedGroundHeight, it lets parsing and writing exceptions propagate, so the
     * caller's catch decides whether the tile file is listed for merging.
     */
    private static void createGhostSelection(String opcFilePath,
                                             DEM demUsed,
                                             String targetPath,
                                             SpatialArea includedArea,
                                             List<SpatialArea> excludedAreaList,
                                             SpatialBounds tileBounds,
                                             String targetCRS,
                                             double minGroundOffset,
                                             double maxGroundOffset,
                                             String validOPC,
                                             String invalidOPC,
                                             ProgressMonitor monitor) throws Exception {
        // A null or invalid DEM ends the call quietly after a message. The caller then treats the
        // tile as done and still records targetPath, even though nothing was written to it.
        if (demUsed == null) {
            Message.print(MODULE, " Error: no DEM received.");
            return;
        } else if (!demUsed.isValid()) {
            Message.print(MODULE, "Error: no valid DEM found.");
            return;
        }

        // reader for the street area of the current tile
        StreetAreasReader reader = new StreetAreasReader(includedArea, excludedAreaList, tileBounds, targetCRS);

        // determine classes of OPC record which are included or excluded from ghost cleaning
        Integer[] validClasses = ParametersUtils.getClassificationClasses(validOPC);
        // Both class lists come from the raw map strings; either may be null when the key was
        // absent, and ParametersUtils receives that null as it is.
        Integer[] invalidClasses = ParametersUtils.getClassificationClasses(invalidOPC);


        // The classifier combines the street-area reader, the DEM as ground surface, the two
        // ground offsets and the two class lists; OPCFile.createSelectionFile then calls it for
        // the point records.
        GhostClassifierDEM ghostClassifierDEM = new GhostClassifierDEM(reader,
                demUsed,
                minGroundOffset,
                maxGroundOffset,
                validClasses,
                invalidClasses);

        // A null target path, which appendTileSuffix returns for a null input, skips the file
        // write entirely, while the classifier above is still built.
        if (targetPath != null) {
            // write result classification to a selection file
            OPCFile.createSelectionFile(opcFilePath,
                    targetPath,
                    GhostClassifierDEM.ghostAttribute,
                    ghostClassifierDEM,
                    monitor);
        }
    }

    /**
     * Ghost detection in which a DEM is computed from the point cloud itself for every tile before
     * that tile is classified. The ground surface therefore follows the local data, and each tile
     * pays for one DEM build plus one classification pass.
     */
    public static void detectFromDEMParameters(String opcFilePath,
                                               SpatialArea[] includedAreas,
                                               SpatialArea[] excludedAreas,
                                               String sourceCRS,
                                               String targetFilePath,
                                               Map<String, Object> map,
                                               ProgressMonitor monitor) {
        // Each map value is concatenated with "" before parsing, so an absent key arrives as the
        // text "null" rather than throwing; the second argument is the Params default handed to
        // Numbers for that case.
        double pixelSize = Numbers.getDouble(map.get(ParamsDefinition.PIXEL_SIZE) + "", Params._dem_pixelSize);
        double invalidValue = Numbers.getDouble(map.get(ParamsDefinition.INVALID_VALUE) + "", Params._dem_invalidValue);
        boolean removeNonHorizontal = Numbers.getBoolean(map.get(ParamsDefinition.REMOVE_NON_HORIZONTAL) + "", Params._dem_removeNonHorizontal);
        double noiseThickness = Numbers.getDouble(map.get(ParamsDefinition.NOISE_THICKNESS) + "", Params._dem_noiseThickness);
        int horizontalNeighborhood = Numbers.getInteger(map.get(ParamsDefinition.HORIZONTAL_NEIGHBORHOOD) + "", Params._dem_horizontalNeighborhood);
        double verticalNeighborhood = Numbers.getDouble(map.get(ParamsDefinition.VERTICAL_NEIGHBORHOOD) + "", Params._dem_verticalNeighborhood);
        boolean removeCarRoofs = Numbers.getBoolean(map.get(ParamsDefinition.REMOVE_CAR_ROOFS) + "", Params._dem_removeCarRoofs);
        boolean fillGapsInDem = Numbers.getBoolean(map.get(ParamsDefinition.FILL_GAPS) + "", Params._dem_fillGaps);
        int valueOfInterest = Numbers.getInteger(map.get(ParamsDefinition.VALUE_OF_INTEREST) + "", Params._dem_valueOfInterest);
        // Stays null unless the map holds a non-empty DEM target directory; a null here means no
        // DEM file path is built and appendTileSuffix hands null on to CreateDEMfromOPC.
        String demTargetPath = null;
        try {
            // toString on a missing key throws a NullPointerException, which the empty catch
            // swallows, so an absent key simply leaves demTargetPath null.
            String s = map.get(ParamsDefinition.DEM_TARGET_DIRPATH).toString();
            if (s != null && !s.isEmpty()) {
                demTargetPath = s;
            }
        } catch (Exception e) {
        }

        double detectorOffsetGround = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MIN) + "",
                Params._groundOffsetMin);
        double detectorMaxOffset = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MAX) + "",
                Params._groundOffsetMax);
        // The classification class keys are plain string literals rather than ParamsDefinition
        // constants; absent keys leave these null through the same toString and catch pattern.
        String detectorValidOPC = null;
        String detectorInvalidOPC = null;
        try {
            detectorValidOPC = map.get("detector.classification_classes_include").toString();
        } catch (Exception e) {
        }
        try {
            detectorInvalidOPC = map.get("detector.classification_classes_exclude").toString();
        } catch (Exception e) {
        }

        //noinspection Duplicates
        Message.print(MODULE, "Start ghost cleaning by creating a DEM file at the area of interest.");
        // Array sizes are turned into text here so the log can show "null" for an absent array
        // instead of failing on .length.
        String includedInfo = "null";
        if (includedAreas != null) includedInfo = "" + includedAreas.length;
        String excludedInfo = "null";
        if (excludedAreas != null) excludedInfo = "" + excludedAreas.length;
        Message.print(MODULE, "Parameters received:\n" +
                " point cloud file path: " + opcFilePath + "\n" +
                " included area: " + includedInfo + "\n" +
                " excluded area: " + excludedInfo + "\n" +
                " CRS of areas: " + sourceCRS.toString() + "\n" +
                " target file path: " + targetFilePath + "\n" +
                " DEM pixel size: " + pixelSize + "\n" +
                " DEM cell range max: " + noiseThickness + "\n" +
                " DEM horizontal neighborhood: " + horizontalNeighborhood + "\n" +
                " DEM vertical neighborhood: " + verticalNeighborhood + "\n" +
                " Ghosts ground offset min: " + detectorOffsetGround + "\n" +
                " Ghosts ground offset max: " + detectorMaxOffset);


        // Returns after logging but before any CRS lookup, file creation or monitor task, so
        // nothing has to be cleaned up on this path.
        if (includedAreas == null || includedAreas.length == 0) {
            //noinspection Duplicates
            Message.print(MODULE, "No areas of interest received.");
            return;
        }

        // determine CRS of OPC file
        String opcCRS = null;
        try {
            // A failed CRS lookup is only printed, and opcCRS stays null and goes to
            // CreateDEMfromOPC unchanged for every tile.
            opcCRS = DataSetCRS.getResourceCRS(opcFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finding a CRS for coordinate transformation
        String geocentricCRS = Utils.getGeocentricCRS(sourceCRS, includedAreas[0].getBounds().getCenter3D());

        // transforming CRS of the parameters (assuming CRS of areas and bounds are still the same, i.e. sourceCRS
        SpatialArea[] includedAreasTransformed = new SpatialArea[includedAreas.length];
        // Every area is transformed with the same sourceCRS-to-geocentricCRS pair. Areas in
        // different CRSs would be misplaced, because only sourceCRS is known here.
        for (int iArea = 0; iArea < includedAreas.length; iArea++) {
            //noinspection unchecked
            includedAreasTransformed[iArea] = includedAreas[iArea].transformCRS(sourceCRS,
                    geocentricCRS);
        }
        // Stays null when no excluded areas were given, and that null is passed to
        // Utils.getInnerAreas for every included area.
        SpatialArea[] excludedAreasTransformed = null;
        if (excludedAreas != null && excludedAreas.length != 0) {
            excludedAreasTransformed = new SpatialArea[excludedAreas.length];
            for (int iArea = 0; iArea < excludedAreas.length; iArea++) {
                //noinspection unchecked
                excludedAreasTransformed[iArea] = excludedAreas[iArea].transformCRS(sourceCRS,
                        geocentricCRS);
            }
        }

        // Collects the per-tile selection file paths in processing order; the same list feeds the
        // merge, the deletion after merging and the deletion on cancel.
        ArrayList<String> targetFileList = new ArrayList<>();

        String calculatedDEMPath = null;
        // With a DEM target directory, the directory is created if needed and one base DEM file
        // path is formed inside it.
        if (demTargetPath != null) {
            // create folders for dem target file if dem folder does not exist
            File f = new File(demTargetPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            // The path is joined with the file separator. The per-tile suffix is later inserted before
            // the last dot of this path, so each tile gets its own DEM file.
            calculatedDEMPath = demTargetPath + File.separator + ParamsDefinition.demTargetFileName;
        }

        // for each included area cut it in grids of maximum 30m x 30m and apply detector to each grid
        for (int iArea = 0; iArea < includedAreasTransformed.length; iArea++) {
            // call new task for each included area
            StandardDetector.monitorNewTask(monitor,
                    "Scanning area " + iArea, 0, 1);

            // From here on, the transformed area is used both to find its excluded areas and as
            // the outline handed to DEM creation and classification.
            SpatialArea includedArea = includedAreasTransformed[iArea];

            // finding excluded areas which are inside the current included area
            List<SpatialArea> excludedAreaList = Utils.getInnerAreas(excludedAreasTransformed, includedArea);

            // divide the included area into tiles of maximum size of 30m x 30m
            SpatialBounds[] tileBoundList = Utils.divideArea(includedArea, tileSize);

            // The tile count also sets monitorIncrement below: an area split into 4 tiles advances
            // progress by 0.25 per tile.
            Message.print(MODULE, "Area of interest No. " + iArea + " divided into " + tileBoundList.length + " smaller areas.");

            // Progress within one area runs from 0 to 1. With 4 tiles, tile 2 starts at 2 * 0.25 =
            // 0.5 and reaches 0.5 + 0.125 = 0.625 once its DEM is built.
            double monitorIncrement = 1d / (1d * tileBoundList.length);
            ProgressMonitor monitorTile = null;
            // Only a single-tile area hands the outer monitor down to the DEM and selection steps,
            // so their inner progress is shown. With several tiles, monitorTile stays null and
            // only the coarse per-tile updates appear.
            if (tileBoundList.length == 1) {
                monitorTile = monitor;
            }

            // for each tile (30 m x 30m) make a new selection file
            for (int iTile = 0; (iTile < tileBoundList.length) && !StandardDetector.monitorStopOrCancel(MODULE, monitor); iTile++) {
                // update progress for the current tile
                StandardDetector.monitorUpdate(monitor,
                        iTile * monitorIncrement);
                Message.print(MODULE, "Scanning smaller area " + iTile + " of " + tileBoundList.length + ".");

                // creating file names for target (selection files) of dem and ghost point clouds
                String calculatedDEMPathTile = appendTileSuffix(calculatedDEMPath, iArea, iTile);
                // The same suffix scheme names the tile's selection file; the unsuffixed
                // targetFilePath is written only by the final merge.
                String targetFileTile = appendTileSuffix(targetFilePath, iArea, iTile);

                // finding excluded areas which are inside the current tile, i.e. 30m x 30m
                List<SpatialArea> excludedAreaListTile = Utils.getInner(excludedAreaList, tileBoundList[iTile]);

                // create DEM of area by calculating it from the point cloud
                DEM demForTile = null;
                // An exception during DEM creation is printed and leaves demForTile null, so that
                // tile is skipped and adds no file to targetFileList.
                try {
                    demForTile = CreateDEMfromOPC.create(opcFilePath,
                            calculatedDEMPathTile,
                            opcCRS,
                            pixelSize,
                            invalidValue,
                            noiseThickness,
                            horizontalNeighborhood,
                            verticalNeighborhood,
                            removeNonHorizontal,
                            removeCarRoofs,
                            fillGapsInDem,
                            valueOfInterest,
                            includedArea.getPath(),
                            tileBoundList[iTile],
                            geocentricCRS,
                            detectorValidOPC,
                            detectorInvalidOPC,
                            monitorTile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (demForTile != null) {
                    // Checked again after the DEM build, so a stop or cancel requested during that
                    // build skips classification without waiting for the next loop test.
                    if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                        // stop anytime processing was stopped or cancelled
                        break;
                    }

                    // Marks the tile half done between DEM creation and classification, at iTile *
                    // increment + increment / 2.
                    StandardDetector.monitorUpdate(monitor,
                            (iTile * monitorIncrement) + (monitorIncrement * 0.5));
                    try {
                        // The included area's full outline goes in together with this tile's
                        // bounds and its tile-filtered excluded areas; StreetAreasReader combines
                        // them into the tile's street area.
                        createGhostSelection(opcFilePath,
                                demForTile,
                                targetFileTile,
                                includedArea,
                                excludedAreaListTile,
                                tileBoundList[iTile],
                                geocentricCRS,
                                detectorOffsetGround,
                                detectorMaxOffset,
                                detectorValidOPC,
                                detectorInvalidOPC,
                                monitorTile);
                        // The path is listed only when createGhostSelection returned normally,
                        // which also covers its early return on an invalid DEM.
                        targetFileList.add(targetFileTile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // monitorTile is non-null only when it is the outer monitor of a single-tile area;
            // that per-area task is closed here.
            if (monitorTile != null) {
                monitorTile.finishTask();
            }
        }

        //noinspection Duplicates
        if (StandardDetector.monitorCancel(MODULE, monitor)) {
            // deleting all selection files created so far
            for (String fileName : targetFileList) {
                // On cancel every listed tile file is removed and no target file is produced;
                // File.delete just returns false for a path that was never written.
                File f = new File(fileName);
                f.delete();
            }
        } else {
            // summerize separate selection files into the target selection file
            try {
                // The tile files are merged into targetFilePath. This branch also runs when the
                // tile loops ended through monitorStopOrCancel but monitorCancel returns false, so
                // partial results are merged.
                OPCFile.mergeSelectionFiles(opcFilePath, targetFileList, targetFilePath, null);
            } catch (Exception e) {
                e.printStackTrace();
                Message.print(MODULE, "Error: selection files could not be merged, separate selection files are kept.");
                // Emptying the list makes the deletion loop below do nothing, which is how the
                // tile files survive a failed merge.
                targetFileList.clear();
            }
            // delete separate selection files
            for (String fileName : targetFileList) {
                File f = new File(fileName);
                // The exists check covers listed paths whose files were never created, such as
                // tiles whose DEM was invalid.
                if (f.exists()) {
                    f.delete();
                }
            }
            // Closes the top-level task only when a monitor was given; the fixed-height variant
            // does the same through StandardDetector.monitorFinishTask.
            if (monitor != null) {
                monitor.finishTask();
            }
        }
    }

    /**
     * Delegates to Params for the property list that describes the map keys read by
     * detectFromDEMParameters.
     */
    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromDEMParameters() {
        return Params.getDetectionPropertyList_FromDEMParameters();
    }


    /**
     * Ghost detection against one DEM loaded from a file and shared by every tile of every area.
     * It skips per-tile DEM creation, so each tile costs only one classification pass.
     */
    public static void detectFromDEMFile(String opcFilePath,
                                         SpatialArea[] includedAreas,
                                         SpatialArea[] excludedAreas,
                                         String sourceCRS,
                                         String targetFilePath,
                                         Map<String, Object> map,
                                         ProgressMonitor monitor) {


        // Starts from the Params default path; a non-empty map entry replaces it, and an absent
        // key is swallowed by the catch.
        String demFilePath = Params._dem_file_path;

        try {
            String s = map.get(ParamsDefinition.DEM_FILE_PATH).toString();
            if (s != null && !s.isEmpty()) {
                demFilePath = s;
            }
        } catch (Exception e) {
        }

        double detectorOffsetGround = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MIN) + "",
                Params._groundOffsetMin);
        double detectorMaxOffset = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MAX) + "",
                Params._groundOffsetMax);
        String detectorValidOPC = null;
        String detectorInvalidOPC = null;
        try {
            detectorValidOPC = map.get("detector.classification_classes_include").toString();
        } catch (Exception e) {
        }
        try {
            detectorInvalidOPC = map.get("detector.classification_classes_exclude").toString();
        } catch (Exception e) {
        }

        Message.print(MODULE, "Start ghost cleaning with given DEM file.");

        if (includedAreas == null || includedAreas.length == 0) {
            Message.print(MODULE, "No area of interest received.");
            return;
        }

        // read DEM from the external file
        DEM demFile = DEM.getDEM(MODULE, demFilePath);

        // Only null is rejected here, so a DEM that loads but is invalid makes every tile return
        // early inside createGhostSelection.
        if (demFile == null) {
            Message.print(MODULE, "Error: no DEM received.");
            return;
        }

        // finding a CRS for coordinate transformation
        String geocentricCRS = Utils.getGeocentricCRS(sourceCRS, includedAreas[0].getBounds().getCenter3D());

        // transforming CRS of the parameters (assuming CRS of areas and bounds are still the same, i.e. sourceCRS
        SpatialArea[] includedAreasTransformed = new SpatialArea[includedAreas.length];
        for (int iArea = 0; iArea < includedAreas.length; iArea++) {
            //noinspection unchecked
            includedAreasTransformed[iArea] = includedAreas[iArea].transformCRS(sourceCRS,
                    geocentricCRS);
        }
        SpatialArea[] excludedAreasTransformed = null;
        if (excludedAreas != null && excludedAreas.length != 0) {
            excludedAreasTransformed = new SpatialArea[excludedAreas.length];
            for (int iArea = 0; iArea < excludedAreas.length; iArea++) {
                //noinspection unchecked
                excludedAreasTransformed[iArea] = excludedAreas[iArea].transformCRS(sourceCRS,
                        geocentricCRS);
            }
        }


        // Collects the tile selection files exactly as in detectFromDEMParameters; this variant
        // creates no DEM files that would need naming or cleanup.
        ArrayList<String> targetFileList = new ArrayList<>();

        // for each included area cut it in grids of maximum 30m x 30m and apply detector to each grid
        for (int iArea = 0; iArea < includedAreasTransformed.length; iArea++) {
            // call new task for each included area
            StandardDetector.monitorNewTask(monitor,
                    "Scanning area " + iArea, 0, 1);

            SpatialArea includedArea = includedAreasTransformed[iArea];

            // finding excluded areas which are inside the current included area
            List<SpatialArea> excludedAreaList = Utils.getInnerAreas(excludedAreasTransformed, includedArea);

            // divide the included area into tiles of maximum size of 30m x 30m
            SpatialBounds[] tileBoundList = Utils.divideArea(includedArea, tileSize);

            Message.print(MODULE, "Area of interest No. " + iArea + " divided into " + tileBoundList.length + " smaller areas.");

            double monitorIncrement = 1d / (1d * tileBoundList.length);
            ProgressMonitor monitorTile = null;
            if (tileBoundList.length == 1) {
                monitorTile = monitor;
            }

            // for each tile (30 m x 30m) make a new selection file
            for (int iTile = 0; (iTile < tileBoundList.length) && !StandardDetector.monitorStopOrCancel(MODULE, monitor); iTile++) {
                // update progress for the current tile
                StandardDetector.monitorUpdate(monitor,
                        iTile * monitorIncrement);
                Message.print(MODULE, "Scanning smaller area " + iTile + " of " + tileBoundList.length + ".");

                // creating file name for target (selection file) of ghost point clouds
                String targetFileTile = appendTileSuffix(targetFilePath, iArea, iTile);

                // finding excluded areas which are inside the current tile, i.e. 30m x 30m
                List<SpatialArea> excludedAreaListTile = Utils.getInner(excludedAreaList, tileBoundList[iTile]);


                // With no DEM build per tile, this check follows the loop test directly and stops
                // before classification if a request arrived after the per-tile progress update.
                if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                    // stop anytime processing was stopped or cancelled
                    break;
                }

                try {
                    // Every tile receives the same demFile object, while the street area is
                    // narrowed to the tile by its bounds and excluded areas.
                    createGhostSelection(opcFilePath,
                            demFile,
                            targetFileTile,
                            includedArea,
                            excludedAreaListTile,
                            tileBoundList[iTile],
                            geocentricCRS,
                            detectorOffsetGround,
                            detectorMaxOffset,
                            detectorValidOPC,
                            detectorInvalidOPC,
                            monitorTile);
                    targetFileList.add(targetFileTile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (monitorTile != null) {
                monitorTile.finishTask();
            }
        }

        //noinspection Duplicates
        if (StandardDetector.monitorCancel(MODULE, monitor)) {
            // deleting all selection files created so far
            for (String fileName : targetFileList) {
                File f = new File(fileName);
                f.delete();
            }
        } else {
            // summerize separate selection files into the target selection file
            try {
                // The merge gets no monitor here, as in detectFromDEMParameters; the fixed-height
                // variant passes its monitor instead.
                OPCFile.mergeSelectionFiles(opcFilePath, targetFileList, targetFilePath, null);
            } catch (Exception e) {
                e.printStackTrace();
                Message.print(MODULE, "Error: selection files could not be merged, separate selection files are kept.");
                targetFileList.clear();
            }
            // delete separate selection files
            for (String fileName : targetFileList) {
                File f = new File(fileName);
                if (f.exists()) {
                    f.delete();
                }
            }
            if (monitor != null) {
                monitor.finishTask();
            }
        }
    }

    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromDEMFile() {
        return Params.getDetectionPropertyList_FromDEMFile();
    }


    /**
     * Ghost detection against a constant ground height taken from the map instead of a DEM. It
     * builds the classifier inline, so tile failures are caught per tile rather than inside
     * createGhostSelection.
     */
    public static void detectFromFixedGroundHeight(String opcFilePath,
                                                   SpatialArea[] includedAreas,
                                                   SpatialArea[] excludedAreas,
                                                   String sourceCRS,
                                                   String targetFilePath,
                                                   Map<String, Object> map,
                                                   ProgressMonitor monitor) {

        // The fixed height goes straight to the GhostClassifierDEM constructor that takes a CRS
        // and a height instead of a DEM.
        double fixedGroundHeight = Numbers.getDouble(map.get(ParamsDefinition.FIXED_GROUND_HEIGHT)+"", Params._fixedGroundHeight);
        double detectorOffsetGround = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MIN)+"", Params._groundOffsetMin);
        double detectorMaxOffset = Numbers.getDouble(map.get(ParamsDefinition.GROUND_OFFSET_MAX)+"", Params._groundOffsetMax);
        String detectorValidOPC = null;
        String detectorInvalidOPC = null;

        try {
            detectorValidOPC = map.get("detector.classification_classes_include").toString();
        } catch (Exception e) {
        }
        try {
            detectorInvalidOPC = map.get("detector.classification_classes_exclude").toString();
        } catch (Exception e) {
        }

        // Unlike detectFromDEMParameters, no parameter log is printed before this check.
        if (includedAreas == null || includedAreas.length == 0) {
            Message.print(MODULE, "No area of interest received.");
            return;
        }

        // finding a CRS for coordinate transformation
        String geocentricCRS = Utils.getGeocentricCRS(sourceCRS, includedAreas[0].getBounds().getCenter3D());

        // transforming CRS of the parameters (assuming CRS of areas and bounds are still the same, i.e. sourceCRS
        SpatialArea[] includedAreasTransformed = new SpatialArea[includedAreas.length];
        for (int iArea = 0; iArea < includedAreas.length; iArea++) {
            //noinspection unchecked
            includedAreasTransformed[iArea] = includedAreas[iArea].transformCRS(sourceCRS,
                    geocentricCRS);
        }
        SpatialArea[] excludedAreasTransformed = null;
        if (excludedAreas != null && excludedAreas.length != 0) {
            excludedAreasTransformed = new SpatialArea[excludedAreas.length];
            for (int iArea = 0; iArea < excludedAreas.length; iArea++) {
                //noinspection unchecked
                excludedAreasTransformed[iArea] = excludedAreas[iArea].transformCRS(sourceCRS,
                        geocentricCRS);
            }
        }

        // The class lists are parsed once for the whole run; a parse failure leaves that list null
        // rather than aborting, unlike createGhostSelection, where the exception reaches the
        // tile's catch.
        Integer[] validClasses = null;
        Integer[] invalidClasses = null;
        try {
            validClasses = ParametersUtils.getClassificationClasses(detectorValidOPC);
        } catch (Exception e){}
        try {
            invalidClasses = ParametersUtils.getClassificationClasses(detectorInvalidOPC);
        } catch (Exception e){}


        ArrayList<String> targetFileList = new ArrayList<>();

        // for each included area cut it in grids of maximum 30m x 30m and apply detector to each grid
        for (int iArea = 0; iArea < includedAreasTransformed.length; iArea++) {
            // call new task for each included area
            StandardDetector.monitorNewTask(monitor,
                    "Scanning area " + iArea, 0, 1);

            SpatialArea includedArea = includedAreasTransformed[iArea];

            // finding excluded areas which are inside the current included area
            List<SpatialArea> excludedAreaList = Utils.getInnerAreas(excludedAreasTransformed, includedArea);

            // divide the included area into tiles of maximum size of 30m x 30m
            SpatialBounds[] tileBoundList = Utils.divideArea(includedArea, tileSize);

            Message.print(MODULE, "Area of interest No. " + iArea + " divided into " + tileBoundList.length + " smaller areas.");

            double monitorIncrement = 1d / (1d * tileBoundList.length);
            ProgressMonitor monitorTile = null;
            if (tileBoundList.length == 1) {
                monitorTile = monitor;
            }

            // for each tile (30 m x 30m) make a new selection file
            for (int iTile = 0; (iTile < tileBoundList.length) && !StandardDetector.monitorStopOrCancel(MODULE, monitor); iTile++) {
                // update progress for the current tile
                StandardDetector.monitorUpdate(monitor,
                        iTile * monitorIncrement);
                Message.print(MODULE, "Scanning smaller area " + iTile + " of " + tileBoundList.length + ".");

                // creating file name for target (selection file) of ghost point clouds
                String targetFileTile = appendTileSuffix(targetFilePath, iArea, iTile);

                // finding excluded areas which are inside the current tile, i.e. 30m x 30m
                List<SpatialArea> excludedAreaListTile = Utils.getInner(excludedAreaList, tileBoundList[iTile]);


                if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                    // stop anytime processing was stopped or cancelled
                    break;
                }

                // Without a DEM stage, progress still jumps to the tile's midpoint before
                // classification, which keeps the progress curve in step with the DEM variants.
                StandardDetector.monitorUpdate(monitor,
                        (iTile * monitorIncrement) + (monitorIncrement * 0.5));

                try {
                    // The street-area reader is bound to this tile's bounds and tile-filtered
                    // excluded areas, and the classifier gets the geocentric CRS so the fixed
                    // height applies in the same coordinates as the areas.
                    GhostClassifierDEM ghostClassifierDEM = new GhostClassifierDEM (new StreetAreasReader(includedArea,
                                    excludedAreaListTile,
                                    tileBoundList[iTile],
                                    geocentricCRS),
                            geocentricCRS,
                            fixedGroundHeight,
                            detectorOffsetGround,
                            detectorMaxOffset,
                            validClasses,
                            invalidClasses);
                    // Skips the write when the single-tile monitor asks to stop or the tile name
                    // is null; the path is still added to targetFileList below.
                    if (((monitorTile == null) || !monitorTile.shouldStop()) && (targetFileTile != null)) {
                        // write result classification to a selection file
                        OPCFile.createSelectionFile(opcFilePath,
                                targetFileTile,
                                GhostClassifierDEM.ghostAttribute,
                                ghostClassifierDEM,
                                monitorTile);
                    }
                    // Reached whenever construction and writing did not throw, including when the
                    // write was skipped above; the later exists check covers such missing files.
                    targetFileList.add(targetFileTile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (monitorTile != null) {
                monitorTile.finishTask();
            }
        }


        if (StandardDetector.monitorCancel(MODULE, monitor)) {
            // deleting all selection files created so far
            for (String fileName : targetFileList) {
                File f = new File(fileName);
                f.delete();
            }
        } else {
            // merging all files into one file
            try {
                // This variant passes the monitor to the merge, so merge progress is reported on
                // the top-level task.
                OPCFile.mergeSelectionFiles(opcFilePath, targetFileList, targetFilePath, monitor);
            } catch (Exception e) {
                e.printStackTrace();
                Message.print(MODULE, "Error: selection files could not be merged, separate selection files are kept.");
                targetFileList.clear();
            }
            // delete separate selection files
            for (String fileName : targetFileList) {
                File f = new File(fileName);
                if (f.exists()) {
                    f.delete();
                }
            }
            // StandardDetector.monitorFinishTask is called with the monitor as is, and main calls
            // this method with a null monitor.
            StandardDetector.monitorFinishTask(monitor);
        }
    }


    /**
     * Delegates to Params for the property list that matches the map keys read by
     * detectFromFixedGroundHeight.
     */
    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromFixedGroundHeight() {
        return Params.getDetectionPropertyList_FromFixedGroundHeight();
    }



    //**************************************************************************************

    /**
     * Runs the ghost detection with a fixed ground height as a standalone application.
     *
     * @param args command line arguments
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        try {
            // All settings come from named command line arguments; Start.init runs before any of
            // them are read.
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            // Wall-clock start in milliseconds, used for the processing time printed at the end.
            long time_main = System.currentTimeMillis();
            String inPath = arguments.getValue("ghostdetector.source");
            String targetPath = arguments.getValue("ghostdetector.target");

            String areasPath = arguments.getValue("ghostdetector.areas");
            String inner_areas_Path = arguments.getValue("ghostdetector.inner_areas");

            SpatialArea[] includedAreas = null;
            try {
                // A failed area load is swallowed and leaves includedAreas null, and
                // detectFromFixedGroundHeight then stops with its no-area message.
                List areaList = FileUtils.getAreas(MODULE, areasPath);
                // The raw List is converted into a typed array, so every element must be a
                // SpatialArea or the copy throws and is caught.
                includedAreas = (SpatialArea[]) areaList.toArray(new SpatialArea[areaList.size()]);
            } catch (Exception e) {
            }
            String sourceCRS = null;
            try {
                // The source CRS is read from the areas file itself, so included and excluded
                // areas are both assumed to use that file's CRS.
                sourceCRS = DataSetCRS.getResourceCRS(areasPath);
            } catch (Exception e) {
            }
            SpatialArea[] excludedAreas = null;
            try {
                // The excluded areas are optional: a missing or unreadable file leaves
                // excludedAreas null, which the detector treats as no exclusions.
                List areaList = FileUtils.getAreas(MODULE, inner_areas_Path);
                excludedAreas = (SpatialArea[]) areaList.toArray(new SpatialArea[areaList.size()]);
            } catch (Exception e) {
            }

            /**
             * parameters for dem
             */
            double pixelSize = Numbers.getDouble(arguments.getValue("dem_pixel_size"), 0.1);
            double dem_invalid_value= Numbers.getDouble(arguments.getValue("dem_invalid_value"), -9999.9);
            boolean remove_non_horizontal = Numbers.getBoolean(arguments.getValue("dem_remove_non_horizontal"), false);
            double noise_thickness = Numbers.getDouble(arguments.getValue("dem_noise_thickness"), 0.2);
            boolean remove_car_roofs = Numbers.getBoolean(arguments.getValue("dem_remove_car_roofs"), true);
            int horizontal_neighborhood = Numbers.getInteger(arguments.getValue("dem_horizontal_neighborhood"), 2);
            double vertical_neighborhood = Numbers.getDouble(arguments.getValue("dem_vertical_neighborhood"), 0.5);
            boolean fill_gaps = Numbers.getBoolean(arguments.getValue("dem_fill_gaps"), true);
            int value_of_interest = Numbers.getInteger(arguments.getValue("dem_value_of_interest"),
                    com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST);

            /**
             * Ghosts params
             */
            double ghosts_margin_ground = Numbers.getDouble(arguments.getValue("ghosts_margin_ground"), 0.1);
            double ghosts_max_height = Numbers.getDouble(arguments.getValue("ghosts_max_height"), 5);

            // The base map is built from the same arguments; the puts below then override three of
            // its entries.
            Map<String, Object> map = Params.getParametersFromDEMParams(arguments);
            // Map.put replaces whatever getParametersFromDEMParams stored under these keys. A run
            // from main therefore always uses a ground height of 429.0 and the offsets given by
            // ghosts_margin_ground and ghosts_max_height.
            map.put(ParamsDefinition.FIXED_GROUND_HEIGHT, 429.0);
            map.put(ParamsDefinition.GROUND_OFFSET_MIN, ghosts_margin_ground);
            map.put(ParamsDefinition.GROUND_OFFSET_MAX, ghosts_max_height);

            // A null monitor is passed, so all progress and stop checks go through
            // StandardDetector's helpers without a live monitor.
            detectFromFixedGroundHeight(inPath,
                    includedAreas,
                    excludedAreas,
                    sourceCRS,
                    targetPath,
                    map,
                    null);

            // The elapsed milliseconds are divided by 1000d to print seconds with a fraction, e.g.
            // 12345 ms prints 12.345.
            System.out.println(" **** PROCESSING TIME = " + (System.currentTimeMillis() - time_main) / 1000d);
            // Start.exit is reached only on success; an exception skips it and is just printed.
            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every object of every model in a data set file and returns the outline path of each.
     * It returns null rather than an empty array when the file does not exist or holds no models.
     */
    protected static SPath[] getAreas(String file) throws Exception {
        if (!new File(file).exists()) {
            return null;
        }
        List<SPath> areas = new ArrayList<>();
        // The whole file is loaded into memory before the models are walked.
        MemoryDataSet dataSet = MemoryDataSet.loadFile(file);
        Model[] models = dataSet.getModels();
        if (models == null || models.length == 0) {
            return null;
        } else {
            for (Model model : models) {
                // The double cast through the raw List turns the untyped listObjects result into a
                // typed list; each object's spatial object must be a SpatialArea or the cast
                // throws.
                for (SpatialInformationObject infoObject : (List<SpatialInformationObject>) (List) model.listObjects()) {
                    areas.add(((SpatialArea) infoObject.getSpatialObject()).getPath());
                }
            }
        }
        // The path order follows the model order and then the object order within each model.
        return areas.toArray(new SPath[areas.size()]);
    }


    /**
     * Builds a fresh model definition with a 3D coordinate model and one attribute set under the
     * default attribute set id; each call returns a new definition.
     */
    public static ModelDefinition createModel() {
        AttributeSetDefinition as = new AttributeSetDefinition(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        //Create the original model definition.
        return ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{as});
    }


    /**
     * Inserts "_A<area>_<tile>" before the last dot of the name, so the file name needs a dot.
     * Example: "ghosts.sel" with area 1 and tile 2 gives "ghosts_A1_2.sel"; a null name passes
     * through as null.
     */
    private static String appendTileSuffix(String fileName, int idArea, int idTile) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf picks the last dot, so "out.v2.sel" becomes "out.v2_A0_0.sel" and the final
        // extension is kept.
        return fileName.substring(0, fileName.lastIndexOf(".")) + "_A" + idArea + "_" + idTile
                + fileName.substring(fileName.lastIndexOf("."));
    }


}

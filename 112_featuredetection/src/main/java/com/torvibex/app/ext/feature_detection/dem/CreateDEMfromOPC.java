/*
 * Builds a DEM, a height raster, from a point cloud read through a PointCloudReaderMR. Points are
 * converted into a projected or metric target CRS and binned by nearest raster position into a
 * row-major Pixel array. Each pixel is then reduced to one height and can be cleared of
 * non-horizontal surfaces and car roofs and gap-filled, before a DEM is built and, when a target
 * file is given, written as an image with a world file and a CRS record. The public create runs
 * one section over the given bounds, while the protected create cuts the bounds into square
 * sections, writes each to a folder and merges them. The pixel passes and the point reading poll
 * the monitor and stop with false or null when asked.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.detection.CRSUtils;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CreateDEM, the operation to create a DEM file from a point cloud file
 */
public final class CreateDEMfromOPC {
    /**
     * Creator module name, used in log messages
     */
    protected static final String MODULE = "CreateDEM";
    
    /**
     * Value of interest value for average value
     */
    public static int VALUE_OF_INTEREST_AVERAGE = 0;
    /**
     * Value of interest value for highest value
     */
    public static int VALUE_OF_INTEREST_HIGHEST = 1;
    /**
     * Value of interest value for lowest value
     */
    public static int VALUE_OF_INTEREST_LOWEST = 2;
    /**
     * Value of interest value for median value
     */
    public static int VALUE_OF_INTEREST_MEDIAN = 3;

    /**
     * Privately constructor, this is a 'static' utility class
     */
    private CreateDEMfromOPC() {
    }

    /**
     * Remove non-horizontal surfaces within the height raster, setting the
     * height of those locations to invalid samples.
     * @param gridRaster Point cloud grid
     * @param invalidSampleValue Invalid sample value
     * @param noiseThickness Noise thickness
     * @param monitor Progress monitor
     * @param progressLow Monitor progress low
     * @param progressHigh Monitor progress high
     * @return True if operation was successful, false otherwise
     */
    private static boolean removeNonHorizontal(Pixel[] gridRaster, double invalidSampleValue, double noiseThickness, ProgressMonitor monitor, double progressLow, double progressHigh) {
        // Every grid entry must be non-null here, which holds only after calculatePixelValues has
        // filled the empty entries. checkNonHorizontal receives noiseThickness and the invalid
        // value; this loop only drives it and reports progress.
        Message.print(MODULE, "Removing non-horizontal surfaces.");
        // Progress is spread evenly over the pixels and posted every 50 pixels. Example: low 0.5,
        // high 0.7 and 10,000 pixels give an increment of 0.00002, so pixel 5,000 reports 0.6.
        double progressIncrement = (progressHigh - progressLow) / (1.0 * gridRaster.length);
        for (int i = 0; i < gridRaster.length; i++) {
            if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                return false;
            }
            if (i % 50 == 0.0) {
                StandardDetector.monitorUpdate(monitor, progressLow + i * progressIncrement);
            }
            gridRaster[i].checkNonHorizontal(noiseThickness, invalidSampleValue);
        }
        return true;
    }

    /**
     * Reduces each pixel's collected heights to one value. valueOfInterest is expected to be one
     * of the VALUE_OF_INTEREST constants, and minimumPoints may be null, as the public create
     * passes it, before both go to Pixel.calculateValue.
     */
    private static boolean calculatePixelValues(Pixel[] gridRaster, Integer minimumPoints, double invalidSampleValue,
            int valueOfInterest, ProgressMonitor monitor, double progressLow, double progressHigh) {
        Message.print(MODULE, "Calculating pixel values.");
        double progressIncrement = (progressHigh - progressLow) / (1.0 * gridRaster.length);
        for (int i = 0; i < gridRaster.length; i++) {
            if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                return false;
            }
            if (i % 50 == 0.0) {
                StandardDetector.monitorUpdate(monitor, progressLow + i * progressIncrement);
            }
            // Pixels that received no point are still null after readPointsIntoPixels; creating
            // them here lets the later passes and getHeights call every entry without null checks.
            if (gridRaster[i] == null) {
                gridRaster[i] = new Pixel();
            }
            gridRaster[i].calculateValue(valueOfInterest, minimumPoints, invalidSampleValue);
        }
        return true;
    }

    /**
     * Remove car roof surfaces from the grid
     * @param gridRaster Point cloud grid
     * @param width Grid width
     * @param height Grid height
     * @param invalidSampleValue Invalid sample values
     * @param horizontalNeighborhood Horizontal neighbourhood in pixels
     * @param verticalNeighborhood Vertical neighbourhood
     * @param monitor Progress monitor
     * @param progressLow Monitor progress low
     * @param progressHigh Monitor progress high
     * @return True if operation was successful, false otherwise
     */
    private static boolean filterCarRoofs(Pixel[] gridRaster, int width, int height, double invalidSampleValue, int horizontalNeighborhood, double verticalNeighborhood, ProgressMonitor monitor, double progressLow, double progressHigh) {
        Message.print(MODULE, "Filtering car roofs.");
        // getHeights copies the heights into a fresh double array before the loop, so neighbours
        // are read from values before this pass: a pixel invalidated by checkCarRoof earlier in
        // the loop still counts as a neighbour of later pixels.
        double[][] heightRaster2D = Utils.convertTo2D(getHeights(gridRaster), width, height);
        double progressIncrement = (progressHigh - progressLow) / (1.0 * gridRaster.length);
        for (int i = 0; i < gridRaster.length; i++) {
            if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                return false;
            }
            if (i % 50 == 0.0) {
                StandardDetector.monitorUpdate(monitor, progressLow + i * progressIncrement);
            }
            // Invalid pixels are skipped entirely, so they are never checked here.
            if (!gridRaster[i].isInvalid()) {
                List<Double> neighbors = new ArrayList<>();
                // rasterCoordinates[0] is used as the column and [1] as the row. The window is a
                // square of side 2*horizontalNeighborhood+1 around the pixel, less the pixel
                // itself, cells outside the raster and cells holding the invalid value. Example:
                // with horizontalNeighborhood 2 an inner pixel has up to 24 neighbours, the corner
                // pixel (0,0) up to 8.
                int[] rasterCoordinates = Utils.getRasterCoordinates(i, width, height);
                for (int xi = rasterCoordinates[0] - horizontalNeighborhood; xi <= rasterCoordinates[0] + horizontalNeighborhood; xi++) {
                    for (int yi = rasterCoordinates[1] - horizontalNeighborhood; yi <= rasterCoordinates[1] + horizontalNeighborhood; yi++) {
                        if (xi < 0 || yi < 0 || xi >= width || yi >= height || (xi == rasterCoordinates[0] && yi == rasterCoordinates[1])) {
                            continue;
                        }
                        if (heightRaster2D[yi][xi] != invalidSampleValue) {
                            neighbors.add(heightRaster2D[yi][xi]);
                        }
                    }
                }
                // The list is unboxed into a plain array, which has length zero when every
                // neighbour is invalid or outside the raster; checkCarRoof receives it with
                // verticalNeighborhood.
                double[] arrayNeighbors = new double[neighbors.size()];
                for (int neighborsIndex = 0; neighborsIndex < arrayNeighbors.length; neighborsIndex++) {
                    arrayNeighbors[neighborsIndex] = neighbors.get(neighborsIndex);
                }
                gridRaster[i].checkCarRoof(arrayNeighbors, verticalNeighborhood, invalidSampleValue);
            }
        }
        return true;
    }

    /**
     * Copies each pixel's height in grid order, so index y * width + x matches the grid. It
     * dereferences every entry and must therefore run only after calculatePixelValues has replaced
     * the null pixels.
     */
    private static double[] getHeights(Pixel[] gridRaster) {
        double[] heightRaster = new double[gridRaster.length];
        for (int i = 0; i < gridRaster.length; i++) {
            heightRaster[i] = gridRaster[i].getHeight();
        }
        return heightRaster;
    }

    /**
     * Creates a DEM file from a point cloud included classification. A DEM represents the terrain surface as a height map.
     *
     * @param sourceFile Path of source point cloud
     * @param targetFile Path of destination file
     * @param targetCRS Coordinate reference system of destination file
     * @param pixelSize Pixel size, in meters
     * @param invalidSampleValue Value of pixel for no elevation data
     * @param noiseThickness Threshold for removing non-horizontal surfaces
     * @param horizontalNeighborhood Horizontal neighborhood for removing isolated cars
     * @param verticalNeighborhood Vertical neighborhood for removing isolated cars
     * @param removeNonHorizontal Remove non-horizontal surfaces?
     * @param removeCarRoofs Remove car roof tops?
     * @param fillGaps Fill gaps between pixels?
     * @param valueOfInterest Which pixel value to compute (average, highest, lowest or median)
     * @param areaOfInterest Path of area of interest
     * @param bounds Bounds of area of interest
     * @param selectionCRS CRS of area of interest
     * @param classificationInclude Classification values to include
     * @param classificationExclude Classification values to exclude
     * @param monitor Progress monitor
     * @return Created DEM
     * @throws Exception
     */
    public static DEM create(String sourceFile, String targetFile, String targetCRS, final double pixelSize, final double invalidSampleValue,
            final double noiseThickness, final int horizontalNeighborhood, final double verticalNeighborhood, final boolean removeNonHorizontal,
            final boolean removeCarRoofs, final boolean fillGaps, final int valueOfInterest,
            SPath areaOfInterest, SpatialBounds bounds,  String selectionCRS,
            String classificationInclude, String classificationExclude,
            final ProgressMonitor monitor) throws Exception {

        // The reader is closed in the finally block whatever the outcome, including the early null
        // return when no UTM code is found.
        PointCloudReaderMR clip = (PointCloudReaderMR) StandardReaders.getReader(sourceFile);
        try {

        // Determine source and target CRS
        String sourceCRS = DataSetCRS.getResourceCRS(sourceFile);

        // A geographic target CRS is replaced by the UTM CRS at the centre of the cloud's point
        // bounds, so pixel sizes are applied in metres rather than degrees.
        if (CRS.findCRS(targetCRS).isGeoGraphic()) {
            SpatialBounds clipBounds = clip.getPointBounds();
            Coord3dDouble clipCenter = clipBounds.getCenter3D();
            String UTMCode = CRSUtils.getUTMCRSCodeAt(clipCenter.getX(), clipCenter.getY());

            Message.print(MODULE, "Geographic Target CRS : " + targetCRS + ".");
            Message.print(MODULE, "Geometric UTM Target CRS : " + UTMCode + ".");
            if (UTMCode == null) {
                Message.print(MODULE, "Error: could not find UTM CRS code from the geographic CRS.");
                return null;
            } else {
                targetCRS = UTMCode;
            }
        }

        // The area of interest and the bounds are both converted from selectionCRS into the final
        // target CRS; bounds must not be null, since it becomes the single section whose grid is
        // built.
        SpatialArea selection = new SpatialArea(areaOfInterest);
        selection = selection.transformCRS(selectionCRS, targetCRS);
        SpatialBounds bds2 = bounds.transformToCRS(selectionCRS, targetCRS);

        Message.print(MODULE, "Creating DEM with the following parameters:\n"
                          + " source path: " + sourceFile + ";\n"
                          + " target path: " + targetFile + ";\n"
                          + " target CRS: " + targetCRS + ";\n"
                          + " area of interest: " + selectionCRS.toString() + ";\n"
                          + " area of interest CRS: " + selectionCRS + ";\n"
                          + " pixel size: " + pixelSize + ";\n"
                          + " missing sample value: " + invalidSampleValue + ";\n"
                          + " noise thickness: " + noiseThickness + ";\n"
                          + " horizontal neighborhood: " + horizontalNeighborhood + ";\n"
                          + " vertical neighborhood: " + verticalNeighborhood + ";\n"
                          + " remove non horizontal surfaces: " + removeNonHorizontal + ";\n"
                          + " remove car roofs: " + removeCarRoofs + ";\n"
                          + " fill gaps: " + fillGaps + ";\n"
                          + " value of interest " + valueOfInterest + ";\n"
                          + " classification include: " + classificationInclude + ";\n"
                          + " classification exclude: " + classificationExclude + ".");

        // Either classification string may parse to null; filtering is switched on when at least
        // one list exists. The whole run is one section spanning progress 0 to 1, and a null
        // minimumPoints is passed on to Pixel.calculateValue.
        Integer[] include = ParametersUtils.getClassificationClasses(classificationInclude);
        Integer[] exclude = ParametersUtils.getClassificationClasses(classificationExclude);
        return createSection(clip, sourceCRS, targetFile, targetCRS, selection, bds2, pixelSize, null, invalidSampleValue,
                noiseThickness, horizontalNeighborhood, verticalNeighborhood, removeNonHorizontal, removeCarRoofs,
                fillGaps, valueOfInterest, include != null || exclude != null, include, exclude, monitor, 0.0, 1.0);
        } finally {
            clip.close();
        }
    }

    /**
     * Describes the creator's settings as DetectionPropertyDefinition entries, each seeded with
     * the current value from demCreator.params. The value-of-interest entry uses a different
     * constructor that also takes its choices from Params.getValuesOfInterest, the title entry
     * carries no value, and the classification include and exclude entries start as empty strings.
     */
    protected static DetectionPropertyDefinition[] getParameters(final DEMCreator demCreator) {
        List<DetectionPropertyDefinition> parameters = new ArrayList<>();
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.PIXEL_SIZE, "7", demCreator.params._pixelSize, "m", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.PIXEL_PTS_MIN, "4", demCreator.params._pixelMinPts, "#", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.TARGET_INVALID_VALUE, "7", demCreator.params._invalidValueTarget, "m", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.NOISE_THICKNESS, "7", demCreator.params._noiseThickness, "m", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.HORIZONTAL_NEIGHBORHOOD, "4",
                                                       demCreator.params._horizontalNeighborhood, "#", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.VERTICAL_NEIGHBORHOOD, "7", demCreator.params._verticalNeighborhood, "m", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.REMOVE_NON_HORIZONTAL, "1", demCreator.params._removeNonHorizontal, null, true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.REMOVE_CAR_ROOFS, "1", demCreator.params._removeCarRoofs, null, true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.FILL_GAPS, "1", demCreator.params._fillGaps, null, true));
        parameters.add(new DetectionPropertyDefinition("algorithm", Params.VALUE_OF_INTEREST, "10", demCreator.params._valueOfInterest,
                                                       true, Params.getValuesOfInterest()));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", Params.POINTCLOUD_PIXEL_SIZE, "7",
                                                       demCreator.params._pointCloudPixelSize, "m", true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm",
                                                       "detector.classification_classes_title", "9", null, null, true));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", null,
                                                       "detector.classification_classes_include", "104", "", null, true, false, null, null));
        parameters.add(new DetectionPropertyDefinition("automated", "algorithm", null,
                                                       "detector.classification_classes_exclude", "104", "", null, true, false, null, null));
        return parameters.toArray(new DetectionPropertyDefinition[parameters.size()]);
    }

    /**
     * Create DEM section by section using the parameters of the given creator,
     * then merge the sections into the target file.
     *
     * @param demCreator Creator holding the parameters
     */
    protected static void create(SpatialArea areaOfInterest, String selectionCRS,
            DEMCreator demCreator) throws Exception {
        // If either file name is null, everything below is skipped and only the final error
        // message is printed; otherwise the method returns before reaching it.
        String sourceFile = demCreator.params._sourceFilename;
        String targetFile = demCreator.params._targetFilename;
        String targetCRS = demCreator.params._targetCRS;
        if (sourceFile != null && targetFile != null) {

            // sectionSize may be null and then defaults to 20.0 below, in target CRS units.
            Double sectionSize = demCreator.params._sectionSize;
            double pixelSize = demCreator.params._pixelSize;
            Integer minimumPoints = demCreator.params._pixelMinPts;
            double invalidSampleValue = demCreator.params._invalidValueTarget;
            double noiseThickness = demCreator.params._noiseThickness;
            int horizontalNeighborhood = demCreator.params._horizontalNeighborhood;
            double verticalNeighborhood = demCreator.params._verticalNeighborhood;
            boolean removeNonHorizontal = demCreator.params._removeNonHorizontal;
            boolean removeCarRoofs = demCreator.params._removeCarRoofs;
            boolean fillGaps = demCreator.params._fillGaps;
            int valueOfInterest = demCreator.params._valueOfInterest;
            double pointCloudPixelSize = demCreator.params._pointCloudPixelSize;
            Integer[] classificationClassesInclude = demCreator.params._classificationInclude;
            Integer[] classificationClassesExclude = demCreator.params._classificationExclude;

            ProgressMonitor monitor = demCreator.getProgressMonitor();

            PointCloudReaderMR clip = (PointCloudReaderMR) StandardReaders.getReader(sourceFile);
            try {

            // Determine source and target CRS
            String sourceCRS = DataSetCRS.getResourceCRS(sourceFile);
            // Sections and pixel sizes are measured in target CRS units, so a non-metric target is
            // swapped for a metric CRS derived from the cloud bounds before any geometry is built.
            if (!Utils.checkIfCRSIsMetric(targetCRS)) {
                SpatialBounds clipBounds = clip.getPointBounds();
                targetCRS = Utils.getMetricCRS(clipBounds, sourceCRS, targetCRS);
            }

            // If resize pixel option selected, clip point cloud.
            if (pointCloudPixelSize > 0) {
                Message.print(DEMCreator.MODULE, "Clipping point cloud to pixel size: " + pointCloudPixelSize + ".");
                // The clipped reader replaces clip, so every later read and the close in the
                // finally block use the returned reader.
                clip = clip.clipToPixelSize(sourceCRS, targetCRS, pointCloudPixelSize);
            }

            StandardDetector.monitorNewTask(monitor, "Creating DEM");
            String selectionDescription = "null";
            String selectionFileName = "null";
            if (areaOfInterest != null) {
                selectionDescription = areaOfInterest.toString();
            }
            Message.print(MODULE, "Creating DEM with the following parameters:\n"
                              + " source path: " + sourceFile + ";\n"
                              + " selection path: " + selectionFileName + ";\n"
                              + " target path: " + targetFile + ";\n"
                              + " target CRS: " + targetCRS + ";\n"
                              + " area of interest: " + selectionDescription + ";\n"
                              + " area of interest CRS: " + selectionCRS + ";\n"
                              + " pixel size: " + pixelSize + ";\n"
                              + " min pts per pixel: " + minimumPoints + ";\n"
                              + " missing sample value: " + invalidSampleValue + ";\n"
                              + " noise thickness: " + noiseThickness + ";\n"
                              + " horizontal neighborhood: " + horizontalNeighborhood + ";\n"
                              + " vertical neighborhood: " + verticalNeighborhood + ";\n"
                              + " remove non horizontal surfaces: " + removeNonHorizontal + ";\n"
                              + " remove car roofs: " + removeCarRoofs + ";\n"
                              + " fill gaps: " + fillGaps + ";\n"
                              + " value of interest " + valueOfInterest + "\n"
                              + " classification include: " + classificationClassesInclude + ";\n"
                              + " classification exclude: " + classificationClassesExclude + ".");

            // The selection stays null without an area of interest, which turns off every
            // selection test in createSection and readPointsIntoPixels.
            SpatialArea selection = null;
            if (areaOfInterest != null) {
                selection = areaOfInterest.transformCRS(selectionCRS, targetCRS);
            }
            boolean classification = classificationClassesInclude != null || classificationClassesExclude != null;

            if (sectionSize == null) {
                sectionSize = 20.0;
            }

            // Without an area of interest the sections cover the cloud's point bounds, converted
            // from the source CRS; otherwise they cover the selection's bounding box, already in
            // the target CRS.
            SpatialBounds bounds;
            if (selection != null) {
                bounds = selection.getBoundingBox();
            } else {
                bounds = clip.getPointBounds().transformToCRS(sourceCRS, targetCRS);
            }
            File targetFile1 = new File(targetFile);
            // The sections folder sits beside the target and is named after the target file
            // without its extension, joined with the file separator. The target name must contain a dot,
            // otherwise substring receives -1 and throws.
            String sectionsFolder = targetFile1.getParent() + File.separator + targetFile1.getName().substring(0, targetFile1.getName().lastIndexOf("."));
            File sectionsFolderPath = new File(sectionsFolder);
            sectionsFolderPath.mkdirs();
            String originalTargetFilename = sectionsFolder + File.separator + targetFile1.getName();
            int sectionsCount = 0;
            // sectionIndex starts at -1 so the first increment in the loop yields 0, matching the
            // first progress step and the "_0" file suffix.
            int sectionIndex = -1;
            // Counts sections with the same loops as below. Example: bounds 50 wide and 30 high
            // with sectionSize 20 give three X starts and two Y starts, so 6 sections, each a full
            // 20 by 20 square even where it reaches past the bounds. With zero extent the count is
            // 0 and the loops below never run.
            for (double sectionLeft = bounds.getMinX(); sectionLeft < bounds.getMaxX(); sectionLeft += sectionSize) {
                for (double sectionBottom = bounds.getMinY(); sectionBottom < bounds.getMaxY(); sectionBottom += sectionSize) {
                    sectionsCount++;
                }
            }
            // Example: 6 sections give 1/6 per section, so section 3 spans progress 0.5 to about
            // 0.667.
            double progressIncrement = 1.0 / (1.0 * sectionsCount);
            // With more than one section, gap filling is switched off per section and only the
            // original fillGaps flag reaches MergeDEM.merge; a single section fills its own gaps
            // and also passes the flag to the merge.
            boolean doFillGaps = fillGaps;
            if (sectionsCount > 1) {
                doFillGaps = false;
            }

            for (double sectionLeft = bounds.getMinX(); sectionLeft < bounds.getMaxX(); sectionLeft += sectionSize) {
                for (double sectionBottom = bounds.getMinY(); sectionBottom < bounds.getMaxY(); sectionBottom += sectionSize) {
                    sectionIndex++;
                    // break leaves only the inner loop; each later column stops again at its first
                    // check, and the merge below still runs over the section files already
                    // written.
                    if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                        break;
                    }
                    StandardDetector.monitorUpdate(monitor, sectionIndex * progressIncrement);
                    SpatialBounds section = SpatialBounds.fromXY(sectionLeft, sectionBottom, sectionLeft + sectionSize, sectionBottom + sectionSize);

                    // Section files go into sectionsFolder and share the target's name, told apart
                    // by the "_" plus index value handed to Utils.addExtension.
                    String tmpTargetFileName = Utils.addExtension(originalTargetFilename, "_" + sectionIndex);
                    Message.print(MODULE, "Creating DEM file for section " + sectionIndex + " of " + sectionsCount + ": " + tmpTargetFileName);

                    // The DEM returned by createSection is discarded here; only the file it writes
                    // is used by the merge.
                    createSection(clip, sourceCRS, tmpTargetFileName, targetCRS, selection, section, pixelSize, minimumPoints,
                            invalidSampleValue, noiseThickness, horizontalNeighborhood, verticalNeighborhood,
                            removeNonHorizontal, removeCarRoofs, doFillGaps, valueOfInterest,
                            classification, classificationClassesInclude, classificationClassesExclude,
                            monitor, sectionIndex * progressIncrement, (sectionIndex + 1) * progressIncrement);
                }
            }
            // The reader is closed once, after the merge. The merge works only from the section
            // files.

            StandardDetector.monitorFinishTask(monitor);

            // Merge sections
            MergeDEM.merge(sectionsFolder, targetCRS, invalidSampleValue, fillGaps, targetFile, null, monitor);
            // The folder and all section files in it are removed after the merge returns.
            FileUtils.deleteFilesDir(sectionsFolder, monitor);
            } finally {
                clip.close();
            }

            return;
        }
        Message.print(MODULE, "Error: Source or target file name is null.");
    }

    /**
     * Builds one DEM over gridBounds: sizes the raster, bins points, reduces and filters pixels,
     * optionally fills gaps, then writes the image when targetFile is set. The stages take fixed
     * shares of progressLow..progressHigh: reading from 0.1, values 0.3 to 0.5, non-horizontal 0.5
     * to 0.7, car roofs 0.7 to 0.9, writing from 0.9. Returns null when cancelled or when no block
     * index is available.
     */
    private static DEM createSection(PointCloudReaderMR clip, final String sourceCRS, String targetFile, String targetCRS,
                                         SpatialArea selection, SpatialBounds gridBounds, double pixelSize,
                                         Integer minimumPoints, double invalidSampleValue,
                                         final double noiseThickness, int horizontalNeighborhood, double verticalNeighborhood, 
                                         boolean removeNonHorizontal, boolean removeCarRoofs, 
                                         boolean fillGaps, int valueOfInterest,
                                         boolean isClassification, Integer[] classificationInclude, Integer[] classificationExclude,
                                         final ProgressMonitor monitor, 
                                         final double progressLow, final double progressHigh) throws Exception {
        double progressRange = (progressHigh - progressLow);

        // The bounds come back as a java.awt.Rectangle, so its corners and size are whole CRS
        // units.
        Rectangle ptCloudGridRect = Utils.convertSPathCRS(gridBounds.getPath2D(), targetCRS, targetCRS).getBounds();

        // Width and height round up, so the raster can reach past the rectangle by less than one
        // pixel. Example: 20 units at pixelSize 0.3 gives ceil(66.67) = 67 columns.
        int width = (int) Math.ceil(ptCloudGridRect.getWidth() / pixelSize);
        int height = (int) Math.ceil(ptCloudGridRect.getHeight() / pixelSize);
        // Maps raster (column,row) to model (x,y) with row 0 at the top edge and rows growing
        // downward in y. Example: pixelSize 0.5, minX 100 and maxY 200 put raster (4,2) at
        // (102,199).
        AffineTransform raster2Model = new AffineTransform(pixelSize,
                0.0, 0.0, -pixelSize, ptCloudGridRect.getMinX(), ptCloudGridRect.getMaxY());

        Message.print(MODULE, "Height raster size is (" + width + "," + height + ")");

        StandardDetector.monitorUpdate(monitor, progressLow + progressRange * 0.1);
        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }
        // Row-major grid indexed y * width + x; entries stay null until a point falls into them or
        // calculatePixelValues creates them.
        Pixel[] grid = new Pixel[width * height];

        if (!readPointsIntoPixels(clip, sourceCRS, selection, gridBounds, grid, width, height, raster2Model, targetCRS,
                isClassification, classificationInclude, classificationExclude, monitor)){
            return null;
        }

        if (StandardDetector.monitorStopOrCancel(targetCRS, monitor)) {
            return null;
        }

        if (!calculatePixelValues(grid, minimumPoints, invalidSampleValue, valueOfInterest, monitor, progressLow + progressRange * 0.3,
                progressLow + progressRange * 0.5)) {
            return null;
        }

        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }

        if (removeNonHorizontal) {
            if (!removeNonHorizontal(grid, invalidSampleValue, noiseThickness,
                    monitor, progressLow + progressRange * 0.5, progressLow + progressRange * 0.7)) {
                return null;
            }
        }

        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }

        if (removeCarRoofs) {
            if (!filterCarRoofs(grid, width, height, invalidSampleValue, horizontalNeighborhood, verticalNeighborhood,
                    monitor, progressLow + progressRange * 0.7, progressLow + progressRange * 0.9)) {
                return null;
            }
        }

        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }
        
        // The DEM and the image are built from this height array after the optional fill, not from
        // the Pixel objects.
        double[] data = getHeights(grid);
        if (fillGaps) {
            Message.print(MODULE, "Filling raster gaps.");
            TIN.fillGaps(5, data, width, height, invalidSampleValue);
        }

        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }

        StandardDetector.monitorUpdate(monitor, progressLow + progressRange * 0.9);
        DEM dem = new DEM(width, height, data, raster2Model, targetCRS, pixelSize);
        // With no targetFile the DEM is returned here and nothing is written.
        if (targetFile == null) {
            return dem;
        }

        RasterImage raster = RasterImage.createImage(data, width, height, pixelSize, raster2Model);
        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }
        StandardDetector.monitorUpdate(monitor, progressLow + progressRange * 0.95);
        // The count is taken after gap filling and uses exact equality with invalidSampleValue.
        int missingDataCount = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == invalidSampleValue) {
                missingDataCount++;
            }
        }
        Message.print(MODULE, width * height + " pixels");
        Message.print(MODULE, missingDataCount + " invalid samples");
        if (targetFile != null) {
            Message.print(MODULE, "Writing raster.");
            RasterImage.writeImage(raster, targetFile);
            // The image format keeps no georeference, so it goes to a world file beside the image.
            GeoreferenceFile.write(targetFile, raster.getGeoTransform());
            // Stores targetCRS as the written file's CRS through DataSetCRS, the same class used
            // above to read the source CRS.
            DataSetCRS.setResourceCRS(targetFile, targetCRS);
            Message.print(MODULE, "Written raster to '" + targetFile + "'");
        }
        if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
            return null;
        }

        return dem;
    }

    /**
     * Bins the cloud's level-0 points into the grid. Blocks and then tiles whose bounds, converted
     * to the target CRS, miss gridBounds or the selection are skipped; each remaining point is
     * filtered by classification, converted, and tested against gridBounds and the selection
     * outline before its height is added to the nearest raster position. Returns false on cancel
     * or without a block index.
     */
    private static boolean readPointsIntoPixels(PointCloudReaderMR clip, String sourceCRS, SpatialArea selection,
            SpatialBounds gridBounds, Pixel[] grid, int width, int height, AffineTransform raster2Model,
            String targetCRS, boolean isClassification, Integer[] classificationInclude, Integer[] classificationExclude,
            ProgressMonitor monitor) throws Exception {
        // rasterModelBounds spans the raster corners (0,0) and (width,height) in model coordinates
        // and is used only in the log line below.
        SpatialBounds rasterModelBounds = new SpatialBounds();
        Point2D.Double rasterPoint = new Point2D.Double();
        rasterPoint.x = 0;
        rasterPoint.y = 0;
        raster2Model.transform(rasterPoint, rasterPoint);
        rasterModelBounds.addXY(rasterPoint.x, rasterPoint.y);
        rasterPoint.x = width;
        rasterPoint.y = height;
        raster2Model.transform(rasterPoint, rasterPoint);
        rasterModelBounds.addXY(rasterPoint.x, rasterPoint.y);
        // One transform from source to target CRS is built here and reused for every point.
        CRSTransform crsTransform = new CRSTransform(sourceCRS, targetCRS);
        AffineTransform model2Raster = raster2Model.createInverse();
        Message.print(MODULE, "Reading pointcloud (" + sourceCRS
                + ") tiles for 2D area " + rasterModelBounds + " (" + targetCRS + ")");

        ReadRequest loadAtts = ReadRequest.getGeometryAndAttributes();
        CloudPointList points = new CloudPointList(null);
        Coord3dDouble point = new Coord3dDouble(0, 0, 0);

        int planePixels = 0;
        BlockIndex[] indexes = null;
        try {
            // Only level 0, the full-resolution block grid, is read. If no index is returned,
            // the section is abandoned with false rather than written empty; a read error is
            // passed to the caller.
            indexes = clip.getBlockIndexes(0);
        } catch (Exception ex) {
            throw ex;
        }
        if (indexes == null) {
            return false;
        }
        // Block bounds come from level 0's block grid and are converted to the target CRS before
        // the overlap tests, so blocks outside the section or the selection are skipped without
        // listing their tiles.
        for (BlockIndex index : indexes) {
            SpatialBounds blockBounds1 = clip.getLevelBlockGrid(0).getTileBounds(index.getGridIndex());
            SpatialBounds blockBounds = blockBounds1.transformToCRS(sourceCRS, targetCRS);
            if (!blockBounds.hasOverlap2D(gridBounds)
                    || (selection != null && !selection.hasOverlap(blockBounds))) {
                continue;
            }

            // A failure while listing a block's tiles is swallowed and that block is skipped as if
            // it had no tiles.
            TileIndex[] tileIndexes = null;
            try {
                tileIndexes = clip.getBlockTileIndexes(index);
            } catch (Exception ex) {
            }
            if (tileIndexes == null) {
                continue;
            }
            for (TileIndex tile : tileIndexes) {
                 if (StandardDetector.monitorStopOrCancel(MODULE, monitor)) {
                        return false;
                    }
                SpatialBounds tileBounds1 = clip.getLevelTileGrid(0).getTileBounds(tile.getGridIndex());
                SpatialBounds tileBounds = tileBounds1.transformToCRS(sourceCRS, targetCRS);

                if (!tileBounds.hasOverlap2D(gridBounds)
                        || (selection != null && !selection.hasOverlap(tileBounds))) {
                    continue;
                }
                // Each tile is read into its own fresh list.
                points = new CloudPointList(new ArrayList<CloudPoint>());
                clip.readTilePoints(tile, loadAtts, points);
                ArrayList<CloudPoint> list = points.getList();
                for (CloudPoint clipPoint : list) {
                    // Classification filtering applies only when an include or exclude list was
                    // given; PointCloudUtils.usePoint decides for each point.
                    if (isClassification && !PointCloudUtils.usePoint(clipPoint, classificationInclude, classificationExclude)) {
                        continue;
                    }
                    point = clipPoint.getCoordinate();
                    // The coordinate is converted from the source CRS into the target CRS in place
                    // before any containment test, since gridBounds and the selection are in the
                    // target CRS.
                    crsTransform.transformTo(point, point);
                    if (!gridBounds.contains2D(point)
                            || (selection != null && !selection.getPath().contains(point.getX(), point.getY()))) {
                        continue;
                    }
                    // planePixels counts points that pass the bounds and selection tests,
                    // including any later dropped by the raster range check below, so the logged
                    // count can exceed the binned points.
                    planePixels++;
                    rasterPoint.x = point.getX();
                    rasterPoint.y = point.getY();
                    // Convert to raster coordinates; points outside the height raster are skipped.
                    model2Raster.transform(rasterPoint, rasterPoint);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // raster position. Example: pixelSize 0.5 and minX 100 put x = 100.7 at raster
                    // 1.4, which lands in column 1, and x = 100.8 at 1.6, which lands in column 2.
                    // The cast truncates toward zero, so a raw value such as -0.9 also lands in
                    // column 0.
                    int x = (int) (0.500 + rasterPoint.getX());
                    int y = (int) (0.500 + rasterPoint.getY());
                    if (x < 0 || y < 0 || x >= width || y >= height) {
                        continue;
                    }
                    int gridIndex = y * width + x;
                    if (grid[gridIndex] == null) {
                        grid[gridIndex] = new Pixel();
                    }
                    double z = point.getZ();
                    // Each height is handed to Pixel.update; the heights are reduced to one value
                    // later by calculatePixelValues.
                    grid[gridIndex].update(z);
                }

            }
        }
        Message.print(MODULE, "Read " + planePixels + " cloud points");
        return true;
    }

}

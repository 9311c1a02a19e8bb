/*
 * Turns 2D image segmentations into point cloud selections and, optionally, clusters. For each
 * segmentation config, image and segmentation file, every non-background class that passes the
 * label filter becomes a pixel mask, and that mask is projected into the point cloud to write a
 * selection file. Selections of the same class are then merged and the per-image files deleted.
 * Merged selections can be clustered, and createResults turns them into class and cluster outputs.
 * The fields selectionsByClass and clusters are filled by getPointcloudSegmentations and read by
 * createResults, so createResults depends on that run having happened first.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.imageio.IIOTools;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Detector {
    protected String MODULE = PointCloudFromSegmentation2DDetector.MODULE;

    /**
     * Pixel value skipped by extractClasses. isLabelOfInterest separately rejects any class whose
     * label is "background", whatever its pixel value.
     */
    protected static int BACKGROUND_CLASS = 0; //the code for background in classification images segmented

    protected PointCloudFromSegmentation2DDetector detector;

    /**
     * Holds the merged selections, one per merged group. It is null until mergeSelections returns,
     * and createResults renames and converts each entry.
     */
    protected List<Selection> selectionsByClass; //segmentation selections
    /**
     * Left null when clustering is not requested, in which case createResults writes no cluster
     * projects.
     */
    protected List<Cluster> clusters; //clusters of pointcloud points for the selections

    private static boolean initialized = false;


    public Detector(PointCloudFromSegmentation2DDetector detector) {
        this.detector = detector;
    }


    /**
     * Runs the whole pipeline: collect a selection for every file and class of interest, merge
     * them by class, delete the unmerged files, optionally cluster, then write results. Returns
     * early, writing nothing, when segmentations or config objects are missing.
     */
    protected void getPointcloudSegmentations () {
        /*get parameters*/
        String resultsDirPath = detector.params._targetDirPath;
        ArrayList<SegmentationConfigObject> segmentationConfigObjects = detector.params._imageSegmentationConfigObjects;
        ImageSegmentation[] imageSegmentations = detector.params._imageSegmentations;
        boolean createClusters = detector.params._getClusters;

        if ((imageSegmentations == null) || (imageSegmentations.length == 0))
        {
            Message.print(MODULE, "No image segmentations received.");
            return ;
        }
        Message.print(MODULE, "Number of segmentations received: "+imageSegmentations.length);
        if (segmentationConfigObjects == null || segmentationConfigObjects.isEmpty()) {
            Message.print(MODULE, "No segmentation configuration (labels) received.");
            return;
        }

        /*Get selections from segmentation*/
        Message.print(MODULE, "Getting point cloud selection from image segmentations.");
        List<Selection> segmentationSelections = new ArrayList<>();
        detector.startNewTaskMonitor("Getting selections");
        // The outer loop runs over config objects and the inner loop over images, so each image is
        // visited once per config. getSegmentationFiles(index) picks the files belonging to that
        // config.
        for (int m=0;m<segmentationConfigObjects.size();m++){
            if (detector.monitorStopOrCancel()) break;

            SegmentationConfigObject segmentationConfigObject = segmentationConfigObjects.get(m);
            int indexSegmentation = segmentationConfigObject.getIndex();
            // Each image gets an equal share of the monitor. For example, with 4 images the
            // monitor is set to 0, 0.25, 0.5 and 0.75.
            double progressionPointcloud = 1./(imageSegmentations.length * 1.);
            for (int k=0; k<imageSegmentations.length;k++) {
                // A break here only leaves the image loop, but the config loop checks the monitor
                // again at its top, so a stop ends all loops.
                if (detector.monitorStopOrCancel()) break;

                detector.updateMonitorTo(progressionPointcloud*k, "Getting selections "+(k+1)+"/"+imageSegmentations.length);

                ImageSegmentation imageSegmentation = imageSegmentations[k];
                String[] imageSegmentationsPaths = imageSegmentation.getSegmentationFiles(indexSegmentation);
                if ((imageSegmentationsPaths != null) && (imageSegmentationsPaths.length != 0)) {
                    // Files of one image split that image's share. With 4 images and 2 files the
                    // step is 0.125, and it is added only from the second file on, because the
                    // first file starts at the image's base value.
                    double progressionSegmentation = progressionPointcloud / (imageSegmentationsPaths.length * 1.);
                    for (int l=0; l< imageSegmentationsPaths.length;l++) {
                        if (detector.monitorStopOrCancel()) break;
                        if (l>0) detector.updateMonitorBy(progressionSegmentation);
                        // Passing the running count keeps file names unique across calls. With 3
                        // selections so far and 2 new classes, the files are selection_4.ops and
                        // selection_5.ops.
                        List<Selection> segmentedSelections = getSelectionsFromSegmentation(segmentationConfigObject, imageSegmentation, imageSegmentationsPaths[l],segmentationSelections.size(), resultsDirPath);

                        segmentationSelections.addAll(segmentedSelections);
                    }
                }
            }
        }
        Message.print(MODULE, "Number of selections created: "+segmentationSelections.size());

        /*Merging selections*/
        detector.startNewTaskMonitor("Merging selections");
        selectionsByClass = mergeSelections(segmentationSelections, resultsDirPath, 1.);
        if (selectionsByClass==null) {
            Message.print(MODULE, "Number of merged selections created: 0");
            return;
        }
        Message.print(MODULE, "Number of merged selections created: "+selectionsByClass.size());

        Message.print(MODULE, "Deleting first selection files.");
        // The merged outputs were written to new files, so the per-image selection files are
        // removed whether or not they ended up in a merged group.
        for (Selection successFile : segmentationSelections) {
            successFile.deleteFile();
        }

        /*Clustering*/
        if (createClusters) {
            Message.print(MODULE, "Clustering points for each selection.");
            clusters = new ArrayList<>();
            for (int k=0; k<selectionsByClass.size();k++) {
                // A new indeterminate monitor is started for each selection before the stop check,
                // so the label shows the selection about to be clustered.
                detector.startNewIndeterminateTaskMonitor("Clustering selection "+(k+1)+" of "+selectionsByClass.size());
                if (detector.monitorStopOrCancel()) break;

                List<Cluster> clustersSelection = null;
                // Any exception from clustering is swallowed and reported the same way as a class
                // with zero clusters.
                try {
                    clustersSelection = ClusterSelection.clusterSelection(selectionsByClass.get(k), detector);
                } catch (Exception e) {}
                if (clustersSelection!=null && !clustersSelection.isEmpty()) {
                    Message.print(MODULE, "Number of clusters created for segmentation class " + selectionsByClass.get(k).getSegmentationClass() + ": " + clustersSelection.size());
                    clusters.addAll(clustersSelection);
                } else
                    Message.print(MODULE, "Number of clusters created for segmentation class "+selectionsByClass.get(k).getSegmentationClass()+": 0");

            }

            Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Total number of clusters created: "+clusters.size());
        }

        // This check calls monitorCancel, while the loops above call monitorStopOrCancel.
        if (detector.monitorCancel()) return;

        /*Create results*/
        createResults();


    }



    /**
     * Groups selections greedily. Each not-yet-merged selection k seeds a group, and later
     * unmerged selections that match it are added and flagged, so they never seed a group
     * themselves. For classes [A, B, A], the groups are {0, 2} and {1}. A merged selection takes
     * the seed's config and class.
     */
    private List<Selection> mergeSelections (List<Selection> selections, String outPath, double pixelSize) {
        /*Get parameters*/
        boolean mergeClassesFromDiffDetectors = detector.params._mergeClassesFromDifferentDetectors;

        /*Merge all successes intersection in the same pointcloud*/
        Message.print(MODULE, "Merging selection of the same segmentation class.");
        List<Selection> mergedSelections = new ArrayList<>();
        // For an empty list this step is infinite, but the loop body then never runs.
        double progressionDimension = 1./(selections.size()*1.);
        for (int k=0; k<selections.size();k++) {
            if (detector.monitorStopOrCancel()) break;

            detector.updateMonitorTo(progressionDimension*k);

            Selection selection = selections.get(k);
            if (selection.isMerged()) continue;

            List<String> selectionFilesToMerge = new ArrayList<>();
            selectionFilesToMerge.add(selection.getFilePath());
            for (int l=k+1; l<selections.size();l++) {
                detector.monitorStopOrCancel();

                Selection selection2 = selections.get(l);
                if (selection2.isMerged()) continue;

                // When merging across detectors is off, both the config object and the numeric
                // class must match. Otherwise only the class label strings are compared, so equal
                // labels from different detectors end up together.
                if (!mergeClassesFromDiffDetectors) {
                    if (!(selection2.getSegmentationConfigObject().same(selection.getSegmentationConfigObject()) && selection2.getSegmentationClass() == selection.getSegmentationClass())) {
                        continue;
                    }

                    selectionFilesToMerge.add(selection2.getFilePath());
                    selection2.setMerged();
                } else {
                    if (!(Strings.areEqual(selection2.getSegmentationClassLabel(), selection.getSegmentationClassLabel())))
                        continue;

                    selectionFilesToMerge.add(selection2.getFilePath());
                    selection2.setMerged();
                }

            }
            Message.print(MODULE, "Number of selection files to merge for class " + selection.getSegmentationClass()+" from detector "+selection.getSegmentationConfigObject().getDetectorName()+ " : "+selectionFilesToMerge.size());
            if (!selectionFilesToMerge.isEmpty()) {
                String pathMergedPoints =null;
                // Merged files are numbered by how many groups have succeeded so far:
                // merged_selection_1.ops, merged_selection_2.ops, and so on.
                String name = "merged_selection_"+(mergedSelections.size()+1)+".ops";
                File outputFile = MultisetWriteAdvanced.getProjectTypeSelectionFile(new File(outPath), false,name);
                pathMergedPoints = outputFile.getPath();
                try {
                    // Errors are printed, not thrown. Success is judged only by whether the output
                    // file exists.
                    OPCFile.mergeSelectionFiles(detector.pointCloud.getFileName(), selectionFilesToMerge, pathMergedPoints, null);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // A group whose merged file was not produced is dropped from the results.
                if (new File(pathMergedPoints).exists())
                    mergedSelections.add(new Selection(selection.getSegmentationConfigObject(), selection.getSegmentationClass(), pathMergedPoints));
            }
        }

        return mergedSelections;
    }


    /**
     * Reads one segmentation image, finds its classes, and writes one selection file per class of
     * interest through writeSelectionFile. It returns an empty list when the image or its samples
     * cannot be read, and a shorter list when a class produced no file.
     */
    private List<Selection> getSelectionsFromSegmentation(SegmentationConfigObject segmentationConfigObject, ImageSegmentation imageSegmentation, String segmentationImagePath, int numberPreviousSelections, String outPath) {
        PhotoProjection photoProjection = imageSegmentation.getProjection();
        List<Selection> classSelections = new ArrayList<>();

        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Getting selection of segmentation file: "+segmentationImagePath);

        BufferedImage segmentationImage = null;
        try {
            // ImageIO.read returns null when no reader handles the file. That case and an
            // IOException both end in the empty-list return below.
            segmentationImage = ImageIO.read(new File(segmentationImagePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (segmentationImage == null) {
            Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Segmentation file could not be read: "+segmentationImagePath);
            return classSelections;
        }
        int columns = segmentationImage.getWidth();
        int rows = segmentationImage.getHeight();

        Dimension dim3 = new Dimension();
        int [] bands =null;
        try {
            // The samples are read as a flat int array and then reshaped by Utils.convert2D into
            // rows by columns, using the size from the ImageIO read.
            bands = IIOTools.readBandSamplesAsInt32(segmentationImagePath, 0, 0, dim3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //get the segmentation classes present in the image
        if (bands == null) return classSelections;
        int [] segmentationClasses = extractClasses(bands);
        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Number of segmentation classes found: "+segmentationClasses.length);
        int [][] bands2D = Utils.convert2D(bands, rows, columns);

        /*Create point clouds*/
        File outDir = new File(outPath);
        if (!outDir.exists()) outDir.mkdirs();
        for (int n =0; n<segmentationClasses.length; n++) {
            Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Creating selection of classe: "+segmentationClasses[n]);
            if (detector.monitorStopOrCancel()) break;

            int currentClass = segmentationClasses[n];
            /*Check if this class of interest*/
            if (!isLabelOfInterest(segmentationConfigObject, currentClass)) {
                continue;
            }

            boolean[][] classBands = createClassMask(currentClass, bands2D);

            /*Create selection*/
            String pathPoints = null;
            // The name index is the number of selections from earlier calls plus those added here,
            // plus one.
            String name = "selection_"+(numberPreviousSelections+classSelections.size()+1)+".ops";
            File outputFile = MultisetWriteAdvanced.getProjectTypeSelectionFile(new File(outPath), false,name);
            pathPoints = outputFile.getPath();
            writeSelectionFile(classBands, photoProjection, pathPoints, columns, rows);

            /*Check if selection is empty*/
            if (new File(pathPoints).exists())
                classSelections.add(new Selection(segmentationConfigObject, currentClass, pathPoints));
        }

        return classSelections;
    }


    //extract the segmentation classes of the image bands
    private static int[] extractClasses (int [] bands) {
        List<Integer> classes = new ArrayList<>();
        for (int band : bands) {
            if (band==BACKGROUND_CLASS) continue; //don't take the background
            if (!classes.contains(band))
                classes.add(band);
        }
        int [] convertTo = new int [classes.size()]; //int[] copy of the List<Integer>
        for (int i=0 ; i<classes.size(); i++)
            convertTo[i] = classes.get(i);
        return convertTo;
    }

    //create a mask of the class in the bands
    private static boolean[][] createClassMask(int classId, int[][] bands2D) {
        boolean[][] classBands2D = new boolean[bands2D.length][bands2D[0].length];
        for (int i = 0 ; i<bands2D.length ; i++) {
            for (int j = 0 ; j<bands2D[i].length ; j++) {
                classBands2D[i][j] = (bands2D[i][j] == classId);
            }
        }
        return classBands2D;
    }


    /**
     * Makes a first pass that writes a selection to a temp file, using a search area built from
     * the image corners and the mask. Without line-of-sight limiting, that file is renamed to
     * pathPoints. With it, a second pass driven by points gathered from the first selection writes
     * pathPoints, and the temp file is deleted.
     */
    private void writeSelectionFile (boolean[][] bands, PhotoProjection photoProjection, String pathPoints, int imageWidth, int imageHeight) {
        /*get parameters*/
        boolean limitLinesOfSight = detector.params._selectByLineOfSight;
        double maxPredictionDistance = detector.params._maxSearchDistance;
        double pixelSize = detector.params._pixelSize;
        Integer[] classificationInclude = detector.params._classificationInclude;
        Integer[] classificationExclude = detector.params._classificationExclude;


        /*Get bounds of selection*/
        OPoint3D [] photoPojectionCorner = new OPoint3D[4]; //for the normalized lines of sight
        for (int i=0; i<4; i++)
            photoPojectionCorner[i] = OPoint3D.create();
        // World directions are taken at the four image corners in order (0,0), (0,height),
        // (width,height) and (width,0), so the lines below go around the image frame.
        photoProjection.getDirectionWorld(0, 0, 0, photoPojectionCorner[0]);
        photoProjection.getDirectionWorld(0, 0, imageHeight, photoPojectionCorner[1]);
        photoProjection.getDirectionWorld(0, imageWidth, imageHeight, photoPojectionCorner[2]);
        photoProjection.getDirectionWorld(0, imageWidth, 0, photoPojectionCorner[3]);

        CRSCoordinate photoProjectionCRSPosition = photoProjection.getCRSPosition();
        // The camera position is moved into the detector CRS so that the sight lines and the
        // search area share one CRS.
        Coord3dDouble photoProjectionCoordinateCRSDetector = CRSTransform.transformCoordinate(photoProjectionCRSPosition.getCoordinate(), photoProjectionCRSPosition.getCRS(), detector.DETECTOR_CRS);

        OLine3D[] linesOfSightBounds = new OLine3D[4];
        for (int i = 0 ; i < 4 ; i++) {

            OPoint3D opointCollinearsBounds = photoPojectionCorner[i];
            // Each line's far end is computed by Utils.moveCoordinate from the camera position and
            // the corner direction.
            Coord3dDouble coordinate3DCollinearBounds = Utils.moveCoordinate(photoProjectionCoordinateCRSDetector, opointCollinearsBounds);

            linesOfSightBounds[i] = OLine3D.fromCoordinates(photoProjectionCoordinateCRSDetector, coordinate3DCollinearBounds);
        }

        boolean createBoundingBox = false;
        // If the start points of any pair among the first three lines coincide, the search area is
        // the box below instead of Utils.getPath2D.
        if ((linesOfSightBounds[0].getPoint1().isEqual(linesOfSightBounds[1].getPoint1())) || (linesOfSightBounds[0].getPoint1().isEqual(linesOfSightBounds[2].getPoint1())) || (linesOfSightBounds[1].getPoint1().isEqual(linesOfSightBounds[2].getPoint1())))
            createBoundingBox = true;

        SPath boundsPath = null;
        if (createBoundingBox) {
            // The box is built around the camera position from maxPredictionDistance in X and Y,
            // with 0 for the third argument. Its four corners form one closed ring.
            SpatialBounds spatialBounds = SpatialBounds.fromCoordinate(photoProjectionCoordinateCRSDetector, maxPredictionDistance, maxPredictionDistance, 0);
            boundsPath = SPath.fromPart(SPart.fromCoordinates(new Coord2dDouble[]{new Coord2dDouble(spatialBounds.getMinX(), spatialBounds.getMinY()), new Coord2dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY()), new Coord2dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY()), new Coord2dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY())}, true));
        } else {
            boundsPath = Utils.getPath2D(linesOfSightBounds, maxPredictionDistance);
        }

        SpatialArea boundsArea = new SpatialArea(boundsPath);

        /*Create selection*/
        String partialSelectionPath = pathPoints.substring(0, pathPoints.lastIndexOf("."))+"_temp.ops";
        // The first classifier works from the search area, the projection and the class mask. It
        // stays open because the second pass reuses it.
        ClassSelectionClassifier1 classSelectionClassifier1 = new ClassSelectionClassifier1(boundsArea, photoProjection, bands, detector);
        try {
            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), partialSelectionPath, classSelectionClassifier1.getAttribute(), classSelectionClassifier1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without line-of-sight limiting, the first pass is the result. If the rename fails, the
        // error is ignored, no file exists at pathPoints, and the caller drops this class.
        if (!limitLinesOfSight) {
            File selectionFile = new File(partialSelectionPath);
            if (selectionFile.exists()) {
                try {
                    FileSystem.renameFile(partialSelectionPath, pathPoints);
                } catch (Exception e) {}
            }
            classSelectionClassifier1.close();
            return;
        }


        /*Select line of sight points*/
        PointCloudReaderMR pointCloudReader = null;
        try {
            pointCloudReader = OPCReader.openFile(detector.pointCloud.getFileName(), false);
        } catch (Exception e) { e.printStackTrace();}
        // The originally opened reader is kept because clipToSelection may return another reader.
        // Both are closed below, and the original only once when they are the same object.
        PointCloudReaderMR openedReader = pointCloudReader;
        try {
            pointCloudReader = pointCloudReader.clipToSelection(new PointCloudSelectionParameters(partialSelectionPath));
        } catch (Exception e) {e.printStackTrace();}

        // Coordinates are collected from the points clipped to the first selection, using both
        // CRSs, the area's bounding box, pixelSize and the classification include and exclude
        // filters.
        List<Coord3dDouble> linesOfSightBoundsPoints = PointCloudUtils.getCoordinatesBounds2D(pointCloudReader, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS, boundsArea.getBoundingBox(), pixelSize, classificationInclude, classificationExclude);
        try {
            pointCloudReader.close();
            if (openedReader != pointCloudReader) openedReader.close();
        } catch (Exception e) {e.printStackTrace();}
        // When no points were gathered, no file is written at pathPoints, so the class yields no
        // selection.
        if (!linesOfSightBoundsPoints.isEmpty()) {
            List<OPoint3D> opointCollinearsBounds = new ArrayList<>();
            for (Coord3dDouble boundCoordinate : linesOfSightBoundsPoints) {
                OPoint3D op = OPoint3D.fromCoordinate(boundCoordinate, true);
                opointCollinearsBounds.add(op);
            }

            // The second classifier combines the camera position, the gathered points and the
            // first classifier.
            ClassSelectionClassifier2 classifier2 = new ClassSelectionClassifier2(photoProjectionCoordinateCRSDetector, opointCollinearsBounds, classSelectionClassifier1, detector);
            try {
                OPCFile.createSelectionFile(detector.pointCloud.getFileName(), pathPoints, classifier2.getAttribute(), classifier2, null);
            } catch (Exception e) {
            e.printStackTrace();
            }
            classifier2.close();
        }
        // The first classifier is closed after the second, which holds a reference to it. The temp
        // file is removed on this path whether or not the second pass ran.
        classSelectionClassifier1.close();
        FileUtils.deleteFile(partialSelectionPath);

    }

    /**
     * Moves each merged selection to a class_<id> file and builds an OPC file beside it. Then, if
     * clusters exist, it assigns IDs and writes the cluster, outline, selection and OPC outputs. A
     * stop inside either loop returns at once, which also skips the write options file.
     */
    private void createResults() {
        /*Get parameeters*/
        String outputDirectory = detector.params._targetDirPath;
        String extensionPath = detector.params._extensionDir;
        String outputCRS =  detector.params._targetCRS;
        boolean get2DOutline = detector.params._getGroundOutline;
        boolean get3DOutline =  detector.params._get3DOutline;

        Message.print(MODULE, "Creating the results.");
        detector.startNewIndeterminateTaskMonitor("Creating results");

        /*Create OPC for segmentation classes*/
        File outputDir = new File(outputDirectory);
        if (!outputDir.exists()) outputDir.mkdirs();

        /*Rename segmentation selections with correct class id*/
        if (selectionsByClass!=null) {
            if (!selectionsByClass.isEmpty()) {
                List<String> usedSelectionNames = new ArrayList<>();
                for (Selection selection : selectionsByClass) {
                    if (detector.monitorStopOrCancel()) return;

                    File selectionOPSFile = new File(selection.getFilePath());
                    String selectionName = "class_"+selection.getSegmentationClass();
                    // Repeated class IDs get suffixes. Three selections of class 3 are named
                    // class_3, class_3_2 and class_3_3.
                    for (int n = 2; usedSelectionNames.contains(selectionName); n++)
                        selectionName = "class_"+selection.getSegmentationClass()+"_"+n;
                    usedSelectionNames.add(selectionName);
                    File selectionFile = MultisetWriteAdvanced.getProjectTypeSelectionFile(outputDir, false, selectionName+".ops");
                    if (!selectionFile.getParentFile().exists()) selectionFile.getParentFile().mkdirs();
                    try {
                        // A failed rename is only printed, and OPC creation is still attempted
                        // from the target path.
                        FileSystem.renameFile(selectionOPSFile.getAbsolutePath(), selectionFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Creation of the OPC file
                    String pathSelection = selectionFile.getAbsolutePath();
                    String pathOPC = Files.replaceExtension(pathSelection, "opc");

                    try {
                        FileUtils.createOPCfromOPS(detector.pointCloud.getFileName(), pathSelection, pathOPC, extensionPath, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /*Create results*/
        if (outputCRS == null) outputCRS = detector.POINTCLOUD_CRS;

        /*Create spatialInformationSet*/
        if ((clusters!=null)){
            if (!clusters.isEmpty())
            {
                DetectedProject projectClusters = new DetectedProject(Cluster.getModelDefinition(), outputCRS);
                projectClusters.setExtensionDirectory(extensionPath);
                projectClusters.setCreateCsvOutput(true);

                // The ground and 3D outline projects share one model definition. They are filled
                // and written only when their flags are set.
                DetectedProject projectGroundOutline = new DetectedProject(Cluster.getModelDefinitionOutlines(), outputCRS);
                projectGroundOutline.setExtensionDirectory(extensionPath);

                DetectedProject project3DOutline = new DetectedProject(Cluster.getModelDefinitionOutlines(), outputCRS);
                project3DOutline.setExtensionDirectory(extensionPath);


                for (int j=0; j<clusters.size(); j++){
                    if (detector.monitorStopOrCancel()) return;

                    Cluster cluster = clusters.get(j);
                    // IDs are 1-based in list order. They are set before any object or file name
                    // reads getID.
                    cluster.setID(j+1);
                    /*add object to spatial information set*/
                    projectClusters.addObject(cluster.getSpatialInformationObject(projectClusters.getModelDefinition(), detector.DETECTOR_CRS, outputCRS));
                    /*if output contains outlines*/
                    if (get2DOutline) {
                        projectGroundOutline.addObject(cluster.getSpatialInformationObjectOutline(projectGroundOutline.getModelDefinition(), CoordinateModel.CM_2D, detector.DETECTOR_CRS, outputCRS));
                    }
                    if (get3DOutline) {
                        project3DOutline.addObject(cluster.getSpatialInformationObjectOutline(project3DOutline.getModelDefinition(), CoordinateModel.CM_3D, detector.DETECTOR_CRS, outputCRS));
                    }
                    /*create selection file*/
                    File selectionFile = MultisetWriteAdvanced.getProjectSelectionFile(outputDir, false, cluster.getID());
                    // The OPC file is built only if createSelection actually wrote the selection
                    // file. Errors from OPC creation are dropped silently.
                    cluster.createSelection(selectionFile.getAbsolutePath(), detector, false);

                    /*Create OPC file*/
                    if (selectionFile.exists()) {
                        File opcFile = MultisetWriteAdvanced.getProjectPointCloudFile(outputDir, false, cluster.getID());
                        try {
                            FileUtils.createOPCfromOPS(detector.pointCloud.getFileName(), selectionFile.getAbsolutePath(), opcFile.getAbsolutePath(), extensionPath, null);
                        } catch (Exception e) {
                        }
                    }
                }

                // Projects are written once, after the loop, so a stop inside the loop leaves them
                // unwritten.
                MultisetWriteAdvanced.addResultsToProjectDataSet(detector.getFeatureType(), outputDir, false, projectClusters);
                if (get2DOutline) {
                    MultisetWriteAdvanced.addOutlinesToProject(detector.getFeatureType(), outputDir, -1, false, false, projectGroundOutline);
                }
                if (get3DOutline) {
                    MultisetWriteAdvanced.addOutlinesToProject(detector.getFeatureType(), outputDir, -1, false, true, project3DOutline);
                }

            }
        }
        // Reached even with no selections or clusters, so the options file is written on every run
        // that does not return earlier.
        MultisetWriteSimplified.addWriteOptionsFile(outputDir, detector.params.getWriteOptions());
    }

    /**
     * A null array accepts every class, while an empty array accepts none.
     */
    protected static boolean isClassOfInterest (Integer[] classesOfInterest, int classId) {
        if (classesOfInterest == null) return true;
        for (Integer classOfInterest : classesOfInterest) {
            if (classOfInterest.intValue() == classId)
                return true;
        }
        return false;
    }

    /**
     * A class is rejected when its label equals "background", even if that label is listed. With a
     * null or empty list every other label is accepted; otherwise the label must equal one entry.
     * For example, with list ["car"], "car" passes and "tree" fails.
     */
    private boolean isLabelOfInterest(SegmentationConfigObject segmentationConfigObject, int classID) {
        String[] stringsOfInterest = detector.params._classesOfInterest;

        if (Strings.equals(segmentationConfigObject.getLabel(classID), "background")) return false; //we don't want the background class by default

        if ((stringsOfInterest==null) || (stringsOfInterest.length==0)) return true;

        for (String stringOfInterest : stringsOfInterest) {
            if (Strings.equals(stringOfInterest, segmentationConfigObject.getLabel(classID)))
                return true;
        }
        return false;
    }

}

package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionMethod;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TrajectoryReader.java
 * com.torvibex.app.ext.feature_detection.rutting
 *
 * Main class of the rutting detection, handling of reading of the trajectory
 * and scanning of different areas.
 */
public class TrajectoryReader {

    /** Instance of the main rutting detector class */
    private RuttingDetector detector;
    /** List of trajectory lines */
    private List<SpatialLine> trajectories;
    /** List of all the rutting clusters if done with the GridMap method. */
    private List<RuttingCluster> clusters;
    /** List of all the rutting areas if done with the polygon areas method. */
    private List<RuttingArea> areas;


    /**
     * Constructor of the {@link TrajectoryReader} class.
     * @param trajectories Trajectory lines.
     * @param detector Main detector instance.
     */
    public TrajectoryReader(List<SpatialLine> trajectories, RuttingDetector detector) {
        this.detector = detector;
        this.trajectories = trajectories;
    }


    /**
     * Get a rutting angle from a coordinate.
     * The rutting angle is the angle between the perpendicular and the coordinate.
     * @param coordinate Coordinate that we want to get the rutting angle of.
     * @param normal Normal vector at that coordinate.
     * @param trajectoryLine Trajectory line of the area where that coordinate is contained.
     * @return Rutting angle (if 45, 45° of rutting).
     */
    protected static double getRuttingAngle(Coord3dDouble coordinate, OPoint3D normal, OLine3D trajectoryLine) {
        // A missing or zero-length normal returns 0 instead of dividing by zero below.
        if (normal == null || normal.getLength() == 0)
            return 0;

        if (trajectoryLine == null)
            return 0;

        // The perpendicular is built at the coordinate's foot on the trajectory line, so it
        // crosses the direction of travel at that coordinate.
        OLine3D perpendicular = Utils.getPerpendicular(trajectoryLine, trajectoryLine.getProjection(OPoint3D.fromCoordinate(coordinate, true)));
        OPoint3D p1 = OPoint3D.fromCoordinate(coordinate, true);
        OPoint3D p2 = p1.add(normal);
        // The angle is the arcsine of the normal's length projected onto the perpendicular,
        // divided by its full length. A unit normal that projects to 0.5 gives asin(0.5), which is
        // 30°. Both projected distances are non-negative, so a valid ratio gives 0° to 90°.
        double result = Math.asin(perpendicular.getProjectionPoint(p1).getDistance(perpendicular.getProjectionPoint(p2)) / normal.getLength());
        return Math.toDegrees(result);
    }


    /**
     * Get a forward angle from a coordinate.
     * The forward angle is the angle between the trajectory line and the coordinate.
     * @param coordinate Coordinate that we want to get the rutting angle of.
     * @param normal Normal vector at that coordinate.
     * @param trajectoryLine Trajectory line of the area where that coordinate is contained.
     * @return Rutting angle (if 45, 45° of rutting).
     */
    protected static double getForwardAngle(Coord3dDouble coordinate, OPoint3D normal, OLine3D trajectoryLine) {
        if (normal == null || normal.getLength() == 0)
            return 0;

        if (trajectoryLine == null)
            return 0;

        OPoint3D p1 = OPoint3D.fromCoordinate(coordinate, true);
        OPoint3D p2 = p1.add(normal);
        // Same ratio as the rutting angle, but measured along the trajectory line itself. A unit
        // normal pointing fully along the direction of travel gives asin(1), which is 90°.
        double res = Math.asin(trajectoryLine.getProjectionPoint(p1).getDistance(trajectoryLine.getProjectionPoint(p2)) / normal.getLength());
        return Math.toDegrees(res);
    }


    /**
     * Get an absolute angle from a coordinate.
     * This is the angle between the z axis and the coordinate.
     * @param coordinate Coordinate that we want to get the rutting angle of.
     * @param normal Normal vector at that coordinate.
     * @return Rutting angle(if 45, 45° of rutting).
     */
    protected static double getAbsoluteAngle(Coord3dDouble coordinate, OPoint3D normal) {
        if (normal == null || normal.getLength() == 0)
            return 0;

        // A vertical line through the coordinate, one unit long in z, serves as the reference
        // axis.
        OLine3D perpendicular = new OLine3D(OPoint3D.fromCoordinate(coordinate, true), new OPoint3D(coordinate.getX(), coordinate.getY(), coordinate.getZ() + 1, true), true);
        OPoint3D p1 = OPoint3D.fromCoordinate(coordinate, true);
        OPoint3D p2 = p1.add(normal);
        // The arccosine measures tilt from vertical. A normal of (0, 0, 1) projects to its full
        // length and gives 0°, while a horizontal normal projects to nothing and gives 90°.
        double result = Math.acos(perpendicular.getProjectionPoint(p1).getDistance(perpendicular.getProjectionPoint(p2)) / normal.getLength());
        return Math.toDegrees(result);
    }


    /**
     * Create a TrajectoryReader object from a trajectory file path.
     * This can return null if there is an error opening the file.
     * @param trajectoryFile Trajectory file path.
     * @param detector Main detector instance.
     * @return TrajectoryReader instance
     */
    protected static TrajectoryReader getTrajectory(String trajectoryFile, RuttingDetector detector) {
        Message.print(RuttingDetector.MODULE, "Importing trajectory from " + trajectoryFile);

        List<SpatialLine> trajectories = null;
        String trajectoryCRS = null;
        try {
            trajectories = FileUtils.getLines(RuttingDetector.MODULE, trajectoryFile);
            trajectoryCRS = DataSetCRS.getResourceCRS(trajectoryFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either a missing line list or a missing CRS makes this return null, so callers must
        // handle null.
        if (trajectories == null || trajectoryCRS == null) {
            Message.print(RuttingDetector.MODULE, "Error getting trajectory from " + trajectoryFile);
            return null;
        }
        Message.print(RuttingDetector.MODULE, "Number of trajectory lines received: " + trajectories.size());


        List<SpatialLine> newTrajectories = new ArrayList<SpatialLine> ();
        for (SpatialLine line : trajectories) {
            // Null lines are dropped, and the rest are moved into the detector's CRS so that all
            // later distance and projection math uses one system.
            if (line != null)
                newTrajectories.add(line.transformCRS(trajectoryCRS, detector.DETECTOR_CRS));
        }

        return new TrajectoryReader(newTrajectories, detector);
    }


    /**
     * Separate the point cloud into several smaller areas and then scans it.
     */
    protected void scanTrajectory() {
        String targetDirectory = detector.params._targetDirectory;
        String trajectoryAreasPath = detector.params._trajectoryAreasPath;
        double marginLeftMin = detector.params._marginLeftMin;
        double marginLeftMax = detector.params._marginLeftMax;
        double marginRightMin = detector.params._marginRightMin;
        double marginRightMax = detector.params._marginRightMax;

        detector.startNewTaskMonitor("Scanning trajectory");
        Message.print(RuttingDetector.MODULE, "Scanning trajectory.");


        File dir = new File(targetDirectory);
        if (!dir.exists())
            dir.mkdirs();
        // The main OPA file is always the merge target, but the main OPS file is used only when
        // _saveOPSRutting is set.
        File mainOPASelectionFile = MultisetWriteSimplified.getProjectMainAttributeFile(dir);
        File mainOPSRuttingFile = null;
        if (detector.params._saveOPSRutting)
            mainOPSRuttingFile = MultisetWriteSimplified.getProjectMainSelectionFile(dir);

        PointAttribute attribute = getAngleAttribute(detector.params._angleOfInterest);
        List<String> OPAFiles = new ArrayList<String> ();
        List<String> OPSFiles = new ArrayList<String> ();
        int count = 0;
        List<GridMap> grids = new ArrayList<GridMap> ();
        clusters = new ArrayList<RuttingCluster> ();
        SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(trajectoryAreasPath, trajectories.toArray(new SpatialLine[trajectories.size()]), detector.DETECTOR_CRS, marginLeftMin, marginLeftMax, marginRightMin, marginRightMax);

        // With four areas each one advances progress by 0.25, and area 2 starts at 0.5. With no
        // areas the double division gives Infinity instead of throwing, and the loop never runs.
        double progressUnit = 1.0 / (areas.length * 1.0);
        for (int i = 0; i < areas.length && !detector.monitorStopOrCancel(); i++) {
            detector.updateMonitorTo(progressUnit * i);
            // The count rises once per area, so each area writes its own temporary OPA and OPS
            // files before the merge.
            String outputOPA = Utils.addPathExtension(mainOPASelectionFile.getAbsolutePath(), "_" + count);
            String outputOPS = null;
            if (mainOPSRuttingFile != null) {
                outputOPS = Utils.addPathExtension(mainOPSRuttingFile.getAbsolutePath(), "_" + count);
                OPSFiles.add(outputOPS);
            }
            count++;

            scanArea(areas[i], progressUnit, grids, outputOPA, outputOPS,
                    attribute, RuttingClassifier.ATTR_RUTTING_SELECTION,
                    this, detector.params._gridCellSize,
                    detector.params._rutting_minAngle, detector.params._getClusters);

            // File creation failures in scanArea are caught without rethrowing, so only OPA files
            // that exist on disk are passed to the merge.
            File f = new File(outputOPA);
            if (f.exists())
                OPAFiles.add(outputOPA);
        }
        // A cancel returns before clustering, so clusters stays as the empty list created above.
        if (detector.monitorStopOrCancel())
            return;

        //CLUSTERING
        Clustering.clusterRuttingAreas(grids, clusters, detector);

        //REMOVING SMALL GROUPS
        List<RuttingCluster> clustersToRemove = new ArrayList<RuttingCluster> ();
        for (RuttingCluster cluster : clusters) {
            if (cluster.getCells().size() < detector.params._clustering_minNumCells)
                clustersToRemove.add(cluster);
        }
        // Small clusters are collected first and removed afterwards, because removing from the
        // list while the for-each loop runs over it would throw ConcurrentModificationException.
        clusters.removeAll(clustersToRemove);

        //OPA MERGING
        try {
            OPCFile.mergeAttributeFilesFloat4(detector.pointCloud.getFileName(), OPAFiles, mainOPASelectionFile.getAbsolutePath(), detector.getProgressMonitor());
            // The temporary area files are deleted only once the merge has succeeded.
            Utils.deleteTemporaryFiles(OPAFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //OPS MERGING
        if (mainOPSRuttingFile != null) {
            Utils.cleanListOfFiles(OPSFiles);
            if (!OPSFiles.isEmpty()) {
                try {
                    OPCFile.mergeSelectionFiles(detector.pointCloud.getFileName(), OPSFiles, mainOPSRuttingFile.getAbsolutePath(), detector.getProgressMonitor());
                    Utils.deleteTemporaryFiles(OPSFiles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Scan a single trajectory area, either with a grid map or directly along the trajectory,
     * and write its OPA and OPS files when their paths are given.
     */
    private static void scanArea(SpatialArea area, double progressUnit, List<GridMap> grids, String outputOPA, String outputOPS,
            PointAttribute attribute, PointAttribute attributeRutting, TrajectoryReader reader, double gridCellSize,
            double minAngle, boolean getClusters) {
        if (area == null)
            return;

        // A grid cell size of 0 selects the direct trajectory scan. Only the grid branch adds to
        // grids, so areas scanned that way give nothing to clustering.
        if (gridCellSize != 0) {
            GridMap map = new GridMap(area, reader);
            map.map(null, reader.detector, progressUnit);
            grids.add(map);
            if (outputOPA != null) {
                RuttingClassifier classifier = new RuttingClassifier(attribute, map, reader.detector);
                try {
                    OPCFile.createAttributeFile(reader.detector.pointCloud.getFileName(), outputOPA, attribute, classifier, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputOPS != null) {
                RuttingClassifier classifier2 = new RuttingClassifier(attributeRutting, map, minAngle, reader.detector);
                try {
                    OPCFile.createSelectionFile(reader.detector.pointCloud.getFileName(), outputOPS, attributeRutting, classifier2, null);
                } catch (Exception e) {
                    Message.print("*****", " -*****  error! ");
                    e.printStackTrace();
                }
            }
        } else {
            // When clusters are requested without a grid, only a message is printed and the area
            // is still scanned.
            if (getClusters)
                Message.print(RuttingDetector.MODULE,
                        "Cannot cluster rutting areas when not using a grid map to detect rutting. Please increase value of: "
                        + DetectionMethod.getAutomatedDescription(ParamsDefinition.GRID_CELL_SIZE) + " .");
            SingleTrajectoryReader singleReader = new SingleTrajectoryReader(reader, area, null, reader.detector);
            if (outputOPA != null) {
                RuttingClassifier classifier = new RuttingClassifier(attribute, singleReader, reader.detector);
                try {
                    OPCFile.createAttributeFile(reader.detector.pointCloud.getFileName(), outputOPA, attribute, classifier, reader.detector.getProgressMonitor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputOPS != null) {
                RuttingClassifier classifier2 = new RuttingClassifier(attributeRutting, singleReader, minAngle, reader.detector);
                try {
                    OPCFile.createSelectionFile(reader.detector.pointCloud.getFileName(), outputOPS, attributeRutting, classifier2, reader.detector.getProgressMonitor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Scan the point cloud around the areas of interest and generate the OPA and OPS files to export.
     * @param pointCloudPath Path to the point cloud to study.
     * @param areasPath Path to the file containg areas of interest.
     */
    protected void scanAreasOfInterest(String pointCloudPath, String areasPath, RuttingDetector detector) {
        boolean saveOPAPerArea = detector.params._saveOPAPerArea;
        boolean saveOPAAllAreas = detector.params._saveOPAAllAreas;
        boolean saveOPSPerArea = detector.params._saveOPSPerArea;
        boolean saveOPSRutting = detector.params._saveOPSRutting;
        String dirPath = detector.params._targetDirectory;

        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();

        detector.startNewTaskMonitor("");

        //LOAD AREAS OF INTEREST
        areas = new ArrayList<RuttingArea>();
        // loadAreas adds nothing when the file is missing, unreadable or has no models. The empty
        // check below covers all of these cases.
        TrajectoryReader.loadAreas(areasPath, detector.DETECTOR_CRS, areas);

        if (areas.isEmpty()) {
            Message.print(RuttingDetector.MODULE, "No areas of interest received.");
            return;
        }
        Message.print(RuttingDetector.MODULE, "Number of areas of interest received: " + areas.size() + ".");


        //DECLARE ALL NEEDED VARIABLE
        File areaMainAttributeFile = null;
        // These stay null when their save flags are off. They are read only under the same flags,
        // and they are replaced for each area when the flags are on.
        File areaMainSelectionFile = null;
        List<String> areaAttributeFiles = null;
        List<String> areaSelectionFiles = null;
        PointAttribute attribute = getAngleAttribute(detector.params._angleOfInterest);
        PointAttribute attributeRutting = RuttingClassifier.ATTR_RUTTING_SELECTION;

        //SCANNING AND MERGING EACH AREA
        double progressUnit = 1.0 / (areas.size() * 1.0);
        for (int i = 0; i < areas.size() && !detector.monitorStopOrCancel(); i++) {
            Message.print(RuttingDetector.MODULE, "Scanning area of interest " + (i + 1) + " of " + areas.size() + ".");
            detector.updateMonitorTo(progressUnit * i, "Scanning area " + (i+1) + "/" + areas.size());
            SpatialArea area = areas.get(i).getArea();
            SpatialBounds bounds = area.getBounds();

            if (saveOPAPerArea || saveOPAAllAreas) {
                areaMainAttributeFile = MultisetWriteSimplified.getProjectAttributeFile(dir, areas.get(i).getFeatureID());
                areaAttributeFiles = new ArrayList<String> ();
            }
            if (saveOPSPerArea || saveOPSRutting) {
                areaMainSelectionFile = MultisetWriteSimplified.getProjectSelectionFile(dir, areas.get(i).getFeatureID());
                areaSelectionFiles = new ArrayList<String> ();
            }

            // Only areas whose bounds cover more than the section size squared are split. A
            // section size of 100 gives a limit of 10000 square units.
            if (Utils.getArea(bounds) > Math.pow(detector.params._trajectorySectionSize, 2)) {
                SpatialBounds[] bds = Utils.divideArea(area, detector.params._trajectorySectionSize);
                // Each section gets an equal share of this area's progress. An area share of 0.25
                // split into 5 sections gives 0.05 per section.
                double dividedProgressUnit = progressUnit /(bds.length * 1.0);
                Message.print(RuttingDetector.MODULE, "Area was divided into " + bds.length + " smaller sections.");
                for (int j = 0; j < bds.length && !detector.monitorStopOrCancel(); j++) {
                    String outputOPA = null;
                    if (areaMainAttributeFile != null)
                        outputOPA = Utils.addPathExtension(areaMainAttributeFile.getAbsolutePath(), "_" + j);
                    String outputOPS = null;
                    if (areaMainSelectionFile != null)
                        outputOPS = Utils.addPathExtension(areaMainSelectionFile.getAbsolutePath(), "_" + j);
                    if (detector.params._gridCellSize != 0) {
                        // The map is built over the whole area but filled only within the current
                        // section's bounds.
                        GridMap map = new GridMap(area, this);
                        map.map(bds[j], detector, dividedProgressUnit);
                        areas.get(i).setRuttingInfo(map, detector.params._rutting_minAngle);
                        if (saveOPAPerArea || saveOPAAllAreas) {
                            RuttingClassifier classifier = new RuttingClassifier(attribute, map, detector);
                            try {
                                OPCFile.createAttributeFile(detector.pointCloud.getFileName(), outputOPA, attribute, classifier, null);
                                areaAttributeFiles.add(outputOPA);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (saveOPSPerArea || saveOPSRutting) {
                            RuttingClassifier classifier2 = new RuttingClassifier(attributeRutting, map, detector.params._rutting_minAngle, detector);
                            try {
                                OPCFile.createSelectionFile(detector.pointCloud.getFileName(), outputOPS, attributeRutting, classifier2, null);
                                areaSelectionFiles.add(outputOPS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Section paths are added without checking that the scan wrote them.
                        areas.get(i).scanAreaAndSetInfo(bds[j], this, outputOPA, attribute, outputOPS, attributeRutting, detector);
                        if (saveOPAPerArea || saveOPAAllAreas)
                            areaAttributeFiles.add(outputOPA);
                        if (saveOPSPerArea || saveOPSRutting)
                            areaSelectionFiles.add(outputOPS);
                    }
                }
                // The merged file is registered with the detector, and the section files are
                // deleted, only if the merge returns without an exception.
                if ((saveOPAPerArea || saveOPAAllAreas) && !areaAttributeFiles.isEmpty()) {
                    try {
                        OPCFile.mergeAttributeFilesFloat4(pointCloudPath, areaAttributeFiles, areaMainAttributeFile.getAbsolutePath(), detector.getProgressMonitor());
                        detector.addOPAFileCreated(areaMainAttributeFile.getAbsolutePath());
                        Utils.deleteTemporaryFiles(areaAttributeFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if ((saveOPSPerArea || saveOPSRutting) && !areaSelectionFiles.isEmpty()) {
                    try {
                        OPCFile.mergeSelectionFiles(pointCloudPath, areaSelectionFiles, areaMainSelectionFile.getAbsolutePath(), detector.getProgressMonitor());
                        detector.addOPSFileCreated(areaMainSelectionFile.getAbsolutePath());
                        Utils.deleteTemporaryFiles(areaSelectionFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Small areas are scanned in one pass, and their files are written straight to the
                // main per-area paths with no merge step.
                if (detector.params._gridCellSize != 0) {
                    GridMap map = new GridMap(area, this);
                    map.map(null, detector, progressUnit);
                    areas.get(i).setRuttingInfo(map, detector.params._rutting_minAngle);
                    if (saveOPAPerArea || saveOPAAllAreas) {
                        RuttingClassifier classifier = new RuttingClassifier(attribute, map, detector);
                        try {
                            OPCFile.createAttributeFile(detector.pointCloud.getFileName(), areaMainAttributeFile.getAbsolutePath(), attribute, classifier, null);
                            detector.addOPAFileCreated(areaMainAttributeFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (saveOPSPerArea || saveOPSRutting) {
                        RuttingClassifier classifier2 = new RuttingClassifier(attributeRutting, map, detector.params._rutting_minAngle, detector);
                        try {
                            OPCFile.createSelectionFile(detector.pointCloud.getFileName(), areaMainSelectionFile.getAbsolutePath(), attributeRutting, classifier2, null);
                            detector.addOPSFileCreated(areaMainSelectionFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    String outputOPA = null;
                    if (areaMainAttributeFile != null)
                        outputOPA = areaMainAttributeFile.getAbsolutePath();
                    String outputOPS = null;
                    if (areaMainSelectionFile != null)
                        outputOPS = areaMainSelectionFile.getAbsolutePath();
                    areas.get(i).scanAreaAndSetInfo(null, this, outputOPA, attribute, outputOPS, attributeRutting, detector);
                    if (saveOPAPerArea || saveOPAAllAreas)
                        detector.addOPAFileCreated(areaMainAttributeFile.getAbsolutePath());
                    if (saveOPSPerArea || saveOPSRutting)
                        detector.addOPSFileCreated(areaMainSelectionFile.getAbsolutePath());
                }

            }
        }

        detector.finishTaskMonitor();
    }


    /**
     * Load all the rutting areas from the areas of interest file.
     * @param areasFile Areas of interest file path.
     * @param detectorCRS CRS of the detector.
     * @param result Rutting results object.
     */
    private static void loadAreas(String areasFile, String detectorCRS, List<RuttingArea> result) {
        if (areasFile == null || areasFile.isEmpty())
            return;

        String areasCRS = null;
        try {
            areasCRS = DataSetCRS.getResourceCRS(areasFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MemoryDataSet loadedAreas = null;
        try {
            loadedAreas = MemoryDataSet.loadFile(areasFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadedAreas == null)
            return;
        Model[] models = loadedAreas.getModels();
        if (models == null || models.length == 0)
            return;

        for (Model model : models) {
            List model_objects = model.listObjects();
            for (int i = 0; i < model_objects.size(); i++) {
                SpatialInformationObject sio = (SpatialInformationObject) model_objects.get(i);
                try {
                    // Objects whose spatial object is not an area are skipped through the catch
                    // below.
                    SpatialArea dbArea = (SpatialArea) sio.getSpatialObject();
                    Coordinate[] coords = dbArea.listCoordinates();
                    Coordinate[] newCoords = new Coordinate[coords.length];
                    for (int j = 0; j < coords.length; j++)
                        newCoords[j] = new Coord3dDouble(coords[j].getX(), coords[j].getY(), coords[j].getZ());
                    SpatialArea area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(newCoords, true)));
                    // The object id is narrowed to int by the cast.
                    int id = (int)sio.getObjectId();
                    Object[] values = null;
                    // Only the first attribute set's raw values are kept. The values are null when
                    // the object has no attribute set.
                    if (sio.getAttributeSetCount() > 0)
                        values = sio.getAttributeSetAt(0).getRawObjects();
                    // The area is moved from the file's CRS into the detector's CRS, so it matches
                    // the trajectories.
                    result.add(new RuttingArea(id, area.transformCRS(areasCRS, detectorCRS), values, model));
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }


    /**
     * Get all the spatial entities intermediate results created by the rutting polygon method.
     * These should be added to the resulting main Orbit DataBase.
     * @param detectedFeatures List of the detected features from the rutting polygon method.
     * @param sios List of the special information objects to add to the main Orbit DataBase.
     * @param iniPoints List of the spatial points to add to the main Orbit DataBase.
     * @param iniLines List of the spatial lines to add to the main Orbit DataBase.
     * @param iniAreas List of the spatial areas to add to the main Orbit DataBase.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, ArrayList<SpatialInformationObject> sios,
            ArrayList<SpatialPoint> iniPoints, ArrayList<SpatialLine> iniLines, ArrayList<SpatialArea> iniAreas) {
        // Either list is null until its scan method has run, so both are guarded. Areas reporting
        // isNull contribute nothing.
        if (clusters != null && !clusters.isEmpty())
            for (RuttingCluster cluster : clusters)
                cluster.getIntermediateResults(detectedFeatures, sios, iniPoints, iniLines, iniAreas);
        if (areas != null && !areas.isEmpty())
            for (RuttingArea area : areas)
                if (!area.isNull())
                    area.getIntermediateResults(detectedFeatures, sios, iniPoints, iniLines, iniAreas);
    }


    /**
     * Get rutting clusters that were calculated by the grid map function.
     * @return List of rutting clusters.
     */
    protected List<RuttingCluster> getRuttingClusters() {
        // Null until scanTrajectory has run. The field itself is returned, so later changes to the
        // list are seen by the caller.
        return clusters;
    }


    /**
     * Get the rutting areas that were detected by the areas of interest function.
     * @return List of rutting areas.
     */
    protected List<RuttingArea> getRuttingAreas() {
        // Null until scanAreasOfInterest has run.
        return areas;
    }


    /**
     * Get the {@link PointAttribute} related to the int value of the needed angle attribute.
     * @param value Angle type value.
     * @return Correct {@link PointAttribute}.
     */
    private static PointAttribute getAngleAttribute(int value) {
        if (value == RuttingClassifier.RUTTING_ANGLE)
            return RuttingClassifier.ATTR_RUTTING_ANGLE;
        if (value == RuttingClassifier.FORWARD_ANGLE)
            return RuttingClassifier.ATTR_FORWARD_ANGLE;
        if (value == RuttingClassifier.ABSOLUTE_ANGLE)
            return RuttingClassifier.ATTR_ABSOLUTE_ANGLE;

        // Any value not listed above falls back to the rutting angle attribute.
        return RuttingClassifier.ATTR_RUTTING_ANGLE;
    }


    //FINDING NEAREST LINE

    protected OLine3D getTrajectoryOLine(Coordinate coordinate) {
        // The first pass returns the first segment, in trajectory order, that the point lies
        // alongside. A projection parameter from 0 to 1 puts the foot of the point between the
        // segment's ends, so this is not always the closest segment.
        OPoint2D coord = OPoint2D.fromCoordinate(coordinate, true);
        for (int i = 0; i < trajectories.size(); i++) {
            Coordinate[] coords = trajectories.get(i).listCoordinates();

            for (int j = 0; j < coords.length - 1; j++) {
                OLine3D line = null;

                try {
                    // Segments whose construction throws are skipped, so one bad pair of
                    // coordinates does not stop the search.
                    line = OLine3D.fromCoordinates(coords[j], coords[j + 1]);
                } catch (Exception e) {
                    continue;
                }
                double d = LineUtils.to2D(line).getProjection(coord);

                if (!(d < 0) && !(d > 1))
                    return line;
            }
        }


        // The second pass runs only when no segment lies alongside the point. It finds the
        // 2D-nearest vertex of all trajectories and then picks between that vertex's neighbouring
        // segments.
        int index1 = 0;
        int index2 = 0;

        double dtemp = 0;
        double minDistance = Double.MAX_VALUE;

        for (int i = 0; i < trajectories.size(); i++) {
            Coordinate[] coords = trajectories.get(i).listCoordinates();

            for (int a = 0; a < coords.length; a++) {
                dtemp = CoordinateUtils.distance2D(coords[a], coordinate);
                if (dtemp < minDistance) {
                    minDistance = dtemp;
                    index1 = i;
                    index2 = a;
                }
            }
        }


        Coordinate[] coords = trajectories.get(index1).listCoordinates();

        // An end vertex has only one adjacent segment, so that segment is returned directly. This
        // needs the chosen line to have at least two coordinates.
        if (index2 == 0) {
            OLine3D line = OLine3D.fromCoordinates(coords[0], coords[1]);
            return line;
        } else if (index2 == coords.length - 1) {
            OLine3D line = OLine3D.fromCoordinates(coords[coords.length - 2], coords[coords.length - 1]);
            return line;
        }


        // An interior vertex has a segment on each side, and each is tested with the same 0 to 1
        // projection rule as the first pass.
        OLine3D line1 = OLine3D.fromCoordinates(coords[index2 - 1], coords[index2]);
        OLine3D line2 = OLine3D.fromCoordinates(coords[index2], coords[index2 + 1]);

        double d1 = LineUtils.to2D(line1).getProjection(coord);
        double d2 = LineUtils.to2D(line2).getProjection(coord);

        // The last comparison picks the segment the point overshoots by less: with d1 = 1.2 and d2
        // = -0.1, 0.2 is past the end of line1 and 0.1 is before the start of line2, so line2 is
        // returned.
        if (d1 >= 0 && d1 <= 1)
            return line1;
        else if (d2 >= 0 && d2 <= 1)
            return line1;
        else if (Math.abs(1 - d1) < Math.abs(d2))
            return line1;
        else
            return line2;
    }
}

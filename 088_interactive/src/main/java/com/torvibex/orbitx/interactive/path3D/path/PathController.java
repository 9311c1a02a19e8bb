package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.detection.util.clash.ClashLine;
import com.torvibex.detection.util.trim.TrajectoryAreas;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.PathPart;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.uif.application.UIFApplications;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The 'PathController' manages the path. The path is a dataset with a
 * 'path.ovf' file in the path-directory. The path can be drawn on the 3D-Map
 * or the 2D-Map, or created from trajectories, trajectory-areas, trajectory
 * parts, trajectory-lines or selected objects.
 */
public class PathController {

    /**
     * Name of the function
     */
    public static final String FUNCTION_NAME = "Draw Path";
    /**
     * Name of the attribute 'GPS_TIME_1'
     */
    public static final String ATTRIBUTE_GPS_TIME_1 = "GPS_TIME_1";
    /**
     * Description value for the attribute 'GPS_TIME_1'
     */
    public static final String ATTRIBUTE_DESCRIPTION_GPS_TIME_1 = "GPS time 1";
    /**
     * Name of the attribute 'GPS_TIME_2'
     */
    public static final String ATTRIBUTE_GPS_TIME_2 = "GPS_TIME_2";
    /**
     * Description value for the attribute 'GPS_TIME_2'
     */
    public static final String ATTRIBUTE_DESCRIPTION_GPS_TIME_2 = "GPS time 2";
    /**
     * Reference to the main-class
     */
    private ControlManager controlManager;
    /**
     * Reference to class to draw a path on the 3D-Map
     */
    private DrawPathOn3DMap drawPathOn3DMap;
    /**
     * Reference to class to draw only lines on the 3D-Map
     */
    private DrawPathOn3DMapOnlyLines drawPathOn3DMapOnlyLines;
    /**
     * Reference to class to draw on the 3D-Map with a length-profile
     */
    private DrawPathOn3DMapLengthProfile drawPathOn3DMapLengthProfile;
    /**
     * Reference to class to draw a perpendicular line on the 3D-Map
     */
    private DrawPathOn3DMapPerpendicular drawPathOn3DMapPerpendicular;
    /**
     * Reference to class to draw a perpendicular line on the 2D-Map
     */
    private DrawPathOn2DMapPerpendicular drawPathOn2DMapPerpendicular;
    /**
     * Reference to a dataset where the path will be added
     */
    private I_DataSet pathDataSet;
    /**
     * Reference that indicate if the path-dataset is visible in the
     * 'DataSetList' and therefore also in the 'Extensions-view'
     */
    private boolean dataSetVisible;
    /**
     * Reference that indicate if it will be zoomed to a path-dataset when
     * manipulating the dataset
     */
    private boolean zoomToDataSet;
    /**
     * True when the last call of setPathWithSpatialObject saved and reopened the path dataset.
     */
    private boolean pathWithSpatialObjectSet;
    /**
     * List with lines divided from a path where each line (with 2 points) can
     * be connected to a begin-time and end-time
     */
    private ArrayList<DataSetPathLine> listDataSetPathLines;
    /**
     * List with saved divided lines
     */
    private ArrayList<DataSetPathLine> savedDataSetPathLines;
    /**
     * List with trajectory-area objects
     */
    private ArrayList<AreaTrajectoryObject> listAreaTrajectoryObjects;
    /**
     * Bounds of all trajectory-area objects
     */
    private CRSSpatialBounds boundsTrajectoryAreas;

    /**
     * Constructor from the main-controller
     *
     * @param controlManager Main controller
     */
    public PathController(ControlManager controlManager) {
        // The path dataset is visible in the dataset list by default, and the view zooms to it on
        // changes in the 2D view.
        this.controlManager = controlManager;
        this.dataSetVisible = true;
        this.zoomToDataSet = true;
    }

    /**
     * Get the path-dataset
     *
     * @return Path dataset
     */
    public I_DataSet getPathDataSet() {
        return this.pathDataSet;
    }

    /**
     * Get the view-definition from the main-controller
     *
     * @return View-definition
     */
    public ViewDefinition getViewDefinition() {
        return this.controlManager.getViewDefinition();
    }

    /**
     * Get the suffix-name from the main-controller
     *
     * @return Suffix-name
     */
    public String getSuffixName() {
        return this.controlManager.getSuffixName();
    }

    /**
     * Get the list with dataset-path-lines from the current path
     *
     * @return List with dataset-path-lines (null = no path-dataset available)
     */
    public ArrayList<DataSetPathLine> getListDataSetPathLines() {
        // The list is withheld while no path dataset is set, even if a list from an earlier
        // dataset still exists.
        if (pathDataSet == null) {
            return null;
        }
        return listDataSetPathLines;
    }

    /**
     * Get the list with trajectory-areas
     *
     * @return List with trajectory-area objects
     */
    public ArrayList<AreaTrajectoryObject> getListAreaTrajectoryObjects() {
        return this.listAreaTrajectoryObjects;
    }

    /**
     * Get the bounds of all trajectory-areas
     *
     * @return Bounds
     */
    public CRSSpatialBounds getBoundsTrajectoryAreas() {
        return boundsTrajectoryAreas;
    }

    /**
     * Get the path-file
     *
     * @param pathDirectory Path-directory
     * @return Path-file (null = no path-file available)
     */
    public static File getPathFile(File pathDirectory) {
        // The result is null only when the directory is null or missing. The returned file itself
        // may not exist yet, so callers that need it check exists() separately.
        if (pathDirectory == null) {
            return null;
        }
        if (!pathDirectory.exists()) {
            return null;
        }
        return new File(pathDirectory, "path.ovf");
    }

    /**
     * Get the filename from the trajectory-directory
     *
     * @param path Main-path
     * @return Trajectory-file
     */
    public static String getFileTraject(String path) {
        // The result is a plain string join with "/" as the separator.
        return path + "/traject";
    }

    /**
     * Get the traject-directory
     *
     * @param pathDirectory Path-directory
     * @return Traject-directory
     */
    public static File getTrajectDirectory(File pathDirectory) {
        File trajectDirectory = new File(pathDirectory, "traject");
        return trajectDirectory;
    }

    /**
     * Test if the traject-directory exists
     *
     * @param trajectDirectory Traject-directory
     * @return True = traject-directory exists
     */
    public static boolean hasTrajectDirectory(File trajectDirectory) {
        if (!trajectDirectory.exists()) {
            Message.printError("PathController", "Can't find the 'traject' directory.");
            return false;
        }
        return true;
    }

    /**
     * Test if there is a traject-path-file
     *
     * @param pathTrajectFile Traject-path-file
     * @return True = traject-path-file exists
     */
    public static boolean hasTrajectFile(File pathTrajectFile) {
        if (pathTrajectFile == null) {
            Message.printError("PathController", "Can't find the 'traject' file.");
            return false;
        }
        if (!pathTrajectFile.exists()) {
            Message.printError("PathController", "Can't find the 'traject' file.");
            return false;
        }
        return true;
    }

    /**
     * Test if a traject-dataset is opend
     *
     * @param trajectDataSet Traject-dataset
     * @return True = traject-dataset is available
     */
    public static boolean canOpenTrajectDataSet(I_DataSet trajectDataSet) {
        if (trajectDataSet == null) {
            Message.printError("PathController", "Can't open the 'traject' dataset.");
            return false;
        }
        return true;
    }

    /**
     * Test if there is a path
     *
     * @param path Path
     * @return True = path is available
     */
    public static boolean hasTraject(SPath path) {
        if (path == null) {
            Message.printError("PathController", "Can't get the 'traject'.");
            return false;
        }
        return true;
    }

    /**
     * Set the path dataset from path.ovf (in the path directory). The current
     * path dataset will be closed first. When the path file exists, it will be
     * opened as path dataset.
     */
    public void setDataSet() {
        try {
            // The current dataset is closed first. A path directory without a path file therefore
            // leaves pathDataSet null instead of keeping the previous dataset.
            Message.print("PathController", "Set path dataset");
            /*
            Close the current path dataset.
             */
            closeAllPathDataSets();
            /*
            Find the path file in the path directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            File pathFile = getPathFile(pathDirectory);
            if (pathFile != null) {
                if (pathFile.exists()) {
                    /*
                    Open the path dataset.
                     */
                    pathDataSet = openPathDataSet(pathFile);
                }
            }
            /*
            Test if the path dataset is available.
             */
            if (pathDataSet != null) {
                Message.print("PathController", "Path dataset : " + pathDataSet.getDataSetName());
                /*
                Update the visibility of the dataset in the dataset-list.
                 */
                updateDataSetVisibility(pathDataSet);
                /*
                Zoom to the path dataset on 2D map.
                 */
                if (zoomToDataSet && !controlManager.isView3D()) {
                    ControlManager.zoomToDataSetOn2DMap(controlManager.getViewportComponent(),
                            pathDataSet, false);
                }
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path dataset");
        }
    }

    /**
     * Close the connection to a path dataset, when it is open
     *
     * @param pathFile File of the path dataset
     */
    private void closePathDataSet(File pathFile) {
        try {
            I_DataSet checkDataSet = controlManager.getPathComponent().getOrbitClient().findDataSet(pathFile.getPath());
            if (checkDataSet != null) {
                Message.print("PathController", "Closing path dataset '" + pathFile.getPath() + "'");
                controlManager.getPathComponent().getOrbitClient().closeDataSet(pathFile.getPath());
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception, "Error while close path dataset");
        }
    }

    /**
     * Get a connection to a path dataset
     *
     * @param pathFile File of the path dataset
     * @return Dataset
     */
    private I_DataSet openPathDataSet(File pathFile) {
        try {
            return controlManager.getPathComponent().getOrbitClient().openDataSet(pathFile.getPath());
        } catch (Exception exception) {
            Message.printError("PathController", exception, "Error while open path dataset");
            return null;
        }
    }

    /**
     * Find an existing connection to a path dataset
     *
     * @param pathFile File of the path dataset
     * @return Path dataset (null = dataset not found)
     */
    private I_DataSet findPathDataSet(File pathFile) {
        try {
            I_DataSet findDS = controlManager.getPathComponent().getOrbitClient().findDataSet(pathFile.getPath());
            return findDS;
        } catch (Exception exception) {
            Message.printError("PathController", exception, "Error while find path dataset");
            return null;
        }
    }

    /**
     * Create model-definition
     *
     * @return Model-definition
     */
    private static ModelDefinition createPathModelDefinition() {
        CoordinateModel coordinateModel = CoordinateModel.CM_3D;
        // Model id 1 is what createListFromDataSet, setNewZ, getWKTFromSpatialObject and the
        // length methods read back with getModel(1) or through getPath. Every path dataset written
        // here holds exactly this one model.
        ModelDefinition modelDefinition = new ModelDefinition(1L, "Model",
                coordinateModel, 5, 1);
        return modelDefinition;
    }

    /**
     * Create attribute-set definition
     *
     * @param hasGPSTimes True = Add the gps-time attributes
     * @param rollAttribute Roll-attribute (not null = add the roll-attributes)
     * @return Attribute-set definition
     */
    private static AttributeSetDefinition createPathAttributeSetDefinition(
            boolean hasGPSTimes, String rollAttribute) {
        // Order matters here. NAME comes first, then the two GPS times when requested, then the
        // roll attributes. The attribute sets are sized from this definition and filled by
        // indexOf. rollAttribute only acts as a flag, and its value is not used for the
        // definition.
        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        AttributeDefinition attributeDefinition;
        /*
        The first attribute is the name of the object.
         */
        attributeDefinition = new AttributeDefinition(
                "NAME",
                null,
                8,
                null);
        attributeDefinition.setUserName("Name");
        attributeSetDefinition.add(attributeDefinition);
        /*
        Optional attributes with GPS times.
         */
        if (hasGPSTimes) {
            attributeDefinition = new AttributeDefinition(
                    ATTRIBUTE_GPS_TIME_1,
                    null,
                    8,
                    null);
            attributeDefinition.setUserName(ATTRIBUTE_DESCRIPTION_GPS_TIME_1);
            attributeSetDefinition.add(attributeDefinition);
            attributeDefinition = new AttributeDefinition(
                    ATTRIBUTE_GPS_TIME_2,
                    null,
                    8,
                    null);
            attributeDefinition.setUserName(ATTRIBUTE_DESCRIPTION_GPS_TIME_2);
            attributeSetDefinition.add(attributeDefinition);
        }
        /*
        Optional roll-attributes.
         */
        if (rollAttribute != null) {
            /*
            Add roll-attributes.
             */
            AttributeUtils.addRollAttributeDefinitions(attributeSetDefinition);
        }
        return attributeSetDefinition;
    }

    /**
     * Test if it is possible to draw lines on the 3D-Map
     *
     * @param onlyLines True = draw only lines
     * @return True = drawing possible on the 3D-Map
     */
    public boolean isDrawOn3DMap(boolean onlyLines) {
        if (!onlyLines) {
            if (drawPathOn3DMap == null) {
                return false;
            } else {
                return drawPathOn3DMap.isDrawing();
            }
        } else {
            if (drawPathOn3DMapOnlyLines == null) {
                return false;
            } else {
                return drawPathOn3DMapOnlyLines.isDrawing();
            }
        }
    }

    /**
     * Start to draw lines on the 3D-Map
     *
     * @param onlyLines True = draw only lines
     */
    public void startDrawOn3DMap(boolean onlyLines) {
        try {
            if (!onlyLines) {
                // Each drawer is created the first time it is needed and then reused for later
                // starts and stops.
                if (drawPathOn3DMap == null) {
                    drawPathOn3DMap = new DrawPathOn3DMap(controlManager);
                }
                drawPathOn3DMap.start();
            } else {
                if (drawPathOn3DMapOnlyLines == null) {
                    drawPathOn3DMapOnlyLines = new DrawPathOn3DMapOnlyLines(controlManager);
                }
                drawPathOn3DMapOnlyLines.start();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while start drawing on 3D-Map");
        }
    }

    /**
     * Stop to draw lines on the 3D-Map
     *
     * @param onlyLines True = draw only lines
     */
    public void stopDrawOn3DMap(boolean onlyLines) {
        try {
            if (!onlyLines) {
                if (drawPathOn3DMap == null) {
                    return;
                }
                drawPathOn3DMap.stop();
            } else {
                if (drawPathOn3DMapOnlyLines == null) {
                    return;
                }
                drawPathOn3DMapOnlyLines.stop();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while stop drawing on 3D-Map");
        }
    }

    /**
     * Test if it is possible to draw lines on the 3D-Map. Based on the
     * length-profile mechanism.
     *
     * @return True = drawing possible on the 3D-Map
     */
    public boolean isDrawOn3DMapLengthProfile() {
        if (drawPathOn3DMapLengthProfile == null) {
            return false;
        } else {
            return drawPathOn3DMapLengthProfile.isDrawing();
        }
    }

    /**
     * Start to draw lines on the 3D-Map. Based on the length-profile
     * mechanism.
     */
    public void startDrawOn3DMapLengthProfile() {
        try {
            if (drawPathOn3DMapLengthProfile == null) {
                drawPathOn3DMapLengthProfile = new DrawPathOn3DMapLengthProfile(controlManager);
            }
            drawPathOn3DMapLengthProfile.start();
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while start drawing on 3D-Map (length profile)");
        }
    }

    /**
     * Stop to draw lines on the 3D-Map. Based on the length-profile mechanism.
     */
    public void stopDrawOn3DMapLengthProfile() {
        try {
            if (drawPathOn3DMapLengthProfile == null) {
                return;
            }
            drawPathOn3DMapLengthProfile.stop();
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while stop drawing on 3D-Map (length profile)");
        }
    }

    /**
     * Test if it is possible to draw a perpendicular line (on the 3D-Map or on
     * the 2D-Map)
     *
     * @return True = drawing a perpendicular line possible
     */
    public boolean isDrawPerpendicular() {
        // The perpendicular tool counts as drawing when either the 3D drawer or the 2D drawer is
        // active.
        if (this.drawPathOn3DMapPerpendicular != null) {
            if (this.drawPathOn3DMapPerpendicular.isDrawing()) {
                return true;
            }
        }
        if (drawPathOn2DMapPerpendicular != null) {
            if (drawPathOn2DMapPerpendicular.isDrawing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start to draw a perpendicular line (on the 3D-Map or on the 2D-Map)
     *
     * @param on3DMap True = draw on the 3D-Map. False = draw on the 2D-Map
     */
    public void startDrawPerpendicular(boolean on3DMap) {
        try {
            if (on3DMap) {
                if (this.drawPathOn3DMapPerpendicular == null) {
                    this.drawPathOn3DMapPerpendicular = new DrawPathOn3DMapPerpendicular(controlManager);
                }
                this.drawPathOn3DMapPerpendicular.start();
            } else {
                if (drawPathOn2DMapPerpendicular == null) {
                    drawPathOn2DMapPerpendicular = new DrawPathOn2DMapPerpendicular(controlManager);
                }
                drawPathOn2DMapPerpendicular.start();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while start drawing perpendicular line");
        }
    }

    /**
     * Stop to draw a perpendicular line (on the 3D-Map or on the 2D-Map)
     */
    public void stopDrawPerpendicular() {
        try {
            // Both drawers are stopped, because the caller does not say which map was used to
            // start.
            if (this.drawPathOn3DMapPerpendicular != null) {
                this.drawPathOn3DMapPerpendicular.stop();
            }
            if (drawPathOn2DMapPerpendicular != null) {
                drawPathOn2DMapPerpendicular.stop();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while stop drawing perpendicular line");
        }
    }

    /**
     * Close the current path dataset
     */
    private void closeCurrentPathDataSet() {
        if (pathDataSet != null) {
            // The dataset name is used as the file path. This relies on the name being the path
            // the dataset was opened with, as in openPathDataSet.
            closePathDataSet(new File(pathDataSet.getDataSetName()));
        }
        // The field is cleared even when the close failed, because closePathDataSet only logs its
        // errors.
        pathDataSet = null;
    }

    /**
     * Reopen the path dataset from the path-file
     */
    private void reopenPathDataSet(File pathFile) {
        closePathDataSet(pathFile);
        pathDataSet = openPathDataSet(pathFile);
    }

    /**
     * Close the current path-dataset and render the viewport
     */
    private void closeAllPathDataSets() {
        // The viewport is rendered after closing so that the closed path no longer shows on the
        // map.
        try {
            /*
            Close the current path dataset.
             */
            closeCurrentPathDataSet();
            /*
            Render the viewport.
             */
            controlManager.getViewportComponent().render(true);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while closing the path datasets");
        }
    }

    /**
     * Set the path-legend on a dataset with path-data
     *
     * @param file Path-file of the dataset
     */
    private static void setPathLegend(File file) throws Exception {
        DefaultLegends.setLegend(file, DefaultLegends.getPathLegend(), false);
    }

    /**
     * Write a descriptor-file that belongs to the dataset with added
     * path-object
     *
     * @param pathFile Path-file of the dataset
     * @param modelDefinition Model-definition
     * @param crs Used CRS
     * @param suffixName Suffix-name (null = not available)
     */
    private static void writeDescriptorFile(File pathFile,
            ModelDefinition modelDefinition, String crs, String suffixName) throws Exception {
        /*
        Check to remove the current descriptor-file.
         */
        String descriptorFilename = Files.replaceExtension(pathFile.getPath(),
                "ord");
        // The descriptor sits next to the path file under the same name with the "ord" extension.
        // Any old one is deleted first so that the new CRS and user name replace it entirely.
        File descriptorFile = new File(descriptorFilename);
        if (descriptorFile.exists()) {
            descriptorFile.delete();
        }
        Message.print("PathController", "Creating descriptor file (" + crs + ")");
        /*
        Create the descriptor-file.
         */
        DataSetDescription dsDescription = new DataSetDescription(pathFile.getPath());
        // The user name becomes "Path" or "Path <suffix>". The CRS written here must be the CRS
        // the saved coordinates are actually in, because the reopened dataset reports it through
        // getDataSetDescription().getCRS().
        String suffixDSName = suffixName;
        if (suffixDSName == null) {
            dsDescription.setUserName("Path");
        } else {
            dsDescription.setUserName("Path " + suffixDSName);
        }
        dsDescription.setCRS(crs);
        ModelDefinition[] modelDefinitions = new ModelDefinition[1];
        modelDefinitions[0] = modelDefinition;
        ResourceDescriptor.writeFile(descriptorFilename, dsDescription,
                modelDefinitions);
    }

    /**
     * Clear the saved dataset-path-lines
     */
    public void clearSaveDataSetPathLines() {
        // Clearing the list makes createPathDataSetWithSavedDataSetPathLines return without doing
        // anything.
        savedDataSetPathLines = null;
    }

    /**
     * Create a new path-dataset with the saved dataset-path-lines
     */
    public void createPathDataSetWithSavedDataSetPathLines() {
        try {
            if (savedDataSetPathLines == null) {
                return;
            }
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return;
            }
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            closePathDataSet(pathFile);
            // This local shadows the field. The field keeps its old value until reopenPathDataSet
            // near the end assigns the freshly opened dataset, and only the field is used after
            // that.
            I_DataSet pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return;
            }
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    controlManager.getPathComponent().hasGPSTimes(), null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
            Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            /*
            Create the objects.
             */
            for (int i = 0; i < savedDataSetPathLines.size(); i++) {
                DataSetPathLine dataSetPathLine = savedDataSetPathLines.get(i);
                /*
                Get the line.
                 */
                OLine3D line = dataSetPathLine.getLine();
                /*
                Create a SPath.
                 */
                SPath sPath = new SPath(modelDefinition.getCoordinateModel());
                Coordinate coordinate;
                /*
                Point 0.
                 */
                OPoint3D point0 = line.getPoint0();
                coordinate = new Coord3dDouble(point0.getX(), point0.getY(),
                        point0.getZ());
                Coordinate coordinate0 = ControlManager.transformCoordinateTo(coordinate,
                        dataSetPathLine.getCRS(), referenceCRS);
                /*
                Point 1.
                 */
                OPoint3D point1 = line.getPoint1();
                coordinate = new Coord3dDouble(point1.getX(), point1.getY(),
                        point1.getZ());
                Coordinate coordinate1 = ControlManager.transformCoordinateTo(coordinate,
                        dataSetPathLine.getCRS(), referenceCRS);
                sPath.moveTo(coordinate0);
                sPath.lineTo(coordinate1);
                /*
                Create a SpatialLine.
                 */
                SpatialLine spatialObject = new SpatialLine(sPath);
                /*
                Create an object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                        spatialObject, null);
                /*
                Add an attributeSet.
                 */
                AttributeSet attributeSet = createPathAttributeSet(controlManager,
                        attributeSetDefinition, "" + i, dataSetPathLine, null);
                spatialInformationObject.addAttributeSet(attributeSet);
                /*
                Add the object.
                 */
                model.addObject(spatialInformationObject, true);
            }
            /*
            Write the OVF-file.
             */
            pathDataSet.save();
            // The OVF file is saved first, the descriptor is written next, and then the dataset is
            // reopened. The reopened connection then reads both files as they now stand, and the
            // field is updated from that reopen, not from the local dataset.
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
            Create new list with dataset-path-lines.
             */
            createListFromDataSet(this.pathDataSet);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while create path dataset with saved dataset-path-lines.");
        }
    }

    /**
     * Create a new path-dataset with the trajectory-areas
     */
    public void createPathDataSetWithTrajectoryAreas() {
        try {
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            // An empty or missing list, or one with more than 2000 areas, takes the no-path
            // branch. A list of exactly 2000 is still built into a path.
            if ((listAreaTrajectoryObjects == null)
                    || (listAreaTrajectoryObjects.size() == 0)
                    || (listAreaTrajectoryObjects.size() > 2000)) {
                /*
                When there are no (usable) trajectory-areas, then reopen a path-dataset
                or close the current one.
                 */
                File pathFile = getPathFile(pathDirectory);
                if (pathFile != null) {
                    if (pathFile.exists()) {
                        /*
                    Get the path dataset.
                         */
                        I_DataSet findPathDataSet = findPathDataSet(pathFile);
                        if (findPathDataSet == null) {
                            /*
                        Open the path dataset.
                             */
                            pathDataSet = openPathDataSet(pathFile);
                            if (pathDataSet != null) {
                                updateDataSetVisibility(pathDataSet);
                            }
                        }
                    }
                }
                closeCurrentPathDataSet();
            } else {
                /*
                Create a path-dataset with the trajectory-areas.
                 */
                File pathFile = getPathFile(pathDirectory);
                if (pathFile == null) {
                    return;
                }
                /*
                Set the path legend.
                 */
                setPathLegend(pathFile);
                /*
                Create the path-dataset. First close the current one.
                 */
                closePathDataSet(pathFile);
                I_DataSet pathDataSet = openPathDataSet(pathFile);
                if (pathDataSet == null) {
                    return;
                }
                /*
                Get the reference CRS.
                 */
                String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
                if (referenceCRS == null) {
                    referenceCRS = pathDataSet.getDataSetDescription().getCRS();
                }
                /*
                Create the model-definition.
                 */
                ModelDefinition modelDefinition = createPathModelDefinition();
                /*
                Create the attribute-set-definition.
                 */
                AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                        false, null);
                modelDefinition.addAttributeSet(attributeSetDefinition);
                /*
                Create the model.
                 */
                Model model = Model.create(modelDefinition);
                Model[] models = new Model[1];
                models[0] = model;
                /*
                Add the model to the dataset.
                 */
                pathDataSet.setModels(models);
                /*
                Create the objects.
                 */
                SPath allSPath = null;
                String allSPathCRS = referenceCRS;
                for (int i = 0; i < listAreaTrajectoryObjects.size(); i++) {
                    AreaTrajectoryObject areaTrajectoryObject = listAreaTrajectoryObjects.get(i);
                    // With no reference CRS, the CRS of the first area is used for every area.
                    // Each area's line is then requested in that CRS, so all merged parts share
                    // one CRS, and that same CRS goes into the descriptor.
                    if (allSPathCRS == null) {
                        allSPathCRS = areaTrajectoryObject.getCRS();
                    }
                    SpatialLine oneSpatialLine = areaTrajectoryObject.getLine(
                            allSPathCRS);
                    // All area lines are merged as parts of one SPath, so the dataset gets a
                    // single object: id 1, named "0". The list is non-empty here, so allSPath is
                    // always created.
                    SPath oneSPath = oneSpatialLine.getPath().copy(true);
                    if (allSPath == null) {
                        allSPath = new SPath(oneSPath.getCoordinateModel());
                    }
                    allSPath.addParts(oneSPath);
                }
                SpatialLine allSpatialLine = TrajectoryAreas.checkTrajectoryLine(allSPath);
                /*
                Create an object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(1,
                        allSpatialLine, null);
                /*
                Add an attributeSet.
                 */
                AttributeSet attributeSet = createAreaAttributeSet(
                        attributeSetDefinition, "0");
                spatialInformationObject.addAttributeSet(attributeSet);
                /*
                Add the object.
                 */
                model.addObject(spatialInformationObject, true);
                /*
                Write the OVF-file.
                 */
                pathDataSet.save();
                writeDescriptorFile(pathFile, modelDefinition, allSPathCRS,
                        getSuffixName());
                reopenPathDataSet(pathFile);
                updateDataSetVisibility(this.pathDataSet);
                this.pathDataSet.fireChangeEvent();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while create path dataset with trajectory-areas");
        }
    }

    /**
     * Create the list with dataset-path-lines
     */
    public void createListDataSetPathLines() {
        try {
            if (pathDataSet != null) {
                createListFromDataSet(pathDataSet);
            } else {
                listDataSetPathLines = new ArrayList();
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while create list dataset path lines");
        }
    }

    /**
     * Create a list with divided path-lines from a dataset
     *
     * @param pathDataSet Path dataset
     */
    private void createListFromDataSet(I_DataSet pathDataSet) {
        try {
            listDataSetPathLines = new ArrayList();
            Message.print("PathController", "Create list with path-lines from dataset '" + pathDataSet.getDataSetName() + "'");
            // The lines are read from model 1 and tagged with the dataset's CRS. This matches the
            // layout written by every create method in this class.
            Model model = pathDataSet.getModel(1);
            String crs = pathDataSet.getDataSetDescription().getCRS();
            ModelDefinition modelDefinition = model.getDefinition();
            int objectCount = model.getObjectCount();
            for (int i = 0; i < objectCount; i++) {
                SpatialInformationObject spatialObject = model.getObject(i);
                DataSetPathLine dataSetPathLine = createDataSetPathLine(
                        controlManager.getPathComponent(), modelDefinition, crs,
                        spatialObject);
                // Objects rejected by the timestamp check, or that are not lines, are left out.
                // The list can therefore be shorter than the model's object count.
                if (dataSetPathLine != null) {
                    listDataSetPathLines.add(dataSetPathLine);
                }
            }
            Message.print("PathController", "Number of path-lines : " + listDataSetPathLines.size());
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while create list dataset path lines.");
        }
    }

    /**
     * Create an attribute-set (name, GPS-times and roll-values)
     *
     * @param controlManager Reference to the main-controller (for getting the
     * 'hasGPSTimes' value)
     * @param attributeSetDefinition Attribute-set definition
     * @param name Name of the object
     * @param dataSetPathLine Dataset-path-line (null = create attribute-set
     * without GPS-times)
     * @param clashLine Clash-line (null = create attribute-set without
     * roll-values)
     * @return Attribute-set
     */
    private static AttributeSet createPathAttributeSet(
            ControlManager controlManager,
            AttributeSetDefinition attributeSetDefinition,
            String name,
            DataSetPathLine dataSetPathLine,
            ClashLine clashLine) {
        // The value array is sized from the definition, so every slot not written below stays
        // null.
        AttributeSet attributeSet = new AttributeSet(attributeSetDefinition.getId(),
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                new Object[attributeSetDefinition.size()]);
        /*
        First attribute is the name.
         */
        int attribute = attributeSetDefinition.indexOf("NAME");
        attributeSet.setObject(attributeSetDefinition, attribute, name);
        if (dataSetPathLine != null) {
            /*
            Optional GPS-times.
             */
            if (controlManager.getPathComponent().hasGPSTimes()) {
                // Writing the GPS times relies on the definition having been built with the same
                // hasGPSTimes value. Every caller in this class that passes a dataset-path-line
                // builds its definition from hasGPSTimes().
                attribute = attributeSetDefinition.indexOf(ATTRIBUTE_GPS_TIME_1);
                attributeSet.setObject(attributeSetDefinition, attribute, dataSetPathLine.getGPSTime1());
                attribute = attributeSetDefinition.indexOf(ATTRIBUTE_GPS_TIME_2);
                attributeSet.setObject(attributeSetDefinition, attribute, dataSetPathLine.getGPSTime2());
            }
        }
        if (clashLine != null) {
            // The roll values need the roll attribute definitions. A clash-line is only created
            // when rollAttribute is non-null, and the same value was passed to
            // createPathAttributeSetDefinition.
            AttributeUtils.setRollValues(attributeSetDefinition, attributeSet,
                    clashLine.getRoll1(), clashLine.getRoll2());
        }
        return attributeSet;
    }

    /**
     * Create an attribute-set (name and GPS-times) from a trajectory-line
     *
     * @param pathComponent Reference to the path-component (for getting the
     * 'hasGPSTimes' value)
     * @param attributeSetDefinition Attribute-set definition
     * @param name Name of the object
     * @param trajectoryLine Trajectory-line (null = create attribute-set
     * without GPS-times)
     * @return Attribute-set
     */
    private static AttributeSet createTrajectoryAttributeSet(
            PathComponent pathComponent,
            AttributeSetDefinition attributeSetDefinition,
            String name,
            TrajectoryLine trajectoryLine) {
        AttributeSet attributeSet = new AttributeSet(attributeSetDefinition.getId(),
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                new Object[attributeSetDefinition.size()]);
        /*
        First attribute is the name.
         */
        int attribute = attributeSetDefinition.indexOf("NAME");
        attributeSet.setObject(attributeSetDefinition, attribute, name);
        if (trajectoryLine != null) {
            /*
               Optional GPS-times.
             */
            if (pathComponent.hasGPSTimes()) {
                attribute = attributeSetDefinition.indexOf(ATTRIBUTE_GPS_TIME_1);
                // The times are stored as strings, with "" + double. This is what lets
                // createDataSetPathLine and checkTimestamp, which accept only String values, read
                // them back through parseGpsTime.
                attributeSet.setObject(attributeSetDefinition, attribute, "" + trajectoryLine.getGPSTime1());
                attribute = attributeSetDefinition.indexOf(ATTRIBUTE_GPS_TIME_2);
                attributeSet.setObject(attributeSetDefinition, attribute, "" + trajectoryLine.getGPSTime2());
            }
        }
        return attributeSet;
    }

    /**
     * Create an attribute-set (information for the trajectory-area)
     *
     * @param attributeSetDefinition Attribute-set definition
     * @param name Name of the object
     * @return Attribute-set
     */
    private static AttributeSet createAreaAttributeSet(
            AttributeSetDefinition attributeSetDefinition,
            String name) {
        AttributeSet attributeSet = new AttributeSet(attributeSetDefinition.getId(),
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                new Object[attributeSetDefinition.size()]);
        /*
        First attribute is the name.
         */
        int attribute = attributeSetDefinition.indexOf("NAME");
        attributeSet.setObject(attributeSetDefinition, attribute, name);
        return attributeSet;
    }

    /**
     * Set a new path (with added information from gps) in the
     * 'SavedDataSetPathLines' list and dataset and create a new
     * 'DataSetPathLines' list
     */
    public void setPathWithTrajectories() {
        try {
            /*
            Save the dataset-path-lines.
             */
            savedDataSetPathLines = listDataSetPathLines;
            /*
            Get the path-lines based on trajectory-lines without or with GPS-time filter.
             */
            boolean checkGPSTime = controlManager.getPathComponent().hasGPSTimes();
            // The GPS-time filter is applied only when the path component reports GPS times.
            listDataSetPathLines = controlManager.getPathComponent().getDataSetPathLines(
                    checkGPSTime);
            Message.print("PathController", "Number of dataset-path-lines = "
                    + (listDataSetPathLines == null ? 0 : listDataSetPathLines.size()));
            /*
            Create / update the path-dataset, based on the new dataset-path-lines.
             */
            try {
                /*
                Get the path-directory.
                 */
                File pathDirectory = controlManager.getPathComponent().getPathDirectory();
                if (pathDirectory == null) {
                    return;
                }
                /*
                No dataset-path-lines created.
                 */
                if (listDataSetPathLines == null) {
                    /*
                    No path-lines available. Then reopen a path-dataset or close the current one.
                     */
                    File pathFile = getPathFile(pathDirectory);
                    if (pathFile != null) {
                        if (pathFile.exists()) {
                            /*
                            Get the path dataset.
                             */
                            I_DataSet findPathDataSet = findPathDataSet(pathFile);
                            if (findPathDataSet == null) {
                                /*
                                Open the path dataset.
                                 */
                                pathDataSet = openPathDataSet(pathFile);
                                if (pathDataSet != null) {
                                    updateDataSetVisibility(pathDataSet);
                                }
                            }
                        }
                    }
                    closeCurrentPathDataSet();
                } /*
                 * Update the path-dataset: close the dataset first, create the
                 * new path and reopen the dataset.
                 */
                else {
                    /*
                    Get the path-file.
                     */
                    File pathFile = getPathFile(pathDirectory);
                    if (pathFile == null) {
                        return;
                    }
                    /*
                    Set the path legend.
                     */
                    setPathLegend(pathFile);
                    /*
                    Create the path-dataset. First close the current one.
                     */
                    closePathDataSet(pathFile);
                    I_DataSet pathDataSet = openPathDataSet(pathFile);
                    if (pathDataSet == null) {
                        return;
                    }
                    /*
                    Get the reference CRS.
                     */
                    String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
                    if (referenceCRS == null) {
                        referenceCRS = pathDataSet.getDataSetDescription().getCRS();
                    }
                    /*
                    Create the model-definition.
                     */
                    ModelDefinition modelDefinition = createPathModelDefinition();
                    /*
                    Create the attribute-set-definition.
                     */
                    AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                            controlManager.getPathComponent().hasGPSTimes(), null);
                    modelDefinition.addAttributeSet(attributeSetDefinition);
                    /*
                    Create the model.
                     */
                    Model model = Model.create(modelDefinition);
                    Model[] models = new Model[1];
                    models[0] = model;
                    /*
                    Add the model to the dataset.
                     */
                    pathDataSet.setModels(models);
                    /*
                    Create the objects.
                     */
                    String allSPathCRS = referenceCRS;
                    for (int i = 0; i < listDataSetPathLines.size(); i++) {
                        DataSetPathLine dataSetPathLine = listDataSetPathLines.get(i);
                        /*
                        Get the line.
                         */
                        OLine3D line = dataSetPathLine.getLine();
                        /*
                        Create a SPath.
                         */
                        SPath sPath = new SPath(modelDefinition.getCoordinateModel());
                        Coordinate coordinate;
                        /*
                        Point 0.
                         */
                        OPoint3D point0 = line.getPoint0();
                        coordinate = new Coord3dDouble(point0.getX(),
                                point0.getY(), point0.getZ());
                        Coordinate coordinate0 = coordinate;
                        /*
                        Point 1.
                         */
                        OPoint3D point1 = line.getPoint1();
                        coordinate = new Coord3dDouble(point1.getX(),
                                point1.getY(), point1.getZ());
                        Coordinate coordinate1 = coordinate;
                        String pointCRS;
                        /*
                        Convert the points to the reference-coordinate-system.
                         */
                        if (referenceCRS == null) {
                            // With no reference CRS the coordinates stay in each line's own CRS.
                            // The descriptor then takes the CRS of the last line, so all lines are
                            // expected to share one CRS.
                            pointCRS = dataSetPathLine.getCRS();
                            allSPathCRS = pointCRS;
                        } else {
                            pointCRS = dataSetPathLine.getCRS();
                            coordinate0 = ControlManager.transformCoordinateTo(
                                    coordinate0, pointCRS, referenceCRS);
                            coordinate1 = ControlManager.transformCoordinateTo(
                                    coordinate1, pointCRS, referenceCRS);
                        }
                        sPath.moveTo(coordinate0);
                        sPath.lineTo(coordinate1);
                        /*
                        Create a SpatialLine.
                         */
                        SpatialLine spatialObject = new SpatialLine(sPath);
                        /*
                        Create an object.
                         */
                        SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                                spatialObject, null);
                        /*
                        Add an attributeSet.
                         */
                        AttributeSet attributeSet = createPathAttributeSet(controlManager,
                                attributeSetDefinition, "" + i,
                                dataSetPathLine, null);
                        spatialInformationObject.addAttributeSet(attributeSet);
                        /*
                        Add the object.
                         */
                        model.addObject(spatialInformationObject, true);
                    }
                    /*
                    Write the OVF-file.
                     */
                    pathDataSet.save();
                    // allSPathCRS is the reference CRS when one exists. Otherwise it is the CRS of
                    // the last line processed, which matches the untransformed coordinates above.
                    writeDescriptorFile(pathFile, modelDefinition, allSPathCRS,
                            getSuffixName());
                    reopenPathDataSet(pathFile);
                    updateDataSetVisibility(this.pathDataSet);
                    this.pathDataSet.fireChangeEvent();
                }
            } catch (Exception exception) {
                Message.printError("PathController", exception,
                        "Error while create path dataset with trajectories");
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path with trajectories");
        }
    }

    /**
     * Get the trajectory-areas from the path-component and calculate the
     * bounds of all trajectory-areas
     */
    public void setPathWithTrajectoryAreas() {
        try {
            /*
            Get the trajectory-areas.
             */
            listAreaTrajectoryObjects = controlManager.getPathComponent().getAreaTrajectoryObjects();
            Message.print("PathController", "Number of trajectory-areas = " + listAreaTrajectoryObjects.size());
            // The list read here is kept in listAreaTrajectoryObjects and is used later by
            // createPathDataSetWithTrajectoryAreas.
            SpatialBounds spatialBounds = new SpatialBounds();
            String crs = null;
            for (int i = 0; i < listAreaTrajectoryObjects.size(); i++) {
                AreaTrajectoryObject areaTrajectoryObject = listAreaTrajectoryObjects.get(i);
                if (crs == null) {
                    crs = areaTrajectoryObject.getCRS();
                }
                // Only each area's centre point is added, so the bounds span the centres and not
                // the full areas. Example: centres (0,0) and (10,4) give bounds from 0 to 10 in x
                // and from 0 to 4 in y.
                spatialBounds.addPoint(areaTrajectoryObject.getCenterArea());
            }
            /*
            The bounds of all trajectory-areas.
             */
            if (crs != null) {
                // The CRS of the first area is taken for the bounds. An empty list leaves crs
                // null, and the bounds become null.
                boundsTrajectoryAreas = new CRSSpatialBounds(crs, spatialBounds);
            } else {
                boundsTrajectoryAreas = null;
            }
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path with trajectory-areas");
        }
    }

    /**
     * Set a new z-value for the line. Active when the dataset only consists of
     * one line.
     *
     * @param newZ New z-value
     */
    public void setNewZ(double newZ) {
        try {
            if (pathDataSet == null) {
                return;
            }
            Model model = pathDataSet.getModel(1);
            int objectCount = model.getObjectCount();
            // This only acts when model 1 holds exactly one object. With zero objects or several,
            // the dataset is left untouched and not saved.
            if (objectCount != 1) {
                return;
            }
            SpatialInformationObject spatialInformationObject = model.getObject(0);
            SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
            if (spatialObject instanceof SpatialLine) {
                SpatialLine spatialLine = (SpatialLine) spatialObject;
                /*
                Convert line to spath to manipulate the coordinates.
                 */
                SPath sPath = spatialLine.getPath().copy(true);
                SPath newPath = sPath.copy(true);
                /*
                Get and set a z on the coordinates.
                 */
                CoordinateIterator coordinateIterator = newPath.getCoordinateIterator();
                while (coordinateIterator.hasNext()) {
                    Coordinate coordinate = coordinateIterator.next();
                    // Every vertex of every part gets the same height. Example: (1,2,3)-(4,5,6)
                    // with newZ 10 becomes (1,2,10)-(4,5,10). The coordinates are changed on a
                    // copy, which then replaces the object's spatial object.
                    coordinate.setZ(newZ);
                }
                /*
                Replace the spatial-object.
                 */
                spatialInformationObject.setSpatialObject(new SpatialLine(newPath));
            }
            /*
            Save the dataset and flush.
             */
            pathDataSet.save();
            // The save and the change event also run when the single object is not a line. In that
            // case the object is saved unchanged.
            pathDataSet.fireChangeEvent();
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path dataset when drawing on 3D-viewer");
        }
    }

    /**
     * Get a WKT-object from the path one dataset where we also get information
     * from gps-information
     *
     * @param pathDS Path dataset (note: only the model with id 1 will be taken
     * into account)
     * @return WKT-object
     */
    public static WKTObject getWKTFromSpatialObject(I_DataSet pathDS) {
        if (pathDS == null) {
            return null;
        }
        try {
            SPath sPath = getPath(pathDS);
            if (sPath == null) {
                return null;
            }
            Model model = pathDS.getModel(1);
            ModelDefinition modelDefinition = model.getDefinition();
            int objectCount = model.getObjectCount();
            double gpstime1 = 0;
            double gpstime2 = 0;
            // Only the first and last objects are read: the start time comes from GPS_TIME_1 of
            // object 0, and the stop time from GPS_TIME_2 of the last object. Objects in between
            // are not inspected.
            for (int i = 0; i < objectCount; i++) {
                SpatialInformationObject spatialObject = model.getObject(i);
                if (i == 0) {
                    Object object = spatialObject.getAttribute(modelDefinition, "Attributes", ATTRIBUTE_GPS_TIME_1);
                    Message.print("PathController", "Start gps-time : " + object);
                    if (object instanceof String) {
                        gpstime1 = parseGpsTime(object.toString());
                    }
                }
                if (i == (objectCount - 1)) {
                    Object object = spatialObject.getAttribute(modelDefinition, "Attributes", ATTRIBUTE_GPS_TIME_2);
                    Message.print("PathController", "Stop gps-time : " + object);
                    if (object instanceof String) {
                        gpstime2 = parseGpsTime(object.toString());
                    }
                }
            }
            /*
            Convert the spath to WKT.
             */
            String wkt = WellKnownText.writeObject(
                    5, new SpatialLine(sPath), true, false);
            if (wkt == null) {
                return null;
            }
            // Either time left at 0 makes the result null. A path whose times are missing, blank
            // or zero gives no WKT object, even when the WKT string itself was produced.
            if ((gpstime1 == 0) || (gpstime2 == 0)) {
                return null;
            }
            return new WKTObject(wkt, gpstime1, gpstime2);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get WKT from spatial object");
            return null;
        }
    }

    /**
     * Get a spatial object from a WKT
     *
     * @param wktString WKT geomety-string
     * @return Spatial-line-object
     */
    public static SpatialLine getSpatialObjectFromWKT(String wktString) {
        if (wktString == null) {
            return null;
        }
        try {
            /*
            Convert the WKT-string into a spatial object.
             */
            SpatialObject spatialObject = WellKnownText.readObject(wktString);
            if (spatialObject == null) {
                return null;
            }
            /*
            Test if the spatial object is a line.
             */
            if (!(spatialObject instanceof SpatialLine)) {
                return null;
            }
            /*
            Convert the spatial object to a spatial line.
             */
            SpatialLine spatialLine = (SpatialLine) spatialObject;
            return spatialLine;
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get spatial object from WKT");
        }
        return null;
    }

    /**
     * Set a path-dataset (from a spatial object )
     *
     * @param wholePath True = set only the first part of the path, false = set
     * the whole path
     * @param spatialObject Spatial object (SPath type)
     * @param spatialCRS CRS of the spatial-object
     */
    public void setPathWithSpatialObject(boolean wholePath,
            SpatialObject spatialObject, String spatialCRS) {
        this.pathWithSpatialObjectSet = false;
        try {
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return;
            }
            /*
            Test the spatial object.
             */
            if (!(spatialObject instanceof SpatialLine)) {
                return;
            }
            SpatialLine spatialLine = (SpatialLine) spatialObject;
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return;
            }
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    controlManager.getPathComponent().hasGPSTimes(), null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            /*
            Add all parts of the spatial object or only one line part.
             */
            SPath sPath = spatialLine.getPath();
            // When wholePath is true, only part 0 becomes the path object. When it is false, all
            // parts are copied into one object. setPathFromLine passes false. A path with no parts
            // gives an empty model that is still saved.
            if (wholePath) {
                int partCount = sPath.getPartCount();
                if (partCount > 0) {
                    int part = 0;
                    // The path object always gets id 1 and the name "0", whichever branch runs.
                    SPart sPart = sPath.getPart(part);
                    SPath newLine = SPath.fromPart(sPart);
                    /*
                    Check the coordinate-model.
                     */
                    ControlManager.checkCoordinateModel(modelDefinition, newLine);
                    /*
                    Create the spatial line.
                     */
                    SpatialLine spatialObjectToPath = new SpatialLine(newLine);
                    /*
                    Create an object with the spatial-object.
                     */
                    SpatialInformationObject spatialInformationObject = new SpatialInformationObject(1,
                            spatialObjectToPath, null);
                    /*
                    Add an attribute-set.
                     */
                    AttributeSet attributeSet = createPathAttributeSet(controlManager,
                            attributeSetDefinition, "" + 0, null, null);
                    spatialInformationObject.addAttributeSet(attributeSet);
                    /*
                        Add the object to the model.
                     */
                    model.addObject(spatialInformationObject, true);
                }
            } else {
                // No transform happens in this method. The caller must pass coordinates that are
                // already in spatialCRS, which is written to the descriptor as given.
                SPath newLine = sPath.copy(true);
                /*
                Check the coordinate-model.
                 */
                ControlManager.checkCoordinateModel(modelDefinition, newLine);
                /*
                Create the spatial line.
                 */
                SpatialLine spatialObjectToPath = new SpatialLine(newLine);
                /*
                Create an object with the spatial-object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(1,
                        spatialObjectToPath, null);
                /*
                Add an attribute-set.
                 */
                AttributeSet attributeSet = createPathAttributeSet(controlManager,
                        attributeSetDefinition, "" + 0, null, null);
                spatialInformationObject.addAttributeSet(attributeSet);
                /*
                Add the object to the model.
                 */
                model.addObject(spatialInformationObject, true);
            }
            /*
             * Write the OVF-file and update.
             */
            pathDataSet.save();
            writeDescriptorFile(pathFile, modelDefinition, spatialCRS, getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            this.pathWithSpatialObjectSet = true;
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path dataset with spatial object");
        }
    }

    /**
     * Set a path-dataset (from a list with trajectory parts)
     *
     * @param list List with selected parts-objects
     */
    public void setPathWithTrajectoryParts(ArrayList<PathPart> list) {
        try {
            int objectCount = list.size();
            if (objectCount == 0) {
                return;
            }
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return;
            }
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return;
            }
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Get the CRS (also for the first line).
             */
            PathPart firstPathPart = list.get(0);
            // The reference CRS falls back in three steps: the component, then the existing
            // dataset description, then the CRS of the first part. Every part that differs from it
            // is transformed below.
            if (referenceCRS == null) {
                referenceCRS = firstPathPart.getCRS();
            }
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    controlManager.getPathComponent().hasGPSTimes(), null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            Message.print("PathController", "Add objects : " + list.size());
            for (int i = 0; i < list.size(); i++) {
                PathPart pathPart = list.get(i);
                /*
                Create an object with the spatial-object.
                 */
                SpatialInformationObject spatialInformationObject = pathPart.getSpatialInformationObject().copy(true);
                /*
                Check if the selected object needs to be transform.
                 */
                SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
                // The return value of contourTo2 is not used, so the transform has to take effect
                // on the path of the copy made above. The selected part itself keeps its own
                // coordinates.
                if (!referenceCRS.equals(pathPart.getCRS())) {
                    SPath sPath = spatialObject.getPath();
                    ControlManager.contourTo2(sPath, pathPart.getCRS(), referenceCRS);
                }
                // The copied objects keep their own ids and attributes. The path attribute-set
                // definition is not applied to them.
                model.addObject(spatialInformationObject, true);
            }
            /*
             * Write the OVF-file and update.
             */
            pathDataSet.save();
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS, getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
            Create new list with dataset-path-lines.
             */
            createListFromDataSet(this.pathDataSet);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path dataset with trajectory parts");
        }
    }

    /**
     * Set a trajectory-areas dataset (from a list with trajectory-areas)
     *
     * @param list List with trajectory-areas
     */
    public void setPathWithTrajectoryAreas(ArrayList<AreaTrajectoryObject> list) {
        try {
            int objectCount = list.size();
            if (objectCount == 0) {
                return;
            }
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return;
            }
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return;
            }
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Get the CRS (also for the first trajectory-area).
             */
            AreaTrajectoryObject firstAreaTrajectoryObject = list.get(0);
            if (referenceCRS == null) {
                referenceCRS = firstAreaTrajectoryObject.getCRS();
            }
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    false, null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            SPath allSPath = null;
            Message.print("PathController", "Add objects : " + objectCount + " (reference CRS = " + referenceCRS + ")");
            for (int i = 0; i < objectCount; i++) {
                AreaTrajectoryObject areaTrajectoryObject = list.get(i);
                // Each area's line is requested directly in the reference CRS, so no further
                // transform is needed. The descriptor below is written with that same CRS. The
                // argument list is used as given, and listAreaTrajectoryObjects is not changed.
                SpatialLine oneSpatialLine = areaTrajectoryObject.getLine(referenceCRS);
                SPath oneSPath = oneSpatialLine.getPath().copy(true);
                if (allSPath == null) {
                    allSPath = new SPath(oneSPath.getCoordinateModel());
                }
                allSPath.addParts(oneSPath);
            }
            SpatialLine allSpatialLine = TrajectoryAreas.checkTrajectoryLine(allSPath);
            /*
            Create an object.
             */
            SpatialInformationObject spatialInformationObject = new SpatialInformationObject(1,
                    allSpatialLine, null);
            /*
            Add an attributeSet.
             */
            AttributeSet attributeSet = createAreaAttributeSet(
                    attributeSetDefinition, "0");
            spatialInformationObject.addAttributeSet(attributeSet);
            /*
            Add the object.
             */
            model.addObject(spatialInformationObject, true);
            /*
            Write the OVF-file.
             */
            pathDataSet.save();
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
            Create new list with dataset-path-lines.
             */
            createListFromDataSet(this.pathDataSet);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path dataset with trajectory-areas");
        }
    }

    /**
     * Create a time-value from a string
     *
     * @param gpsTime Time-value as string
     * @return Time value
     */
    private static double parseGpsTime(String gpsTime) {
        // A null string, an empty string or a blank string yields 0, and getDouble is given 0 as
        // its fallback. Across this class 0 means "no time", so a real time value of 0 cannot be
        // told apart from a missing one.
        if (gpsTime == null) {
            return 0;
        }
        if (gpsTime.trim().length() == 0) {
            return 0;
        }
        return Numbers.getDouble(gpsTime, 0);
    }

    /**
     * Convert a spatial-object to a line (used for creating an
     * divided-path-line)
     *
     * @param spatialObject Spatial-line object
     * @return Line
     */
    private static OLine3D toLine3D(
            SpatialObject spatialObject) {
        // Only part 0 is used, and only its start and end coordinates. A part with vertices
        // (0,0,0), (5,0,0) and (5,5,0) becomes the single line (0,0,0)-(5,5,0). The caller must
        // pass a SpatialLine, or the cast fails.
        SpatialLine spatialLine = (SpatialLine) spatialObject;
        SPath sPath = spatialLine.getPath();
        SPart sPart = sPath.getPart(0);
        // The start and end coordinates must be Coord3dDouble instances, or the cast throws. The
        // path model is built on CoordinateModel.CM_3D.
        Coord3dDouble startCoordinateDS = (Coord3dDouble) sPart.getStartCoordinate();
        Coord3dDouble endCoordinateDS = (Coord3dDouble) sPart.getEndCoordinate();
        OPoint3D point0 = new OPoint3D(startCoordinateDS.getX(),
                startCoordinateDS.getY(), startCoordinateDS.getZ(), false);
        OPoint3D point1 = new OPoint3D(endCoordinateDS.getX(),
                endCoordinateDS.getY(), endCoordinateDS.getZ(), false);
        return new OLine3D(point0, point1, true);
    }

    /**
     * Create a dataset-path-line
     *
     * @param pathComponent Reference to the path-component (for getting the
     * check-time-method)
     * @param modelDefinition Model-definition
     * @param crs CRS
     * @param spatialObject Spatial obect
     * @return Dataset-path-line (null = trajectory-line is connected with a
     * invalid timestamp or is no valid line-object)
     */
    private static DataSetPathLine createDataSetPathLine(
            PathComponent pathComponent,
            ModelDefinition modelDefinition,
            String crs,
            SpatialInformationObject spatialObject) {
        Object name = spatialObject.getAttribute(modelDefinition,
                "Attributes",
                "NAME");
        Object time1 = spatialObject.getAttribute(modelDefinition,
                "Attributes", ATTRIBUTE_GPS_TIME_1);
        Object time2 = spatialObject.getAttribute(modelDefinition,
                "Attributes", ATTRIBUTE_GPS_TIME_2);
        // GPS times only count when both attributes hold strings, which is how
        // createTrajectoryAttributeSet stores them. Any other case, including attributes that are
        // absent, builds a line without times and with no timestamp check.
        if ((time1 instanceof String) && (time2 instanceof String)) {
            double gpstime1 = parseGpsTime(time1.toString());
            double gpstime2 = parseGpsTime(time2.toString());
            // The path-component check returns true for an invalid pair of times. The object is
            // then left out entirely and the caller receives null.
            boolean invalid = pathComponent.checkTimestamp(gpstime1, gpstime2);
            if (invalid) {
                Message.print("PathController", " - Invalid timestamp check for object with name '" + name + "'");
                return null;
            }
            SpatialObject spatialObject2 = spatialObject.getSpatialObject();
            if (spatialObject2 instanceof SpatialLine) {
                OLine3D line3D = toLine3D(spatialObject2);
                DataSetPathLine dataSetPathLine = new DataSetPathLine(line3D, crs,
                        time1.toString(), time2.toString());
                return dataSetPathLine;
            }
        } else {
            SpatialObject spatialObject2 = spatialObject.getSpatialObject();
            if (spatialObject2 instanceof SpatialLine) {
                OLine3D line3D = toLine3D(spatialObject2);
                DataSetPathLine dataSetPathLine = new DataSetPathLine(line3D, crs);
                return dataSetPathLine;
            }
        }
        Message.print("PathController", " - Invalid GPS attribute");
        return null;
    }

    /**
     * Check timestamp for a spatial-information-object with attribute
     * 'GPS_TIME_1' and 'GPS_TIME_2'
     *
     * @param modelDefinition Model-definition
     * @param spatialObject Spatial object
     * @return Result of the timestamp check of the path-component (false when
     * no GPS times are set)
     */
    public boolean checkTimestamp(ModelDefinition modelDefinition,
            SpatialInformationObject spatialObject) {
        // The return value is true when the path component rejects the pair of times. Objects
        // without both times as strings always give false, so they are accepted.
        Object time1 = spatialObject.getAttribute(modelDefinition,
                "Attributes", ATTRIBUTE_GPS_TIME_1);
        Object time2 = spatialObject.getAttribute(modelDefinition,
                "Attributes", ATTRIBUTE_GPS_TIME_2);
        /*
        GPS times set ...
         */
        if ((time1 instanceof String) && (time2 instanceof String)) {
            /*
            Convert the string values (which describes real numbers) to double values.
             */
            double stime1 = parseGpsTime(time1.toString());
            /*
            Convert the string values (which describes real numbers) to double values.
             */
            double stime2 = parseGpsTime(time2.toString());
            /*
            Now check the time-values.
             */
            return this.controlManager.getPathComponent().checkTimestamp(stime1, stime2);
        }
        /*
        No GPS times set, then we take it 'correct'.
         */
        return false;
    }

    /**
     * Set a path-dataset (from a list with trajectory-lines). Shows a dialog
     * when no trajectory-line could be added (overlap with existing paths)
     *
     * @param list List with selected trajectory-line-objects
     * @return True = done (or nothing to do), false = no objects added
     */
    public boolean setPathWithTrajectoryLines(ArrayList<TrajectoryLine> list) {
        try {
            Message.print("PathController", "Set path with trajectory lines");
            int objectCount = list.size();
            if (objectCount == 0) {
                return true;
            }
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return true;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return true;
            }
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return true;
            }
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            boolean hasGPSTimes = controlManager.getPathComponent().hasGPSTimes();
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    hasGPSTimes, null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Save the current dataset-path-lines and create a new list.
             */
            savedDataSetPathLines = listDataSetPathLines;
            // The previous list is parked in savedDataSetPathLines before the new one is built, so
            // a rejected or unwanted result can be rebuilt from it later.
            // clearSaveDataSetPathLines drops it.
            listDataSetPathLines = new ArrayList();
            /*
            Add the objects
             */
            Message.print("PathController", "Add objects : " + list.size());
            for (int i = 0; i < list.size(); i++) {
                TrajectoryLine trajectoryLine = list.get(i);
                /*
                Create a SPath (between the two points of the line).
                 */
                SPath sPath = new SPath(modelDefinition.getCoordinateModel());
                Coord3dDouble coord3 = trajectoryLine.getViewCoord1(referenceCRS);
                Coordinate coordinate0 = coord3;
                coord3 = trajectoryLine.getViewCoord2(referenceCRS);
                Coordinate coordinate1 = coord3;
                sPath.moveTo(coordinate0);
                sPath.lineTo(coordinate1);
                /*
                Create a SpatialLine.
                 */
                SpatialLine spatialObject = new SpatialLine(sPath);
                /*
                Create an object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                        spatialObject, null);
                /*
                Add an attributeSet.
                 */
                AttributeSet attributeSet = createTrajectoryAttributeSet(
                        controlManager.getPathComponent(), attributeSetDefinition,
                        "" + i, trajectoryLine);
                spatialInformationObject.addAttributeSet(attributeSet);
                DataSetPathLine dataSetPathLine = createDataSetPathLine(
                        controlManager.getPathComponent(), modelDefinition,
                        referenceCRS, spatialInformationObject);
                // A null result means the timestamp check rejected this line or the object is not
                // a line. Invalid lines before the first accepted one are skipped, but the first
                // invalid line after that ends the loop. So the path is the first unbroken run of
                // valid lines. Example: with flags invalid, invalid, valid, valid, invalid, valid,
                // only items 2 and 3 are added, as objects 3 and 4 named "2" and "3", and item 5
                // is never reached.
                if (dataSetPathLine == null) {
                    /*
                    Skip invalid lines until the first object is added, then stop.
                     */
                    if (model.getObjectCount() != 0) {
                        break;
                    }
                } else {
                    listDataSetPathLines.add(dataSetPathLine);
                    /*
                    Add the object.
                     */
                    model.addObject(spatialInformationObject, true);
                }
            }
            int modelObjectCount = model.getObjectCount();
            // Zero objects means no line passed the check. The models were never attached and
            // nothing was saved, so the reopen shows the file as it stood before.
            // listDataSetPathLines is now empty, while savedDataSetPathLines still holds the
            // previous list for createPathDataSetWithSavedDataSetPathLines.
            if (modelObjectCount == 0) {
                /*
                Reopen the path-dataset.
                 */
                reopenPathDataSet(pathFile);
                updateDataSetVisibility(this.pathDataSet);
                this.pathDataSet.fireChangeEvent();
                /*
                When we have no objects (only overlap trajectory-lines), then show (error) dialog.
                 */
                MessageDialog.showInfoDialog(null, Settings.getLanguage(
                        "interactive.path3d.dialog.overlap.message",
                        "This path already exists, there is 100% overlap with one or more existing paths."),
                        Settings.getLanguage(
                                "interactive.path3d.dialog.overlap.title",
                                "Select Path"));
                return false;
            }
            /*
            Save the models, set the legend and write the descriptor-file.
             */
            pathDataSet.setModels(models);
            // The models are attached only here, after at least one object was accepted. A run
            // where every line is rejected therefore never rewrites the OVF file.
            pathDataSet.save();
            setPathLegend(pathFile);
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set path with trajectory-lines");
        }
        return true;
    }

    /**
     * Set a new path-dataset (from a list with trajectory-lines) with an own
     * connection.
     *
     * @param pathComponent Reference to the path-component
     * @param outputPath Output-path (this directoy will be added with
     * 'path.ovf')
     * @param list List with selected trajectory-line-objects
     * @return True = OK, false = error
     */
    public static boolean setNewPathWithTrajectoryLines(PathComponent pathComponent,
            File outputPath, ArrayList<TrajectoryLine> list) {
        I_OrbitClient orbitClient = null;
        File pathFile = null;
        try {
            // A null or empty list, or an output directory that is missing, returns true without
            // writing anything.
            Message.print("PathController", "Set new path with trajectory lines");
            if (list == null) {
                return true;
            }
            int objectCount = list.size();
            if (objectCount == 0) {
                return true;
            }
            /*
             * Get the path-file.
             */
            if (outputPath == null) {
                return true;
            }
            if (!outputPath.exists()) {
                return true;
            }
            pathFile = getPathFile(outputPath);
            if (pathFile == null) {
                return true;
            }
            /*
            Open a connection.
             */
            orbitClient = OrbitClientFactory.create();
            // This method uses its own client and never touches the fields of any controller, so
            // it can run without an open path dataset.
            orbitClient.open();
            /*
            Create the path-dataset.
             */
            I_DataSet pathDataSet = orbitClient.openDataSet(pathFile.getPath());
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            boolean hasGPSTimes = true;
            // This definition always carries the two GPS slots. createTrajectoryAttributeSet fills
            // them only when the component reports GPS times; otherwise they stay empty.
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    hasGPSTimes, null);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
            Get the reference CRS.
             */
            String referenceCRS = pathComponent.getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Create the dataset-path-lines.
             */
            ArrayList<DataSetPathLine> tempDataSetPathLines = new ArrayList();
            /*
            Add the objects
             */
            Message.print("PathController", "Add objects : " + list.size());
            for (int i = 0; i < list.size(); i++) {
                TrajectoryLine trajectoryLine = list.get(i);
                /*
               Create a SPath (between the two points of the line).
                 */
                SPath sPath = new SPath(modelDefinition.getCoordinateModel());
                Coord3dDouble coord3 = trajectoryLine.getViewCoord1(referenceCRS);
                Coordinate coordinate0 = coord3;
                coord3 = trajectoryLine.getViewCoord2(referenceCRS);
                Coordinate coordinate1 = coord3;
                sPath.moveTo(coordinate0);
                sPath.lineTo(coordinate1);
                /*
               Create a SpatialLine.
                 */
                SpatialLine spatialObject = new SpatialLine(sPath);
                /*
               Create an object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                        spatialObject, null);
                /*
               Add an attributeSet.
                 */
                AttributeSet attributeSet = createTrajectoryAttributeSet(
                        pathComponent, attributeSetDefinition, "" + i,
                        trajectoryLine);
                spatialInformationObject.addAttributeSet(attributeSet);
                DataSetPathLine dataSetPathLine = createDataSetPathLine(
                        pathComponent, modelDefinition, referenceCRS,
                        spatialInformationObject);
                if (dataSetPathLine == null) {
                    /*
                    Skip invalid lines until the first object is added, then stop.
                     */
                    if (model.getObjectCount() != 0) {
                        break;
                    }
                } else {
                    tempDataSetPathLines.add(dataSetPathLine);
                    /*
                   Add the object.
                     */
                    model.addObject(spatialInformationObject, true);
                }
            }
            /*
            Write the OVF-file, set the legend and write the descriptor-file.
             */
            pathDataSet.setModels(models);
            pathDataSet.save();
            setPathLegend(pathFile);
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS,
                    pathComponent.getSuffixName());
            /*
            Close the connection.
             */
            orbitClient.closeDataSet(pathFile.getPath());
            orbitClient.close();
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while set new path with trajectory-lines");
            if (orbitClient != null) {
                try {
                    if ((pathFile != null) && (orbitClient.findDataSet(pathFile.getPath()) != null)) {
                        orbitClient.closeDataSet(pathFile.getPath());
                    }
                } catch (Exception closeException) {
                    Message.printError("PathController", closeException,
                            "Error while close path dataset");
                }
                try {
                    orbitClient.close();
                } catch (Exception closeException) {
                    Message.printError("PathController", closeException,
                            "Error while close connection");
                }
            }
            return false;
        }
        // The result is true both when nothing was done and when the path was written. False only
        // follows an exception.
        return true;
    }

    /**
     * Select a path from a dataset and copy it into the path dataset
     *
     * @param filePath Path to a dataset where the spatial-objects will be added
     * to the path dataset (as line)
     * @param onlyFirstObject True = only use the first line of the first
     * object in the source dataset, False = use all spatial objects in the
     * source dataset
     * @return True = No error while select the path
     */
    public boolean selectPath(String filePath, boolean onlyFirstObject) {
        File selectedFile = null;
        try {
            /*
            Close the current path dataset.
             */
            closeAllPathDataSets();
            /*
            Find the path file in the path directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                Message.printWarning("PathController", "No path directory");
                return false;
            }
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                Message.printWarning("PathController", "No path location");
                return false;
            }
            // filePath must exist as a file. The current path dataset has already been closed by
            // this point, even if this check fails.
            selectedFile = new File(filePath);
            if (!selectedFile.exists()) {
                Message.printWarning("PathController", "No selected file available");
                return false;
            }
            // The source dataset is opened through the same client as the path dataset. It is
            // closed again once the path has been saved.
            I_DataSet selectedDataSet = openPathDataSet(selectedFile);
            if (selectedDataSet == null) {
                Message.printWarning("PathController", "No selected dataset");
                return false;
            }
            /*
            Get the selected model.
             */
            Model selectedModel = selectedDataSet.getModel(1);
            if (selectedModel == null) {
                Message.printWarning("PathController", "No selected model");
                return false;
            }
            /*
            Get the model-definition.
             */
            ModelDefinition modelDefinition = selectedModel.getDefinition();
            if (modelDefinition == null) {
                Message.printWarning("PathController", "No selected model definition");
                return false;
            }
            /*
            Get the select object-count.
             */
            int objectCount = selectedModel.getObjectCount();
            if (objectCount == 0) {
                Message.printWarning("PathController", "No objects");
                return false;
            }
            int selectedDSGeometry = modelDefinition.getSpatialGeometry();
            Message.print("PathController", "Selected Spatial Geometry : " + selectedDSGeometry);
            /*
            Only line-objects (spatial geometry 1).
             */
            if (selectedDSGeometry != 1) {
                Message.printWarning("PathController", "No selected line-objects (1)");
                return false;
            }
            /*
            Get the CRS.
             */
            String selectedCRS = null;
            DataSetDescription ddsc = selectedDataSet.getDataSetDescription();
            if (ddsc != null) {
                selectedCRS = ddsc.getCRS();
            }
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                Message.printWarning("PathController", "Can't open dataset");
                return false;
            }
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            Create the model-definition.
             */
            ModelDefinition pathModelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    controlManager.getPathComponent().hasGPSTimes(), null);
            pathModelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(pathModelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            /*
            Add one or all spatial objects.
             */
            if (!onlyFirstObject) {
                for (int i = 0; i < objectCount; i++) {
                    // Every object is cast to SpatialLine. The geometry check above, which accepts
                    // only type 1, is what guarantees this cast.
                    SpatialInformationObject spatialObject = selectedModel.getObject(i);
                    /*
                    Add the object in the list.
                     */
                    SpatialLine sLine = (SpatialLine) spatialObject.getSpatialObject();
                    SPath sPath = sLine.getPath();
                    /*
                    Convert the path to another coordinate-system.
                     */
                    SPath newSPath = ControlManager.contourTo(sPath, selectedCRS, referenceCRS);
                    /*
                    Check the coordinate-model.
                     */
                    ControlManager.checkCoordinateModel(pathModelDefinition, newSPath);
                    /*
                    Create the spatial line.
                     */
                    SpatialLine spatialObjectToPath = new SpatialLine(newSPath);
                    /*
                    Create an object with the spatial-object.
                     */
                    SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                            spatialObjectToPath, null);
                    /*
                    Add an attribute-set.
                     */
                    AttributeSet attributeSet = createPathAttributeSet(controlManager,
                            attributeSetDefinition, "" + i, null, null);
                    spatialInformationObject.addAttributeSet(attributeSet);
                    /*
                    Add the object to the model.
                     */
                    model.addObject(spatialInformationObject, true);
                }
            } else {
                SpatialInformationObject spatialObject = selectedModel.getObject(0);
                /*
                Only add the first object.
                 */
                SpatialLine sLine = (SpatialLine) spatialObject.getSpatialObject();
                /*
                Check if the line has more than one point.
                 */
                SPath sPath = sLine.getPath();
                SPart sPart = sPath.getPart(0);
                int coordinateCount = sPart.getCoordinateCount();
                /*
                Create a new SPath.
                 */
                SPath newSPath = new SPath(pathModelDefinition.getCoordinateModel());
                // Only the first two vertices of part 0 are kept. A part with 4 vertices becomes
                // the line from vertex 0 to vertex 1.
                if (coordinateCount >= 2) {
                    Coordinate coordinate0 = sPart.getCoordinate(0);
                    Coordinate coordinate1 = sPart.getCoordinate(1);
                    newSPath.moveTo(coordinate0);
                    newSPath.lineTo(coordinate1);
                } else {
                    // A part with fewer than two vertices gives a line from its end coordinate to
                    // its start coordinate. For a single vertex that is a zero-length line.
                    Coordinate coordinate0 = sPart.getEndCoordinate();
                    Coordinate coordinate1 = sPart.getStartCoordinate();
                    newSPath.moveTo(coordinate0);
                    newSPath.lineTo(coordinate1);
                }
                /*
                Convert the path to another coordinate-system.
                 */
                newSPath = ControlManager.contourTo(newSPath, selectedCRS, referenceCRS);
                /*
                Check the coordinate-model.
                 */
                ControlManager.checkCoordinateModel(pathModelDefinition, newSPath);
                /*
                Create the spatial line.
                 */
                SpatialLine spatialObjectToPath = new SpatialLine(newSPath);
                /*
                Create an object with the spatial-object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(1,
                        spatialObjectToPath, null);
                /*
                Add an attribute-set.
                 */
                AttributeSet attributeSet = createPathAttributeSet(controlManager,
                        attributeSetDefinition, "" + 0, null, null);
                spatialInformationObject.addAttributeSet(attributeSet);
                /*
                Add the object to the model.
                 */
                model.addObject(spatialInformationObject, true);
            }
            /*
             * Write the OVF-file.
             */
            pathDataSet.save();
            /*
            Close the selected dataset.
             */
            closePathDataSet(selectedFile);
            selectedFile = null;
            /*
            Write the descriptor-file and reopen the path-dataset.
             */
            writeDescriptorFile(pathFile, pathModelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
             * Zoom to the path dataset on 2D map.
             */
            if (zoomToDataSet && !controlManager.isView3D()) {
                ControlManager.zoomToDataSetOn2DMap(controlManager.getViewportComponent(),
                        this.pathDataSet, true);
            }
            return true;
        } catch (Exception exception) {
            Message.printError("PathController", exception, "Error while set path dataset when select path");
            return false;
        } finally {
            if (selectedFile != null) {
                closePathDataSet(selectedFile);
            }
        }
    }

    /**
     * Create a clash-line with the roll-values of two objects
     *
     * @param modelDefinition Model-definition of the objects
     * @param attributeSetDefinition Attribute-set definition with the
     * roll-attribute
     * @param oLine3D Line
     * @param crs CRS of the line
     * @param rollAttribute Roll-attribute (null = no clash-line)
     * @param objectWrapper0 First object
     * @param objectWrapper1 Second object
     * @return Clash-line (null = no roll-attribute)
     */
    private static ClashLine createClashLine(
            ModelDefinition modelDefinition,
            AttributeSetDefinition attributeSetDefinition,
            OLine3D oLine3D,
            String crs,
            String rollAttribute,
            ObjectWrapper objectWrapper0,
            ObjectWrapper objectWrapper1) {
        // A missing roll value is read as "0.0", and an unparseable one falls back to 0. A pair of
        // points therefore always yields a clash-line once a roll attribute exists.
        if (rollAttribute == null) {
            return null;
        }
        Object rollValue0 = objectWrapper0.getObject().getAttribute(
                modelDefinition, attributeSetDefinition.getName(), rollAttribute);
        if (rollValue0 == null) {
            rollValue0 = "0.0";
        }
        double roll0 = Numbers.getDouble(rollValue0.toString(), 0);
        Object rollValue1 = objectWrapper1.getObject().getAttribute(
                modelDefinition, attributeSetDefinition.getName(), rollAttribute);
        if (rollValue1 == null) {
            rollValue1 = "0.0";
        }
        double roll1 = Numbers.getDouble(rollValue1.toString(), 0);
        ClashLine clashLine = new ClashLine(oLine3D, crs, roll0, roll1);
        return clashLine;
    }

    /**
     * Add a selection to the path. Add line-objects or add lines between
     * point-objects
     *
     * @param objectList Object-list
     * @return True = No error while add the selection
     */
    public boolean addSelection(ObjectList objectList) {
        try {
            /*
            Get the path-directory.
             */
            File pathDirectory = controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                Message.printWarning("PathController", "No path directory");
                return false;
            }
            /*
            Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                Message.printWarning("PathController", "No path location");
                return false;
            }
            /*
            Get the select object-count.
             */
            int objectCount = objectList.size();
            if (objectCount == 0) {
                Message.printWarning("PathController", "No objects");
                return false;
            }
            /*
            Get a list with all selected objects.
             */
            ArrayList<ObjectWrapper> selectedObjectWrappers = new ArrayList();
            // Fresh wrappers are made for the same dataset, model definition and object, so that
            // the list sorted below is not the selection list itself. This is done before the path
            // dataset is closed further down.
            for (int i = 0; i < objectCount; i++) {
                ObjectWrapper objectWrapper = objectList.get(i);
                ObjectWrapper newObjectWrapper = new ObjectWrapper(objectWrapper.getRawDataSet(),
                        objectWrapper.getModelDefinition(), objectWrapper.getObject());
                selectedObjectWrappers.add(newObjectWrapper);
            }
            /*
            Test the first object from the object.
             */
            ObjectWrapper firstObjectWrapper = selectedObjectWrappers.get(0);
            Message.print("PathController", "First object in objectlist : " + firstObjectWrapper.toString());
            /*
            Close the current path dataset.
             */
            closeAllPathDataSets();
            /*
            Get the dataset and model.
             */
            ModelDefinition selectedDSModelDefinition = firstObjectWrapper.getModelDefinition();
            // The geometry type comes from the first object only. The filter below then keeps just
            // the objects from that object's dataset and model.
            int selectedDSGeometry = selectedDSModelDefinition.getSpatialGeometry();
            Message.print("PathController", "Selected Spatial Geometry : " + selectedDSGeometry);
            /*
            Only line-objects (1) or point-objects (0).
             */
            if ((selectedDSGeometry != 1)
                    && (selectedDSGeometry != 0)) {
                Message.printWarning("PathController", "No selected line-objects or point-objects in the list!");
                return false;
            }
            /*
            Get the CRS.
             */
            String selectedCRS = null;
            I_DataSet selectedDataSet = firstObjectWrapper.getDataSet();
            DataSetDescription ddsc = selectedDataSet.getDataSetDescription();
            if (ddsc != null) {
                selectedCRS = ddsc.getCRS();
            }
            /*
            Set the path legend.
             */
            setPathLegend(pathFile);
            /*
            Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                Message.printWarning("PathController", "Can't open dataset");
                return false;
            }
            /*
            Get the reference CRS.
             */
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            if (referenceCRS == null) {
                referenceCRS = pathDataSet.getDataSetDescription().getCRS();
            }
            /*
            The attribute definitions.
             */
            AttributeSetDefinition selectedAttributeSetDefinition = selectedDSModelDefinition.findAttributeSetId(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            String rollAttribute = AttributeUtils.getRollAttribute(selectedAttributeSetDefinition);
            /*
            Create the model-definition.
             */
            ModelDefinition modelDefinition = createPathModelDefinition();
            /*
            Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    controlManager.getPathComponent().hasGPSTimes(), rollAttribute);
            modelDefinition.addAttributeSet(attributeSetDefinition);
            /*
            Create the model.
             */
            Model model = Model.create(modelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            /*
            Get the sequence attribute name. Null = sort on the object-id.
             */
            final String sequenceAttribute = AttributeUtils.getSequenceAttribute(selectedAttributeSetDefinition);
            ArrayList<ObjectWrapper> sortObjectWrappers = new ArrayList<ObjectWrapper>();
            for (int i = 0; i < selectedObjectWrappers.size(); i++) {
                ObjectWrapper objectWrapper = selectedObjectWrappers.get(i);
                // Objects from any other dataset or model are silently dropped, so the path may
                // use fewer objects than were selected.
                if (firstObjectWrapper.getDataSetName().equals(objectWrapper.getDataSetName())
                        && (firstObjectWrapper.getModelId() == objectWrapper.getModelId())) {
                    sortObjectWrappers.add(objectWrapper);
                }
            }
            Message.print("PathController", "Sort list with objects = " + sortObjectWrappers.size());
            final AttributeSetDefinition sortAttributeSet = selectedAttributeSetDefinition;
            // The sort order comes from the sequence attribute parsed as a long, where a missing
            // or unparseable value counts as 0, or from the object id when there is no such
            // attribute. Collections.sort is stable, so equal keys keep their selection order.
            Collections.sort(sortObjectWrappers, new Comparator<ObjectWrapper>() {
                @Override
                public int compare(ObjectWrapper objectWrapper0, ObjectWrapper objectWrapper1) {
                    long id0;
                    long id1;
                    if (sequenceAttribute == null) {
                        id0 = objectWrapper0.getObjectId();
                    } else {
                        id0 = Numbers.getLong("" + objectWrapper0.getObject().getAttribute(objectWrapper0.getModelDefinition(),
                                sortAttributeSet.getName(), sequenceAttribute), 0);
                    }
                    if (sequenceAttribute == null) {
                        id1 = objectWrapper1.getObjectId();
                    } else {
                        id1 = Numbers.getLong("" + objectWrapper1.getObject().getAttribute(objectWrapper1.getModelDefinition(),
                                sortAttributeSet.getName(), sequenceAttribute), 0);
                    }
                    // Comparing the values directly avoids subtracting them, so keys far apart
                    // cannot overflow the int result.
                    if (id0 > id1) {
                        return 1;
                    }
                    if (id0 < id1) {
                        return -1;
                    }
                    return 0;
                }
            });
            /*
            Add the selected object(s).
             */
            if (selectedDSGeometry == 1) {
                DataSet pcDataSet = this.controlManager.getPathComponent().getPointCloudDataSet();
                double zValue = this.controlManager.getPathComponent().getExtraZValue();
                // Without a roll attribute, each source line becomes one path object with id i+1
                // and all of its vertices.
                if (rollAttribute == null) {
                    for (int i = 0; i < sortObjectWrappers.size(); i++) {
                        ObjectWrapper objectWrapper = sortObjectWrappers.get(i);
                        /*
                        Add the object in the list.
                         */
                        SpatialInformationObject oneSpatialObject = objectWrapper.getObject();
                        SpatialLine oneLine = (SpatialLine) oneSpatialObject.getSpatialObject();
                        SPath oneSPath = oneLine.getPath();
                        /*
                        Check the 3D-coordinates of the path.
                         */
                        ControlManager.check3DCoordinates(pcDataSet, zValue, oneSPath, selectedCRS);
                        /*
                        Convert the path to another coordinate-system.
                         */
                        SPath newSPath = ControlManager.contourTo(oneSPath, selectedCRS, referenceCRS);
                        /*
                        Check the coordinate-model.
                         */
                        ControlManager.checkCoordinateModel(modelDefinition, newSPath);
                        /*
                        Create the spatial line object.
                         */
                        SpatialLine spatialObjectToPath = new SpatialLine(newSPath);
                        /*
                        Create an object with the spatial-object.
                         */
                        SpatialInformationObject spatialInformationObject = new SpatialInformationObject(i + 1,
                                spatialObjectToPath, null);
                        /*
                        Add an attribute-set.
                         */
                        AttributeSet attributeSet = createPathAttributeSet(controlManager,
                                attributeSetDefinition, "" + i, null, null);
                        spatialInformationObject.addAttributeSet(attributeSet);
                        /*
                        Add the object to the model.
                         */
                        model.addObject(spatialInformationObject, true);
                    }
                } else {
                    // With a roll attribute, every segment of every line becomes its own object,
                    // numbered by a running index across lines. Example: lines with 3 and 2
                    // vertices give segments 2 + 1, which are objects 1 to 3 named "0" to "2".
                    int newPathIndex = 0;
                    for (int i = 0; i < sortObjectWrappers.size(); i++) {
                        ObjectWrapper objectWrapper = sortObjectWrappers.get(i);
                        /*
                        Add the object in the list.
                         */
                        SpatialInformationObject oneSpatialObject = objectWrapper.getObject();
                        SpatialLine oneLine = (SpatialLine) oneSpatialObject.getSpatialObject();
                        SPath oneSPath = oneLine.getPath();
                        /*
                        Check the 3D-coordinates of the path.
                         */
                        ControlManager.check3DCoordinates(pcDataSet, zValue, oneSPath, selectedCRS);
                        /*
                        Convert the path to another coordinate-system.
                         */
                        SPath newSPath = ControlManager.contourTo(oneSPath, selectedCRS, referenceCRS);
                        /*
                        Get all segments from the path and draw a line for each segment.
                         */
                        LineSegment[] allSegments = LineSegmentIterator.getPathSegments(newSPath);
                        // The segments come from the transformed path, so each two-point object is
                        // already in the reference CRS.
                        for (int j = 0; j < allSegments.length; j++) {
                            LineSegment lineSegment = allSegments[j];
                            Coordinate coordinate0 = lineSegment.getPoint0();
                            Coordinate coordinate1 = lineSegment.getPoint1();
                            SPath drawSPath = new SPath(modelDefinition.getCoordinateModel());
                            drawSPath.moveTo(coordinate0);
                            drawSPath.lineTo(coordinate1);
                            /*
                            Create the spatial line object.
                             */
                            SpatialLine spatialObjectToPath = new SpatialLine(drawSPath);
                            /*
                            Create an object with the spatial-object.
                             */
                            SpatialInformationObject spatialInformationObject = new SpatialInformationObject(
                                    newPathIndex + 1, spatialObjectToPath, null);
                            /*
                            Add an attribute-set with the roll-value of the line-object.
                             */
                            OLine3D oLine3D = OLine3D.fromCoordinates(coordinate0, coordinate1);
                            ClashLine clashLine = null;
                            if (rollAttribute != null) {
                                Object rollValue = objectWrapper.getObject().getAttribute(
                                        selectedDSModelDefinition, selectedAttributeSetDefinition.getName(),
                                        rollAttribute);
                                if (rollValue == null) {
                                    rollValue = "0.0";
                                }
                                double roll = Numbers.getDouble(rollValue.toString(), 0);
                                // Both ends of the segment get the one roll value of the line it
                                // came from.
                                clashLine = new ClashLine(oLine3D, referenceCRS, roll);
                            }
                            AttributeSet attributeSet = createPathAttributeSet(
                                    controlManager, attributeSetDefinition, "" + newPathIndex, null, clashLine);
                            spatialInformationObject.addAttributeSet(attributeSet);
                            /*
                            Add the object to the model.
                             */
                            model.addObject(spatialInformationObject, true);
                            newPathIndex++;
                        }
                    }
                }
            } else {
                // The two conditions together mean i < size - 1, so n points give n - 1 lines.
                // Example: 4 points sorted 1, 2, 3, 4 give lines 1-2, 2-3 and 3-4, as objects 1 to
                // 3. A single point gives no objects, yet an empty dataset is still saved.
                for (int i = 0; (i < sortObjectWrappers.size())
                        && (i < (sortObjectWrappers.size() - 1)); i++) {
                    /*
                     * Get the add points in the list.
                     */
                    ObjectWrapper objectWrapper0 = sortObjectWrappers.get(i);
                    SpatialPoint oneSpatialPoint0 = (SpatialPoint) objectWrapper0.getObject().getSpatialObject();
                    Coordinate coordinate0 = oneSpatialPoint0.getCoordinate(0);
                    ObjectWrapper objectWrapper1 = sortObjectWrappers.get(i + 1);
                    SpatialPoint oneSpatialPoint1 = (SpatialPoint) objectWrapper1.getObject().getSpatialObject();
                    Coordinate coordinate1 = oneSpatialPoint1.getCoordinate(0);
                    /*
                     * When we need to draw a line between the 2 points, then
                     * convert this coordinates / line into a spatial-info-object.
                     */
                    SPath sPath = new SPath(modelDefinition.getCoordinateModel());
                    sPath.moveTo(coordinate0);
                    sPath.lineTo(coordinate1);
                    /*
                    Convert the path to another coordinate-system.
                     */
                    SPath newSPath = ControlManager.contourTo(sPath, selectedCRS, referenceCRS);
                    /*
                     * Create the spatial line object.
                     */
                    SpatialLine spatialObject = new SpatialLine(newSPath);
                    /*
                     * Create an object with the spatial-object.
                     */
                    SpatialInformationObject spatialInformationObject = new SpatialInformationObject(
                            i + 1, spatialObject, null);
                    /*
                    Add an attribute-set.
                     */
                    OLine3D oLine3D = OLine3D.fromCoordinates(coordinate0, coordinate1);
                    // The clash-line is built from the untransformed point coordinates, so it
                    // carries the source CRS and not the reference CRS.
                    ClashLine clashLine = createClashLine(selectedDSModelDefinition, selectedAttributeSetDefinition,
                            oLine3D, selectedCRS, rollAttribute, objectWrapper0, objectWrapper1);
                    AttributeSet attributeSet = createPathAttributeSet(
                            controlManager, attributeSetDefinition, "" + i, null, clashLine);
                    spatialInformationObject.addAttributeSet(attributeSet);
                    /*
                     * Add the object to the model.
                     */
                    model.addObject(spatialInformationObject, true);
                }
            }
            Message.print("PathController", "Number of objects in model = " + model.getObjectCount());
            /*
             * Write the OVF-file.
             */
            pathDataSet.save();
            /*
            Write the descriptor-file and reopen the path-dataset.
             */
            writeDescriptorFile(pathFile, modelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
             * Zoom to the path dataset on 2D map.
             */
            if (zoomToDataSet && !controlManager.isView3D()) {
                ControlManager.zoomToDataSetOn2DMap(controlManager.getViewportComponent(),
                        this.pathDataSet, true);
            }
            return true;
        } catch (Exception exception) {
            Message.printError("PathController", exception, "Error while set path dataset when add selection");
            return false;
        }
    }

    /**
     * Calculate length between 2 path-points in the target-CRS. In case of a
     * difference between the source-CRS and the target-CRS, the coordinates
     * will be transformed to the target-CRS.
     *
     * @param point1 Point 1
     * @param point2 Point 2
     * @param sourceCRS Source-CRS
     * @param targetCRS Target-CRS
     * @return Distance between the points
     */
    public static double calculateLength(Coordinate point1, Coordinate point2,
            String sourceCRS, String targetCRS) {
        // sourceCRS must not be null, because equals is called on it. With equal CRS names the
        // points are measured as they are, with no transform.
        if (!sourceCRS.equals(targetCRS)) {
            Coordinate newPoint1 = ControlManager.transformCoordinateToTargetCRS(point1,
                    sourceCRS, targetCRS);
            Coordinate newPoint2 = ControlManager.transformCoordinateToTargetCRS(point2,
                    sourceCRS, targetCRS);
            return CoordinateUtils.distance3D(newPoint1, newPoint2);
        } else {
            /*
            Use the points without transformation because we are in using the
            same CRS.
             */
            return CoordinateUtils.distance3D(point1, point2);
        }
    }

    /**
     * Get the path (as spatial path)
     *
     * @param pathDataSet Path dataset
     * @return Path
     */
    public static SPath getPath(I_DataSet pathDataSet) {
        return TrajectoryAreas.getPath(pathDataSet);
    }

    /**
     * Get the length of the path
     *
     * @return Length (metres, in a local metric CRS)
     */
    public double getPathLength() {
        double length = 0;
        try {
            /*
            Get the dataset and the CRS.
             */
            I_DataSet pathDataSet = getPathDataSet();
            if (pathDataSet == null) {
                return 0;
            } else if (pathDataSet.isClosed()) {
                return 0;
            }
            String dcCRS = pathDataSet.getDataSetDescription().getCRS();
            if (dcCRS == null) {
                return 0;
            }
            /*
             * Get the path.
             */
            SPath sPath = getPath(pathDataSet);
            if (sPath == null) {
                return 0;
            }
            /*
            Create a local metric CRS.
             */
            SpatialBounds pathBounds = pathDataSet.getBounds();
            // The metric CRS is centred on the middle of the dataset bounds. It is dropped again
            // after the loop.
            Coordinate coordinateCenter = pathBounds.getCenter3D();
            String metricCRS = LocalGeoGraphicPlane.createMetricCRS(dcCRS,
                    coordinateCenter);
            /*
             * Get the distances.
             */
            LineSegment[] allSegments = LineSegmentIterator.getPathSegments(sPath);
            // Every segment of every part is summed. Example: segments of 3 m and 4 m give 7 m.
            for (int i = 0; i < allSegments.length; i++) {
                LineSegment lineSegment = allSegments[i];
                Coordinate coordinate0 = lineSegment.getPoint0();
                Coordinate coordinate1 = lineSegment.getPoint1();
                /*
                Calculate length between 2 path-points.
                 */
                double newLength = calculateLength(coordinate0, coordinate1,
                        dcCRS, metricCRS);
                length += newLength;
            }
            /*
            Drop the created local CRS.
             */
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get length of the path");
        }
        return length;
    }

    /**
     * Get the path (as spatial-object)
     *
     * @return Spatial-object
     */
    public CRSSpatialObject getSpatialObjectLength() {
        try {
            /*
            Get the dataset and the CRS.
             */
            I_DataSet pathDataSet = getPathDataSet();
            if (pathDataSet == null) {
                return null;
            } else if (pathDataSet.isClosed()) {
                return null;
            }
            String dcCRS = pathDataSet.getDataSetDescription().getCRS();
            if (dcCRS == null) {
                return null;
            }
            /*
             * Get the path.
             */
            SPath sPath = getPath(pathDataSet);
            if (sPath == null) {
                return null;
            }
            /*
            Create a CRS spatial object.
             */
            SpatialLine spatialObject = new SpatialLine(sPath);
            return new CRSSpatialObject(dcCRS, spatialObject);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get spatial-object of the path");
            return null;
        }
    }

    /**
     * Get the length of the path (based on a list with trajectory-lines)
     *
     * @param list Spatial objects
     * @return Length (metres, in a local metric CRS)
     */
    public static double getPathLength(ArrayList<TrajectoryLine> list) {
        double length = 0;
        try {
            if (list == null) {
                return 0;
            } else if (list.size() == 0) {
                return 0;
            }
            /*
            Get the CRS of the first line.
             */
            TrajectoryLine firstLine = list.get(0);
            String dcCRS = firstLine.getCRS();
            /*
            Create a local metric CRS.
             */
            Coordinate coordinateCenter = firstLine.getViewCoord1();
            // Every line is assumed to be in the CRS of the first line, and the metric CRS is
            // centred on that line's first coordinate. Example: two lines of 2.5 m each give 5 m.
            String metricCRS = LocalGeoGraphicPlane.createMetricCRS(dcCRS,
                    coordinateCenter);
            /*
             * Get the distances.
             */
            for (int i = 0; i < list.size(); i++) {
                TrajectoryLine trajectoryLine = list.get(i);
                Coordinate coordinate0 = trajectoryLine.getViewCoord1();
                Coordinate coordinate1 = trajectoryLine.getViewCoord2();
                /*
                Calculate length between the 2 coordinates.
                 */
                double newLength = calculateLength(coordinate0, coordinate1,
                        dcCRS, metricCRS);
                length += newLength;
            }
            /*
            Drop the created local CRS.
             */
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get length of the path");
        }
        return length;
    }

    /**
     * Set if the path dataset could be visible in the 'DataSetList' and
     * therefore also visible in the 'Extensions-view'.
     *
     * @param dataSetVisible True = path-dataset is visible
     */
    public void setDataSetVisible(boolean dataSetVisible) {
        // The new value is applied at once to an open path dataset. Otherwise it takes effect on
        // the next update.
        this.dataSetVisible = dataSetVisible;
        if (pathDataSet != null) {
            updateDataSetVisibility(pathDataSet);
        }
    }

    /**
     * Set if it will be zoomed to a path-dataset when manipulating the dataset
     *
     * @param zoomToDataSet True = zoom to the path-dataset
     */
    public void setZoomToDataSet(boolean zoomToDataSet) {
        this.zoomToDataSet = zoomToDataSet;
    }

    /**
     * Update the visibility of the path dataset in the 'DataSetList' and
     * therefore also visibility in the 'Extensions-view'.
     *
     * @param currentDataSet Current dataset
     */
    private void updateDataSetVisibility(I_DataSet currentDataSet) {
        try {
            DataSetList dataSetList = controlManager.getDataSetList();
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetItem dataSetItem = dataSetList.get(i);
                String dataSetName = dataSetItem.getDataSetName();
                if (dataSetName.equals(currentDataSet.getDataSetName())) {
                    /*
                    Update the visibility.
                     */
                    dataSetItem.setVisible(dataSetVisible);
                    // Only the first list item with a matching name is changed.
                    break;
                }
            }
            // The Extensions view is updated even when the dataset is not found in the dataset
            // list.
            Message.print("PathController", "Set dataset '" + currentDataSet.getDataSetName() + "' visible in extensions");
            /*
            Also update the visibility in the 'Extensions-view'.
             */
            UIFApplications.setDataSetVisible(controlManager.getApplication(),
                    currentDataSet.getDataSetName(), dataSetVisible);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Set visibility of the path dataset");
        }
    }

    /**
     * Show (the result of) the measurements in the 3D-viewer.
     *
     * @param measureManager Measure-manager
     * @param pathDataSet Path dataset
     */
    public static void showMeasurementsInViewer(MeasureManager measureManager,
            I_DataSet pathDataSet) {
        if (pathDataSet == null) {
            return;
        }
        try {
            /*
            Get the CRS of the dataset.
             */
            String dcCRS = pathDataSet.getDataSetDescription().getCRS();
            if (dcCRS == null) {
                return;
            }
            /*
             * Get the path.
             */
            SPath sPath = getPath(pathDataSet);
            if (sPath == null) {
                return;
            }
            Message.print("PathController", "Show measurements in the 3D-viewer.");
            /*
            Set a new spatial-object in the measure-manager.
             */
            SpatialLine spatialObject = new SpatialLine(sPath);
            measureManager.setNewSpatialObject(dcCRS, spatialObject);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while show measurements in the viewer");
        }
    }

    /**
     * Get the system-points (Coord3dDouble) from a path dataset (connected
     * through a viewer)
     *
     * @param pathDataSet Path dataset connected through a viewer
     * @param targetCRS CRS where the system-points needs to be transformed to.
     * @return List with system points
     */
    public static ArrayList<Coord3dDouble> getSystemPoints(I_DataSet pathDataSet,
            String targetCRS) {
        // The result is never null. A missing dataset, a missing CRS, a missing path or an error
        // all give an empty list, or the points gathered so far.
        ArrayList<Coord3dDouble> list = new ArrayList();
        if (pathDataSet == null) {
            return list;
        }
        try {
            /*
            Get the CRS of the dataset.
             */
            String dcCRS = pathDataSet.getDataSetDescription().getCRS();
            if (dcCRS == null) {
                return list;
            }
            /*
             * Get the path.
             */
            SPath sPath = getPath(pathDataSet);
            if (sPath == null) {
                return list;
            }
            /*
            Create a list to create unique coordinates in the SPath.
             */
            ArrayList<Coordinate> workList = new ArrayList<Coordinate>();
            /*
            Get the coordinates from the path.
             */
            CoordinateIterator coordinateIterator = sPath.getCoordinateIterator();
            while (coordinateIterator.hasNext()) {
                Coordinate coordinate = coordinateIterator.next();
                // Repeated coordinates are kept once, in the order they first appear, before the
                // transform runs. Example: a closed loop A, B, C, A gives A, B, C.
                if (!ControlManager.existingCoordinate(workList, coordinate)) {
                    workList.add(coordinate);
                }
            }
            Message.print("PathController", "We have '" + workList.size() + "' coordinates.");
            /*
            Set the transformed coordinates as 'Coord3dDouble'-points.
             */
            for (int p1 = 0; p1 < workList.size(); p1++) {
                // Each unique coordinate is transformed from the dataset CRS into targetCRS and
                // stored as a Coord3dDouble.
                Coordinate coordinate = workList.get(p1);
                Coordinate newCoordinate = ControlManager.transformCoordinateTo(
                        coordinate, dcCRS, targetCRS);
                list.add(new Coord3dDouble(newCoordinate.getX(), newCoordinate.getY(),
                        newCoordinate.getZ()));
            }
            Message.print("PathController", "We have '" + list.size() + "' system points.");
            return list;
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while get system points from path dataset");
            return list;
        }
    }

    /**
     * Set path with spatial object
     *
     * @param spatialCRS Spatial-CRS
     * @param spatialObject Spatial-object
     * @return Error-info (null = no error)
     */
    private String setPathFromLine(String spatialCRS, SpatialObject spatialObject) {
        if (spatialObject instanceof SpatialLine) {
            SpatialLine spatialLine = (SpatialLine) spatialObject;
            SPath spath = spatialLine.getPath();
            /*
            Convert the path to the reference CRS when available.
             */
            SPath selectLine;
            String pathCRS;
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            // Without a reference CRS the line stays in its own CRS on a copy, and that CRS is
            // passed on for the descriptor.
            if (referenceCRS != null) {
                selectLine = ControlManager.contourTo(spath, spatialCRS, referenceCRS);
                pathCRS = referenceCRS;
            } else {
                selectLine = spath.copy(true);
                pathCRS = spatialCRS;
            }
            /*
            Create a new dataset-path.
             */
            setPathWithSpatialObject(false, new SpatialLine(selectLine), pathCRS);
            if (!this.pathWithSpatialObjectSet) {
                return "Can't add the path";
            }
            controlManager.getPathComponent().informPathListener(true);
            /*
            Clear the panel.
             */
            controlManager.getPathComponent().clearPanel();
            /*
            Update the viewer.
             */
            controlManager.getDesktop().getViewportComponent().getComponent().repaint();
            return null;
        }
        return "No spatial line selected";
    }

    /**
     * Add point-objects to the path
     *
     * @param dataSetName Datset-name
     * @param crs Dataset-CRS
     * @param modelDefinition Model definition
     * @param list List with selected path objects
     * @return Error-info (null = no error)
     */
    private String addPointObjects(String dataSetName, String crs,
            ModelDefinition modelDefinition, ArrayList<ObjectWrapper> list) {
        try {
            /*
             * Get the path-directory.
             */
            File pathDirectory = this.controlManager.getPathComponent().getPathDirectory();
            if (pathDirectory == null) {
                return "No path directory";
            }
            /*
             * Get the path-file.
             */
            File pathFile = getPathFile(pathDirectory);
            if (pathFile == null) {
                return "No path location";
            }
            /*
            Get the select object-count.
             */
            int objectCount = list.size();
            if (objectCount == 0) {
                return "No point objects";
            }
            /*
             * Close the current path dataset.
             */
            closeAllPathDataSets();
            /*
             * Set the path legend.
             */
            setPathLegend(pathFile);
            /*
             * Create the path-dataset. First close the current one.
             */
            I_DataSet pathDataSet;
            closePathDataSet(pathFile);
            pathDataSet = openPathDataSet(pathFile);
            if (pathDataSet == null) {
                return "Can't open dataset";
            }
            /*
             * Get the reference CRS.
             */
            String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();
            // The fallback here is the source dataset's CRS, not the path dataset's description.
            // With no reference CRS the contourTo below goes from crs to crs.
            if (referenceCRS == null) {
                referenceCRS = crs;
            }
            /*
            The attribute definitions.
             */
            AttributeSetDefinition selectedAttributeSetDefinition = modelDefinition.findAttributeSetId(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            String rollAttribute = AttributeUtils.getRollAttribute(selectedAttributeSetDefinition);
            /*
             * Create the model-definition.
             */
            ModelDefinition pathModelDefinition = createPathModelDefinition();
            /*
             * Create the attribute-set-definition.
             */
            AttributeSetDefinition attributeSetDefinition = createPathAttributeSetDefinition(
                    this.controlManager.getPathComponent().hasGPSTimes(), rollAttribute);
            pathModelDefinition.addAttributeSet(attributeSetDefinition);
            /*
             * Create the model.
             */
            Model model = Model.create(pathModelDefinition);
            Model[] models = new Model[1];
            models[0] = model;
            /*
             * Add the model to the dataset.
             */
            pathDataSet.setModels(models);
            /*
             * Get the sequence attribute name. Null = sort on the object-id.
             */
            final String sequenceAttribute = AttributeUtils.getSequenceAttribute(
                    selectedAttributeSetDefinition);
            ArrayList<ObjectWrapper> sortObjectWrappers = new ArrayList<ObjectWrapper>();
            for (int i = 0; i < list.size(); i++) {
                ObjectWrapper objectWrapper = list.get(i);
                // The objects are matched on the given dataset name and model id. When called from
                // addObjectsFromActiveDataSet all objects share both, so none are dropped.
                if (dataSetName.equals(objectWrapper.getDataSetName())
                        && (modelDefinition.getId() == objectWrapper.getModelId())) {
                    sortObjectWrappers.add(objectWrapper);
                }
            }
            Message.print("PathController", "Sort list with objects = " + sortObjectWrappers.size());
            final AttributeSetDefinition sortAttributeSet = selectedAttributeSetDefinition;
            Collections.sort(sortObjectWrappers, new Comparator<ObjectWrapper>() {
                @Override
                public int compare(ObjectWrapper objectWrapper0, ObjectWrapper objectWrapper1) {
                    long id0;
                    long id1;
                    if (sequenceAttribute == null) {
                        id0 = objectWrapper0.getObjectId();
                    } else {
                        id0 = Numbers.getLong("" + objectWrapper0.getObject().getAttribute(objectWrapper0.getModelDefinition(),
                                sortAttributeSet.getName(), sequenceAttribute), 0);
                    }
                    if (sequenceAttribute == null) {
                        id1 = objectWrapper1.getObjectId();
                    } else {
                        id1 = Numbers.getLong("" + objectWrapper1.getObject().getAttribute(objectWrapper1.getModelDefinition(),
                                sortAttributeSet.getName(), sequenceAttribute), 0);
                    }
                    if (id0 > id1) {
                        return 1;
                    }
                    if (id0 < id1) {
                        return -1;
                    }
                    return 0;
                }
            });
            /*
             * Add all point-objects.
             */
            for (int i = 0; (i < sortObjectWrappers.size())
                    && (i < (sortObjectWrappers.size() - 1)); i++) {
                /*
                 * Get the add points in the list.
                 */
                ObjectWrapper objectWrapper0 = sortObjectWrappers.get(i);
                // Point i and point i+1 form one line, so n sorted points give n - 1 objects. Each
                // point's coordinate is taken from its first coordinate only.
                SpatialPoint oneSpatialPoint0 = (SpatialPoint) objectWrapper0.getObject().getSpatialObject();
                Coordinate coordinate0 = oneSpatialPoint0.getCoordinate(0);
                ObjectWrapper objectWrapper1 = sortObjectWrappers.get(i + 1);
                SpatialPoint oneSpatialPoint1 = (SpatialPoint) objectWrapper1.getObject().getSpatialObject();
                Coordinate coordinate1 = oneSpatialPoint1.getCoordinate(0);
                /*
                 * When we need to draw a line between the 2 points, then convert
                 * this coordinates / line into a spatial-info-object.
                 */
                SPath sPath = new SPath(pathModelDefinition.getCoordinateModel());
                sPath.moveTo(coordinate0);
                sPath.lineTo(coordinate1);
                /*
                 * Convert the path to the reference CRS, when available.
                 */
                SPath newSPath = ControlManager.contourTo(sPath, crs, referenceCRS);
                /*
                 * Create the spatial line object.
                 */
                SpatialLine spatialObject = new SpatialLine(newSPath);
                /*
                 * Create an object with the spatial-object.
                 */
                SpatialInformationObject spatialInformationObject = new SpatialInformationObject(
                        i + 1, spatialObject, null);
                /*
                Add an attribute-set.
                 */
                OLine3D oLine3D = OLine3D.fromCoordinates(coordinate0, coordinate1);
                ClashLine clashLine = createClashLine(modelDefinition, selectedAttributeSetDefinition,
                        oLine3D, crs, rollAttribute, objectWrapper0, objectWrapper1);
                AttributeSet attributeSet = createPathAttributeSet(
                        this.controlManager, attributeSetDefinition, "" + i, null, clashLine);
                spatialInformationObject.addAttributeSet(attributeSet);
                /*
                 * Add the object to the model.
                 */
                model.addObject(spatialInformationObject, true);
            }
            Message.print("PathController", "Number of objects in model = " + model.getObjectCount());
            /*
             * Write the OVF-file.
             */
            pathDataSet.save();
            /*
             * Write the descriptor-file and reopen the path-dataset.
             */
            writeDescriptorFile(pathFile, pathModelDefinition, referenceCRS,
                    getSuffixName());
            reopenPathDataSet(pathFile);
            updateDataSetVisibility(this.pathDataSet);
            this.pathDataSet.fireChangeEvent();
            /*
             * Inform possible listeners.
             */
            this.controlManager.getPathComponent().informPathListener(true);
            /*
             * Clear the panel.
             */
            this.controlManager.getPathComponent().clearPanel();
            /*
             * Update the viewer.
             */
            this.controlManager.getDesktop().getViewportComponent().getComponent().repaint();
            return null;
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while adding point objects");
        }
        return "Error";
    }

    /**
     * Add an object to the path. An object will only be added when we have
     * selected one object. This object must be a line-object
     *
     * @param objectList Object-list
     * @return Error-info (null = no error)
     */
    public String addObjectFromObjectList(ObjectList objectList) {
        try {
            /*
             * Test the selected objects.
             */
            if (objectList == null) {
                return "Select one object";
            }
            // Exactly one selected object is required. Its spatial object must be a line, or
            // setPathFromLine returns its error text.
            if (objectList.size() != 1) {
                return "Select one object";
            }
            ObjectWrapper objectWrapper = objectList.get(0);
            I_DataSet dataSet = objectWrapper.getDataSet();
            if (!ResourceUtils.isVectorDataSet(dataSet)) {
                return "Select a vector dataset in Dataset List!";
            }
            DataSetDescription dc = dataSet.getDataSetDescription();
            String crs = dc.getCRS();
            if (crs == null) {
                return "No dataset CRS available";
            }
            SpatialInformationObject spatialObject = objectWrapper.getObject();
            SpatialObject spatialObject0 = spatialObject.getSpatialObject();
            return setPathFromLine(crs, spatialObject0);
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while add object from objectlist");
        }
        return "Error";
    }

    /**
     * Add objects (line-objects and point-objects) to the path. Add one object
     * (in case you have a selected line-object) or add more objects (in case
     * you have selected point-objects)
     *
     * @param objectList Object-list
     * @return Error-info (null = no error)
     */
    public String addObjectsFromObjectList(ObjectList objectList) {
        try {
            /*
             * Test the selected objects.
             */
            if (objectList == null) {
                return "Select at least one object";
            }
            if (objectList.size() == 0) {
                return "Select at least one object";
            }
            ObjectWrapper objectWrapper = objectList.get(0);
            I_DataSet dataSet = objectWrapper.getDataSet();
            if (!ResourceUtils.isVectorDataSet(dataSet)) {
                return "Select a vector dataset in Dataset List!";
            }
            DataSetDescription dc = dataSet.getDataSetDescription();
            String crs = dc.getCRS();
            if (crs == null) {
                return "No dataset CRS available";
            }
            ModelDefinition modelDefinition = objectWrapper.getModelDefinition();
            /*
             * Get the dataset and model.
             */
            int selectedDSGeometry = modelDefinition.getSpatialGeometry();
            // Geometry type 1 is used for lines and 0 for points, as in addSelection. Any other
            // type returns the error text below.
            Message.print("PathController", "Selected Spatial Geometry : " + selectedDSGeometry);
            /*
             * Use the selected line object only (spatial geometry 1).
             */
            if (selectedDSGeometry == 1) {
                // For line geometry only the first selected object is used, and the others are
                // ignored.
                SpatialInformationObject spatialObject = objectWrapper.getObject();
                SpatialObject spatialObject0 = spatialObject.getSpatialObject();
                return setPathFromLine(crs, spatialObject0);
            } /*
             * Add all selected objects if they are point-objects (spatial
             * geometry 0).
             */
            else if (selectedDSGeometry == 0) {
                // For point geometry every selected object is passed on. addPointObjects then
                // drops any that come from another dataset or model.
                ArrayList<ObjectWrapper> selectedObjectWrappers = new ArrayList<ObjectWrapper>();
                for (int i = 0; i < objectList.size(); i++) {
                    ObjectWrapper selectedObjectWrapper = objectList.get(i);
                    selectedObjectWrappers.add(selectedObjectWrapper);
                }
                /*
                 * Add the objects.
                 */
                return addPointObjects(dataSet.getDataSetName(), crs,
                        modelDefinition, selectedObjectWrappers);
            }
            return "No correct spatial geometry from type line or point";
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while add object from objectlist");
        }
        return "Error";
    }

    /**
     * Add objects (line-objects and point-objects) to the path. Add one object
     * (in case of a line-dataset) or add more objects (in case of a
     * point-dataset). The complete active dataset will be used.
     *
     * @param dataSet Active dataset
     * @return Error-info (null = no error)
     */
    public String addObjectsFromActiveDataSet(I_DataSet dataSet) {
        try {
            /*
            Test the dataset.
             */
            if (!ResourceUtils.isVectorDataSet(dataSet)) {
                return "Select a vector dataset in Dataset List!";
            }
            DataSetDescription dc = dataSet.getDataSetDescription();
            String crs = dc.getCRS();
            if (crs == null) {
                return "No dataset CRS available";
            }
            /*
            Test the model.
             */
            Model selectedModel;
            Model[] models = dataSet.getModels();
            if (models == null) {
                return "No dataset model available";
            } else if (models.length == 0) {
                return "No dataset model available";
            }
            // Only the first model of the dataset is used.
            selectedModel = models[0];
            if (selectedModel.getObjectCount() == 0) {
                return "No objects found";
            }
            /*
            Get the model-definition.
             */
            ModelDefinition modelDefinition = selectedModel.getDefinition();
            /*
             * Get the dataset and model.
             */
            int selectedDSGeometry = modelDefinition.getSpatialGeometry();
            Message.print("PathController", "Selected Spatial Geometry : " + selectedDSGeometry);
            /*
             * Use the first line object only (spatial geometry 1).
             */
            if (selectedDSGeometry == 1) {
                // For a line dataset only object 0 becomes the path.
                SpatialInformationObject spatialObject = selectedModel.getObject(0);
                SpatialObject spatialObject0 = spatialObject.getSpatialObject();
                return setPathFromLine(crs, spatialObject0);
            } /*
             * Add all objects if they are point-objects (spatial geometry 0).
             */
            else if (selectedDSGeometry == 0) {
                /*
                Create a list with point-objects.
                 */
                ArrayList<ObjectWrapper> selectedObjectWrappers = new ArrayList<ObjectWrapper>();
                for (int i = 0; i < selectedModel.getObjectCount(); i++) {
                    SpatialInformationObject spatialObject = selectedModel.getObject(i);
                    ObjectWrapper objectWrapper = new ObjectWrapper(dataSet,
                            modelDefinition, spatialObject);
                    selectedObjectWrappers.add(objectWrapper);
                }
                /*
                 * Add the objects.
                 */
                return addPointObjects(dataSet.getDataSetName(), crs,
                        modelDefinition, selectedObjectWrappers);
            }
            return "No correct spatial geometry from type line or point";
        } catch (Exception exception) {
            Message.printError("PathController", exception,
                    "Error while adding objects from active dataset");
        }
        return "Error";
    }
}

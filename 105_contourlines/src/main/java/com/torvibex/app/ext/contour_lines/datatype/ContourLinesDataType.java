package com.torvibex.app.ext.contour_lines.datatype;

import com.torvibex.app.ext.contour_lines.control.ControlPanel;
import com.torvibex.app.ext.contour_lines.tin.CreateTINDataSet;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.Numbers;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A contour lines project of a dataset (a point cloud, or a TIN): its project directory beside the
 * dataset, its project file (".ocl": the source, the contour step and whether a point cloud goes
 * through a TIN), the fence that bounds it, the 3D points the contours are traced through and the
 * output dataset of the contour lines.
 */
public final class ContourLinesDataType {

    /** The type (extension) of the project file. */
    public static final String TYPE = "ocl";

    /** The name written in the project file. */
    public static final String NAME = "Orbit Contour Lines";

    /** The name of the contour lines for the user. */
    public static final String USERNAME = "Contour Lines";

    /** The name of the project folders beside a dataset ("name.contour_lines"). */
    public static final String EXTENSION_NAME = "contour_lines";

    /** The data type of point clouds. */
    public static final String POINT_CLOUD = "PointCloud";

    /** The data types a project can be made of: point clouds and TINs. */
    private static final String[] DATA_TYPES = {POINT_CLOUD, "TIN3D", "TIN", "TIN2D"};

    /** The contour step of a new project, in metres. */
    public static final double DEFAULT_STEP_SIZE = 1.0;

    /** The most points of a point cloud read unfiltered; larger clouds are offered a thinner level. */
    public static final long MAX_POINTS = 1000000;

    /** The pixel size of the TIN made of a point cloud (as CreateTINDataSet makes it). */
    private static final double TIN_PIXEL_SIZE = 0.5;

    private static final String KEY_STEP_SIZE = "ContourStepSize";
    private static final String KEY_CALCULATE_WITH_TIN = "CalculateWithTin";

    private final ControlPanel controlPanel;
    private final RangeOfInterest rangeOfInterest;
    private I_DataSet activeDataSet;
    private File extensionDirectory;
    private File projectDirectory;
    private File projectFile;
    private double contourStepSize = DEFAULT_STEP_SIZE;
    private boolean calculateWithTin = true;
    private int filterLevel;
    private ArrayList<OPoint3D> point3DList = new ArrayList<OPoint3D>();
    private double minHeight;
    private double maxHeight;

    /**
     * A project of the panel, not yet opened.
     *
     * @param controlPanel the panel
     */
    public ContourLinesDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
    }

    // -- Datasets --

    /**
     * @param dataType the data type of a dataset description
     * @return true for the types a project can be made of (point clouds and TINs)
     */
    public static boolean correctDataSetType(String dataType) {
        for (String type : DATA_TYPES) {
            if (type.equalsIgnoreCase(dataType)) {
                return true;
            }
        }
        return false;
    }

    /** @return the dataset of the project */
    public I_DataSet getActiveDataSet() {
        return activeDataSet;
    }

    /** @return the name of the dataset of the project */
    public String getActiveDataSetName() {
        return activeDataSet.getDataSetName();
    }

    /** @return the file of the dataset of the project */
    public File getFileActiveDataSet() {
        return new File(getActiveDataSetName());
    }

    /** @return the CRS of the dataset of the project, or null */
    public String getActiveCRS() {
        try {
            return activeDataSet.getDataSetDescription().getCRS();
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while get the CRS");
            return null;
        }
    }

    /** @return true when the dataset is a point cloud */
    public boolean isPointCloudDataSetType() {
        try {
            return POINT_CLOUD.equalsIgnoreCase(activeDataSet.getDataSetDescription().getDataType());
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while get the data type");
            return false;
        }
    }

    /** @return true when the dataset is a point cloud file on this machine */
    public boolean isPointCloudDataSet() {
        return isPointCloudDataSetType() && getFileActiveDataSet().isFile();
    }

    /** @return the client of the program */
    public I_OrbitClient getOrbitClient() {
        return controlPanel.getOrbitClient();
    }

    /** @return the desktop of the program */
    public UIFDesktop getDesktop() {
        return controlPanel.getDesktop();
    }

    /**
     * @param name a dataset
     * @return the dataset opened (made when it is a missing file the client can write)
     * @throws Exception when it cannot be opened
     */
    public I_DataSet openDataSet(String name) throws Exception {
        return getOrbitClient().openDataSet(name);
    }

    /**
     * Close a dataset of the client; failures are logged.
     *
     * @param name the dataset
     */
    public void closeDataSet(String name) {
        try {
            getOrbitClient().closeDataSet(name);
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while close dataset '" + name + "'");
        }
    }

    // -- Settings --

    /** @return the height between two contour lines */
    public double getContourStepSize() {
        return contourStepSize;
    }

    /** @param contourStepSize the height between two contour lines, kept in the project file */
    public void setContourStepSize(double contourStepSize) {
        this.contourStepSize = contourStepSize;
        saveProjectFile();
    }

    /** @return true when a point cloud goes through a TIN (always for other datasets) */
    public boolean calculateWithTin() {
        return calculateWithTin;
    }

    /** @param calculateWithTin true to take a point cloud through a TIN, kept in the project file */
    public void setCalculateWithTin(boolean calculateWithTin) {
        this.calculateWithTin = calculateWithTin;
        saveProjectFile();
    }

    /**
     * @return the level of the point cloud read when it is filtered: the first whose points are at
     *         most {@link #MAX_POINTS}; 0 when the cloud is small enough or not a point cloud file
     */
    public int getFilterLevel() {
        return filterLevel;
    }

    /* The filter level of the dataset. */
    private int findFilterLevel() {
        if (!isPointCloudDataSet()) {
            return 0;
        }
        PointCloudReaderMR reader = null;
        try {
            reader = OPCFile.createReader(getActiveDataSetName());
            int levels = reader.getLevelCount();
            for (int level = 0; level < levels; level++) {
                if (reader.getLevelPointCount(level) <= MAX_POINTS) {
                    return level;
                }
            }
            return Math.max(0, levels - 1);
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while read the levels of the point cloud");
            return 0;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    // -- Fence --

    /** @return the folder of the fence of the project */
    public File getFenceDirectory() {
        return FenceController.getFenceDirectory(projectDirectory);
    }

    /** @param fence the dataset of the fence that bounds the contours, null for none */
    public void setFence(I_DataSet fence) {
        rangeOfInterest.setIncludedFence(fence);
    }

    /** @return the fence, or null */
    public SPath getFence() {
        return rangeOfInterest.getIncludedFence();
    }

    /** @return the CRS of the fence */
    public String getFenceCRS() {
        return rangeOfInterest.getFenceIncludedCRS();
    }

    /** @return the length of the fence, as shown */
    public String getFenceLength() {
        return rangeOfInterest.getIncludedFenceLength();
    }

    // -- Points and heights --

    /**
     * Collect the 3D points the contours are traced through, inside the fence when there is one: a
     * TIN's vertices; a point cloud's points (at the filter level when filtered), or, with a TIN,
     * the heights of the TIN made of the point cloud (written in the project as "tin.ovf").
     *
     * @param contourStepSize the height between two contour lines
     * @param calculateWithTin true to take a point cloud through a TIN
     * @param filterPointCloud true to read the point cloud at its filter level
     * @param monitor told of the progress and asked for cancel
     * @return null when collected, else why not
     */
    public String createPointList(double contourStepSize, boolean calculateWithTin, boolean filterPointCloud,
            DefaultProgressMonitor monitor) {
        point3DList = new ArrayList<OPoint3D>();
        if (activeDataSet == null) {
            return "No dataset available";
        }
        if (contourStepSize <= 0.0) {
            return "The contour step must be larger than 0";
        }
        this.contourStepSize = contourStepSize;
        try {
            /* Step: the fence in the CRS of the dataset. */
            String crs = getActiveCRS();
            SPath fence = getFence();
            if (fence != null && getFenceCRS() != null && crs != null && !getFenceCRS().equals(crs)) {
                fence = ControlManager.contourTo(fence, getFenceCRS(), crs);
            }

            /* Step: the points. */
            if (!isPointCloudDataSetType()) {
                addDataSetPoints(fence);
            } else if (calculateWithTin) {
                String tinFile = new File(projectDirectory, "tin.ovf").getPath();
                RasterImage heights = new CreateTINDataSet(getActiveDataSetName(), crs, crs).createTIN(tinFile, monitor);
                if (heights == null) {
                    return monitor != null && monitor.shouldCancel() ? null : "Create TIN failed";
                }
                addRasterPoints(heights, fence);
            } else {
                addPointCloudPoints(filterPointCloud ? filterLevel : 0, fence, monitor);
            }
            Message.print("ContourLinesDataType", "Points : " + point3DList.size());

            /* Step: the range of heights. */
            minHeight = Double.POSITIVE_INFINITY;
            maxHeight = Double.NEGATIVE_INFINITY;
            for (OPoint3D p : point3DList) {
                minHeight = Math.min(minHeight, p.getZ());
                maxHeight = Math.max(maxHeight, p.getZ());
            }
            return null;
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while create point list");
            point3DList = new ArrayList<OPoint3D>();
            return "Error create point list";
        }
    }

    /* The vertices of the objects of the dataset, each once (triangles share theirs). */
    private void addDataSetPoints(SPath fence) throws Exception {
        Model[] models = activeDataSet.getModels();
        if (models == null) {
            return;
        }
        HashSet<List<Double>> vertices = new HashSet<List<Double>>();
        for (Model model : models) {
            for (int i = 0; i < model.getObjectCount(); i++) {
                for (Coordinate c : model.getObject(i).getSpatialObject().listCoordinates()) {
                    if (vertices.add(List.of(c.getX(), c.getY(), c.getZ()))) {
                        addPoint(c.getX(), c.getY(), c.getZ(), fence);
                    }
                }
            }
        }
    }

    /* The centres of the cells of a height raster that hold a height. */
    private void addRasterPoints(RasterImage heights, SPath fence) throws Exception {
        ImageSampleRaster raster = heights.getRaster();
        AffineTransform transform = heights.getGeoTransform();
        Double missingValue = heights.getColorModel().getMissingValue();
        double missing = missingValue == null ? Double.NaN : missingValue.doubleValue();
        RasterCursor cursor = raster.createCursor();
        Point2D.Double p = new Point2D.Double();
        for (int y = 0; y < heights.getHeight(); y++) {
            for (int x = 0; x < heights.getWidth(); x++) {
                cursor.setPosition(x, y);
                double z = raster.getFloat8(cursor, 0);
                if (z == missing || Double.isNaN(z)) {
                    continue;
                }
                p.setLocation(x, y);
                transform.transform(p, p);
                addPoint(p.getX(), p.getY(), z, fence);
            }
        }
    }

    /* The points of a level of the point cloud. */
    private void addPointCloudPoints(int level, SPath fence, DefaultProgressMonitor monitor) throws Exception {
        PointCloudReaderMR reader = OPCFile.createReader(getActiveDataSetName());
        try {
            if (level > 0) {
                reader = reader.clipToLevelRange(level, 1);
            }
            CloudPointList points = new CloudPointList(null);
            for (TileIndex tile : reader.getAllTileIndexes(true)) {
                if (monitor != null && monitor.shouldCancel()) {
                    return;
                }
                points.clear();
                reader.readTilePoints(tile, ReadRequest.READ_GEOMETRY, points);
                for (CloudPoint point : points.getList()) {
                    addPoint(point.getX(), point.getY(), point.getZ(), fence);
                }
            }
        } finally {
            reader.close();
        }
    }

    private void addPoint(double x, double y, double z, SPath fence) {
        if (fence == null || fence.contains(x, y)) {
            point3DList.add(new OPoint3D(x, y, z, false));
        }
    }

    /** @return the points of the last {@link #createPointList} */
    public ArrayList<OPoint3D> getPoint3DList() {
        return point3DList;
    }

    /**
     * @return the heights of the contour lines: the multiples of the contour step between the lowest
     *         and the highest point (both left out: a line there would be a point), lowest first;
     *         none without points
     */
    public Double[] getCalculatedHeights() {
        ArrayList<Double> heights = new ArrayList<Double>();
        if (!point3DList.isEmpty() && contourStepSize > 0.0) {
            for (long i = (long) Math.floor(minHeight / contourStepSize) + 1; i * contourStepSize < maxHeight; i++) {
                heights.add(i * contourStepSize);
            }
        }
        return heights.toArray(new Double[0]);
    }

    // -- Output --

    /** @return the dataset file of the contour lines, in the project */
    public String getOutputOVFLocation() {
        return new File(projectDirectory, "contour_lines.ovf").getPath();
    }

    /** @return the descriptor file of the contour lines dataset */
    public String getOutputORDLocation() {
        return Files.replaceExtension(getOutputOVFLocation(), "ord");
    }

    /** @return the name of the contour lines dataset for the user */
    public String getOutputUserName() {
        return USERNAME + " " + getNameProject();
    }

    // -- Project --

    /**
     * @param path a path
     * @return the project file the path names (or holds), or null
     */
    public static File getPathOclFile(String path) {
        return ManageProjectUtils.getPathFile(path, TYPE);
    }

    /**
     * @param path a dataset
     * @return the projects of the dataset
     */
    public static ArrayList<OpenProject> getOclFiles(String path) {
        return ManageProjectUtils.getProjectFiles(path, EXTENSION_NAME, TYPE);
    }

    /**
     * @param projectFile a project file
     * @return the dataset of the project, or null
     */
    public static String getSourceFile(File projectFile) {
        return ManageProjectUtils.getSourceFile(projectFile, TYPE, EXTENSION_NAME);
    }

    /**
     * @param file a project file
     * @return true when it is the file of this project
     */
    public boolean sameOclFile(File file) {
        return ManageProjectUtils.sameProjectFile(projectFile, file);
    }

    /** @return the project file in the project directory */
    public File getOCLFile() {
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    /** @return the project file */
    public File getProjectFile() {
        return projectFile;
    }

    /** @return the project directory */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /** @return the name of the project */
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /** @return the name of the project in the recent projects */
    public String getRecentFileName() {
        return projectDirectory.getPath();
    }

    /**
     * Open (or make) a project of a dataset file: its folder beside the dataset, its project file
     * and fence folder.
     *
     * @param dataSet the dataset
     * @param lastProject true to open the last project of the dataset, false for a new one
     * @return true when open
     */
    public boolean openProject(I_DataSet dataSet, boolean lastProject) {
        if (dataSet == null) {
            Message.printError("ContourLinesDataType", "Dataset is 'null'");
            return false;
        }
        activeDataSet = dataSet;
        File dataSetFile = getFileActiveDataSet();
        if (!dataSetFile.exists()) {
            Message.printError("ContourLinesDataType", "Dataset '" + dataSetFile + "' does not exist");
            return false;
        }
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(dataSetFile, EXTENSION_NAME,
                ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
        if (extensionDirectory == null) {
            return false;
        }
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, lastProject,
                ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
        if (projectDirectory == null) {
            return false;
        }
        return initProject();
    }

    /**
     * Open a project from its project file.
     *
     * @param projectFile the project file
     * @param sourceFile the dataset of the project
     * @return true when open
     */
    public boolean openProject(File projectFile, String sourceFile) {
        try {
            activeDataSet = ManageProjectUtils.checkSourceResource(sourceFile, getOrbitClient(),
                    controlPanel.getDataSetList(), ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
            if (activeDataSet == null) {
                return false;
            }
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(getFileActiveDataSet(), EXTENSION_NAME,
                    ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectFile,
                    ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }
            return initProject();
        } catch (Exception e) {
            Message.printError("ContourLinesDataType", e, "Error while open project");
            return false;
        }
    }

    /* The fence folder, the project file (made or read) and the filter level. */
    private boolean initProject() {
        ManageProjectUtils.printProjectDir(projectDirectory);
        File fenceDirectory = getFenceDirectory();
        if (!fenceDirectory.exists()) {
            fenceDirectory.mkdir();
        }
        rangeOfInterest.setDefaultInputOptionOnArea();
        projectFile = getOCLFile();
        if (!projectFile.exists()) {
            rangeOfInterest.createProjectFile(projectFile, getActiveDataSetName(), getSettings(), NAME);
        } else {
            LinkedHashMap<String, Object> properties = rangeOfInterest.loadProjectFile(projectFile);
            if (properties != null) {
                contourStepSize = Numbers.getDouble(String.valueOf(properties.get(KEY_STEP_SIZE)), DEFAULT_STEP_SIZE);
                calculateWithTin = Numbers.getBoolean(String.valueOf(properties.get(KEY_CALCULATE_WITH_TIN)), true);
            }
        }
        filterLevel = findFilterLevel();
        return true;
    }

    private LinkedHashMap<String, Object> getSettings() {
        LinkedHashMap<String, Object> settings = new LinkedHashMap<String, Object>();
        settings.put(KEY_STEP_SIZE, contourStepSize);
        settings.put(KEY_CALCULATE_WITH_TIN, calculateWithTin);
        return settings;
    }

    private void saveProjectFile() {
        if (projectFile != null && activeDataSet != null) {
            rangeOfInterest.saveProjectFile(projectFile, getActiveDataSetName(), getSettings(), NAME, false);
        }
    }

    /** Close the project: its settings are kept in the project file. */
    public void close() {
        saveProjectFile();
        point3DList = new ArrayList<OPoint3D>();
    }
}

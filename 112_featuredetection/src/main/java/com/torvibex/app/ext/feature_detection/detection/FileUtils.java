package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reading and writing of the files that the detectors take and give: areas, lines and points from
 * vector data sets (OVF, shape and every other format the program opens), detection results written
 * as OVF files, and point clouds (OPC) cut out of a selection file or merged from several.
 */
public final class FileUtils {

    public static String MODULE = "FileUtils";

    /** Spatial object types of a model definition. */
    private static final int TYPE_POINT = 1;
    private static final int TYPE_LINE = 5;
    private static final int TYPE_AREA = 6;

    private FileUtils() {
    }

    // =====================  READING  =====================

    /* All objects of all models of a vector data set. */
    private static List<SpatialInformationObject> readObjects(String module, String path) throws Exception {
        if (path == null || !new File(path).exists())
            throw new IllegalArgumentException("File '" + path + "' does not exist");
        MemoryDataSet dataSet = MemoryDataSet.loadFile(path);
        List<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        Model[] models = dataSet.getModels();
        if (models != null)
            for (Model model : models)
                objects.addAll(model.listObjects());
        Message.print(module, "Read " + objects.size() + " objects from '" + path + "'");
        return objects;
    }

    /**
     * The areas of a vector data set, in the data set's own CRS.
     * @param module the name that messages are printed under
     * @param path the data set file
     * @return the areas in file order; empty when the file holds none
     * @throws Exception when the file does not exist or cannot be read
     */
    public static List<SpatialArea> getAreas(String module, String path) throws Exception {
        List<SpatialArea> areas = new ArrayList<SpatialArea>();
        for (SpatialInformationObject object : readObjects(module, path))
            if (object.getSpatialObject() instanceof SpatialArea)
                areas.add((SpatialArea) object.getSpatialObject());
        return areas;
    }

    /**
     * The lines of a vector data set, in the data set's own CRS.
     * @param module the name that messages are printed under
     * @param path the data set file
     * @return the lines in file order; empty when the file holds none
     * @throws Exception when the file does not exist or cannot be read
     */
    public static List<SpatialLine> getLines(String module, String path) throws Exception {
        List<SpatialLine> lines = new ArrayList<SpatialLine>();
        for (SpatialInformationObject object : readObjects(module, path))
            if (object.getSpatialObject() instanceof SpatialLine)
                lines.add((SpatialLine) object.getSpatialObject());
        return lines;
    }

    /**
     * The geometry of the first object of a vector data set, as a path.
     * @param module the name that messages are printed under
     * @param path the data set file
     * @param targetCRS the CRS to give the path in, or null for the data set's own CRS
     * @return the path, or null when the file cannot be read or holds no geometry
     */
    public static SPath getShape(String module, String path, String targetCRS) {
        try {
            for (SpatialInformationObject object : readObjects(module, path)) {
                SpatialObject shape = object.getSpatialObject();
                if (shape == null)
                    continue;
                if (targetCRS != null)
                    shape = shape.transformCRS(DataSetCRS.getResourceCRS(path), targetCRS);
                return shape.getPath();
            }
            Message.printError(module, "No shape in '" + path + "'");
        } catch (Exception ex) {
            Message.printError(module, ex, "Failed to read the shape of '" + path + "'");
        }
        return null;
    }

    /**
     * Every coordinate of every object of a vector data set, objects in file order, each object's
     * coordinates in its own order (a point gives one, a line its vertices).
     * @param path the data set file
     * @return the coordinates, or null when the file cannot be read
     */
    public static Coordinate[] getCoordinatesFromFile(String path) {
        try {
            List<Coordinate> coordinates = new ArrayList<Coordinate>();
            for (SpatialInformationObject object : readObjects(MODULE, path))
                if (object.getSpatialObject() != null)
                    for (Coordinate c : object.getSpatialObject().listCoordinates())
                        coordinates.add(c);
            return coordinates.toArray(new Coordinate[coordinates.size()]);
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to read coordinates from '" + path + "'");
            return null;
        }
    }

    /**
     * As {@link #getCoordinatesFromFile(String)}, each coordinate as a 3D one (z 0 for 2D data).
     * @param path the data set file
     * @return the coordinates, or null when the file cannot be read
     */
    public static Coord3dDouble[] getCoordinates3DFromFile(String path) {
        Coordinate[] coordinates = getCoordinatesFromFile(path);
        if (coordinates == null)
            return null;
        Coord3dDouble[] result = new Coord3dDouble[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate c = coordinates[i];
            result[i] = c instanceof Coord3dDouble ? (Coord3dDouble) c
                    : new Coord3dDouble(c.getX(), c.getY(), c.getZ());
        }
        return result;
    }

    /**
     * The CRS stored with a file.
     * @param path the file
     * @return the CRS code, or null when the file has none or cannot be read
     */
    public static String getFileCRS(String path) {
        try {
            return DataSetCRS.getResourceCRS(path);
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to read the CRS of '" + path + "'");
            return null;
        }
    }

    // =====================  WRITING VECTOR DATA  =====================

    /**
     * Writes a model to an OVF (or any other writable vector) file with its CRS.
     * @param model the model to write
     * @param path the target file; an existing one is replaced
     * @param crs the CRS of the model's coordinates
     * @param targetCRS the CRS to write the objects in, or null to write them in crs
     * @throws Exception when the file cannot be written
     */
    public static void createOVFFile(Model model, String path, String crs, String targetCRS) throws Exception {
        if (targetCRS != null && crs != null && !targetCRS.equals(crs)) {
            /* Transformed copy of the model. */
            Model copy = Model.create(model.getDefinition());
            for (SpatialInformationObject object : model.listObjects()) {
                SpatialObject shape = object.hasSpatialObject() ? object.getSpatialObject().transformCRS(crs, targetCRS) : null;
                copy.addObject(new SpatialInformationObject(object.getObjectId(), shape, object.listAttributeSets()), false);
            }
            model = copy;
            crs = targetCRS;
        }
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        if (file.exists())
            FileSystem.deleteFile(path);
        DataSetDescription description = new DataSetDescription(path);
        description.setUserName(FileSystem.getName(path, false));
        description.setCRS(crs);
        DataSetUnit.saveFile(path, description, new Model[] { model });
        Message.print(MODULE, "Wrote " + model.getObjectCount() + " objects to '" + path + "'");
    }

    /**
     * Writes a model to an OVF file as {@link #createOVFFile}, with the legend that the extension
     * keeps for it: a file "&lt;model name&gt;.olg" in the extension folder is copied beside the
     * written file.
     * @param model the model to write
     * @param extensionDir the extension folder, or null for no legend
     * @param path the target file
     * @param crs the CRS of the model's coordinates
     * @throws Exception when the file cannot be written
     */
    public static void createOVFFile2(Model model, String extensionDir, String path, String crs) throws Exception {
        createOVFFile(model, path, crs, null);
        if (extensionDir != null) {
            File legend = new File(extensionDir, model.getDefinition().getName() + ".olg");
            if (legend.exists())
                FileSystem.copyFile(legend.getAbsolutePath(), FileSystem.replaceExtension(path, "olg"));
        }
    }

    /* A model of one geometry type with the attributes of the first feature, for writing features. */
    private static Model modelOf(List<DetectedFeature> features) {
        return Model.create(features.get(0).getModel());
    }

    /**
     * Writes detected features to a file, in the model of the first feature.
     * @param features the features; nothing is written when there are none
     * @param path the target file
     * @param crs the CRS of the features
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printFeatures(List<DetectedFeature> features, String path, String crs, String targetCRS) {
        if (features == null || features.isEmpty()) {
            Message.print(MODULE, "No features to write to '" + path + "'");
            return;
        }
        printFeatures(features, modelOf(features), path, crs, targetCRS);
    }

    /**
     * Writes detected features to a file, added to the given model.
     * @param features the features
     * @param model the model that receives the features' objects
     * @param path the target file
     * @param crs the CRS of the features
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printFeatures(List<DetectedFeature> features, Model model, String path, String crs, String targetCRS) {
        try {
            for (DetectedFeature feature : features)
                if (feature.getObject() != null)
                    model.addObject(feature.getObject(), false);
            createOVFFile(model, path, crs, targetCRS);
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to write features to '" + path + "'");
        }
    }

    /**
     * Writes detected features to a file with the extension's legend, as {@link #createOVFFile2}.
     * @param features the features (DetectedFeature); nothing is written when there are none
     * @param extensionDir the extension folder, or null for no legend
     * @param path the target file
     * @param crs the CRS of the features
     */
    public static void printFeatures2(List<?> features, String extensionDir, String path, String crs) {
        if (features == null || features.isEmpty()) {
            Message.print(MODULE, "No features to write to '" + path + "'");
            return;
        }
        List<DetectedFeature> list = new ArrayList<DetectedFeature>();
        for (Object feature : features)
            list.add((DetectedFeature) feature);
        try {
            Model model = modelOf(list);
            for (DetectedFeature feature : list)
                if (feature.getObject() != null)
                    model.addObject(feature.getObject(), false);
            createOVFFile2(model, extensionDir, path, crs);
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to write features to '" + path + "'");
        }
    }

    /* Writes spatial objects, one model of one type, without attributes. */
    private static void printObjects(List<? extends SpatialObject> objects, int type, int geometry, CoordinateModel cm,
            String path, String crs, String targetCRS) {
        try {
            AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
            Model model = Model.create(ModelDefinition.create(1L, "Model", cm, type, geometry, new AttributeSetDefinition[] { set }));
            long id = 0;
            for (SpatialObject object : objects)
                model.addObject(SpatialInformationObject.create(id++, object, AttributeSet.create(set, 0L, new Object[0], true)), false);
            createOVFFile(model, path, crs, targetCRS);
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to write to '" + path + "'");
        }
    }

    /**
     * Writes points to a file, one 3D point object a coordinate.
     * @param coordinates the coordinates
     * @param path the target file
     * @param crs the CRS of the coordinates
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printCoordinates(List<? extends Coordinate> coordinates, String path, String crs, String targetCRS) {
        List<SpatialPoint> points = new ArrayList<SpatialPoint>();
        for (Coordinate c : coordinates)
            points.add(SpatialPoint.create(CoordinateModel.CM_3D,
                    CoordinateModel.CM_3D.createXYZ(c.getX(), c.getY(), c.getZ())));
        printObjects(points, TYPE_POINT, ModelDefinition.POINT, CoordinateModel.CM_3D, path, crs, targetCRS);
    }

    /**
     * Writes lines to a file.
     * @param lines the lines
     * @param path the target file
     * @param crs the CRS of the lines
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printLines(List<SpatialLine> lines, String path, String crs, String targetCRS) {
        printObjects(lines, TYPE_LINE, ModelDefinition.LINE, CoordinateModel.CM_3D, path, crs, targetCRS);
    }

    /**
     * Writes 3D areas to a file.
     * @param areas the areas
     * @param path the target file
     * @param crs the CRS of the areas
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printAreas(List<SpatialArea> areas, String path, String crs, String targetCRS) {
        printObjects(areas, TYPE_AREA, ModelDefinition.AREA, CoordinateModel.CM_3D, path, crs, targetCRS);
    }

    /**
     * Writes areas to a file as 2D areas (heights dropped).
     * @param areas the areas
     * @param path the target file
     * @param crs the CRS of the areas
     * @param targetCRS the CRS to write them in, or null to write them in crs
     */
    public static void printAreas2D(List<SpatialArea> areas, String path, String crs, String targetCRS) {
        printObjects(areas, TYPE_AREA, ModelDefinition.AREA, CoordinateModel.CM_2D, path, crs, targetCRS);
    }

    /**
     * The XML text of a document.
     * @param doc the document
     * @return the text with its XML header, or null when the document cannot be written
     */
    public static String getXMLStringFromDoc(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to write an XML document");
            return null;
        }
    }

    /**
     * Removes the XML declaration ("&lt;?xml ... ?&gt;") from the start of an XML text.
     * @param xml the text, or null
     * @return the text without its declaration (null for null)
     */
    public static String removeXMLHeader(String xml) {
        if (xml == null)
            return null;
        String text = xml.trim();
        if (text.startsWith("<?xml")) {
            int end = text.indexOf("?>");
            if (end >= 0)
                text = text.substring(end + 2).trim();
        }
        return text;
    }

    // =====================  FILES AND POINT CLOUDS  =====================

    /**
     * Deletes a file, releasing it first.
     * @param path the file
     * @return true when the file is gone
     */
    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        try {
            FileSystem.releaseFile(path);
            if (new File(path).exists())
                return FileSystem.deleteFile(path);
            return true;
        } catch (Exception ex) {
            Message.printError(MODULE, ex, "Failed to delete '" + path + "'");
            return false;
        }
    }

    /**
     * Deletes a folder with everything in it.
     * @param dirPath the folder
     * @param monitor a monitor to cancel the deletion, or null
     * @return true when the folder is gone
     */
    public static boolean deleteFilesDir(String dirPath, ProgressMonitor monitor) {
        File dir = new File(dirPath);
        if (!dir.exists())
            return true;
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files) {
                if (monitor != null && monitor.shouldCancel())
                    return false;
                if (file.isDirectory())
                    deleteFilesDir(file.getAbsolutePath(), monitor);
                else
                    deleteFile(file.getAbsolutePath());
            }
        return dir.delete();
    }

    /* Writes the points of a provider as an OPC file. */
    private static void writeOPC(String targetPath, String crs, PointCloudProvider provider, ProgressMonitor monitor) throws Exception {
        try {
            File target = new File(targetPath);
            if (target.getParentFile() != null)
                target.getParentFile().mkdirs();
            Code code = OPCFile.writeFile(targetPath, crs, provider, new Properties(), monitor);
            if (code != null)
                throw new Exception("Failed to write '" + targetPath + "': " + code);
        } finally {
            provider.close();
        }
    }

    /* The CRS of a point cloud, or null. */
    private static String cloudCRS(String path) {
        try {
            String crs = DataSetCRS.getResourceCRS(path);
            if (crs != null)
                return crs;
            PointCloudReaderMR reader = OPCFile.createReader(path);
            try {
                return reader.getFileCRS();
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes the points of a point cloud that a selection file (.ops) selects as a new point cloud.
     * @param opcPath the point cloud (OPC)
     * @param opsPath its selection file
     * @param targetPath the new point cloud (OPC)
     * @param crs the CRS for the new point cloud when the source has none; a value that is no CRS
     *        code (an extension folder) or null gives none
     * @param monitor the progress monitor, or null
     * @throws Exception when a file cannot be read or written
     */
    public static void createOPCfromOPS(String opcPath, String opsPath, String targetPath, String crs, ProgressMonitor monitor) throws Exception {
        Message.print(MODULE, "Creating point cloud '" + targetPath + "' from selection '" + opsPath + "'");
        String targetCRS = cloudCRS(opcPath);
        if (targetCRS == null && crs != null && CRS.findCRS(crs) != null)
            targetCRS = crs;
        PointCloudReaderMR reader = OPCFile.createReader(opcPath, opsPath);
        writeOPC(targetPath, targetCRS, StandardProvider.create(reader, true, null), monitor);
    }

    /**
     * Merges point clouds into one OPC file.
     * @param sourcePath the point cloud they were taken from, for the CRS of the result
     * @param targetPath the merged point cloud
     * @param pointCloudFiles the point clouds to merge; nothing is written when there are none
     * @param monitor the progress monitor, or null
     * @throws Exception when a file cannot be read or written
     */
    public static void mergePointCloudFiles(String sourcePath, String targetPath, ArrayList<String> pointCloudFiles, ProgressMonitor monitor) throws Exception {
        List<String> existing = new ArrayList<String>();
        for (String file : pointCloudFiles)
            if (file != null && new File(file).exists())
                existing.add(file);
        if (existing.isEmpty()) {
            Message.print(MODULE, "No point clouds to merge into '" + targetPath + "'");
            return;
        }
        Message.print(MODULE, "Merging " + existing.size() + " point clouds into '" + targetPath + "'");
        writeOPC(targetPath, cloudCRS(sourcePath), StandardProvider.create(existing.toArray(new String[existing.size()]), null), monitor);
    }
}

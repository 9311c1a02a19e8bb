package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Imports the photo positions of a camera directory of a Mapping Resource ("panorama1",
 * "planar2", ...). The source is a locations file (a CSV file with X, Y, Z and the photo
 * attributes, as the exports write it); it is kept as "import/import_locations.csv" in the camera
 * directory and written, with typed photo attributes, as the camera's locations file that the
 * project reads.
 */
public final class ImportPhotoPositions2 {

    public static final Code IMPORT_PHOTO_POSITIONS_OK = new Code(1, "Imported photo positions without error");
    public static final Code IMPORT_PHOTO_POSITIONS_EXCEPTION = new Code(101, "Imported photo positions with error");
    public static final Code IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND = new Code(104, "Source file not found");
    public static final Code IMPORT_PHOTO_POSITIONS_CANCELLED = new Code(105, "Cancelled");
    public static final Code IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID = new Code(106, "Source file is empty or not valid.");

    /**
     * Directory of the kept import file in a camera directory.
     */
    public static final String IMPORT_DIRECTORY = "import";

    /**
     * Name of the kept import file.
     */
    public static final String IMPORT_LOCATIONS_FILE = "import_locations.csv";

    /**
     * Name of the locations file written in the camera directory.
     */
    public static final String LOCATIONS_FILE = "locations.ovf";

    private ImportPhotoPositions2() {
    }

    /**
     * Set the source locations file of a camera in the import properties.
     *
     * @param properties The import properties.
     * @param cameraName The camera directory name.
     * @param fileName   The source locations file.
     */
    public static void setProperties(Properties properties, String cameraName, String fileName) {
        properties.setProperty(getSourceKey(cameraName), fileName);
    }

    /* The property key of the source of a camera. */
    private static String getSourceKey(String cameraName) {
        return "ImportPhotoPositions." + cameraName + ".FileNameSource";
    }

    /**
     * Import the photo positions of every camera directory of the project that has a source in
     * the properties. Each camera adds a status: OK, or what went wrong.
     *
     * @param dataType   The data type of the opened project.
     * @param properties The import properties (see setProperties).
     * @param statusList Receives one status per camera.
     * @param monitor    The progress monitor, or null.
     */
    public static void doImport(MoMaDataType dataType, Properties properties, StatusList statusList, ProgressMonitor monitor) {
        Project project = dataType.getProject();
        File[] directories = project.getProjectDirectory().listFiles();
        if (directories == null) {
            Message.printError("ImportPhotoPositions2", "Project directory '" + project.getProjectDirectory() + "' not found");
            return;
        }
        for (File directory : directories) {
            String cameraName = directory.getName();
            if (!directory.isDirectory() || properties.getProperty(getSourceKey(cameraName), "").length() == 0) {
                continue;
            }
            /* The camera is OK when the import reports nothing. */
            StatusList cameraStatus = new StatusList();
            importPhotos(cameraName, project, properties, cameraStatus, monitor);
            if (cameraStatus.size() == 0) {
                statusList.add(new Status(IMPORT_PHOTO_POSITIONS_OK, "Camera '" + cameraName + "'"));
            } else {
                for (Status status : cameraStatus.list()) {
                    statusList.add(status);
                }
            }
        }
    }

    /**
     * Import the photo positions of one camera directory. Only problems are added to the status
     * list, so an empty list means success.
     *
     * @param cameraName The camera directory name (in the project directory) or path.
     * @param project    The project.
     * @param properties The import properties; without a source for the camera the kept import
     *                   file of the camera directory is imported again.
     * @param statusList Receives the problems.
     * @param monitor    The progress monitor, or null.
     */
    public static void importPhotos(String cameraName, Project project, Properties properties, StatusList statusList, ProgressMonitor monitor) {
        File cameraDirectory = new File(cameraName);
        if (!cameraDirectory.isAbsolute()) {
            cameraDirectory = new File(project.getProjectDirectory(), cameraName);
        }
        String camera = cameraDirectory.getName();
        try {
            if (!cameraDirectory.isDirectory()) {
                Message.printError("ImportPhotoPositions2", "Camera directory '" + cameraDirectory + "' not found");
                statusList.add(new Status(IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, "Camera '" + camera + "'"));
                return;
            }
            /* Keep the source as the import file of the camera. */
            File processFile = new File(new File(cameraDirectory, IMPORT_DIRECTORY), IMPORT_LOCATIONS_FILE);
            String source = properties.getProperty(getSourceKey(camera), properties.getProperty(getSourceKey(cameraName), ""));
            if (source.length() > 0 && !new File(source).getAbsoluteFile().equals(processFile.getAbsoluteFile())) {
                if (!FileSystem.exists(source)) {
                    Message.printWarning("ImportPhotoPositions2", "Source photo location file '" + source + "' not found");
                    statusList.add(new Status(IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, "Camera '" + camera + "'"));
                    return;
                }
                processFile.getParentFile().mkdirs();
                Files.copyFile(new File(source), processFile, null);
                /* A descriptor beside the source (CRS, constant attributes) goes along. */
                File sourceOrd = new File(Files.replaceExtension(source, "ord"));
                if (sourceOrd.exists()) {
                    Files.copyFile(sourceOrd, new File(Files.replaceExtension(processFile.getPath(), "ord")), null);
                }
            }
            if (!processFile.exists()) {
                Message.printWarning("ImportPhotoPositions2", "No photo location file for camera '" + camera + "'");
                statusList.add(new Status(IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, "Camera '" + camera + "'"));
                return;
            }
            Message.print("ImportPhotoPositions2", "Importing photo positions of camera '" + camera + "' from '" + processFile + "'");
            if (monitor != null) {
                monitor.newIndeterminateTask("Importing the photo positions of '" + camera + "'");
            }

            /* Read the positions and type their photo attributes. */
            MemoryDataSet positions;
            I_DataSet sourceDataSet = OrbitClientFactory.openDataSet(processFile.getPath());
            try {
                positions = createPositions(sourceDataSet, cameraDirectory);
            } finally {
                I_OrbitClient client = sourceDataSet.getOrbitClient();
                sourceDataSet.close();
                client.close();
            }
            if (positions == null) {
                Message.printError("ImportPhotoPositions2", "No photo positions in '" + processFile + "'");
                statusList.add(new Status(IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, "Camera '" + camera + "'"));
                return;
            }
            if (monitor != null && monitor.shouldCancel()) {
                statusList.add(new Status(IMPORT_PHOTO_POSITIONS_CANCELLED, "Processing cancelled by user"));
                return;
            }

            /* Write the locations file of the camera. */
            File target = new File(cameraDirectory, project.getZonePrefix() + LOCATIONS_FILE);
            StatusList writeStatus = OrbitClientFactory.writeDataSet(target.getPath(), positions);
            for (Status status : writeStatus.list()) {
                statusList.add(status);
            }
            /* The coordinate system goes into the descriptor beside the locations. */
            String crs = positions.getDataSetDescription().getCRS();
            if (crs != null) {
                DataSetCRS.setResourceCRS(target.getPath(), crs);
            }
            Message.print("ImportPhotoPositions2", "Wrote " + positions.getModels()[0].getObjectCount() + " photo positions to '" + target + "'");
            if (monitor != null) {
                monitor.finishTask();
            }
        } catch (Exception exception) {
            Message.printError("ImportPhotoPositions2", exception, "Error while importing photo positions of camera '" + camera + "'");
            statusList.add(new Status(IMPORT_PHOTO_POSITIONS_EXCEPTION, "Camera '" + camera + "': " + exception.getMessage()));
        }
    }

    /**
     * Create the photo positions of a source: one point model whose "Attributes" set has the
     * photo attributes (typed) followed by the other source attributes (as text).
     *
     * @param source          The source data set.
     * @param cameraDirectory The camera directory (for its coordinate system).
     * @return The positions, or null when the source has no positions.
     * @throws Exception If the source cannot be read.
     */
    static MemoryDataSet createPositions(I_DataSet source, File cameraDirectory) throws Exception {
        Model[] models = source.getModels();
        /* The attribute names: the photo attributes, then the other source attributes. */
        ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition attribute : PhotoAttributes.ALL_ATTRIBUTES) {
            attributes.add(new AttributeDefinition(attribute.getName(), null, attribute.getType(), null));
        }
        for (Model model : models) {
            ModelDefinition definition = model.getDefinition();
            for (int s = 0; s < definition.getAttributeSetCount(); s++) {
                AttributeSetDefinition set = definition.getAttributeSet(s);
                for (int a = 0; a < set.size(); a++) {
                    String name = set.get(a).getName();
                    if (PhotoAttributes.indexOfName(attributes.toArray(new AttributeDefinition[0]), name) < 0) {
                        attributes.add(new AttributeDefinition(name, null, 8, null));
                    }
                }
            }
        }
        AttributeSetDefinition set = new AttributeSetDefinition(1, PhotoAttributes.ATTRIBUTESET_NAME);
        for (AttributeDefinition attribute : attributes) {
            set.add(attribute);
        }
        AttributeDefinition[] definitions = attributes.toArray(new AttributeDefinition[0]);
        Properties defaults = getCameraDefaults(cameraDirectory);
        ModelDefinition definition = new ModelDefinition(1, "Photos", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model target = Model.create(definition);

        /* Copy the positions with typed values. */
        long objectId = 1;
        for (Model model : models) {
            ModelDefinition sourceDefinition = model.getDefinition();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                if (!object.hasSpatialObject()) {
                    continue;
                }
                Object[] values = new Object[attributes.size()];
                for (int a = 0; a < values.length; a++) {
                    AttributeDefinition attribute = attributes.get(a);
                    Object value = findValue(object, sourceDefinition, attribute.getName());
                    if (value == null || value.toString().trim().length() == 0) {
                        value = defaults.get(attribute.getName());
                    }
                    values[a] = toType(value, attribute.getType());
                }
                /* A photo without file name is named by its id. */
                int fileName = PhotoAttributes.indexOfName(definitions, PhotoAttributes.FILE_NAME.getName());
                int photoId = PhotoAttributes.indexOfName(definitions, PhotoAttributes.PHOTO_ID.getName());
                if (values[fileName] == null) {
                    values[fileName] = values[photoId];
                }
                target.addObject(new SpatialInformationObject(objectId++, object.getSpatialObject(),
                    new AttributeSet[] { new AttributeSet(1, 1, values) }), true);
            }
        }
        if (target.getObjectCount() == 0) {
            return null;
        }

        /* The coordinate system of the source, else of the camera. */
        DataSetDescription description = new DataSetDescription("locations");
        String crs = source.getDataSetDescription() == null ? null : source.getDataSetDescription().getCRS();
        if (crs == null) {
            CameraAttributes camera = MappingFileUtil.getCameraAttributes(cameraDirectory);
            crs = (camera == null) ? null : camera.getCameraCRS();
        }
        if (crs != null) {
            description.setCRS(crs);
        }
        return new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] { target }, null);
    }

    /**
     * The camera attributes a photo takes from its camera directory when its locations do not
     * give them: the camera name (the directory name), the camera type ("Panorama" for panorama
     * directories, else "Planar") and, for panoramas, the subtype "Spherical".
     *
     * @param cameraDirectory The camera directory.
     * @return The attribute values by attribute name.
     */
    static Properties getCameraDefaults(File cameraDirectory) {
        Properties defaults = new Properties();
        String name = cameraDirectory.getName();
        boolean panorama = name.toLowerCase().startsWith("panorama");
        defaults.setProperty(PhotoAttributes.CAMERA_NAME.getName(), name);
        defaults.setProperty(PhotoAttributes.CAMERA_TYPE.getName(), panorama ? "Panorama" : "Planar");
        if (panorama) {
            defaults.setProperty(PhotoAttributes.CAMERA_SUBTYPE.getName(), "Spherical");
        }
        return defaults;
    }

    /* The value of a named attribute in any attribute set of an object, or null. */
    private static Object findValue(SpatialInformationObject object, ModelDefinition definition, String name) {
        for (int s = 0; s < definition.getAttributeSetCount(); s++) {
            AttributeSetDefinition set = definition.getAttributeSet(s);
            for (int a = 0; a < set.size(); a++) {
                if (set.get(a).getName().equalsIgnoreCase(name)) {
                    return object.getAttribute(definition, set.getName(), set.get(a).getName());
                }
            }
        }
        return null;
    }

    /**
     * Convert a value to an attribute type (4 integer, 7 double, else text). An empty or
     * unreadable number gives null.
     *
     * @param value The value.
     * @param type  The attribute type.
     * @return The converted value.
     */
    static Object toType(Object value, int type) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (type == 7 || type == 4) {
            if (text.length() == 0) {
                return null;
            }
            try {
                return (type == 7) ? (Object) Double.valueOf(text) : (Object) Integer.valueOf((int) Math.round(Double.parseDouble(text)));
            } catch (NumberFormatException e) {
                Message.printWarning("ImportPhotoPositions2", "Invalid number '" + text + "'");
                return null;
            }
        }
        return text;
    }
}

package com.torvibex.app.ext.catalog.server.model;

import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Class used by the server to manage the catalog
 */
public final class CatalogService {

    /**
     * Get the next available internal directory name
     * @param parent The catalog root directory
     * @return The new directory
     */
    public static File getNewInternDir(File parent) {
        // Returns null only when every name from 000000 to 100000 already exists under the parent.
        File dir = null;

        // Scans upward from 0, so the lowest free number is reused even if higher directories
        // exist.
        for(int i = 0; i <= 100000; i++) {
            String name = "" + i;

            // Pads the number to six digits, e.g. 42 becomes "000042"; 100000 already has six
            // digits and keeps its plain form.
            if(i < 10) {
                name = "00000" + i;
            } else if(i < 100) {
                name = "0000" + i;
            } else if(i < 1000) {
                name = "000" + i;
            } else if(i < 10000) {
                name = "00" + i;
            } else if(i < 100000) {
                name = "0" + i;
            }

            File nd = new File(parent, name);

            // Any existing entry of that name counts as taken, whether it is a file or a
            // directory.
            if(!nd.exists()) {
                dir = nd;
                break;
            }
        }

        return dir;
    }

    /**
     * Is the directory a catalog directory ?
     * @param dir The directory
     * @return Is the directory a catalog directory
     */
    public static boolean isCorrectInternDirectory(File dir) {
        // Accepts only directories named by exactly six characters that read as a non-negative
        // integer, the form getNewInternDir produces.
        if (!dir.isDirectory()) {
            return false;
        }

        String name = dir.getName();

        if(name.length() != 6) {
            return false;
        }

        int i;

        // -1 is the value passed as the default, so any negative result rejects the name.
        if((i = Numbers.getInteger(name, -1)) < 0) {
            return false;
        }

        return true;
    }

    /**
     * Get the content file of the specified directory
     * @param dir The directory
     * @return The content file
     */
    public static File getContentFile(File dir) {
        return new File(dir, "content.xml");
    }

    /**
     * Write the metadata configuration
     * @param dir The directory
     * @param metadata The metadata store
     * @throws Exception Exception thrown when the writing failed
     */
    public static void writeMetadataConfiguration(File dir, MetadataObject metadata) throws Exception {
        File metadataFile = new File(dir, "metadata.xml");

        // The key is renamed "Configuration" so its layout matches the wrapper key that
        // loadMetadataConfiguration builds when reading.
        DataKey key = DataKeyWriter.getProperties(metadata);

        key.setName("Configuration");

        DataKeyStore.getWriteInstance(metadataFile.getName()).writeToFile(
                metadataFile.getPath(), "Catalog Metadata", new DataKey [] { key });
    }

    /**
     * Load the metadata configuration
     * @param dir The directory
     * @return The metadata
     * @throws Exception Exception throw when the loading failed
     */
    public static MetadataObject loadMetadataConfiguration(File dir) throws Exception {
        // Stays null when the directory has no metadata.xml.
        MetadataObject metadata = null;

        File metadataFile = new File(dir, "metadata.xml");

        if(metadataFile.exists()) {

            // The file's keys are read as children of a "Configuration" key, the same root name
            // writeMetadataConfiguration gives.
            DataKey key = new DataKey("Configuration", "");

            key.addChildren(DataKeyStore.getReadInstance(metadataFile.getName()).readFromFile(
                    metadataFile.getPath(), metadataFile.getPath()));

            metadata = (MetadataObject)DataKeyReader.create(key, MetadataObject.class.getCanonicalName());
        }

        return metadata;
    }

    /**
     * Get the specified data source bounds
     * @param set The data set
     * @return The bounds or null if there is no geometry found in the data set or
     * the data set coordinate reference system is not defined
     * @throws Exception Exception thrown by the data set
     */
    public static CRSSpatialBounds getDataSetBounds(I_DataSet set) throws Exception {
        // A data set without a CRS gives no bounds, because the result must carry a CRS.
        String crs = set.getDataSetDescription().getCRS();

        if(crs == null) {
            return null;
        }

        SpatialBounds bounds = set.getBounds();

        if(bounds == null) {
            return null;
        }

        // Invalid bounds are treated the same as no bounds.
        if(!bounds.isValid()) {
            return null;
        }

        return new CRSSpatialBounds(crs, bounds);
    }

    /**
     * Save the specified bounds to the specific directory
     * @param client Orbit client
     * @param dir The internal catalog directory
     * @param bounds The bounds
     * @throws Exception Exception thrown when the writing has failed
     */
    public static void writeBoundsToDirectory(I_OrbitClient client, File dir, CRSSpatialBounds bounds) throws Exception {
        // Writes the bounds as one rectangle area stored as model 1, object 0; loadBounds reads
        // exactly that model and object back.
        File boundsFile = new File(dir, "bounds.ovt");

        I_DataSet set = client.openDataSet(boundsFile.getPath());

        try {
            ModelDefinition md = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D,
                    6, 2, null);

            Model model = Model.create(md);

            SpatialBounds b = bounds.getBounds();

            // All four corners share the centre Z, so the 3D rectangle lies flat at the middle height
            // of the bounds.
            Coord3dDouble center = b.getCenter3D();

            SPath path = new SPath(CoordinateModel.CM_3D);

            path.moveTo(new Coord3dDouble(b.getMinX(), b.getMinY(), center.getZ()));
            path.lineTo(new Coord3dDouble(b.getMaxX(), b.getMinY(), center.getZ()));
            path.lineTo(new Coord3dDouble(b.getMaxX(), b.getMaxY(), center.getZ()));
            path.lineTo(new Coord3dDouble(b.getMinX(), b.getMaxY(), center.getZ()));
            path.close();

            SpatialArea area = new SpatialArea(path);

            model.addObject(new SpatialInformationObject(0L, area, null), true);

            set.setModels(new Model[] { model }, true);
            set.save();

            // The CRS is recorded against the file after it has been saved.
            DataSetCRS.setResourceCRS(boundsFile.getAbsolutePath(), bounds.getCRS());
        } finally {
            client.closeDataSet(boundsFile.getPath());
        }
    }

    /**
     * Write the data set bounds to the specified directory
     * @param client Orbit client
     * @param dir The catalog directory
     * @param file The data set
     * @throws Exception Exception thrown by the writing process
     */
    public static CRSSpatialBounds writeBounds(I_OrbitClient client, File dir, File file) throws Exception {
        I_DataSet set = client.openDataSet(file.getPath());

        // Returns null without writing anything when the data set cannot be opened.
        if(set == null) {
            return null;
        }

        try {
            CRSSpatialBounds bounds = CatalogService.getDataSetBounds(set);

            // With no usable bounds no bounds.ovt is written, but the data set is still closed and
            // null is returned.
            if(bounds != null) {
                writeBoundsToDirectory(client, dir, bounds);
            }

            return bounds;
        } finally {
            client.closeDataSet(file.getPath());
        }
    }

    /**
     * Write the data set bounds to the specified directory
     * @param client Orbit client
     * @param dir The catalog directory
     * @param file The data set
     * @param bounds The bounds
     * @throws Exception Exception thrown by the writing process
     */
    public static void writeDataBounds(I_OrbitClient client, File dir, File file, CRSSpatialBounds bounds) throws Exception {
        // Null bounds write nothing.
        if(bounds == null) {
            return;
        }

        String crs = DataSetCRS.getResourceCRS(file.getAbsolutePath());

        // Files with no recorded CRS get their bounds in code "4326".
        if(crs == null) {
            crs = "4326";
        }

        // Bounds are converted into the CRS of the file before writing, so the stored rectangle
        // uses that file's system.
        bounds = bounds.transformTo(crs);

        writeBoundsToDirectory(client, dir, bounds);
    }

    /**
     * Load the data set bounds
     * @param client Orbit client
     * @param dir The catalog directory
     * @return The bounds or null if the bounds file does not exist or is invalid
     * @throws Exception Exception thrown when the loading failed
     */
    public static CRSSpatialObject loadBounds(I_OrbitClient client, File dir) throws Exception {
        // Null is returned when the file is missing, has no CRS, has no model 1 or no object, or
        // its first object is not an area.
        CRSSpatialObject bounds = null;

        File boundsFile = new File(dir, "bounds.ovt");

        if(boundsFile.exists()) {

            I_DataSet set = client.openDataSet(boundsFile.getPath());

            // The early return here skips closeDataSet because nothing was opened.
            if(set == null) {
                return null;
            }

            String crs = set.getDataSetDescription().getCRS();

            if(crs != null) {

                Model model = set.getModel(1L);

                if(model != null && model.getObjectCount() != 0) {

                    SpatialInformationObject sio = model.getObject(0);

                    if(sio != null) {

                        SpatialObject spatialObject = sio.getSpatialObject();

                        if(spatialObject instanceof SpatialArea) {

                            SpatialArea area = (SpatialArea)spatialObject;

                            bounds = new CRSSpatialObject(crs, area);
                        }
                    }
                }
            }

            client.closeDataSet(boundsFile.getPath());
        }

        return bounds;
    }

    /**
     * Get the current date
     * @return The current date in yyyy/MM/dd HH:mm:ss format
     */
    public static String getDateNow() {
        Date dateNow = new Date();
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        return dateformatJava.format(dateNow);
    }

    /**
     * Write the associated files of the specified directory
     * @param dir The directory
     * @param list The name of the associated files
     * @throws Exception Exception thrown when the writing failed
     */
    public static void writeAssociatedFiles(File dir, ArrayList<String> list) throws Exception {
        File file = new File(dir, "associated_files.ini");
        Properties properties = new Properties();

        // Keys are the list indices "0", "1", ..., each mapped to one file name.
        for(int i = 0; i < list.size(); i++) {
            properties.put("" + i, list.get(i));
        }

        Resources.setProperties(file.getAbsolutePath(), properties, "Orbit Associated Files");
    }

    /**
     * Write the specified associated file to the specific directory
     * @param dir The directory
     * @param s The name of the associated file
     * @throws Exception Exception thrown when the writing failed
     */
    public static void writeAssociatedFile(File dir, String s) throws Exception {
        // Writes a file holding only this name; any names already listed there are replaced.
        ArrayList<String> list = new ArrayList<String>();

        list.add(s);

        writeAssociatedFiles(dir, list);
    }

    /**
     * Load the associated files of the specified directory.
     * @param dir The directory
     * @return The name of the associated files or an empty list if there is no associated file
     * @throws Exception Exception thrown when the loading failed
     */
    public static ArrayList<String> loadAssociatedFiles(File dir) throws Exception {
        ArrayList<String> list = new ArrayList<String>();

        File file = new File(dir, "associated_files.ini");

        if(file.exists()) {
            Properties properties = Resources.getProperties(file.getAbsolutePath());

            if(properties != null) {
                // Properties keeps its keys in a hash table, so the order here follows hashing
                // rather than the numeric keys written by writeAssociatedFiles.
                for(Object i : properties.keySet()) {
                    list.add(properties.getProperty(i.toString()));
                }
            }
        }

        return list;
    }

    /**
     * Set the data set CRS to the specified properties
     * @param path The data set path
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setCRSToProperties(String path, Properties p) throws Exception {
        String crs = DataSetCRS.getResourceCRS(path);

        // The property is left unchanged when no CRS is recorded.
        if(crs != null) {
            p.setProperty("crs", crs);
        }
    }

    /**
     * Set the data set tags to the specified properties
     * @param path The data set path
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setTagsToProperties(String path, Properties p) throws Exception {
        String tags = DataSetTags.getTags(path);

        if(tags != null) {
            p.setProperty("tags", tags);
        }
    }

    /**
     * Set the data set type to the specified properties
     * @param path The data set path
     * @param p The properties
     */
    public static void setTypeToProperties(String path, Properties p) {
        // The extension is lowercased so names differing only in letter case give the same type.
        p.setProperty("type", Files.getExtension(path).toLowerCase());
    }

    /**
     * Set the number of objects of the data source to the properties
     * @param set The data set
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setNumberOfObjectsToProperties(I_DataSet set, Properties p) throws Exception {
        p.setProperty("object_count", "" + set.getObjectCount());
    }

    /**
     * Set the data set elements spatial type to the properties
     * @param set The data set
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setObjectSpatialTypeToProperties(I_DataSet set, Properties p) throws Exception {

        ModelDefinition [] models = set.getModelDefinitions();

        if(models == null) {
            return;
        }

        String type = null;

        for(int i = 0; i < models.length; i++) {

            ModelDefinition m = models[i];

            int objectType = m.getSpatialObjectType();

            // Types 1, 5, 6 and 3 map to POINT, LINE, AREA and IMAGE; other types are ignored.
            if(objectType == 1) {
                if(type == null) {
                    type = "POINT";
                } else if(!type.equals("POINT")) {
                    // Models of different recognised types leave object_spatial_type unset.
                    return;
                }
            } else if(objectType == 5) {
                if(type == null) {
                    type = "LINE";
                } else if(!type.equals("LINE")) {
                    return;
                }
            } else if(objectType == 6) {
                if(type == null) {
                    type = "AREA";
                } else if(!type.equals("AREA")) {
                    return;
                }
            } else if(objectType == 3) {
                if(type == null) {
                    type = "IMAGE";
                } else if(!type.equals("IMAGE")) {
                    return;
                }
            }
        }

        // Nothing is written when no model has a recognised type.
        if(type != null) {
            p.setProperty("object_spatial_type", type);
        }
    }

    /**
     * Set the data set elements spatial type to the properties.
     * @param client Orbit client
     * @param path The data set path
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setObjectSpatialTypeToProperties(I_OrbitClient client,
                                                    String path, Properties p) throws Exception {

        // Loads the data set
        I_DataSet set = client.openDataSet(path);

        if(set == null) {
            return;
        }

        try {
            DataSetDescription dsd = set.getDataSetDescription();

            // When the description passes hasCorrectDataType, no spatial type is written; the set is
            // closed before returning.
            boolean hasCorrectDataType = DataSetDescription.hasCorrectDataType(dsd);

            if(hasCorrectDataType) {
                return;
            }

            setObjectSpatialTypeToProperties(set, p);
        } finally {
            client.closeDataSet(path);
        }
    }

    /**
     * Set the volume of the specified associated files to the specified properties
     * @param dir The associated catalog directory
     * @param associatedFiles The list of the associated files
     * @param p The properties
     */
    public static void setVolumeToProperties(File dir, ArrayList<String> associatedFiles, Properties p) {
        // File sizes are taken relative to the parent of the catalog directory, where the
        // associated files are resolved.
        p.setProperty("volume_size", "" + FileFilter.getFileSize(dir.getParent(), associatedFiles));
    }

    /**
     * Set the volume of the data set to the specified properties
     * @param path The data set path
     * @param p The properties
     */
    public static void setVolumeToProperties(String path, Properties p) {
        p.setProperty("volume_size", "" + FileSystem.getFileLength(path));
    }

    /**
     * Set the last modification date to the specified properties
     * @param set The data set
     * @param p The properties
     * @throws Exception Exception thrown when the loading failed
     */
    public static void setLastModifiedToProperties(I_DataSet set, Properties p) throws Exception {
        String date = AssetControls.getLastModifiedDate(set);

        // A missing date leaves any existing last_modified_date value as it is.
        if(date == null) {
            return;
        }

        p.setProperty("last_modified_date", date);
    }
}

package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.AssetStepUtils;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.orbitx.driver.spatialsql.SpatialDatabase;
import com.torvibex.orbitx.driver.spatialsql.SpatialTable;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetproperties.create.SymbolPreparation;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetPointCloud;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.WrapperIntArray;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class manages all the data to create a new Asset resource.
 */
public class AssetResourceManager {

    /**
     * Codes for the createOption argument of the public methods. Dispatch tests only for
     * CREATE_DATABASE_RESOURCE, so any other number, not just 0, takes the file branch.
     */
    public static int CREATE_FILE_RESOURCE = 0;
    /**
     * Selects the database branch, which creates a spatial table named after the asset and writes
     * its connection details to a .odb file in the asset directory.
     */
    public static int CREATE_DATABASE_RESOURCE = 1;
    /**
     * Extension client that the static helpers receive as an argument, for the legend directory,
     * the inventory suite, the view CRS and the dataset editor.
     */
    private AssetInventoryClient client;

    // Create new asset resource
    public AssetResourceManager(AssetInventoryClient client) {
        this.client = client;
    }

    /**
     * Creates an asset directory.
     *
     * @param location The directory location where to create the asset
     * directory
     * @param assetName The asset directory name
     *
     * @return the asset directory if successful (otherwise 'null')
     */
    private static File createAssetDirectory(String location, String assetName) {
        // Resolves location/assetName, so a location of /data and a name of Pipes gives
        // /data/Pipes.
        File dir = new File(location);
        File assetDir = new File(dir, assetName);
        // Any existing entry with that name, file or directory, counts as a clash. The null result
        // makes callers show the "already exists" dialog and return without deleting, so data that
        // belongs to someone else is left alone.
        if (assetDir.exists()) {
            return null;
        }
        // File.mkdir creates only the last level, so the location directory has to exist already.
        assetDir.mkdir();
        return assetDir;
    }

    /**
     * Deletes the given asset directory.
     *
     * @param assetDir The directory location to be deleted
     */
    private static void deleteAssetDirectory(File assetDir) {
        // Null is allowed so that catch blocks can call this even when the failure happened before
        // createAssetDirectory returned a directory.
        if (assetDir == null) {
            return;
        }
        // Logged as an error because this is reached only on failure paths, after the run created
        // the directory itself.
        Message.printError("AssetResourceManager", "DELETE ASSET DIRECTORY '" + assetDir + "'!");
        Files.deleteFile(assetDir, true);
    }

    /**
     * Creates an asset filename.
     *
     * @param assetDir The directory location where to create the filename
     * @param assetName The filename
     * @param ext The extension of the filename
     *
     * @return the asset filename
     */
    private static String resolveAssetFilePath(File assetDir, String assetName, String ext) {
        // ext must carry its own dot; callers pass "." + ext or ".odb", so /data/Pipes, Pipes and
        // ".odb" give the absolute path /data/Pipes/Pipes.odb.
        File filename = new File(assetDir, assetName + ext);
        return filename.getAbsolutePath();
    }

    /**
     * Checks is the given name is already in the given list.
     *
     * @param name The name to check
     * @param attrDefs The list to check with
     *
     * @return 'true' if the name is already present in the given list. 'false'
     * otherwise
     */
    private static boolean containsAttributeName(String name, ArrayList<AttributeDefinition> attrDefs) {
        // Linear scan with a case-insensitive match, so "ObjectID" and "OBJECTID" count as the
        // same name.
        for (int i = 0; i < attrDefs.size(); i++) {
            AttributeDefinition def = attrDefs.get(i);
            if (def.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the required and non-required attribute definitions.
     *
     * @param attrDefs List of all non-required attribute definitions
     *
     * @return the merged list with first all required attribute definitions,
     * then all remaining attribute definitions
     */
    private static ArrayList<AttributeDefinition> mergeRequiredAttributes(ArrayList<AttributeDefinition> attrDefs) {
        // The required asset attributes come first so that every new resource starts with them, in
        // AssetControls' order. For example, required [A, B] and user list [b, C] give [A, B, C],
        // with "b" logged as rejected.
        ArrayList<AttributeDefinition> required = AssetControls.getRequiredAttributes();
        ArrayList<AttributeDefinition> result = new ArrayList<AttributeDefinition>();
        for (int i = 0; i < required.size(); i++) {
            AttributeDefinition def = required.get(i);
            result.add(def);
        }
        for (int i = 0; i < attrDefs.size(); i++) {
            AttributeDefinition def = attrDefs.get(i);
            String name = def.getName();
            // A user attribute whose name matches a required one, ignoring case, is dropped
            // instead of added twice.
            if (containsAttributeName(name, required)) {
                Message.print("AssetResourceManager", "Reject " + name + "!");
                continue;
            }
            result.add(def);
        }
        return result;
    }

    /**
     * Prepare all target attribute definitions.
     *
     * @param set The source attribute set definition to copy
     * @param oldSrcObjectIdName The source name of the ObjectID
     *
     * @return the list of all target attributes
     */
    private static ArrayList<AttributeDefinition> collectTargetAttributes(AttributeSetDefinition set, String oldSrcObjectIdName) {
        // Definitions are copied, so the target model gets its own instances. Attributes that
        // AssetControls reports as system asset attributes are skipped because the required list
        // below supplies them.
        ArrayList<AttributeDefinition> copies = new ArrayList<AttributeDefinition>();
        // A null set leaves copies empty, so the result holds just the required attributes, or
        // those minus the default id when a custom id name is given.
        if (set != null) {
            for (int i = 0; i < set.size(); i++) {
                AttributeDefinition def = set.get(i);
                if (AssetControls.isSystemAssetAttributeDefinition(def)) {
                    continue;
                }
                copies.add(def.copy());
            }
        }
        ArrayList<AttributeDefinition> results = null;
        // When the source already uses the default object id name, the result is the required list
        // followed by the copies in source order.
        if (oldSrcObjectIdName.equalsIgnoreCase(AssetControls.getDefaultAssetObjectIdAttributeName())) {
            results = AssetControls.getRequiredAttributes();
            for (int i = 0; i < copies.size(); i++) {
                results.add(copies.get(i));
            }
        } else {
            // With a custom id name the order becomes: the source id attribute, then the required
            // attributes without the default id, then the other copies. Example: source [Name,
            // PIPE_ID, Size], id PIPE_ID, required [DefaultId, R1] give [PIPE_ID, R1, Name, Size].
            results = new ArrayList<AttributeDefinition>();
            for (int i = 0; i < copies.size(); i++) {
                AttributeDefinition def = copies.get(i);
                String name = def.getName();
                // The break keeps at most one id attribute at the front, even if two copies differ
                // only in case.
                if (name.equalsIgnoreCase(oldSrcObjectIdName)) {
                    results.add(def);
                    break;
                }
            }
            ArrayList<AttributeDefinition> required = AssetControls.getRequiredAttributes();
            for (int i = 0; i < required.size(); i++) {
                AttributeDefinition def = required.get(i);
                String name = def.getName();
                // The default id is left out because the source id attribute already fills that
                // role in the target.
                if (name.equalsIgnoreCase(AssetControls.getDefaultAssetObjectIdAttributeName())) {
                    continue;
                }
                results.add(def);
            }
            for (int i = 0; i < copies.size(); i++) {
                AttributeDefinition def = copies.get(i);
                String name = def.getName();
                // Skipped here because the first loop already placed it at the front.
                if (name.equalsIgnoreCase(oldSrcObjectIdName)) {
                    continue;
                }
                results.add(def);
            }
        }
        Message.print("AssetResourceManager", "Number of target attributes = " + results.size());
        for (int i = 0; i < results.size(); i++) {
            Message.print("AssetResourceManager", " " + (i + 1) + ") " + results.get(i).toString());
        }
        return results;
    }

    /**
     * Creates the database spatial table.
     *
     * @param dbPluginID The ID of a database plugin
     * @param tableName The name of the table to be created
     * @param devConfigFile The filename where to save the database connection
     * details
     *
     * @param oldSrcObjectIdName The name of the ObjectID column
     * @param model The model definition
     * @param attrDefs The list of attribute definitions
     *
     */
    private static void createSpatialTable(String dbPluginID, String tableName, String devConfigFile, String oldSrcObjectIdName, ModelDefinition model, ArrayList<AttributeDefinition> attrDefs) throws Exception {
        // The spatial object type picks both the spatial storage plugin and the spatial column
        // names below.
        int type = model.getSpatialObjectType();
        int[] columnLengths = null;
        ArrayList<AttributeDefinition> specificDefs = null;
        specificDefs = attrDefs;
        // One column length per entry of attrDefs, at the same index. Most entries get 0; only
        // type 8 entries that are not AIM_ANNOTATION get 255.
        columnLengths = new int[attrDefs.size()];
        for (int i = 0; i < specificDefs.size(); i++) {
            AttributeDefinition def = specificDefs.get(i);
            int length = 0;
            int attType = def.getType();
            if (attType == 8) {
                if (def.getName().equals(SystemAttributesNaming.AIM_ANNOTATION)) {
                    length = 0;
                } else {
                    length = 255;
                }
            }
            columnLengths[i] = length;
        }
        Message.print("AssetResourceManager", "Attribute column lengths = " + columnLengths.length);
        // The id column name is passed on unchanged, and primaryKey stays null, so createTable
        // receives no primary key name.
        String objectIdName = oldSrcObjectIdName;
        Message.print("AssetResourceManager", "Object ID column name = " + objectIdName);
        String primaryKey = null;
        Message.print("AssetResourceManager", "Primary key = " + primaryKey);
        // Spatial object type 1 = point, 5 = line, 6 = area
        String spatialID = null;
        // Types other than 1, 5 and 6 leave spatialID and columnNames null; the columnNames.length
        // log below then throws, and the calling method's catch deletes the asset directory.
        if (type == 1) {
            spatialID = "PointXYZ";
        } else if (type == 5) {
            spatialID = "SpatialCLOB";
        } else if (type == 6) {
            spatialID = "SpatialCLOB";
        }
        Message.print("AssetResourceManager", "Spatial plugin type = " + spatialID);
        String[] columnNames = null;
        if (type == 1) {
            columnNames = OrbitSQL.getPointAttributes();
        } else if (type == 5) {
            columnNames = OrbitSQL.getLineAttributes();
        } else if (type == 6) {
            columnNames = OrbitSQL.getAreaAttributes();
        }
        Message.print("AssetResourceManager", "Number of spatial column names = " + columnNames.length);
        for (int i = 0; i < columnNames.length; i++) {
            Message.print("AssetResourceManager", "Spatial column name = " + columnNames[i]);
        }
        // Fixed update mode passed to createTable with the other settings.
        String modelUpdateMode = "FULL_CONTROL";
        Message.print("AssetResourceManager", "Update mode = " + modelUpdateMode);
        Message.print("AssetResourceManager", "Open database");
        // The database is opened from its plugin id, and the finally block closes it whether
        // createTable or the save succeeds or throws.
        SpatialDatabase database = SpatialDatabase.openDatabase(dbPluginID);
        try {
            Message.print("AssetResourceManager", "Spatial database = " + database);
            Message.print("AssetResourceManager", "Spatial table = "
                    + SpatialTable.createTable(
                            database, true, model, columnLengths, tableName, objectIdName, primaryKey, spatialID, columnNames, modelUpdateMode));
            Message.print("AssetResourceManager", "Save database configuration");
            // devConfigFile is the .odb path in the asset directory; the callers then check that
            // this file exists before treating the table as created.
            SpatialDatabase.saveDatabaseConfiguration(database, devConfigFile);
        } finally {
            Message.print("AssetResourceManager", "Close database");
            SpatialDatabase.closeDatabase(database);
        }
    }

    /**
     * Prepares the main dataset files.
     *
     * @param dataSetName The filename of an Orbit dataset
     * @param crsValue The CRS value
     *
     * @param userName The UserName to set in the .ord-file
     * @param datatype The Datatype to set in the .ord-file
     *
     * @param symbolLibraryName The file name of a symbol library
     * @param symbolId The id of a symbol
     * @param symbolLibrary The symbol library
     * @param outLineColor The outline color of the symbol
     * @param fillColor The fill color of the symbol
     *
     * @param model The model definition
     * @param legendDirName The directory with default legend files
     *
     */
    private static void prepareDatasetFiles(String dataSetName, String crsValue, String userName, String datatype, String symbolLibraryName, String symbolId, SymbolLibrary symbolLibrary, String outLineColor, String fillColor, ModelDefinition model, String legendDirName) throws Exception {
        // Uses a separate client that lives only for this call; the finally block closes it even
        // when legend or CRS handling throws.
        Message.print("AssetResourceManager", "Create and open new temp client");
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            Message.print("AssetResourceManager", "Open new dataset");
            // The dataset at dataSetName has to exist by now: a saved vector file in the file
            // branch, or the saved .odb configuration in the database branch.
            I_DataSet dataset = client.openDataSet(dataSetName);
            Message.print("AssetResourceManager", "Creating legend file");
            // Three legend sources in order: a given symbol library, then a default legend copied
            // from legendDirName, then a legend generated from the model. The first and last write
            // the .olg next to the dataset themselves.
            if (symbolLibrary != null) {
                Legend legend = SymbolPreparation.getSymbolLegend(dataSetName, symbolLibrary);
                String olgFilename = Files.replaceExtension(dataSetName, "olg");
                dataset.setLegend(legend);
                Message.print("AssetResourceManager", "Saving legend file '" + olgFilename + "' (via symbol library)");
                LegendStore.writeLegend(olgFilename, "Orbit Legend file", legend, true);
            } else {
                // copyDefaultLegend gets the symbol id, library name and colours; a null result
                // means no usable default legend, which falls through to the generated one.
                Legend legend = DefaultLegends.copyDefaultLegend(model, legendDirName, dataSetName, symbolId, symbolLibraryName, fillColor, outLineColor);
                if (legend != null) {
                    Message.print("AssetResourceManager", "Set legend");
                    dataset.setLegend(legend);
                    SymbolLibraryManager.checkOslFile(dataset, dataSetName);
                } else {
                    // Fallback legend: an empty "Default Legend" plus one generated setup for the
                    // model, written to the dataset's .olg.
                    String olgFilename = Files.replaceExtension(dataSetName, "olg");
                    legend = new Legend("Default Legend", false, new LegendSetup[0]);
                    legend.add(LegendFactory.createDefaultModelLegend(dataset.getDataSetDescription(), model));
                    dataset.setLegend(legend);
                    Message.print("AssetResourceManager", "Saving legend file '" + olgFilename + "'");
                    LegendStore.writeLegend(olgFilename, "Orbit Legend file", legend, true);
                }
            }
            // With a CRS value, the value is checked with CRSFactory.findCRS first; an unknown
            // value throws before any .ord file is written, and the caller's catch deletes the
            // asset directory.
            if (crsValue != null) {
                CRS crs = CRSFactory.findCRS(crsValue);
                if (crs == null) {
                    throw new RuntimeException("AssetResourceManager : Can't find the crs");
                }
                String ordFilename = Files.replaceExtension(dataSetName, "ord");
                Message.print("AssetResourceManager", "Saving resource descriptor '" + ordFilename + "'");
                DataSetDescription dsd = dataset.getDataSetDescription();
                // The raw crsValue string is stored, not the found CRS object.
                dsd.setCRS(crsValue);
                // userName and datatype are set only when given, so null keeps whatever the
                // dataset description already holds.
                if (userName != null) {
                    dsd.setUserName(userName);
                }
                if (datatype != null) {
                    dsd.setDataType(datatype);
                }
                ResourceDescriptor.writeFile(ordFilename, dsd, new ModelDefinition[]{model});
            } else {
                // Without a CRS value the description keeps its own CRS; otherwise this branch
                // writes the same single-model descriptor.
                String ordFilename = Files.replaceExtension(dataSetName, "ord");
                Message.print("AssetResourceManager", "Saving resource descriptor '" + ordFilename + "'");
                DataSetDescription dsd = dataset.getDataSetDescription();
                if (userName != null) {
                    dsd.setUserName(userName);
                }
                if (datatype != null) {
                    dsd.setDataType(datatype);
                }
                ResourceDescriptor.writeFile(ordFilename, dsd, new ModelDefinition[]{model});
            }
        } finally {
            // Closing here ends the temporary client, leaving only the files that were written.
            Message.print("AssetResourceManager", "Close the temp client");
            client.close();
        }
    }

    /**
     * Create a new file asset resource.
     *
     * @param ext The extension of the dataset file name
     * @param dir The directory location where to create the asset resource
     * @param fileName The dataset file name (without extension)
     *
     * @param resourceType The resource type to set in the asset controls.
     * @param crsValue The CRS value
     *
     * @param datatype The Datatype to set in the .ord-file
     *
     * @param symbolLibraryName The file name of a symbol library
     * @param symbolId The id of a symbol
     * @param symbolLibrary The symbol library
     * @param outlineColor The outline color of the symbol
     * @param fillColor The fill color of the symbol
     *
     * @param attrDefs The list of all non-required attribute definitions
     *
     * @return the created asset resource file (otherwise 'null')
     */
    private static File createFileAssetResource(AssetInventoryClient client, String ext, String dir, String fileName, int resourceType, String crsValue, String datatype, String symbolLibraryName, String symbolId, SymbolLibrary symbolLibrary, String outlineColor, String fillColor, ArrayList<AttributeDefinition> attrDefs) {
        // Steps, in order: asset directory, asset resource file, empty dataset with the merged
        // model, existence check, then legend and descriptor files. Once the directory exists, a
        // failure deletes it.
        File assetDir = null;
        try {
            // getAssetName turns the user's file name into the name used for both the directory
            // and the dataset file.
            String assetName = AssetControls.getAssetName(fileName);
            Message.print("AssetResourceManager", "Asset name = " + assetName);
            assetDir = createAssetDirectory(dir, assetName);
            Message.print("AssetResourceManager", "Asset directory = " + assetDir);
            // No delete here: the directory was not made by this call, so removing it would
            // destroy existing data.
            if (assetDir == null) {
                Message.printError("AssetResourceManager", "Asset directory already exists!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_directory.dialog.message",
                                "Asset directory already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // For ext "shp" and asset name Pipes this gives <dir>/Pipes/Pipes.shp.
            String xFilename = resolveAssetFilePath(assetDir, assetName, "." + ext);
            Message.print("AssetResourceManager", "Vector filename = " + xFilename);
            // The null third argument means no special object id attribute name, matching the
            // import paths, which pass null when the default id name is used.
            File assetFile = AssetUtils.writeNewAssetResourceFile(assetDir, xFilename, null);
            if (assetFile == null) {
                Message.printError("AssetResourceManager", "Can't create asset resource file!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_resource_file.dialog.message",
                                "No Asset resource file can be written!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // The model always starts with the required asset attributes, whatever the user
            // listed.
            ArrayList<AttributeDefinition> fullList = mergeRequiredAttributes(attrDefs);
            Message.print("AssetResourceManager", "Full list = " + fullList.size());
            for (int i = 0; i < fullList.size(); i++) {
                Message.print("AssetResourceManager", "Attribute definition =" + fullList.get(i));
            }
            // resourceType is the spatial object type that the model definition is built for.
            ModelDefinition modelDefinition = AssetControls.getModelDefinition(resourceType, fullList);
            Message.print("AssetResourceManager", "Model definition = " + modelDefinition);
            // Opening a path that has no file yet and saving it with one empty model is how the
            // dataset file gets created here.
            I_OrbitClient dummyClient = OrbitClientFactory.create();
            dummyClient.open();
            I_DataSet dataset = dummyClient.openDataSet(xFilename);
            Model model = Model.create(modelDefinition);
            dataset.setModels(new Model[]{model});
            dataset.save();
            dummyClient.close();
            // The existence check confirms that save really produced the file before the
            // descriptor and legend steps build on it.
            if (!FileSystem.exists(xFilename)) {
                Message.printError("AssetResourceManager", "The Asset dataset file could not be found!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_dataset_file.dialog.message",
                                "The Asset dataset file could not be found!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // Directory with the default legend files, read from the extension's properties.
            String legendDirName = AssetInventoryProperties.getDirectoryWithLegends(client);
            Message.print("AssetResourceManager", "Directory with legend files = " + legendDirName);
            // fileName (the name the user typed) is written as the descriptor's user name.
            prepareDatasetFiles(xFilename, crsValue, fileName, datatype,
                    symbolLibraryName, symbolId, symbolLibrary, outlineColor, fillColor, modelDefinition, legendDirName);
            return assetFile;
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while creating file resource.");
            // Any exception from the steps above ends here: the asset directory is deleted if it
            // was made, and null is returned with no dialog.
            deleteAssetDirectory(assetDir);
            return null;
        }
    }

    /**
     * Create a new database asset resource.
     *
     * @param dbPluginID The database plugin ID
     * @param dir The directory location where to create the asset resource
     * @param fileName The dataset file name (without extension)
     *
     * @param resourceType The resource type to set in the asset controls.
     * @param crsValue The CRS value
     *
     * @param datatype The Datatype to set in the .ord-file
     *
     * @param symbolLibraryName The file name of a symbol library
     * @param symbolId The id of a symbol
     * @param symbolLibrary The symbol library
     * @param outlineColor The outline color of the symbol
     * @param fillColor The fill color of the symbol
     *
     * @param attrDefs The list of all non-required attribute definitions
     *
     * @return the created asset resource file (otherwise 'null')
     */
    private static File createDatabaseAssetResource(AssetInventoryClient client, String dbPluginID, String dir, String fileName, int resourceType, String crsValue, String datatype, String symbolLibraryName, String symbolId, SymbolLibrary symbolLibrary, String outlineColor, String fillColor, ArrayList<AttributeDefinition> attrDefs) {
        // Like the file branch, but the dataset is a new spatial table, and the .odb file that
        // createSpatialTable writes takes the place of the vector file.
        File assetDir = null;
        try {
            String assetName = AssetControls.getAssetName(fileName);
            Message.print("AssetResourceManager", "Asset name = " + assetName);
            // A shared connection from ConnectionManager, used only to test whether the table name
            // is free.
            DatabaseConnection dbConnection = ConnectionManager.openShared(dbPluginID);
            Message.print("AssetResourceManager", "Connection = " + dbConnection);
            // Table and asset directory share the asset name, so one name has to be free in both
            // places.
            String tableName = assetName;
            Message.print("AssetResourceManager", "Table name = " + tableName);
            boolean exists = ConnectionManager.tableExists(dbConnection, tableName);
            Message.print("AssetResourceManager", "Table exists = " + exists);
            // The table check runs before the directory is created, so this early return has
            // nothing to clean up.
            if (exists) {
                Message.printError("AssetResourceManager",
                        "Table '" + tableName + "' already exists in database '" + dbPluginID + "'!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_table.dialog.message",
                                "Asset table already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            assetDir = createAssetDirectory(dir, assetName);
            Message.print("AssetResourceManager", "Asset directory = " + assetDir);
            if (assetDir == null) {
                Message.printError("AssetResourceManager", "Asset directory already exists!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_directory.dialog.message",
                                "Asset directory already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // The .odb path is handed to createSpatialTable as the place to save the database
            // configuration.
            String filename = resolveAssetFilePath(assetDir, assetName, ".odb");
            Message.print("AssetResourceManager", "ODB filename = " + filename);
            File assetFile = AssetUtils.writeNewAssetResourceFile(assetDir, filename, null);
            if (assetFile == null) {
                Message.printError("AssetResourceManager", "Can't create asset resource file!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_resource_file.dialog.message",
                                "No Asset resource file can be written!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // Same merge as the file branch, so the table's columns begin with the required
            // attributes.
            ArrayList<AttributeDefinition> fullList = mergeRequiredAttributes(attrDefs);
            Message.print("AssetResourceManager", "Full list = " + fullList.size());
            for (int i = 0; i < fullList.size(); i++) {
                Message.print("AssetResourceManager", "Attribute definition =" + fullList.get(i));
            }
            ModelDefinition modelDefinition = AssetControls.getModelDefinition(resourceType, fullList);
            // Next, createSpatialTable uses the default asset object id name as the id column,
            // matching the merged list, which starts with the required attributes.
            Message.print("AssetResourceManager", "Model definition = " + modelDefinition);
            // Save in Database
            createSpatialTable(dbPluginID, tableName, filename, AssetControls.getDefaultAssetObjectIdAttributeName(), modelDefinition, fullList);
            // The .odb file exists only if createSpatialTable reached saveDatabaseConfiguration,
            // so its absence means the table setup did not finish.
            if (!FileSystem.exists(filename)) {
                Message.printError("AssetResourceManager", "The Asset dataset file could not be found!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_dataset_file.dialog.message",
                                "The Asset dataset file could not be found!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            String legendDirName = AssetInventoryProperties.getDirectoryWithLegends(client);
            Message.print("AssetResourceManager", "Directory with legend files = " + legendDirName);
            // The descriptor and legend files are named after the .odb path, so they sit next to
            // it in the asset directory.
            prepareDatasetFiles(filename, crsValue, fileName, datatype,
                    symbolLibraryName, symbolId, symbolLibrary, outlineColor, fillColor, modelDefinition, legendDirName);
            return assetFile;
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while creating database resource.");
            // Also reached when createSpatialTable throws; the directory goes, but a table created
            // before the failure is not dropped here.
            deleteAssetDirectory(assetDir);
            return null;
        }
    }

    /**
     * Creates a new Asset resource.
     *
     * @param createOption The option to save as file or into database
     * @param ext The extension of the dataset file name
     * @param dbPluginID The database plugin ID
     * @param dir The directory location where to create the asset resource
     * @param fileName The dataset file name (without extension)
     *
     * @param resourceType The resource type to set in the asset controls.
     * @param crsValue The CRS value
     *
     * @param datatype The Datatype to set in the .ord-file
     *
     * @param symbolLibraryName The file name of a symbol library
     * @param symbolId The id of a symbol
     * @param symbolLibrary The symbol library
     * @param outlineColor The outline color of the symbol
     * @param fillColor The fill color of the symbol
     *
     * @param attrDefs The list of all non-required attribute definitions
     *
     * @return the created asset resource file (otherwise 'null')
     */
    public File createNewAssetResource(
            int createOption, String ext, String dbPluginID, String dir, String fileName, int resourceType,
            String crsValue, String datatype, String symbolLibraryName, String symbolId,
            SymbolLibrary symbolLibrary, String outlineColor, String fillColor, ArrayList<AttributeDefinition> attrDefs) {
        // Logs every argument first; attrDefs.size() at the end of the block means a null attrDefs
        // throws before any directory or table is made.
        Message.print("AssetResourceManager", "Create option : " + createOption);
        if (createOption == CREATE_FILE_RESOURCE) {
            Message.print("AssetResourceManager", "Format : " + ext);
        }
        if (createOption == CREATE_DATABASE_RESOURCE) {
            Message.print("AssetResourceManager", "Database name : " + dbPluginID);
        }
        Message.print("AssetResourceManager", "Location to save : " + dir);
        Message.print("AssetResourceManager", "Name : " + fileName);
        Message.print("AssetResourceManager", "Spatial object type : " + resourceType);
        Message.print("AssetResourceManager", "CRS : " + crsValue);
        Message.print("AssetResourceManager", "Datatype : " + datatype);
        Message.print("AssetResourceManager", "Symbol library : " + symbolLibraryName);
        Message.print("AssetResourceManager", "Symbol name : " + symbolId);
        Message.print("AssetResourceManager", "Library with symbols : " + symbolLibrary);
        Message.print("AssetResourceManager", "Outline color : " + outlineColor);
        Message.print("AssetResourceManager", "Fill color : " + fillColor);
        Message.print("AssetResourceManager", "Number of attributes : " + attrDefs.size());
        // Only CREATE_DATABASE_RESOURCE selects the database branch; every other createOption
        // value creates a file resource.
        if (createOption == CREATE_DATABASE_RESOURCE) {
            return createDatabaseAssetResource(client, dbPluginID, dir, fileName, resourceType, crsValue, datatype,
                    symbolLibraryName, symbolId, symbolLibrary, outlineColor, fillColor, attrDefs);
        } else {
            return createFileAssetResource(client, ext, dir, fileName, resourceType, crsValue, datatype,
                    symbolLibraryName, symbolId, symbolLibrary, outlineColor, fillColor, attrDefs);
        }
    }

    // Import theme to new asset resource
    /**
     * Get the theme by its dataSetName, via the description that the
     * inventory suite knows for the dataset.
     *
     * @param invSuite The inventory suite extension
     * @param dataSetName Filename of the source dataset
     *
     * @return the theme name if found(otherwise 'null')
     */
    private static String getThemeByDataSetName(InventorySuiteClient invSuite, String dataSetName) {
        // Two lookups: the dataset name gives a description, and the description gives the theme.
        // A missing suite or an unknown dataset returns null.
        if (invSuite != null) {
            String description = invSuite.getDescriptionByDataSetName(dataSetName);
            Message.print("AssetResourceManager", "Description of a theme = " + description + " (" + dataSetName + ")");
            if (description != null) {
                return invSuite.getThemeByDescription(description);
            }
        }
        return null;
    }

    /**
     * Locates the theme directory.
     *
     * @param client The orbit extension client
     * @param dataSetName Filename of the source dataset
     *
     * @return the theme directory
     *
     */
    private static File findThemeDirectory(AssetInventoryClient client, String dataSetName) {
        // Resolves a dataset to the folder that holds its theme's object data, or null when no
        // theme or no existing folder is found.
        InventorySuiteClient invSuite = client.getInventorySuiteExtension();
        if (invSuite != null) {
            Message.print("AssetResourceManager", "Number of themes to check = " + invSuite.getNumberOfThemes());
        }
        // With a null suite this returns null, so the invSuite calls below are never reached with
        // a null suite.
        String description = getThemeByDataSetName(invSuite, dataSetName);
        Message.print("AssetResourceManager", "Theme by description = " + description);
        if (description != null) {
            // The theme returned by getThemeByDataSetName is used as the key for getTheme, and the
            // result of that gives the path.
            String theme = invSuite.getTheme(description);
            Message.print("AssetResourceManager", "Theme = " + theme);
            String location = invSuite.getPathFile(theme);
            Message.print("AssetResourceManager", "Path to theme data = " + location);
            // The path is returned only if it exists on disk; otherwise the caller logs a warning
            // and treats the item like a plain dataset.
            if (FileSystem.exists(location)) {
                return new File(location);
            }
        }
        return null;
    }

    /**
     * Gets the (current) Target CRS.
     *
     * @param client The orbit extension client
     * @param targetCrsValue The CRS of the target dataset
     *
     * @return the CRS value
     */
    private static String getTargetCrs(AssetInventoryClient client, String targetCrsValue) {
        // Fallback chain: the given CRS, then the view's CRS, then "4326". The import paths pass
        // the source CRS, so the target equals the source whenever the source has one.
        String crsValue = targetCrsValue;
        if (crsValue == null) {
            crsValue = client.getViewDefinition().getCRS();
        }
        if (crsValue == null) {
            crsValue = "4326";
        }
        return crsValue;
    }

    /**
     * Creates a new coordinate based on the spatial object.
     *
     * @param dataset The dataset where the object belongs to
     * @param transform The CRS transformation
     * @param spatialObject The current spatial object
     *
     * @return the created coordinate
     */
    private static CRSCoordinate createObjectCoordinate(I_DataSet dataset, CRSTransform transform, SpatialObject spatialObject) throws Exception {
        // Builds the coordinate that snapshot placement uses: the 3D centre of the object's
        // bounds, tagged with a CRS.
        CRSCoordinate coord = null;
        // Callers pass the object after transformation, so its centre is already in the
        // transform's target CRS.
        if (transform != null) {
            coord = new CRSCoordinate(transform.getTargetCRS(), spatialObject.getBounds().getCenter3D());
        } else {
            // Without a transform the object is still in the dataset's CRS. If the dataset has no
            // CRS, the result is null, and the snapshot code then falls back to the raw snapshot
            // coordinates with Z 0.
            String crsVal = dataset.getDataSetDescription().getCRS();
            if (crsVal != null) {
                coord = new CRSCoordinate(crsVal, spatialObject.getBounds().getCenter3D());
            }
        }
        return coord;
    }

    /**
     * Copies the source snapshot files to the target asset directory.
     *
     * @param client The orbit extension client
     * @param dataSetName Filename of the source dataset
     * @param themeDir The source theme directory
     *
     * @param assetDir The target asset resoure directory
     * @param targetDir The target theme object data directory
     * @param currentId The current theme object id
     *
     * @return 'true' if the copy was successful, 'false' if not
     */
    private static boolean copyThemeObjectData(AssetInventoryClient client, String dataSetName, File themeDir, File assetDir, File targetDir, long currentId, CRSCoordinate coord) throws Exception {
        // Copies one theme object's files from themeDir/<id> into targetDir and registers them
        // with the target asset. It returns false only when no theme is found for the dataset; a
        // missing object folder still returns true.
        InventorySuiteClient invSuite = client.getInventorySuiteExtension();
        String theme = getThemeByDataSetName(invSuite, dataSetName);
        if (theme != null) {
            Message.print("AssetResourceManager",
                    "Copy source theme object data (" + currentId + ") to target asset object data (" + currentId + ")");
            // The object folder is named by the decimal id, so id 17 reads themeDir/17.
            File currentThemeDir = new File(themeDir, "" + currentId);
            Message.print("AssetResourceManager", "Location of theme object is : " + currentThemeDir);
            if (currentThemeDir.exists()) {
                ArrayList snapshots = new ArrayList();
                ArrayList<AssetPointCloud> pointClouds = new ArrayList<AssetPointCloud>();
                // Each entry is handled by kind: image snapshot files, the point-cloud folder, the
                // documents folder, or anything else, which is only logged.
                File[] files = currentThemeDir.listFiles();
                Message.print("AssetResourceManager", "Number of files to check : " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String filename = file.getPath();
                    Message.print("AssetResourceManager", "Check source file = " + filename);
                    if (file.isFile()) {
                        // isImageSnapshotFile decides per id and file which files count as
                        // snapshots; other files are logged and skipped.
                        boolean isImage = AssetUtils.isImageSnapshotFile(currentId, file);
                        if (isImage) {
                            String fName = file.getName();
                            File targetFile = new File(targetDir, fName);
                            Message.print("AssetResourceManager", "Copy source file '" + filename + "' to target location '" + targetFile.getPath() + "'");
                            Files.copyFile(file, targetFile, null);
                            if (targetFile.exists()) {
                                // The suite's photo records for this theme and id are queried
                                // again for every copied image, and only records whose stored path
                                // ends in the same file name are used.
                                Object[][] photos
                                        = invSuite.zoekFotos(theme, invSuite.getRowFilterSnapshots(theme, "" + currentId));
                                if (photos.length > 0) {
                                    for (int j = 0; j < photos.length; j++) {
                                        Object[] photo = photos[j];
                                        // Record columns as read here: 0 orientation, 1 field of
                                        // view, 2 X, 3 Y, 4 type, and 5 a path whose last name is
                                        // compared with the copied file.
                                        File dbFile = new File(photo[5].toString());
                                        String dbFileName = dbFile.getName();
                                        if (dbFileName != null && dbFileName.equals(fName)) {
                                            Message.print("AssetResourceManager", "Image name = " + dbFileName);
                                            String aim_orientation = photo[0].toString();
                                            Message.print("AssetResourceManager", "Orientation = " + aim_orientation);
                                            // Unparsable orientation and field of view become 0;
                                            // unparsable X or Y become -1, which fails the check
                                            // below.
                                            double orientation = Numbers.getDouble(aim_orientation, 0);
                                            String aim_fov = photo[1].toString();
                                            Message.print("AssetResourceManager", "Fov = " + aim_fov);
                                            double fov = Numbers.getDouble(aim_fov, 0);
                                            double coordX = Numbers.getDouble(photo[2].toString(), -1.0);
                                            Message.print("AssetResourceManager", "Coord X = " + coordX);
                                            double coordY = Numbers.getDouble(photo[3].toString(), -1.0);
                                            Message.print("AssetResourceManager", "Coord Y = " + coordY);
                                            Coord3dDouble newCoord = new Coord3dDouble(0, 0, 0);
                                            // Both X and Y must be 0 or more, or the snapshot
                                            // keeps (0,0,0). Example: X "5.1", Y "52.0" and an
                                            // object coordinate with Z 3.2 give (5.1, 52.0, 3.2);
                                            // with no object coordinate Z is 0.
                                            if (coordX >= 0 && coordY >= 0) {
                                                if (coord == null) {
                                                    newCoord = new Coord3dDouble(coordX, coordY, 0);
                                                } else {
                                                    // Only the Z value comes from the object's centre,
                                                    // after transforming it to "4326"; X and Y stay as
                                                    // stored in the record.
                                                    Coordinate pt = coord.transformTo("4326").getCoordinate();
                                                    newCoord = new Coord3dDouble(coordX, coordY, pt.getZ());
                                                }
                                            }
                                            Message.print("AssetResourceManager", "Coordinate = " + newCoord);
                                            String aim_type = photo[4].toString();
                                            Message.print("AssetResourceManager", "Doc type = " + aim_type);
                                            // The stored type text goes through getCorrectType
                                            // before the snapshot entry is built.
                                            String theType = AssetSnapshotManager.getCorrectType(aim_type);
                                            Message.print("AssetResourceManager", "Type = " + theType);
                                            snapshots.add(AssetSnapshotManager.createAssetSnapshot(dbFileName, orientation, fov, newCoord, theType));
                                        }
                                    }
                                } else {
                                    Message.print("AssetResourceManager", "No snapshot-data found!");
                                }
                            } else {
                                Message.print("AssetResourceManager", "Source file '" + filename + "' can't be copied to target location '" + targetFile.getPath() + "'!");
                            }
                        } else {
                            Message.print("AssetResourceManager", "Source file '" + filename + "' can't be used!");
                        }
                    } else if (file.isDirectory() && file.getName().equals(InventorySuiteClient.DIR_POINT_CLOUDS)) {
                        // Point-cloud images are copied only when a sibling .opc file with the
                        // same base name exists, and the .opc goes with them; .olg and .ord
                        // siblings are copied when present.
                        Message.print("AssetResourceManager", "We have a directory with point cloud files");
                        File[] otherFiles = file.listFiles();
                        Message.print("AssetResourceManager", "Number of point cloud files to check = " + otherFiles.length);
                        for (int j = 0; j < otherFiles.length; j++) {
                            File otherFile = otherFiles[j];
                            if (otherFile.isFile()) {
                                boolean isImage = AssetUtils.isImagePointCloudFile(currentId, otherFile);
                                if (isImage) {
                                    Message.print("AssetResourceManager", "We have an image point cloud file : " + otherFile.getPath());
                                    // The .opc companion is found by swapping the image's
                                    // extension, so cloud_1.jpg looks for cloud_1.opc in the same
                                    // folder.
                                    File otherFileCopy = new File(Files.replaceExtension(otherFile.getPath(), "opc"));
                                    if (otherFileCopy.exists()) {
                                        String fName = otherFile.getName();
                                        File otherTargetFile = new File(targetDir, fName);
                                        Message.print("AssetResourceManager", "Copy source file '" + otherFile.getPath() + "' to target location '" + otherTargetFile.getPath() + "'");
                                        Files.copyFile(otherFile, otherTargetFile, null);
                                        if (otherTargetFile.exists()) {
                                            File otherTargetFileCopy = new File(Files.replaceExtension(otherTargetFile.getPath(), "opc"));
                                            Message.print("AssetResourceManager", "Copy source file '" + otherFileCopy.getPath() + "' to target location '" + otherTargetFileCopy.getPath() + "'");
                                            Files.copyFile(otherFileCopy, otherTargetFileCopy, null);
                                            File olgFile = new File(Files.replaceExtension(otherFile.getPath(), "olg"));
                                            if (olgFile.exists()) {
                                                File olgFileCopy = new File(Files.replaceExtension(otherTargetFile.getPath(), "olg"));
                                                Files.copyFile(olgFile, olgFileCopy, null);
                                            }
                                            File ordFile = new File(Files.replaceExtension(otherFile.getPath(), "ord"));
                                            if (ordFile.exists()) {
                                                File ordFileCopy = new File(Files.replaceExtension(otherTargetFile.getPath(), "ord"));
                                                Files.copyFile(ordFile, ordFileCopy, null);
                                            }
                                            // The point-cloud entry names the copied image file,
                                            // not the .opc, and is stamped with the current date.
                                            AssetPointCloud pointCloud = new AssetPointCloud(otherTargetFile.getName(), AssetControls.getDateNow(), null);
                                            pointClouds.add(pointCloud);
                                        } else {
                                            Message.print("AssetResourceManager", "Source file '" + otherFile.getPath() + "' can't be copied to target location '" + otherTargetFile.getPath() + "'!");
                                        }
                                    } else {
                                        Message.print("AssetResourceManager", "Source point cloud file '" + otherFileCopy.getPath() + "' can't be found!");
                                    }
                                } else {
                                    Message.print("AssetResourceManager", "Source file in point cloud directory '" + otherFile + "' can't be used!");
                                }
                            } else {
                                Message.print("AssetResourceManager", "Source file in point cloud directory '" + otherFile + "' can't be used!");
                            }
                        }
                    } else if (file.isDirectory() && file.getName().equals(InventorySuiteClient.DIR_DOCUMENTS)) {
                        // Documents are recognised but not copied or linked.
                        Message.printWarning("AssetResourceManager", "We have a directory with documents --> not yet supported by Asset Resource!");
                    } else {
                        Message.print("AssetResourceManager", "Source file '" + file + "' can't be used!");
                    }
                }
                // The long id goes through its decimal string to an int, so an id beyond the int
                // range throws here, and the import's catch deletes the new asset directory.
                int objectId = Integer.parseInt("" + currentId);
                // Called even when the lists are empty, after the loop has looked at every entry
                // of the object folder.
                AssetSnapshotManager.addLinkedSnapshots(assetDir, objectId, snapshots);
                AssetPointCloudManager.addLinkedPointClouds(assetDir, objectId, pointClouds);
            } else {
                Message.print("AssetResourceManager", "No location with theme files found!");
            }
            return true;
        } else {
            // Without a theme nothing is copied and false is returned; the importer only logs the
            // result.
            Message.printError("AssetResourceManager", "No source theme found!");
        }
        return false;
    }

    /**
     * Copies the exported snapshot and point cloud data of an object to the
     * target asset directory.
     *
     * @param dataset The source dataset
     * @param exportedId The exported object id
     * @param targetAssetDir The target asset directory
     * @param currentId The target asset object id
     * @param srcCoord The coordinate of the object (may be null)
     *
     * @return 'true' if the copy was successful, 'false' if not
     */
    private static boolean copyExportedObjectData(
            I_DataSet dataset, long exportedId, File targetAssetDir, long currentId, CRSCoordinate srcCoord) {
        // Copies exported object data found next to a source dataset: snapshots from
        // <snapshots>/<exportedId> and .opc point clouds from <pointclouds>/<exportedId>, renamed
        // to the target id currentId. Exceptions are caught and give false; files copied before
        // the failure remain.
        try {
            ArrayList newSnapshots = new ArrayList();
            ArrayList<AssetPointCloud> newPointClouds = new ArrayList<AssetPointCloud>();
            // A null snapshot or point-cloud directory skips that part only, so a dataset may have
            // one kind without the other.
            File snapshotDir = AssetStepUtils.getSnapshotsDirectory(dataset);
            Message.print("AssetResourceManager", "Directory with snapshots : " + snapshotDir);
            if (snapshotDir != null) {
                File currentSnapshotDir = new File(snapshotDir, "" + exportedId);
                Message.print("AssetResourceManager", "Object location with snapshots : " + currentSnapshotDir);
                if (currentSnapshotDir.exists()) {
                    // Snapshot records are read once per call from the snapshot directory and then
                    // searched per file by getSnapshotRecord.
                    ArrayList<String[]> snapshotRecords
                            = AssetStepUtils.getSnapshotRecords(snapshotDir);
                    Message.print("AssetResourceManager", "Number of snapshot-records = " + snapshotRecords.size());
                    File[] files = currentSnapshotDir.listFiles();
                    Message.print("AssetResourceManager", "Number of snapshot-files to check : " + files.length);
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        String filename = file.getPath();
                        Message.print("AssetResourceManager", "Check source snapshot-file = " + filename);
                        if (file.isFile()) {
                            // isImageSnapshotFile is checked against the exported id, since the
                            // source files still carry that id.
                            boolean isImage = AssetUtils.isImageSnapshotFile(exportedId, file);
                            if (isImage) {
                                // The target id folder is resolved per copied file, so no folder
                                // is created for an object whose files are all skipped.
                                File targetDir
                                        = AssetUtils.getDataIdDirectoryAndCreateDirs(targetAssetDir, currentId);
                                if (targetDir != null) {
                                    String fName = file.getName();
                                    File targetFile = new File(targetDir, fName);
                                    Message.print("AssetResourceManager", "Copy source snapshot-file '" + filename + "' to target location '" + targetFile.getPath() + "'");
                                    Files.copyFile(file, targetFile, null);
                                    if (targetFile.exists()) {
                                        String dbFileName = targetFile.getName();
                                        double orientation = 0;
                                        // Defaults when no record is found: orientation 0, 45 in
                                        // the position where the theme path passes the field of
                                        // view, and the type getCorrectType gives for null.
                                        double tiltAngle = 45;
                                        Coordinate snapshotCoord = null;
                                        String theType = AssetSnapshotManager.getCorrectType(null);
                                        // Record columns as read here: 0 the record id (logged), 1
                                        // X, 2 Y, 3 orientation.
                                        String[] record
                                                = AssetStepUtils.getSnapshotRecord(snapshotRecords, snapshotDir, exportedId, fName);
                                        if (record != null) {
                                            Message.print("AssetResourceManager", "Snapshot-record found with id = " + record[0]);
                                            String aim_orientation = record[3];
                                            Message.print("AssetResourceManager", "Orientation = " + aim_orientation);
                                            orientation = Numbers.getDouble(aim_orientation, 0);
                                            double coordX = Numbers.getDouble(record[1], -1.0);
                                            Message.print("AssetResourceManager", "Coord X = " + coordX);
                                            double coordY = Numbers.getDouble(record[2], -1.0);
                                            Message.print("AssetResourceManager", "Coord Y = " + coordY);
                                            // As in the theme path, X and Y both have to be 0 or
                                            // more, and Z comes from the object's centre in "4326"
                                            // when that centre is known.
                                            if (coordX >= 0 && coordY >= 0) {
                                                if (srcCoord == null) {
                                                    snapshotCoord = new Coord3dDouble(coordX, coordY, 0);
                                                } else {
                                                    Coordinate pt = srcCoord.transformTo("4326").getCoordinate();
                                                    snapshotCoord = new Coord3dDouble(coordX, coordY, pt.getZ());
                                                }
                                            }
                                        } else {
                                            Message.print("AssetResourceManager", "No snapshot-record found!");
                                        }
                                        // Coordinate fallback: the record's X/Y, else the whole
                                        // object centre in "4326", else (0,0,0).
                                        if (snapshotCoord == null) {
                                            if (srcCoord == null) {
                                                snapshotCoord = new Coord3dDouble(0, 0, 0);
                                            } else {
                                                snapshotCoord = srcCoord.transformTo("4326").getCoordinate();
                                            }
                                        }
                                        newSnapshots.add(AssetSnapshotManager.createAssetSnapshot(dbFileName, orientation, tiltAngle, snapshotCoord, theType));
                                    } else {
                                        Message.print("AssetResourceManager", "Source snapshot-file '" + filename + "' can't be copied to target location '" + targetFile.getPath() + "'!");
                                    }
                                } else {
                                    Message.print("AssetResourceManager", "No target data id directory available to copy!");
                                }
                            } else {
                                Message.print("AssetResourceManager", "Source snapshot-file '" + filename + "' can't be used!");
                            }
                        }
                    }
                }
            }
            File pointcloudsDir = AssetStepUtils.getPointcloudsDirectory(dataset);
            Message.print("AssetResourceManager", "Directory with pointclouds : " + pointcloudsDir);
            if (pointcloudsDir != null) {
                File currentPointcloudsDir = new File(pointcloudsDir, "" + exportedId);
                Message.print("AssetResourceManager", "Object location with pointclouds : " + currentPointcloudsDir);
                if (currentPointcloudsDir.exists()) {
                    File[] otherFiles = currentPointcloudsDir.listFiles();
                    Message.print("AssetResourceManager", "Number of pointcloud-files to check : " + otherFiles.length);
                    for (int j = 0; j < otherFiles.length; j++) {
                        File otherFile = otherFiles[j];
                        String otherFilename = otherFile.getPath();
                        Message.print("AssetResourceManager", "Check source pointcloud-file = " + otherFilename);
                        if (otherFile.isFile()) {
                            // Only .opc files are taken from the exported point-cloud folder;
                            // other files are logged and skipped.
                            if (Files.hasExtension(otherFilename, "opc")) {
                                File targetDir
                                        = AssetUtils.getDataIdDirectoryAndCreateDirs(targetAssetDir, currentId);
                                if (targetDir != null) {
                                    String otherFName = otherFile.getName();
                                    File otherTargetFile = new File(targetDir, otherFName);
                                    Message.print("AssetResourceManager", "Copy source pointcloud-file '" + otherFilename + "' to target location '" + otherTargetFile.getPath() + "'");
                                    Files.copyFile(otherFile, otherTargetFile, null);
                                    if (otherTargetFile.exists()) {
                                        // Each copied .opc gets a new image file name from
                                        // getNextImageFile, using the point-cloud prefix for the
                                        // target id.
                                        File imageFile
                                                = AssetUtils.getNextImageFile(targetDir, AssetInventoryNames.getPointCloudPrefixName("" + currentId));
                                        // An 800 by 400 image (320000 pixels) is written as the
                                        // point cloud's picture, since the exported folder
                                        // provides only the .opc.
                                        int w = 800;
                                        int h = 400;
                                        int[] pixels = new int[w * h];
                                        for (int i = 0; i < pixels.length; i++) {
                                            int value = 0xFFFFFFFF; // White Background
                                            pixels[i] = value;
                                        }
                                        WrapperIntArray image = new WrapperIntArray(pixels, w, h);
                                        Properties props = new Properties();
                                        props.setProperty("compression", "quality");
                                        ImageWriteManager.write(imageFile.getPath(), image, props, null);
                                        File olgFile = new File(Files.replaceExtension(otherFile.getPath(), "olg"));
                                        if (olgFile.exists()) {
                                            File olgFileCopy = new File(Files.replaceExtension(otherTargetFile.getPath(), "olg"));
                                            Files.copyFile(olgFile, olgFileCopy, null);
                                        }
                                        File ordFile = new File(Files.replaceExtension(otherFile.getPath(), "ord"));
                                        if (ordFile.exists()) {
                                            File ordFileCopy = new File(Files.replaceExtension(otherTargetFile.getPath(), "ord"));
                                            Files.copyFile(ordFile, ordFileCopy, null);
                                        }
                                        // The entry names the generated image, which shares
                                        // neither name nor extension with the copied .opc.
                                        AssetPointCloud newPointCloud = new AssetPointCloud(imageFile.getName(), AssetControls.getDateNow(), null);
                                        newPointClouds.add(newPointCloud);
                                    } else {
                                        Message.print("AssetResourceManager", "Source pointcloud-file '" + otherFilename + "' can't be copied to target location '" + otherTargetFile.getPath() + "'!");
                                    }
                                } else {
                                    Message.print("AssetResourceManager", "No target data id directory available to copy!");
                                }
                            } else {
                                Message.print("AssetResourceManager", "Source pointcloud-file '" + otherFilename + "' can't be used!");
                            }
                        } else {
                            Message.print("AssetResourceManager", "Source pointcloud-file '" + otherFilename + "' can't be used!");
                        }
                    }
                }
            }
            // Snapshot and point-cloud links are written under the target id even when the lists
            // are empty.
            AssetSnapshotManager.addLinkedSnapshots(targetAssetDir, currentId, newSnapshots);
            AssetPointCloudManager.addLinkedPointClouds(targetAssetDir, currentId, newPointClouds);
            return true;
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while copying exported data");
        }
        return false;
    }

    /**
     * Checks if the values from the given attribute is a unique list of ids.
     *
     * @param dataset The dataset where the objects belongs to
     * @param model The model definition
     * @param set The source attribute set definition to copy
     * @param oldSrcObjectIdAttrName The source name of the ObjectID attribute
     *
     * @return 'true' if the values from the given attribute is a unique list of
     * ids otherwise 'false'.
     */
    private static boolean hasUniqueIds(I_DataSet dataset, ModelDefinition model, AttributeSetDefinition set, String oldSrcObjectIdAttrName) throws Exception {
        // Checks that no two objects of the source model share an id value before any target data
        // is written. Values that are null or that parse to a negative number are ignored, so ids
        // 3, 7 and "abc" pass, while 3, 7, 3 fails at the second 3.
        if (set == null) {
            return true;
        }
        List<Long> allIds = new ArrayList<Long>();
        ModelDefinition[] defs = dataset.getModelDefinitions();
        for (int i = 0; i < defs.length; i++) {
            ModelDefinition def = defs[i];
            long defId = def.getId();
            // Only the model whose id matches is read; other models in the dataset are skipped.
            if (defId == model.getId()) {
                ModelIterator it = dataset.getModel(defId, null, true, true, null);
                Model mod = null;
                while ((mod = it.nextBlock()) != null) {
                    int objCount = mod.getObjectCount();
                    for (int j = 0; j < objCount; j++) {
                        SpatialInformationObject obj = mod.getObject(j);
                        AttributeSet aSet = obj.getAttributeSet(dataset, model, set);
                        if (aSet != null) {
                            // The id attribute is looked up per object; if the set has no such
                            // attribute, nothing is collected and the check passes.
                            AttributeDefinition aDef = set.find(oldSrcObjectIdAttrName);
                            if (aDef != null) {
                                Object attrObj = aSet.getObjectAt(obj, set, aDef, set.indexOf(aDef.getName()), null);
                                if (attrObj != null) {
                                    long attrValue = Numbers.getLong(attrObj.toString(), -1);
                                    if (attrValue >= 0) {
                                        // List.contains is a linear scan; the first repeat ends
                                        // the check with false.
                                        if (allIds.contains(attrValue)) {
                                            Message.printError("AssetResourceManager", "ID '" + attrValue + "' already in the list!");
                                            return false;
                                        } else {
                                            allIds.add(attrValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                it.close();
            }
        }
        return true;
    }

    /**
     * Imports and inserts selected target objects into the target asset. The
     * creation of the target asset is based on the type of resource (file or
     * database).
     *
     * @param client The orbit extension client
     * @param createOption The option to save as file or into database
     *
     * @param sourceAssetDir The source asset directory (null in case of theme)
     * @param sourceThemeDir The source theme directory (null in case of asset
     * resource)
     *
     * @param sourceDataset The source dataset
     * @param sourceModel The source model to prepare the list of objects
     *
     * @param sourceAttrSet The source attribute set definition to copy
     *
     * @param assetDir The target asset directory
     * @param filename The dataset file name
     *
     * @param targetModel The target model
     * @param targetAttrSet The target attributeset
     *
     * @param oldSrcObjectIdAttrName The source name of the ObjectID attribute
     *
     * @param transform The optional CRS transformer
     * @param fillUpIds The list of all used id's
     *
     * @param monitor The current progress monitor
     *
     */
    private static void importAssetObjects(
            AssetInventoryClient client, int createOption,
            File sourceAssetDir, File sourceThemeDir, I_DataSet sourceDataset, ModelDefinition sourceModel,
            AttributeSetDefinition sourceAttrSet, File assetDir, String filename, ModelDefinition targetModel,
            AttributeSetDefinition targetAttrSet, String oldSrcObjectIdAttrName, CRSTransform transform,
            ArrayList<String> fillUpIds, DefaultProgressMonitor monitor) throws Exception {
        // Writes the source model's objects into the target dataset at filename. In file mode they
        // go into an in-memory Model that is saved at the end; in database mode they are gathered
        // and applied as one AddObjects change to the table made beforehand. The temporary client
        // is closed in the finally block.
        I_OrbitClient dummyClient = OrbitClientFactory.create();
        dummyClient.open();
        try {
            // Checked once here; used below only for sources that are neither asset nor theme
            // items.
            boolean hasExportedDirectory = AssetStepUtils.hasExportDirectory(sourceDataset);
            Message.print("AssetResourceManager", "Has exported directory? --> " + hasExportedDirectory);
            I_DataSet dataset = dummyClient.openDataSet(filename);
            Model model = null;
            // A null model marks database mode for the rest of the method.
            if (createOption == CREATE_FILE_RESOURCE) {
                model = Model.create(targetModel);
            }
            // Target ids handed out so far in this import, used to renumber missing or repeated
            // ids in the non-theme branch.
            List<Long> allUsedObjectIds = new ArrayList<Long>();
            List<SpatialInformationObject> allObjectsToAdd = new ArrayList<SpatialInformationObject>();
            ModelDefinition[] defs = sourceDataset.getModelDefinitions();
            for (int i = 0; i < defs.length; i++) {
                ModelDefinition def = defs[i];
                long defId = def.getId();
                if (defId == sourceModel.getId()) {
                    ModelIterator it = sourceDataset.getModel(defId, null, true, true, null);
                    try {
                        Model mod = null;
                        while ((mod = it.nextBlock()) != null) {
                            int objCount = mod.getObjectCount();
                            // A new progress task starts for each block the iterator returns,
                            // sized to that block's object count.
                            monitor.newTask("Importing asset objects", 0, objCount);
                            // When shouldStop() reports true the loop ends; objects collected up
                            // to then are still written after the loops.
                            for (int j = 0; j < objCount && !monitor.shouldStop(); j++) {
                                String msg = "Importing asset objects " + (j + 1) + "/" + objCount;
                                Message.print("AssetResourceManager", msg);
                                monitor.positionWithMessage((j + 1), msg);
                                SpatialInformationObject obj = mod.getObject(j);
                                SpatialObject spatialObject = obj.getSpatialObject();
                                // The copy is transformed, never the source object, so the source
                                // dataset is left unchanged.
                                SpatialObject newSpatialObject = spatialObject.copy();
                                if (transform != null) {
                                    newSpatialObject.transform(transform, false);
                                }
                                // Each target object starts from the attribute set's defaults;
                                // only values found in the source are written over them.
                                AttributeSet targetSet
                                        = AttributeSet.createDefault(targetAttrSet, 0);
                                AttributeSet oldSourceSet = null;
                                if (sourceAttrSet != null) {
                                    oldSourceSet = obj.getAttributeSet(sourceDataset, sourceModel, sourceAttrSet);
                                }
                                long exportedObjectId = -1;
                                long currentObjectId = -1;
                                // A theme source keeps its own ids; a theme item without a found
                                // directory falls to the else branch and is treated like a plain
                                // dataset.
                                if (sourceThemeDir != null) {
                                    for (int k = 0; k < targetAttrSet.size(); k++) {
                                        AttributeDefinition aDef = targetAttrSet.get(k);
                                        String name = aDef.getName();
                                        Object tObj = null;
                                        if (sourceAttrSet != null && oldSourceSet != null) {
                                            // Values are matched by target attribute name and
                                            // converted to the target attribute's type.
                                            AttributeDefinition oldAdef = sourceAttrSet.find(name);
                                            if (oldAdef != null) {
                                                Object oldObj = oldSourceSet.getObjectAt(obj, sourceAttrSet, oldAdef, sourceAttrSet.indexOf(name), null);
                                                tObj = AttributeValue.convert(oldObj, aDef.getType(), null);
                                                // The id is read from the raw source value of the id
                                                // attribute.
                                                if (oldSrcObjectIdAttrName.equals(name) && oldObj != null) {
                                                    currentObjectId = Numbers.getLong(oldObj.toString(), -1);
                                                }
                                            }
                                        }
                                        if (tObj != null) {
                                            targetSet.setObject(targetAttrSet, targetAttrSet.indexOf(name), tObj);
                                        }
                                    }
                                    // Objects with an id of 0 or less, or without one, are skipped
                                    // with an error instead of being renumbered.
                                    if (currentObjectId > 0) {
                                        // The object number is the count of ids written so far
                                        // plus one, so an empty fillUpIds numbers objects 1, 2, 3
                                        // and so on, whatever their asset ids.
                                        SpatialInformationObject newObj
                                                = SpatialInformationObject.create(fillUpIds.size() + 1, newSpatialObject, targetSet);
                                        if (model != null) {
                                            model.addObject(newObj, false);
                                        } else {
                                            allObjectsToAdd.add(newObj);
                                        }
                                        fillUpIds.add("" + currentObjectId);
                                        // Theme data goes into the folder for the object's own id,
                                        // created on demand.
                                        File assetTargetDir
                                                = AssetUtils.getDataIdDirectoryAndCreateDirs(assetDir, currentObjectId);
                                        if (assetTargetDir != null) {
                                            // The coordinate comes from the transformed copy, so
                                            // it is in the target CRS when a transform is used.
                                            CRSCoordinate coord = createObjectCoordinate(sourceDataset, transform, newSpatialObject);
                                            boolean b = copyThemeObjectData(client, sourceDataset.getDataSetName(), sourceThemeDir, assetDir, assetTargetDir, currentObjectId, coord);
                                            Message.print("AssetResourceManager", "Copy completed? " + b);
                                        } else {
                                            Message.printError("AssetResourceManager", "Can't get the target data id directory!");
                                        }
                                    } else {
                                        Message.printError("AssetResourceManager", "Can't get the target asset object id!");
                                    }

                                } else {
                                    // Source ids are kept when possible; missing and repeated ones
                                    // get the next free number above the highest id used in this
                                    // import.
                                    for (int k = 0; k < targetAttrSet.size(); k++) {
                                        AttributeDefinition aDef = targetAttrSet.get(k);
                                        String name = aDef.getName();
                                        Object tObj = null;
                                        if (sourceAttrSet != null && oldSourceSet != null) {
                                            AttributeDefinition oldAdef = sourceAttrSet.find(name);
                                            if (oldAdef != null) {
                                                Object oldObj = oldSourceSet.getObjectAt(obj, sourceAttrSet, oldAdef, sourceAttrSet.indexOf(name), null);
                                                tObj = AttributeValue.convert(oldObj, aDef.getType(), null);
                                                // exportedObjectId keeps the source's own id to find
                                                // its data folders, even when the target id below
                                                // differs.
                                                if (oldSrcObjectIdAttrName.equals(name) && oldObj != null) {
                                                    exportedObjectId = Numbers.getLong(oldObj.toString(), -1);
                                                }
                                            }
                                        }
                                        if (oldSrcObjectIdAttrName.equals(name)) {
                                            if (tObj != null) {
                                                // The target id starts from the converted value, so
                                                // an unconvertible value leaves -1 and leads to a
                                                // new number.
                                                currentObjectId = Numbers.getLong(tObj.toString(), -1);
                                            }
                                            // No usable id: the next id is one above the highest
                                            // used so far, or 1 when none was used yet.
                                            if (currentObjectId < 0) {
                                                long biggestId = 0;
                                                if (allUsedObjectIds.size() > 0) {
                                                    Collections.sort(allUsedObjectIds);
                                                    biggestId = allUsedObjectIds.get((allUsedObjectIds.size() - 1));
                                                }
                                                currentObjectId = biggestId + 1;
                                            } else {
                                                // A repeat takes max+1. Example: with 4 and 9 used,
                                                // a second 4 becomes 10, and a missing id after that
                                                // becomes 11.
                                                if (allUsedObjectIds.contains(currentObjectId)) {
                                                    Collections.sort(allUsedObjectIds);
                                                    long biggestId = allUsedObjectIds.get((allUsedObjectIds.size() - 1));
                                                    currentObjectId = biggestId + 1;
                                                }
                                            }
                                            // The chosen id is written as an int and then
                                            // recorded, so later objects cannot reuse it.
                                            targetSet.setObject(targetAttrSet, targetAttrSet.indexOf(name), ((int) currentObjectId));
                                            allUsedObjectIds.add(currentObjectId);
                                        } else {
                                            if (tObj != null) {
                                                targetSet.setObject(targetAttrSet, targetAttrSet.indexOf(name), tObj);
                                            }
                                        }
                                    }
                                    // An id of exactly 0 passes the checks above but fails here,
                                    // so that object is skipped.
                                    if (currentObjectId > 0) {
                                        SpatialInformationObject newObj
                                                = SpatialInformationObject.create(fillUpIds.size() + 1, newSpatialObject, targetSet);
                                        if (model != null) {
                                            model.addObject(newObj, false);
                                        } else {
                                            allObjectsToAdd.add(newObj);
                                        }
                                        fillUpIds.add("" + currentObjectId);
                                        // Object data comes from the source asset directory for
                                        // asset items, or from the exported folders when the
                                        // dataset has them; either way it needs the source's own
                                        // id.
                                        if (sourceAssetDir != null) {
                                            if (exportedObjectId > 0) {
                                                Message.print("AssetResourceManager",
                                                        "Copy source asset object data (" + exportedObjectId
                                                        + ") to target asset object data (" + currentObjectId + ")");
                                                boolean b = AssetUtils.copyAssetObjectData(sourceAssetDir, exportedObjectId, assetDir, currentObjectId);
                                                Message.print("AssetResourceManager", "Copy completed (from asset) ? " + b);
                                            } else {
                                                Message.print("AssetResourceManager", "No source asset object data to copy!");
                                            }
                                        } else {
                                            if (hasExportedDirectory) {
                                                if (exportedObjectId > 0) {
                                                    Message.print("AssetResourceManager",
                                                            "Copy exported data (" + exportedObjectId
                                                            + ") to target asset object data (" + currentObjectId + ")");
                                                    CRSCoordinate coord = createObjectCoordinate(sourceDataset, transform, newSpatialObject);
                                                    boolean b = copyExportedObjectData(sourceDataset, exportedObjectId, assetDir, currentObjectId, coord);
                                                    Message.print("AssetResourceManager", "Copy completed (from export) ? " + b);
                                                } else {
                                                    Message.print("AssetResourceManager", "No exported data to copy!");
                                                }
                                            }
                                        }
                                    } else {
                                        Message.printError("AssetResourceManager", "Can't get the target asset object id!");
                                    }
                                }
                            }
                        }
                    } finally {
                        it.close();
                    }
                }
            }
            // File mode: setModels replaces the dataset's models with the filled one and save
            // writes the file. Database mode: the gathered objects are added to the target model's
            // id in one change.
            if (model != null) {
                dataset.setModels(new Model[]{model});
                dataset.save();
            } else {
                AddObjects addChange = new AddObjects(
                        targetModel.getId(), allObjectsToAdd.toArray(new SpatialInformationObject[0]));
                dataset.change(new DataSetChangeList(new DataSetChange[]{addChange}), true);
            }
        } finally {
            dummyClient.close();
        }
    }

    /**
     * Writes all the descriptors to the target asset.
     *
     * @param sourceDataSetName Filename of the source dataset
     * @param filename The dataset file name
     *
     * @param userName The UserName to set in the .ord-file
     * @param crs The CRS value
     *
     * @param description The dataset description of the source file
     * @param sourceModel The source model to prepare the list of objects
     * @param targetModel The target model
     *
     */
    private static void writeResourceDescriptors(String sourceDataSetName, String filename, String userName, String crs, DataSetDescription description, ModelDefinition sourceModel, ModelDefinition targetModel) throws Exception {
        // Writes the target's .ord and .olg next to filename. The descriptor gets the given user
        // name and CRS, plus the source's data type and tags when present.
        String ordFilename = Files.replaceExtension(filename, "ord");
        DataSetDescription dsd = new DataSetDescription(filename);
        dsd.setUserName(userName);
        dsd.setCRS(crs);
        if (description.getDataType() != null) {
            dsd.setDataType(description.getDataType());
        }
        if (description.getTags() != null) {
            dsd.setTags(description.getTags());
        }
        Message.print("AssetResourceManager", "Saving resource descriptor '" + ordFilename + "'");
        ResourceDescriptor.writeFile(ordFilename, dsd, new ModelDefinition[]{targetModel});
        // The source legend is read from the .olg that sits next to the source dataset.
        String olgFilename = Files.replaceExtension(sourceDataSetName, "olg");
        LegendSetup setup = null;
        Legend importedLegend = LegendStore.readLegend(olgFilename);
        if (importedLegend != null) {
            // Only the setup for the source model id is taken; other models' setups in that legend
            // are not carried over.
            setup = importedLegend.getForModel(sourceModel.getId());
        }
        Legend legend = new Legend("Default Legend", false, new LegendSetup[0]);
        // A copy of the source setup is used, so the source legend object is left unchanged;
        // without one, a setup is generated for the target model.
        if (setup != null) {
            LegendSetup setupCopy = setup.copy();
            legend.add(setupCopy);
        } else {
            legend.add(LegendFactory.createDefaultModelLegend(dsd, targetModel));
        }
        // The legend is saved next to the target dataset, reusing the variable that held the
        // source .olg path.
        olgFilename = Files.replaceExtension(filename, "olg");
        Message.print("AssetResourceManager", "Saving legend file '" + olgFilename + "'");
        LegendStore.writeLegend(olgFilename, "Orbit Legend file", legend, true);
    }

    /**
     * Creates a new asset resource file and imports the data into it.
     *
     * @param client The orbit extension client
     * @param item The source resource item
     * @param model The source model to prepare the list of objects
     *
     * @param name The target resource name
     * @param ext The extension of the dataset file name
     * @param dir The directory location where to create the asset resource
     * file
     *
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     * @return the created Asset resource file
     */
    private static File importFileResource(
            AssetInventoryClient client, DataSetItem item,
            ModelDefinition model, String name, String ext, String dir,
            ArrayList<String> fillUpIds, DefaultProgressMonitor monitor) {
        // Steps: directory, id attribute name, id uniqueness, asset resource file, CRS and target
        // model, object import, existence check, references, descriptors. After the directory
        // exists, any failure deletes it.
        File assetDir = null;
        try {
            String assetName = AssetControls.getAssetName(name);
            Message.print("AssetResourceManager", "Asset name = " + assetName);
            // The name check comes before any source analysis, so a clash returns at once without
            // touching the source.
            assetDir = createAssetDirectory(dir, assetName);
            Message.print("AssetResourceManager", "Target asset directory = " + assetDir);
            if (assetDir == null) {
                Message.printError("AssetResourceManager", "Asset directory already exists!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_directory.dialog.message",
                                "Asset directory already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            String xFilename = resolveAssetFilePath(assetDir, assetName, "." + ext);
            Message.print("AssetResourceManager", "Vector filename = " + xFilename);
            I_DataSet sourceDataset = item.getDataSet();
            String sourceDataSetName = sourceDataset.getDataSetName();
            String oldSrcObjectIdAttrName = null;

            File sourceAssetDir = null; // asset import
            // An asset item's dataset file sits in its asset directory, so its parent folder is
            // the source asset directory, and that directory defines which id attribute to read.
            if (item.isAssetItem()) {
                sourceAssetDir = new File(sourceDataSetName).getParentFile();
                oldSrcObjectIdAttrName = AssetUtils.getAssetObjectIdAttributeName(sourceAssetDir);
            }
            File sourceThemeDir = null; // theme import
            // Theme items try to find their theme folder; when none is found, the import goes on
            // without theme object data.
            if (item.isThemeItem()) {
                sourceThemeDir = findThemeDirectory(client, sourceDataSetName);
                if (sourceThemeDir == null) {
                    Message.printWarning("AssetResourceManager", "No source theme directory found!");
                } else {
                    Message.print("AssetResourceManager", "Source theme directory = " + sourceThemeDir);
                }
            }
            // Plain datasets and items without their own setting use the default asset object id
            // name.
            if (oldSrcObjectIdAttrName == null) {
                oldSrcObjectIdAttrName = AssetControls.getDefaultAssetObjectIdAttributeName();
            }
            Message.print("AssetResourceManager", "Asset Object ID attribute name = " + oldSrcObjectIdAttrName);
            // Only the source's default attribute set is read and copied; a null result passes the
            // uniqueness check and leaves only required attributes.
            AttributeSetDefinition defSrcAttrSet = model.findAttributeSetId(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            // Repeated ids are rejected before anything is written into the new directory, which
            // is then deleted.
            if (!hasUniqueIds(sourceDataset, model, defSrcAttrSet, oldSrcObjectIdAttrName)) {
                Message.printError("AssetResourceManager", "The values in the source attribute '" + oldSrcObjectIdAttrName + "' is not a unique list of ids!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.unique_ids.dialog.message",
                                "The values in the source attribute '" + oldSrcObjectIdAttrName + "' is not a unique list of ids!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // The resource file records a custom id name only when it differs from the default,
            // ignoring case.
            String specObjIdAttrName = null;
            if (!oldSrcObjectIdAttrName.equalsIgnoreCase(AssetControls.getDefaultAssetObjectIdAttributeName())) {
                specObjIdAttrName = oldSrcObjectIdAttrName;
            }
            File assetFile = AssetUtils.writeNewAssetResourceFile(assetDir, xFilename, specObjIdAttrName);
            if (assetFile == null) {
                Message.printError("AssetResourceManager", "Can't create asset resource file!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_resource_file.dialog.message",
                                "No Asset resource file can be written!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            DataSetDescription dsd = sourceDataset.getDataSetDescription();
            String sourceCRS = dsd.getCRS();
            Message.print("AssetResourceManager", "Source CRS from dataset = " + sourceCRS);
            // Passing the source CRS means the view CRS is used only when the source has none;
            // isNeeded decides whether a transform is built for the pair.
            String targetCRS = getTargetCrs(client, sourceCRS);
            Message.print("AssetResourceManager", "Target CRS = " + targetCRS);
            CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
            // Target attributes: the source attributes reshaped around the id attribute, used to
            // build a model with the source's spatial object type.
            ArrayList<AttributeDefinition> targetDefs = collectTargetAttributes(defSrcAttrSet, oldSrcObjectIdAttrName);
            ModelDefinition targetModel = AssetControls.getModelDefinition(model.getSpatialObjectType(), targetDefs);
            Message.print("AssetResourceManager", "Target model definition = " + targetModel);
            AttributeSetDefinition targetAttrSet = AssetControls.getAttributeSetDefinition(targetModel);
            // The dataset file at xFilename is created by this call's save.
            importAssetObjects(
                    client, CREATE_FILE_RESOURCE, sourceAssetDir, sourceThemeDir,
                    sourceDataset, model, defSrcAttrSet, assetDir, xFilename, targetModel, targetAttrSet,
                    oldSrcObjectIdAttrName, transform, fillUpIds, monitor);
            if (!FileSystem.exists(xFilename)) {
                Message.printError("AssetResourceManager", "The Asset dataset file could not be found!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_dataset_file.dialog.message",
                                "The Asset dataset file could not be found!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // References are copied only from asset sources, which are the only ones with a source
            // asset directory.
            if (sourceAssetDir != null) {
                AssetUtils.copyReferencesDirectory(sourceAssetDir, assetDir);
            }
            // The user's target name becomes the descriptor's user name; the target CRS and the
            // source legend setup are applied here.
            writeResourceDescriptors(sourceDataSetName, xFilename, name, targetCRS, dsd, model, targetModel);
            return assetFile;
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while importing file resource.");
            // Any exception, including ones thrown during object or data copying, deletes the
            // whole new asset directory.
            deleteAssetDirectory(assetDir);
        }
        return null;
    }

    /**
     * Creates a new asset database table and imports the data into it.
     *
     * @param client The orbit extension client
     * @param item The source resource item
     * @param model The source model to prepare the list of objects
     *
     * @param name The target resource name
     * @param dbPluginID The database plugin ID
     * @param dir The directory location where to create the asset resource
     * file
     *
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     * @return the created Asset resource file
     */
    private static File importDatabaseResource(
            AssetInventoryClient client, DataSetItem item, ModelDefinition model,
            String name, String dbPluginID, String dir, ArrayList<String> fillUpIds,
            DefaultProgressMonitor monitor) {
        // Like importFileResource, with two checks that come before the asset directory is created
        // (free table name and allowed attribute names) and a spatial table made before the
        // objects are imported.
        File assetDir = null;
        try {
            String assetName = AssetControls.getAssetName(name);
            Message.print("AssetResourceManager", "Asset name = " + assetName);
            DatabaseConnection dbConnection = ConnectionManager.openShared(dbPluginID);
            Message.print("AssetResourceManager", "Connection = " + dbConnection);
            String tableName = assetName;
            Message.print("AssetResourceManager", "Table name = " + tableName);
            // As in createDatabaseAssetResource, the table and the asset directory share the asset
            // name.
            boolean exists = ConnectionManager.tableExists(dbConnection, tableName);
            Message.print("AssetResourceManager", "Table exists = " + exists);
            if (exists) {
                Message.printError("AssetResourceManager",
                        "Table '" + tableName + "' already exists in database '" + dbPluginID + "'!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_table.dialog.message",
                                "Asset table already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            AttributeSetDefinition dSrc = model.findAttributeSetId(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            // Find the first source attribute whose name is a reserved word
            String wrongName = null;
            if (dSrc != null) {
                // Source attribute names become table columns, so names listed as reserved words
                // for the extension are refused.
                String[] reservedWords = AssetInventoryChecks.getReservedWords(client);
                // The label lets the inner match leave both loops at the first hit; with source
                // attributes [Id, Select] and "select" reserved, "Select" is reported.
                findName:
                for (int i = 0; i < dSrc.size(); i++) {
                    String attrName = dSrc.get(i).getName();
                    for (int j = 0; j < reservedWords.length; j++) {
                        if (reservedWords[j].equalsIgnoreCase(attrName)) {
                            wrongName = attrName;
                            break findName;
                        }
                    }
                }
            }
            if (wrongName != null) {
                Message.printError("AssetResourceManager", "Incorrect source attribute name '" + wrongName + "'!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.incorrect_source_name.dialog.message",
                                "Incorrect source attribute name") + " '" + wrongName + "'!",
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // Created only after both database checks passed, so those early returns leave nothing
            // behind.
            assetDir = createAssetDirectory(dir, assetName);
            Message.print("AssetResourceManager", "Target asset directory = " + assetDir);
            if (assetDir == null) {
                Message.printError("AssetResourceManager", "Asset directory already exists!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_directory.dialog.message",
                                "Asset directory already exists! Choose another name."),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            // The .odb path receives the database configuration in createSpatialTable and is then
            // opened as the target dataset by importAssetObjects.
            String filename = resolveAssetFilePath(assetDir, assetName, ".odb");
            Message.print("AssetResourceManager", "ODB filename = " + filename);
            I_DataSet sourceDataset = item.getDataSet();
            String sourceDataSetName = sourceDataset.getDataSetName();
            String oldSrcObjectIdAttrName = null;

            File sourceAssetDir = null; // asset import
            Message.print("AssetResourceManager", "Is existing Asset Resource? " + item.isAssetItem());
            // Same source analysis as the file import: asset items supply their own id attribute
            // name and their directory for object data.
            if (item.isAssetItem()) {
                sourceAssetDir = new File(sourceDataSetName).getParentFile();
                oldSrcObjectIdAttrName = AssetUtils.getAssetObjectIdAttributeName(sourceAssetDir);
            }
            File sourceThemeDir = null; // theme import
            Message.print("AssetResourceManager", "Is Asset Inventory 1.0? " + item.isThemeItem());
            if (item.isThemeItem()) {
                sourceThemeDir = findThemeDirectory(client, sourceDataSetName);
                if (sourceThemeDir == null) {
                    Message.printWarning("AssetResourceManager", "No source theme directory found!");
                } else {
                    Message.print("AssetResourceManager", "Source theme directory = " + sourceThemeDir);
                }
            }
            if (oldSrcObjectIdAttrName == null) {
                oldSrcObjectIdAttrName = AssetControls.getDefaultAssetObjectIdAttributeName();
            }
            Message.print("AssetResourceManager", "Asset Object ID attribute name = " + oldSrcObjectIdAttrName);
            // Repeated source ids stop the import before the table is created.
            if (!hasUniqueIds(sourceDataset, model, dSrc, oldSrcObjectIdAttrName)) {
                Message.printError("AssetResourceManager", "The values in the source attribute '" + oldSrcObjectIdAttrName + "' is not a unique list of ids!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.unique_ids.dialog.message",
                                "The values in the source attribute '" + oldSrcObjectIdAttrName + "' is not a unique list of ids!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            String specObjIdAttrName = null;
            if (!oldSrcObjectIdAttrName.equalsIgnoreCase(AssetControls.getDefaultAssetObjectIdAttributeName())) {
                specObjIdAttrName = oldSrcObjectIdAttrName;
            }
            File assetFile = AssetUtils.writeNewAssetResourceFile(assetDir, filename, specObjIdAttrName);
            if (assetFile == null) {
                Message.printError("AssetResourceManager", "Can't create asset resource file!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_resource_file.dialog.message",
                                "No Asset resource file can be written!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            DataSetDescription dsd = sourceDataset.getDataSetDescription();
            String sourceCRS = dsd.getCRS();
            Message.print("AssetResourceManager", "Source CRS from dataset = " + sourceCRS);
            String targetCRS = getTargetCrs(client, sourceCRS);
            Message.print("AssetResourceManager", "Target CRS = " + targetCRS);
            // The spatial object type of the source model is kept for the target.
            CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
            int type = model.getSpatialObjectType();
            ArrayList<AttributeDefinition> targetDefs = collectTargetAttributes(dSrc, oldSrcObjectIdAttrName);
            ModelDefinition targetModel = AssetControls.getModelDefinition(type, targetDefs);
            Message.print("AssetResourceManager", "Target model definition = " + targetModel);
            // Next, createSpatialTable uses the source id attribute name as the id column, unlike
            // createDatabaseAssetResource, which always uses the default name.
            AttributeSetDefinition targetAttrSet = AssetControls.getAttributeSetDefinition(targetModel);
            // Save in Database
            createSpatialTable(dbPluginID, tableName, filename, oldSrcObjectIdAttrName, targetModel, targetDefs);
            // Needs the table and the .odb from the previous step; the objects go in as one
            // AddObjects change.
            importAssetObjects(
                    client, CREATE_DATABASE_RESOURCE, sourceAssetDir, sourceThemeDir,
                    sourceDataset, model, dSrc, assetDir, filename, targetModel, targetAttrSet,
                    oldSrcObjectIdAttrName, transform, fillUpIds, monitor);
            // The .odb check comes after the import, so a failure here also deletes the directory,
            // including object data copied during the import.
            if (!FileSystem.exists(filename)) {
                Message.printError("AssetResourceManager", "The Asset dataset file could not be found!");
                deleteAssetDirectory(assetDir);
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.asset_dataset_file.dialog.message",
                                "The Asset dataset file could not be found!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            if (sourceAssetDir != null) {
                AssetUtils.copyReferencesDirectory(sourceAssetDir, assetDir);
            }
            writeResourceDescriptors(sourceDataSetName, filename, name, targetCRS, dsd, model, targetModel);
            return assetFile;
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while importing database resource.");
            deleteAssetDirectory(assetDir);
        }
        return null;
    }

    /**
     * Imports data as an asset resource.
     *
     * @param item The source resource item
     * @param model The source model to prepare the list of objects
     *
     * @param name The selected output name
     * @param createOption The option to save as file or into database
     *
     * @param ext The extension of the dataset file name
     * @param dbPluginID The database plugin ID
     * @param dir The directory location where to create the asset resource
     * file
     *
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     * @return the created asset resource file (otherwise 'null')
     */
    public File importDataAsAssetResource(
            DataSetItem item, ModelDefinition model, String name, int createOption,
            String ext, String dbPluginID, String dir, ArrayList<String> fillUpIds,
            DefaultProgressMonitor monitor) {
        // Logs the request, then hands it to the file or database import with this manager's
        // client.
        Message.print("AssetResourceManager", "Source input : " + item.getDataSetName());
        Message.print("AssetResourceManager", "Source model : " + model.toString());
        Message.print("AssetResourceManager", "Target Name : " + name);
        Message.print("AssetResourceManager", "Create option : " + createOption);
        if (createOption == CREATE_FILE_RESOURCE) {
            Message.print("AssetResourceManager", "Format : " + ext);
        }
        if (createOption == CREATE_DATABASE_RESOURCE) {
            Message.print("AssetResourceManager", "Database name : " + dbPluginID);
        }
        Message.print("AssetResourceManager", "Location to save : " + dir);
        // Like createNewAssetResource, only CREATE_DATABASE_RESOURCE selects the database path.
        if (createOption == CREATE_DATABASE_RESOURCE) {
            return importDatabaseResource(client, item, model, name, dbPluginID, dir, fillUpIds, monitor);
        } else {
            return importFileResource(client, item, model, name, ext, dir, fillUpIds, monitor);
        }
    }

    // Import new objects to asset resource
    /**
     * Get the next asset object id.
     *
     * @param targetDataset The target dataset
     *
     * @param targetAttrSet The target attributeset
     * @param targetObjectIdAttr The Object ID attribute
     *
     * @return the next asset object id
     */
    private static long nextAssetObjectId(I_DataSet targetDataset, AttributeSetDefinition targetAttrSet, AttributeDefinition targetObjectIdAttr) throws Exception {
        // Scans every model in the target dataset, not just one, and returns one more than the
        // largest id found. Ids [3, 12, 5] give 13; no usable ids give 1.
        List<Long> ids = new ArrayList<Long>();
        ModelDefinition[] defs = targetDataset.getModelDefinitions();
        for (int i = 0; i < defs.length; i++) {
            ModelDefinition def = defs[i];
            long defId = def.getId();
            // Iterators are opened per model and closed after its blocks are read.
            ModelIterator it = targetDataset.getModel(defId, null, true, true, null);
            Model mod = null;
            while ((mod = it.nextBlock()) != null) {
                int objCount = mod.getObjectCount();
                for (int j = 0; j < objCount; j++) {
                    SpatialInformationObject obj = mod.getObject(j);
                    // The id is read by model definition, attribute set name and id attribute
                    // name; objects without that attribute give null and are skipped.
                    Object attrObj = obj.getAttribute(def, targetAttrSet.getName(), targetObjectIdAttr.getName());
                    if (attrObj != null) {
                        long id = Numbers.getLong(attrObj.toString(), -1);
                        // Only positive ids count, so values that do not parse (-1) and zeros do
                        // not affect the next id.
                        if (id > 0) {
                            ids.add(id);
                        }
                    }
                }
            }
            it.close();
        }
        Message.print("AssetResourceManager", "Number of target asset object ids = " + ids.size());
        long maxValue = 0;
        if (ids.size() > 0) {
            Collections.sort(ids);
            maxValue = ids.get((ids.size() - 1));
        }
        long nextId = maxValue + 1;
        Message.print("AssetResourceManager", "Next start asset object id = " + nextId);
        return nextId;
    }

    /**
     * Inserts the objects to the asset resource.
     *
     * @param client The orbit extension client
     *
     * @param assetDir The target asset directory
     * @param targetDataset The target dataset
     *
     * @param model The target model
     * @param attrSet The target attributeset
     * @param targetObjectIdAttr The Object ID attribute
     *
     * @param transform The optional CRS transformer
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     */
    private static void insertResourceObjects(
            AssetInventoryClient client, File sourceAssetDir, I_DataSet sourceDataset,
            ModelDefinition sourceModel, AttributeSetDefinition sourceAttrSet, String oldSrcObjectIdAttrName,
            File assetDir, I_DataSet targetDataset, ModelDefinition model, AttributeSetDefinition attrSet,
            AttributeDefinition targetObjectIdAttr, CRSTransform transform,
            ArrayList<String> fillUpIds, DefaultProgressMonitor monitor) throws Exception {
        // Appends source objects to an existing resource with fresh ids, copies asset object data
        // and references for asset sources, and writes the changes as one undoable transaction for
        // file datasets or one AddObjects change for database datasets.
        LinkedHashMap linkedSourceReferences
                = AssetUtils.getResourceReferences(sourceAssetDir);
        Message.print("AssetResourceManager", "Source resource references = " + linkedSourceReferences);
        // The target's existing references are loaded so that new entries are added to them rather
        // than written over them.
        LinkedHashMap linkedReferences
                = AssetUtils.getResourceReferences(assetDir);
        if (linkedReferences == null) {
            linkedReferences = new LinkedHashMap();
        }
        Message.print("AssetResourceManager", "Target resource references = " + linkedReferences);
        // Fresh ids start above the highest in the target and grow by one per inserted object,
        // whatever id the source object had.
        long currentObjectId = nextAssetObjectId(targetDataset, attrSet, targetObjectIdAttr);
        boolean isDRS = AssetControls.isDatabaseResource(targetDataset.getDataSetName());
        Message.print("AssetResourceManager", "Is database resource? " + isDRS);
        Transaction trans = null;
        // File-based targets go through a Transaction on the extension's dataset editor; database
        // targets skip the editor.
        if (!isDRS) {
            trans = new Transaction(
                    client.getDataSetEditor(), "Insert Asset Objects", new ObjectWrapper[0]);
        }
        List<SpatialInformationObject> allObjectsToAdd = new ArrayList<SpatialInformationObject>();
        ModelDefinition[] defs = sourceDataset.getModelDefinitions();
        for (int i = 0; i < defs.length; i++) {
            ModelDefinition def = defs[i];
            long defId = def.getId();
            if (defId == sourceModel.getId()) {
                ModelIterator it = sourceDataset.getModel(defId, null, true, true, null);
                try {
                    Model mod = null;
                    while ((mod = it.nextBlock()) != null) {
                        int objCount = mod.getObjectCount();
                        monitor.newTask("Inserting asset objects", 0, objCount);
                        for (int j = 0; j < objCount && !monitor.shouldStop(); j++) {
                            String msg = "Inserting asset objects " + (j + 1) + "/" + objCount;
                            Message.print("AssetResourceManager", msg);
                            monitor.positionWithMessage((j + 1), msg);
                            // The source id is read only to find the source object's data; it is
                            // never written as the target id.
                            long exportedObjectId = -1;
                            SpatialInformationObject obj = mod.getObject(j);
                            // Read only when the source set contains the id attribute; otherwise
                            // it stays -1 and no object data is copied.
                            if (sourceAttrSet != null && oldSrcObjectIdAttrName != null) {
                                int index = sourceAttrSet.indexOf(oldSrcObjectIdAttrName);
                                if (index >= 0) {
                                    Object attrObj = obj.getAttribute(sourceModel, sourceAttrSet.getName(), oldSrcObjectIdAttrName);
                                    if (attrObj != null) {
                                        exportedObjectId = Numbers.getLong(attrObj.toString(), -1);
                                    }
                                }
                            }
                            SpatialObject spatialObject = obj.getSpatialObject();
                            // The copy is transformed so the source object keeps its own geometry.
                            SpatialObject newSpatialObject = spatialObject.copy();
                            if (transform != null) {
                                newSpatialObject.transform(transform, false);
                            }
                            AttributeSet targetSet
                                    = AttributeSet.createDefault(attrSet, 0);
                            for (int k = 0; k < attrSet.size(); k++) {
                                AttributeDefinition aDef = attrSet.get(k);
                                String name = aDef.getName();
                                // The id attribute gets the fresh id as an int; every other
                                // attribute is copied by name when the source set has it,
                                // converted to the target type.
                                if (targetObjectIdAttr.getName().equals(name)) {
                                    targetSet.setObject(attrSet, attrSet.indexOf(name), ((int) currentObjectId));
                                } else {
                                    Object tObj = null;
                                    if (sourceAttrSet != null) {
                                        int index = sourceAttrSet.indexOf(name);
                                        if (index >= 0) {
                                            Object attrObj = obj.getAttribute(sourceModel, sourceAttrSet.getName(), name);
                                            tObj = AttributeValue.convert(attrObj, aDef.getType(), null);
                                        }
                                    }
                                    if (tObj != null) {
                                        targetSet.setObject(attrSet, attrSet.indexOf(name), tObj);
                                    }
                                }
                            }
                            // The object number is 0 here; ids are carried in the attribute set
                            // instead.
                            SpatialInformationObject newObj
                                    = SpatialInformationObject.create(0, newSpatialObject, targetSet);
                            // Each object becomes a NewObject command in the transaction's list;
                            // nothing reaches the dataset before the commit below.
                            if (trans != null) {
                                NewObject objCmd = new NewObject(new ObjectWrapper(
                                        targetDataset, model, newObj));
                                trans.getNewList().add(objCmd);
                            } else {
                                allObjectsToAdd.add(newObj);
                            }
                            // The fresh id is recorded for the caller, one entry per inserted
                            // object.
                            fillUpIds.add("" + currentObjectId);
                            if (sourceAssetDir != null) {
                                if (exportedObjectId > 0) {
                                    Message.print("AssetResourceManager",
                                            "Copy source asset object data (" + exportedObjectId
                                            + ") to target asset object data (" + currentObjectId + ")");
                                    boolean b = AssetUtils.copyAssetObjectData(sourceAssetDir, exportedObjectId, assetDir, currentObjectId);
                                    Message.print("AssetResourceManager", "Copy completed? " + b);
                                    Message.print("AssetResourceManager", "Update resource references for target asset object '" + currentObjectId + "'");
                                    // After copying, the source references for the exported id are
                                    // added to the target map under the new id; the map is saved
                                    // once at the end.
                                    b = AssetUtils.updateResourceReferences(linkedSourceReferences, assetDir, currentObjectId, linkedReferences);
                                    Message.print("AssetResourceManager", "Update completed? " + b);
                                } else {
                                    Message.print("AssetResourceManager", "No source asset object data to copy!");
                                }
                            } else {
                                Message.print("AssetResourceManager", "No source asset object data to copy!");
                            }
                            // The increment runs for every object, so ids stay sequential in
                            // source order.
                            currentObjectId++;
                        }
                    }
                } finally {
                    it.close();
                }
            }
        }
        // A commit applies all new objects as one transaction; database targets get one AddObjects
        // change with every gathered object instead.
        if (trans != null) {
            trans.commit();
        } else {
            AddObjects addChange = new AddObjects(
                    model.getId(), allObjectsToAdd.toArray(new SpatialInformationObject[0]));
            targetDataset.change(new DataSetChangeList(new DataSetChange[]{addChange}), true);
        }
        // Written after the objects are in place, with the source references added during the
        // loop.
        AssetUtils.writeResourceReferences(assetDir, linkedReferences);
    }

    /**
     * Insert the selected objects to the asset resource.
     *
     * @param client The orbit extension client
     * @param item The source resource item
     * @param model The source model to prepare the list of objects
     *
     * @param resource The target resource
     *
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     * @return the asset resource file (otherwise 'null')
     */
    private static File insertIntoAssetResource(
            AssetInventoryClient client, DataSetItem item, ModelDefinition model, AssetResource resource,
            ArrayList<String> fillUpIds, DefaultProgressMonitor monitor) {
        // Checks the target (directory, dataset name, opened dataset, id attribute), then inserts
        // through a temporary client that is closed on both success and failure. Every failure
        // returns null; checks show a dialog and exceptions are only logged.
        try {
            File assetDir = resource.getDirectory();
            if (assetDir == null) {
                Message.printError("AssetResourceManager", "No target asset directory available!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.target_asset_directory.dialog.message",
                                "No target asset directory available!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            String name = resource.getDataSetName();
            if (name == null) {
                Message.printError("AssetResourceManager", "No target asset dataset available!");
                MessageDialog.showErrorDialog(
                        null, Settings.getLanguage("asset_inventory.target_asset_dataset.dialog.message",
                                "No target asset dataset available!"),
                        AssetInventoryClient.ERROR_TITLE);
                return null;
            }
            I_OrbitClient dummyClient = OrbitClientFactory.create();
            dummyClient.open();
            try {
                I_DataSet targetDataset = dummyClient.openDataSet(name);
                // The client is closed by hand before each early return, since those returns
                // bypass the close after the try.
                if (targetDataset == null) {
                    dummyClient.close();
                    Message.printError("AssetResourceManager", "No target asset dataset available!");
                    MessageDialog.showErrorDialog(
                            null, Settings.getLanguage("asset_inventory.target_asset_dataset.dialog.message",
                                    "No target asset dataset available!"),
                            AssetInventoryClient.ERROR_TITLE);
                    return null;
                }
                DataSetDescription resourceDsd = targetDataset.getDataSetDescription();
                String crs = resourceDsd.getCRS();
                Message.print("AssetResourceManager", "Target CRS from dataset = " + crs);
                // The target model and attribute set come from the opened dataset, so inserted
                // objects follow the resource's current schema.
                ModelDefinition targetModel
                        = AssetControls.getModelDefinition(targetDataset);
                AttributeSetDefinition attrSet
                        = AssetControls.getAttributeSetDefinition(targetModel);
                // Resources without their own id attribute name use the default one.
                String oID = resource.getObjectIdAttributeName();
                if (oID == null) {
                    oID = AssetControls.getDefaultAssetObjectIdAttributeName();
                }
                Message.print("AssetResourceManager", "Target asset object id attribte name = " + oID);
                // The id attribute has to be in the target attribute set, since every inserted
                // object needs a fresh id there.
                AttributeDefinition targetObjectIdAttr = attrSet.find(oID);
                if (targetObjectIdAttr == null) {
                    dummyClient.close();
                    Message.printError("AssetResourceManager", "No target asset object id attribute available!");
                    MessageDialog.showErrorDialog(
                            null, Settings.getLanguage("asset_inventory.target_asset_id_attribute.dialog.message",
                                    "No target asset object id attribute available!"),
                            AssetInventoryClient.ERROR_TITLE);
                    return null;
                }
                I_DataSet sourceDataset = item.getDataSet();
                String sourceDataSetName = sourceDataset.getDataSetName();
                File sourceAssetDir = null;
                String oldSrcObjectIdAttrName = null;
                // Only asset items get a source directory and id name; other sources are inserted
                // without object data or references.
                if (item.isAssetItem()) {
                    sourceAssetDir = new File(sourceDataSetName).getParentFile();
                    oldSrcObjectIdAttrName = AssetUtils.getAssetObjectIdAttributeName(sourceAssetDir);
                    Message.print("AssetResourceManager", "Source asset object id attribute name = " + oldSrcObjectIdAttrName);
                }
                DataSetDescription thisDsd = sourceDataset.getDataSetDescription();
                String sourceCRS = thisDsd.getCRS();
                Message.print("AssetResourceManager", "Source CRS from dataset = " + sourceCRS);
                // A source without a CRS is taken to be in the view's CRS, and the transform goes
                // to the target's own CRS, which may itself be null.
                if (sourceCRS == null) {
                    sourceCRS = client.getViewDefinition().getCRS();
                }
                Message.print("AssetResourceManager", "Source CRS = " + sourceCRS);
                CRSTransform transform = CRSTransform.isNeeded(sourceCRS, crs);
                // Only the source's default attribute set provides attribute values.
                AttributeSetDefinition defSrcAttrSet = model.findAttributeSetId(
                        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                insertResourceObjects(
                        client, sourceAssetDir,
                        sourceDataset, model, defSrcAttrSet, oldSrcObjectIdAttrName,
                        assetDir, targetDataset, targetModel, attrSet, targetObjectIdAttr, transform, fillUpIds, monitor);
            } catch (Exception e) {
                // Closed here before the rethrow, so the outer catch only logs and returns null.
                dummyClient.close();
                throw e;
            }
            dummyClient.close();
            // The result is the existing resource's file, not a new one.
            return resource.getResourceFile();
        } catch (Exception e) {
            Message.printError("AssetResourceManager", e, "Error while inserting to target asset resource.");
        }
        return null;
    }

    /**
     * Inserts data to an asset resource.
     *
     * @param item The source resource item
     * @param model The source model to prepare the list of objects
     *
     * @param resource The target resource
     *
     * @param fillUpIds The list of all used id's
     * @param monitor The current progress monitor
     *
     * @return the asset resource file (otherwise 'null')
     */
    public File insertDataToAssetResource(
            DataSetItem item, ModelDefinition model, AssetResource resource,
            ArrayList<String> fillUpIds, DefaultProgressMonitor monitor) {
        Message.print("AssetResourceManager", "Source input : " + item.getDataSetName());
        Message.print("AssetResourceManager", "Source model : " + model.toString());
        Message.print("AssetResourceManager", "Target Name : " + resource.getName());
        // Unlike the other entry points there is no createOption: the target resource already
        // decides between file and database.
        return insertIntoAssetResource(client, item, model, resource, fillUpIds, monitor);
    }
}

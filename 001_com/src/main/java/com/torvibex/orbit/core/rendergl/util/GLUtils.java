/*
 * Static helpers for mesh datasets read through the GL layer path. A file name is turned into a
 * placeholder name by adding a ".placeholder.ovf" suffix, and removing the suffix gives the name
 * back. openPlaceholderDataSet uses that name to build a read-only in-memory dataset from the .ord
 * file next to the source, if one exists. getPlaceholderBounds goes the other way: it rebuilds the
 * placeholder name from each view layer's resource name to find the layer that matches. The
 * remaining methods sort paths by extension or create missing .ord and .ini files next to a source
 * file; there is no shared state.
 */
package com.torvibex.orbit.core.rendergl.util;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;

/**
 * Contains some commons methods to render a DataSet of type "Mesh".
 *
 */
public final class GLUtils {
    ////////////////////////////////////////////////////////////////////////////////////
    // Tags.

    // Tag in 3DTiles ini file.
    //
    public static final String TAG_3DTILES_TRANSLATION_X = "translation.x";
    /**
     * checkFilesNextGLFile writes defaults for every key in this group except
     * ignore.root.transform, which it never sets.
     */
    public static final String TAG_3DTILES_TRANSLATION_Y = "translation.y";
    public static final String TAG_3DTILES_TRANSLATION_Z = "translation.z";
    public static final String TAG_3DTILES_ERROR_SCALE = "geometric.error.scale.factor";
    public static final String TAG_3DTILES_RESOLUTION = "disable.multi.resolution";
    public static final String TAG_3DTILES_IGNORE_ROOT_TRANSFORM = "ignore.root.transform";

    
    // Tag in glTF ini file. 
    //
    public static final String TAG_GLTF_TRANSLATION_X = "translationX";
    /**
     * The five translation, scale and upAxis keys get defaults in checkFilesNextGLFile for
     * .glb/.gltf files; textureFlipY and pixelStep are not written there.
     */
    public static final String TAG_GLTF_TRANSLATION_Y = "translationY";
    public static final String TAG_GLTF_TRANSLATION_Z = "translationZ";
    public static final String TAG_GLTF_SCALE = "scale";
    public static final String TAG_GLTF_UP_AXIS = "upAxis";
    public static final String OPTION_TEXTURE_FLIP_Y = "textureFlipY";
    public static final String OPTION_PIXEL_STEP = "pixelStep";

    
    // Sampling modes.
    //
    public static final String OPTION_MODE = "mode";
    /**
     * Values stored under the "mode" option; getSampleModes offers exactly these three.
     */
    public static final String MODE_CENTER = "CENTER";
    public static final String MODE_CORNER = "CORNER";
    public static final String MODE_PIXEL = "PIXEL";

    
    /////////////////////////////////////////////////////////////////////////////////
    // Commons method.

    // Private.
    //
    private GLUtils() {
    }
    
    
    // Return a list of sample modes.
    //
    public static DefaultComboBoxModel getSampleModes() {
        // Each ItemHolder pairs a mode value with a label from Settings.getLanguage, which falls
        // back to the English text given; the list order CENTER, CORNER, PIXEL is the order shown
        // in the combo.
        List<ItemHolder> items = new ArrayList<ItemHolder>();
        items.add(new ItemHolder(MODE_CENTER,
            Settings.getLanguage("driver_gltf.modes.center", "Center of triangle")));
        items.add(new ItemHolder(MODE_CORNER,
                Settings.getLanguage("driver_gltf.modes.corner", "Vertices of triangle")));
        items.add(new ItemHolder(MODE_PIXEL,
                Settings.getLanguage("driver_gltf.modes.pixel", "Per pixel")));
        // The Swing DefaultComboBoxModel array constructor selects the first element, so CENTER is
        // the initial choice.
        return new DefaultComboBoxModel(items.toArray());
    }


    
    // Helpers: replace the tag by void.
    //
    public static String replacePlaceHolder(String dataSetName) {

        // Null passes through unchanged rather than failing in replace.
        if (dataSetName == null) {

            return null;

        }

        String tag = ".placeholder.ovf";
        // String.replace removes every occurrence of the suffix, not only a trailing one;
        // "city.glb.placeholder.ovf" becomes "city.glb", undoing getPlaceholderDataSetName.
        dataSetName = dataSetName.replace(tag, "");
        return dataSetName;

    }
    
    /**
     * Appends the suffix to the full name, extension included: "city.glb" becomes
     * "city.glb.placeholder.ovf", which ends in .ovf and so passes canRenderInMapGL.
     */
    public static String getPlaceholderDataSetName(String dsName) {

        if (dsName == null) {

            return null;

        }
        String tag = ".placeholder.ovf";
        dsName = dsName + tag;
        return dsName;

    }

    public static boolean endsWithPlaceholder(String dataSetName) {

        // A null name is never treated as a placeholder.
        if (dataSetName == null) {

            return false;

        }
        String tag = ".placeholder.ovf";
        return dataSetName.endsWith(tag);
    }

    public static boolean isGLDataSet(String dataSetName) {
        // Both checks always run; the result is true only when the GL factory accepts the name and
        // no registered resource driver can read it, so files a regular driver can read are not GL
        // datasets here.
        boolean isGLDataSet = DriverFactoryGL.acceptsFile(dataSetName);
        ResourceDriverInfo[] rdis = ResourceDriverManager.getResourceDriverInfo();
        boolean canReadDriver = ResourceDriverManager.findReadDriver(rdis, dataSetName) != null;

        if (isGLDataSet && !canReadDriver) {
            return true;
        } else {
            return false;
        }
    }

    
    // Open a placeholder dataSet corresponding to the old dataSet.
    //
    public static I_DataSet openPlaceholderDataSet(I_OrbitClient orbitClient, String oldName) throws Exception {
        
        // The placeholder name is the dataset's name, while the .ord path swaps the source
        // extension: "city.glb" gives "city.ord".
        String newName = getPlaceholderDataSetName(oldName);
        String fName = Files.replaceExtension(oldName, "ord");
        File fOrd = new File(fName);
        DataSetDescription desc = null;
        
        if (fOrd.exists()) {

            // A null descriptor, like a missing file, leaves desc null so the bare description
            // below is used.
            ResourceDescriptor rd = ResourceDescriptor.read(fOrd.getAbsolutePath());

            if (rd != null) {

                desc = new DataSetDescription(newName);
                ResourceOperation[] ops = rd.getOperations();
                
                for (ResourceOperation op : ops) {
                    
                    // Operations run in the order read, each changing the same description, with
                    // an empty model definition array.
                    op.run(desc, new ModelDefinition[0]);
                }
            }
        }
        
        // If desc == null, no .ord file, need to create the DataSetDescription.
        if (desc == null) {
            
            desc = new DataSetDescription(newName);
        }
        
        // Set the default data type.
        if (desc.getDataType() == null) {
            
            // Runs after the .ord operations, so a data type from the file wins and "MESH" only
            // fills a gap.
            desc.setDataType("MESH");
        }
        
        // Set storageFormat and UserName if they are null.
        if (desc.getStorageFormat() == null) {
            
            // The storage format defaults to the source extension, e.g. "glb" for "city.glb".
            desc.setStorageFormat(Files.getExtension(oldName));
        }
        
        if (desc.getUserName() == null) {
            
            desc.setUserName(Files.split3(oldName)[1]);
        }
        
        // Create the memory dataSet.
        boolean isPntCloud = false;


        // getDataType cannot be null here because of the default above; the check is an exact
        // match on "PointCloud", so any other value builds a mesh dataset.
        if (desc.getDataType().equals("PointCloud")) {
            isPntCloud = true;

        }

        // One 3D model definition is used for both point clouds and meshes.
        ModelDefinition modeldef = new ModelDefinition(1L,
                "Model", CoordinateModel.CM_3D, 1, 0);

        if (isPntCloud) {
            // Only point clouds get the default attribute set; mesh placeholders have none.
            modeldef.addAttributeSet(new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes"));
        }

        Model m = Model.create(modeldef);
        Model[] models = new Model[1];
        models[0] = m;
        Legend legend = Legend.create();
        // The legend is fitted to the description and the single model before the dataset is
        // built.
        legend.adjustToModels(desc, models);
        Properties properties = null;

        // Properties stay null for meshes; point clouds get an empty Properties object.
        if (isPntCloud) {

            properties = new Properties();
        }

        // NO_EDITING makes the placeholder read-only whatever the .ord file says.
        MemoryDataSet mds = new MemoryDataSet(desc,
                DataSetPermissions.NO_EDITING, models, legend, null, properties, null);

        // The dataset is registered on the client's local server, and the handle returned by
        // addDataSet is the one given back, not mds.
        I_DataSet dataSet = orbitClient.addDataSet(orbitClient.getLocalDataSetServer(), mds);
        return dataSet;

    }


    // Return true if the DataSet must be rendered with the "MapGL" display engine.
    //
    public static boolean canRenderInMapGL(String rawName) {
        
        // Null names are rejected before any suffix test.
        if (rawName == null) 
            return false;
        
        // Five suffixes qualify; placeholder names always qualify through .ovf.
        if (Strings.endsWith(rawName, ".ovf")) {
            return true;
        }
        else if (Strings.endsWith(rawName, ".ovt")) {
            return true;
        }
        else if (Strings.endsWith(rawName, ".omi")) {
            return true;
        }
        else if (Strings.endsWith(rawName, ".otm")) {
            return true;
        }
        else if (Strings.endsWith(rawName, ".opc")) {
            return true;
        }
        
        return false;
    }
    
    
    // Return true if the file is one of the 3Dtiles or w3sm format.
    //
    public static boolean isOrbitUsedMesh(String filePath) {
        
        // Only these two tiled mesh suffixes count; checkFilesNextGLFile uses this test to pick
        // its first branch.
        if (Strings.endsWith(filePath, ".3dtiles")) {
            return true;
        }
        else if (Strings.endsWith(filePath, ".w3sm")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    // Return true if the file has a json file next.
    //
    public static boolean hasJsonFile(String orbitFilePath) {
        // The JSON path swaps the extension, e.g. "city.3dtiles" gives "city.json"; a missing file
        // is logged as an error as well as returning false.
        String jsonFilePath = FileSystem.replaceExtension(orbitFilePath, "json");
        if (!FileSystem.exists(jsonFilePath)) {
            Message.printError("GLUtils", "No json file next to " + orbitFilePath + "!");
            return false;
        } else {
            return true;
        }
    }


    // Return true if the file has an ini file next.
    //
    public static boolean hasIniFile(String orbitFilePath) {
        // Same check as hasJsonFile but for the .ini file, also logging when it is missing.
        String iniFilePath = FileSystem.replaceExtension(orbitFilePath, "ini");
        if (!FileSystem.exists(iniFilePath)) {
            Message.printError("GLUtils", "No ini file next to " + orbitFilePath + "!");
            return false;
        } else {
            return true;
        }
    }

    
    // Return true if the file extension is one of the plugin mesh formats.
    //
    public static boolean isPluginMeshFormat(String extension) {
        // Compares a bare extension without a dot, unlike isPluginMeshFile, which tests a path
        // suffix with the dot.
        if (extension == null) 
            return false;
        
        if (Strings.equals(extension, "obj")) {
            return true;
        }
        if (Strings.equals(extension, "3mx")) {
            return true;
        }
        if (Strings.equals(extension, "3sm")) {
            return true;
        }
        return false;
    }
    
    
    // Return true if this file is a plugin mesh file.
    //
    public static boolean isPluginMeshFile(String filePath) {
        if (filePath == null) 
            return false;
        
        if (Strings.endsWith(filePath, ".obj")) {
            return true;
        }
        if (Strings.endsWith(filePath, ".3mx")) {
            return true;
        }
        if (Strings.endsWith(filePath, ".3sm")) {
            return true;
        }
        return false;
    }
    
    
    // Create the missing files (.ord, .ini) next to the GL file.
    //
    public static boolean checkFilesNextGLFile(String dataSetName, String crs, String username) {
        // Any exception, including a failed file creation or write, is logged and turns into a
        // false result.
        try {
            // Branches are chosen by suffix: tiled meshes, then glTF, then OBJ; any other name
            // returns false and creates nothing.
            if (isOrbitUsedMesh(dataSetName)) {
                
                // check the orbit file exist
                File orbitFile = new File(dataSetName);
                if (!orbitFile.exists()) {
                    // Creates an empty file at the dataset path when none exists.
                    orbitFile.createNewFile();
                }

                // check the ord file exist
                String ordFilePath = Files.replaceExtension(dataSetName, "ord");
                File ordFile = new File(ordFilePath);
                // An existing .ord is left as it is; a new one is written only when missing.
                if (!ordFile.exists()) {
                    DataSetDescription dsDesc = new DataSetDescription(dataSetName);
                    if (crs != null) {
                        dsDesc.setCRS(crs);
                    } else {
                        // Without a CRS argument this branch uses "4978", while the glTF and OBJ
                        // branches use "3395".
                        dsDesc.setCRS("4978");
                    }
                    if (username != null) {
                        dsDesc.setUserName(username);
                    } else {
                        // Without a username, element 1 of Files.split3 on the dataset name is
                        // used instead.
                        dsDesc.setUserName(Files.split3(dataSetName)[1]);
                    }
                    dsDesc.setDataType("MESH");
                    ResourceDescriptor.writeFile(ordFile.getAbsolutePath(), dsDesc, new ModelDefinition[0]);
                }

                // check the ini file exist
                String iniFilePath = Files.replaceExtension(dataSetName, "ini");
                File iniFile = new File(iniFilePath);
                // A new ini file gets zero translation, an error scale of 1.0 and multi-resolution
                // left on.
                if (!iniFile.exists()) {
                    
                    Properties ph = new Properties();
                    
                    ph.setProperty(TAG_3DTILES_TRANSLATION_X, "0.0");
                    ph.setProperty(TAG_3DTILES_TRANSLATION_Y, "0.0");
                    ph.setProperty(TAG_3DTILES_TRANSLATION_Z, "0.0");
                    ph.setProperty(TAG_3DTILES_ERROR_SCALE, "1.0");
                    ph.setProperty(TAG_3DTILES_RESOLUTION, "false");
                    
                    String comment = "Multi-resolution Cesium 3D TileSet format";
                    // Only the header comment written into the ini file depends on the suffix; the
                    // keys are the same for both formats.
                    if (Strings.endsWith(dataSetName, ".w3sm")) {
                        comment = "Web Ready 3D Scalable Mesh";
                    }

                    Resources.setProperties(iniFile.getAbsolutePath(), ph, comment);
                    
                }

                // True even when every file already existed and nothing was written.
                return true;
                
            } else if (Strings.endsWith(dataSetName, ".glb") || Strings.endsWith(dataSetName, ".gltf")) {
                
                // check the orbit file exist
                File orbitFile = new File(dataSetName);
                if (!orbitFile.exists()) {
                    // Same empty-file step as the tiled branch, here for .glb or .gltf paths.
                    orbitFile.createNewFile();
                }

                // check the ord file exist
                String ordFilePath = Files.replaceExtension(dataSetName, "ord");
                File ordFile = new File(ordFilePath);
                if (!ordFile.exists()) {
                    DataSetDescription dsDesc = new DataSetDescription(dataSetName);
                    if (crs != null) {
                        dsDesc.setCRS(crs);
                    } else {
                        dsDesc.setCRS("3395");
                    }
                    if (username != null) {
                        dsDesc.setUserName(username);
                    } else {
                        dsDesc.setUserName(Files.split3(dataSetName)[1]);
                    }

                    dsDesc.setDataType("MESH");
                    ResourceDescriptor.writeFile(ordFile.getAbsolutePath(), dsDesc, new ModelDefinition[0]);
                }

                // check the ini file exist
                String iniFilePath = Files.replaceExtension(dataSetName, "ini");
                File iniFile = new File(iniFilePath);
                if (!iniFile.exists()) {
                    
                    Properties ph = new Properties();
                    
                    ph.setProperty(TAG_GLTF_TRANSLATION_X, "0.0");
                    ph.setProperty(TAG_GLTF_TRANSLATION_Y, "0.0");
                    ph.setProperty(TAG_GLTF_TRANSLATION_Z, "0.0");
                    ph.setProperty(TAG_GLTF_SCALE, "1.0");
                    // Defaults give zero translation, unit scale and Y as the up axis.
                    ph.setProperty(TAG_GLTF_UP_AXIS, "Y");
                    
                    String comment = "GL Transmission Format";
                    if (Strings.endsWith(dataSetName, ".glb")) {
                        comment = "Binary GL Transmission format";
                    }
                    
                    // The header comment says binary for .glb and plain text for .gltf; the keys
                    // are the same.
                    Resources.setProperties(iniFile.getAbsolutePath(), ph, comment);
                }
                return true;
                
            } else if (Strings.endsWith(dataSetName, ".obj")) {
                // check the ord file exist
                String ordFilePath = Files.replaceExtension(dataSetName, "ord");
                // The OBJ branch only adds the .ord file; it neither creates the OBJ file nor
                // writes an ini file.
                File ordFile = new File(ordFilePath);
                if (!ordFile.exists()) {
                    DataSetDescription dsDesc = new DataSetDescription(dataSetName);
                    if (crs != null) {
                        dsDesc.setCRS(crs);
                    } else {
                        dsDesc.setCRS("3395");
                    }
                    if (username != null) {
                        dsDesc.setUserName(username);
                    } else {
                        dsDesc.setUserName(Files.split3(dataSetName)[1]);
                    }

                    dsDesc.setDataType("MESH");
                    ResourceDescriptor.writeFile(ordFile.getAbsolutePath(), dsDesc, new ModelDefinition[0]);
                }
                return true;
            } else {
                // Unrecognised extensions fall through without touching the file system.
                return false;
            }
            
        } catch (Exception ex) {
            Message.printError("GLUtils", ex, "Error while check GL file.");
            return false;
        }
    }

    
    // Return the bounds of the placeholder dataSet
    //
    public static CRSSpatialBounds getPlaceholderBounds(DataSet ds, ViewLayerList vll) {

        String name;

        // Both the dataset and the layer list are needed; if either is null the result is null.
        if (ds != null && vll != null) {

            name = ds.getDataSetName();

        } else {

            return null;
        }

        // Only datasets whose names end in the placeholder suffix are searched for.
        if (endsWithPlaceholder(name)) {

            for (ViewLayer vl : vll.listLayers()) {

                String resName = vl.getResourceName();

                // Each layer's resource name is turned into a placeholder name and compared, so a
                // layer for "city.glb" matches dataset "city.glb.placeholder.ovf".
                String candidate = GLUtils.getPlaceholderDataSetName(resName);

                if (Strings.equals(candidate, name)) {

                    CRSSpatialBounds bounds = vl.getDataBounds();

                    // A matching layer with null or invalid bounds is skipped and the search goes
                    // on, so the first match with usable bounds wins.
                    if (bounds != null && !bounds.getBounds().isInvalid()) {

                        // Returns the result of copy() rather than the layer's own bounds object.
                        return bounds.copy();
                    }
                }
            }
        }

        // Reached when the name is not a placeholder, no layer matches, or no match has valid
        // bounds.
        return null;
    }

}

/** END OF FILE. **/

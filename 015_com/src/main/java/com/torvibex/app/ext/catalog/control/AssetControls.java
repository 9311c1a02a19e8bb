/*
 * Static helpers that recognise, build and edit asset datasets. Files are first matched by
 * extension, and opened datasets must pass isAssetDataSet's structural checks. Every model lookup
 * goes through the shared MODEL_ID and ATTRIBUTE_SET_ID, so the getters, the checks and
 * getModelDefinition(int, ArrayList) all agree on one model with one attribute set. The
 * verify-status and last-modified setters act on the desktop's active selected object inside an
 * editor Transaction and commit it. Most lookups catch exceptions and return null or false rather
 * than throwing.
 */
package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.username.DataSetUserName;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that contains some control methods
 *
 */
public class AssetControls {
    /**
     * Id of the single model an asset dataset is expected to hold. isAssetDataSet, getModel,
     * getModelDefinition and the builder all use this value, so changing it changes which model
     * every method reads and creates.
     */
    private static long MODEL_ID = 1;
    /**
     * Id of the one attribute set inside that model. getAttributeSetDefinition(ModelDefinition)
     * looks it up, and getModelDefinition(int, ArrayList) creates the set under it.
     */
    private static long ATTRIBUTE_SET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;

    /**
     * Type names returned by getDataTypeAttribute and read by getTypeAttribute. The two methods
     * must keep using these same strings.
     */
    private static String TYPE_STRING = "STRING";
    private static String TYPE_FLOAT8 = "FLOAT8";
    private static String TYPE_INT4 = "INT4";
    private static String TYPE_BOOLEAN = "BOOLEAN";

    /**
     * Public array of the four type names, in this order. Callers receive the array object itself,
     * not a copy.
     */
    public static String[]ATTRIBUTE_TYPES = new String[] { TYPE_STRING, TYPE_FLOAT8, TYPE_INT4, TYPE_BOOLEAN };

    /**
     * Extensions accepted by correctAssetDataSetFile. isAssetDataSet rejects any dataset whose
     * name ends in some other extension.
     */
    public static String []DATASET_FORMATS = new String[]{"odb", "ovf", "shp", "dgn"};
  
    /**
     * Extensions that may be imported. getImporList returns this same array, and so does
     * getExportList when no export restriction applies.
     */
    private static String []IMPORT_FORMATS = new String []{"ovf", "shp", "gpx", "kml", "kmz", "ovt", "odb", "oxf", "dgn"};
    
    /**
     * Maps a numeric attribute type to one of the four type names. Several codes share a name: 2
     * to 5 all give INT4, and 6 and 7 both give FLOAT8. Any code outside 1 to 8 throws
     * IllegalArgumentException, so callers must pass only supported codes.
     */
    public static String getDataTypeAttribute(int type){
        switch (type) {
            case 1:
                return TYPE_BOOLEAN;
            case 2:
            case 3:
            case 4:
            case 5:
                return TYPE_INT4;
            case 6:
            case 7:
                return TYPE_FLOAT8;
            case 8:
                return TYPE_STRING;
            default:
                //not supported type
                throw new IllegalArgumentException("AssetControls : Unsupported attribute type " + type);
        }
    }

    /**
     * Reverse of getDataTypeAttribute, but it returns a single code per name, so a round trip can
     * change the code. For example, 3 maps to "INT4", which maps back to 4. Any string that is not
     * FLOAT8, INT4 or BOOLEAN, including null, falls through to 8.
     */
    public static int getTypeAttribute(String typeName){
        if(TYPE_FLOAT8.equals(typeName)){
            return 7;
        }
        else if(TYPE_INT4.equals(typeName)){
            return  4;
        }

        else if(TYPE_BOOLEAN.equals(typeName)){
            return 1;
        }
        else{
            return 8;
        }
    }

    /**
     * Checks if the name of file family is correct
     * @param fileName the file name
     * @param formats a collection of accepted formats
     * @return true if the file name is accepted
     */
    public static boolean canFileBeUsedViaCheckingFormats(String fileName, String []formats){
        // A null name or a null format list is rejected before the extension is read.
        if(fileName == null || formats == null){
            return false;
        }
        // The extension from Files.getExtension is compared with each format ignoring case. For
        // example, "roads.SHP" matches "shp" in DATASET_FORMATS. An empty formats array always
        // gives false.
        String ext = Files.getExtension(fileName);
        for (int i = 0; i < formats.length; i++) {
            if(ext.equalsIgnoreCase(formats[i])){
                return true;
            }
        }
        return false;
    }

    public static String getDateNow(){
        return SystemAttributes.getDateNow();
    }
        
    /**
     * A name-only check: it passes when the extension is one of DATASET_FORMATS, without opening
     * the file.
     */
    public static boolean correctAssetDataSetFile(String dataSetName){
        return canFileBeUsedViaCheckingFormats(dataSetName, DATASET_FORMATS);
    }
       
    /**
     * Get the dataset name
     * @param f a file
     * @return the dataset name in the asset directory , or the name of the directory if no dataset is found
     */
    public static String getAssetName(File f){
        try {
            // For a directory, or a path that is not an existing file, the file's own name is
            // returned without searching for an asset dataset.
            if (! f.isFile ()) {
                return f.getName ();
            }
            // Resolves the asset directory that holds the file, then the dataset file inside it. A
            // null dataset file means the directory name is used instead.
            File assetDir = AssetUtils.getAssetDirectory (f);
            File file = AssetUtils.getAssetDataSetFile (assetDir);
            if (file != null) {
                // A display name registered for the dataset path takes precedence. If none is
                // registered, the file name from FileSystem.getName, called with false, is used.
                String due = DataSetUserName.getDisplayName (file.getAbsolutePath ());
                if (due == null)
                    due = FileSystem.getName (file.getAbsolutePath (), false);
                return due;
            } else {
                return assetDir.getName ();
            }
        }
        catch (Exception ex){
            // Any failure while resolving the directory or the names gives the fixed label
            // "Asset", so callers always get a non-null string from this branch.
            return "Asset";
        }
    }

    /**
     * Get the dataset path
     * @param f a file
     * @return the absolute path of the dataset in the asset directory, or null if no dataset is found
     */
    public static String getAssetDataSetName(File f){
        // Follows the same steps as getAssetName(File), but gives null instead of a fallback name
        // whenever there is no dataset file to point to, including when an exception is thrown.
        try {
            if (! f.isFile ()) {
                return null;
            }
            File assetDir = AssetUtils.getAssetDirectory (f);
            File file = AssetUtils.getAssetDataSetFile (assetDir);
            if (file == null) {
                return null;
            }
            return file.getAbsolutePath ();
        }
        catch (Exception ex){
            return null;
        }
    }
    
    public static boolean sameParent(File f1, File f2){        
        // Compares the parent path strings exactly, so two paths that name the same directory in
        // different forms count as different.
        return f1.getParent().equals(f2.getParent());
    }

    /**
     * Check if the dataset is a asset
     * @param content the content
     * @return whether the dataset is a asset
     */
    public static boolean isAssetDataSet(File f, I_DataSet content) {
        // Checks run from the cheapest to the most detailed: extension, CRS, exactly one model,
        // the model with MODEL_ID, exactly one attribute set, the set with ATTRIBUTE_SET_ID, then
        // the object-id attribute and its type. The first failure returns false, and most failures
        // log a debug line saying why.
        if (content == null) {
            return false;
        }
        try {
            String fileName = content.getDataSetName();

            //check the type of dataset
            if (!correctAssetDataSetFile(fileName)) {
                return false;
            }

            final DataSetDescription description = content.getDataSetDescription();
            String crs = description.getCRS();
            if (crs == null) {
                Message.printDebug ("AssetControls", "No dataset CRS.");
                return false;
            }

            //check if correct the model definition
            final ModelDefinition []models = content.getModelDefinitions();
            // A dataset with zero models or with two or more models is rejected, even if one of
            // them has MODEL_ID.
            if(models == null || models.length != 1){
                //incorrect models
                Message.printDebug ("AssetControls", "No one model.");
                return false;
            }

            final ModelDefinition model = content.getModelDefinition(MODEL_ID);

            if(model == null){
                Message.printDebug ("AssetControls", "No correct model.");
                return false;
            }


            //check the attributes
            if(model.getAttributeSetCount() != 1){
                Message.printDebug ("AssetControls", "No one attribute set.");
                return false;
            }

            final AttributeSetDefinition attributeSetDefinition = model.findAttributeSetId(ATTRIBUTE_SET_ID);
            if(attributeSetDefinition == null){
                Message.printDebug ("AssetControls", "No correct attribute set.");
                return false;
            }

            // The object-id attribute name depends on the asset file f, not on the dataset
            // content. A dataset therefore passes only when it defines the name that the asset
            // expects.
            String assetObjectIdAttributeName = AssetUtils.getAssetObjectIdAttributeName(f);

            AttributeDefinition objectIdAttribut = attributeSetDefinition.find(assetObjectIdAttributeName);
            if(objectIdAttribut == null){
                Message.printDebug ("AssetControls", "No '"+assetObjectIdAttributeName+"' attribute found.");
                return false;
            }
            // The type is compared with the system object-id attribute's type, so an attribute
            // with the right name but a different type still fails the check.
            if(objectIdAttribut.getType() != SystemAttributes.getOgObjId().getType()){
                Message.printDebug ("AssetControls", "No correct type of attribute '"+assetObjectIdAttributeName+"'.");
                return false;
            }


            return true;
        }  catch (Exception ex) {
            // An exception anywhere in the checks, such as a failing dataset call, makes the
            // dataset count as not an asset.
            return false;
        }
    }

    /**
     * Get the model definition
     * @return the model definition
     */
    public static ModelDefinition getModelDefinition(int typeObjects, ArrayList<AttributeDefinition> attributes){
        // Built models always use the 3D coordinate model, whatever geometry type is passed in.
        CoordinateModel cm = CoordinateModel.CM_3D;
        // For example, a typeObjects of 5 gives postgisType 1. A type such as 3, which has no case
        // below, keeps -1.
        int gstypeTemp = typeObjects;
        // geometry type to PostGIS type: 1 -> 0, 5 -> 1, 6 -> 2, else -1
        int postgisType = -1;
        if(gstypeTemp == 1){
            postgisType = 0;
        }
        else if(gstypeTemp == 5){
            postgisType = 1;
        }
        else if(gstypeTemp == 6){
            postgisType = 2;
        }
        
        
        // The model gets exactly one attribute set, under ATTRIBUTE_SET_ID. This matches what
        // isAssetDataSet later requires.
        AttributeSetDefinition attributeSetDef = new AttributeSetDefinition(ATTRIBUTE_SET_ID, "Attributes");
        attributeSetDef.setShouldHaveAttributeSets(true);
                
        // Adds the caller's attribute definitions in list order. The list itself is not stored in
        // the set.
        for (int i = 0; i < attributes.size(); i++) {          
            attributeSetDef.add(attributes.get(i));
        }
        
        AttributeSetDefinition attributeSetDefinitions[] = new AttributeSetDefinition[]{attributeSetDef};
        
        
        // Both typeObjects and the derived postgisType are passed to ModelDefinition.create,
        // together with the fixed MODEL_ID.
        ModelDefinition definition = ModelDefinition.create(MODEL_ID, "Model", cm, typeObjects, postgisType, attributeSetDefinitions);

        return definition;
    }
    
   


    public static boolean isAssetResourceOpenInOrbit(UIFDesktop uifdesktop, String uid){
        // A null uid is answered before the dataset list is touched.
        if(uid == null){
            return false;
        }
        DataSetList dataSetList = uifdesktop.getDataSetList();
        DataSetItem item = dataSetList.find(uid);
        // A dataset that is open but is not an asset item also gives false, so true means both
        // open and an asset.
        if(item != null){
            return item.isAssetItem();        
        }
        return false;
    }


    /**
     * Compare the name of two datasets
     * @param ds1
     * @param ds2
     * @return true if the name of two datasets are the same
     */
    public static boolean sameAssetDataSetName(String ds1, String ds2){
        if(ds1 == null || ds2 == null){
            return false;
        }
        // Each string is wrapped in a File so that relative names are resolved against the working
        // directory before comparing. The absolute paths are compared as text without normalising,
        // so "a/../b" and "b" do not match.
        File f1 = new File(ds1);
        File f2 = new File(ds2);
        
        return f1.getAbsolutePath().equals(f2.getAbsolutePath());
    }

    /**
     * Compare the dataset name and the file name
     * @param dataValue
     * @param file
     * @return true if the dataset name and the file name ara the same
     */
    public static boolean same(String dataValue, File file){
        // A null file is rejected here. A null dataValue is rejected inside sameAssetDataSetName.
        if(file == null){
            return false;
        }
        return sameAssetDataSetName(dataValue, file.getAbsolutePath());
    }
    
    /**
     * Compare two asset resources
     * @param r1
     * @param r2
     * @return true if asset resources are the same
     */
    public static boolean sameAssetResource(AssetResource r1, AssetResource r2){
        // Two resources count as the same when their resource files have identical absolute path
        // strings. Any other fields of the resources are not compared.
        File f1 = r1.getResourceFile();
        File f2 = r2.getResourceFile();
        
        return f1.getAbsolutePath().equals(f2.getAbsolutePath());        
    }
    
    public static boolean isUniqueAsset(ArrayList<AssetResource> resources, String assetName){
        // Scans every resource and compares its directory name with assetName, case-sensitively.
        // Resources with no directory are skipped, and an empty list is unique by definition.
        for(int i=0; i < resources.size(); i++){
            AssetResource r = resources.get(i);
            File directory = r.getDirectory();
            if(directory == null){
                continue;
            }
            if(directory.getName().equals(assetName)){
                return false;
            }            
        }
        return true;
    }
    
    /**
     * Checks if a file is a dataset that manages asset resources
     * @param fileName
     * @return true if the file has the database extension
     */
    public static boolean isDatabaseResource(String fileName) {
        // Only the "odb" extension counts as a database resource. The other extensions in
        // DATASET_FORMATS are treated as file based.
        boolean isDD=Files.hasExtension(fileName,"odb");
        return isDD;
    }
    
    /**
     * Get the type of a dataset
     * @param format a format
     * @return the type of a format
     */
    public static String getBasedType(String format){
        // The comparison ignores case, so "ODB" is also "database_based". Any other format, known
        // or not, is "file_based".
        if(format.equalsIgnoreCase("odb")){
            return "database_based";
        }
        else{
            return "file_based";
        }
    }
    
    public static String getDefaultAssetObjectIdAttributeName(){
        return SystemAttributes.getNameOgObjId();
    }
    

    public static String [] getKeyAttributes(String assetObjectIdAttributeName){
         // Builds the key list used for asset objects, which always holds exactly one element: the
         // given object-id attribute name.
         String[]key = new String [1];
        key[0] = assetObjectIdAttributeName;

        return key;
    }

    public static String getAssetObjectIdAttributeUsername(){
        return SystemAttributes.getUserNameOgObjId();
    }

    
    /**
     * Get the dataset model
     * @param dataSet a I_DataSet
     * @return the model or null
     */
    public static Model getModel(I_DataSet dataSet){
        try {
            // Errors from the dataset are logged and turned into null. Callers such as
            // getLastModifiedDate test for null instead of catching.
            Model model = dataSet.getModel(MODEL_ID);
            return model;
        }
        catch (Exception ex){
            Message.printError("AssetControls", ex, "Error while getting model.");
            return null;
        }
    }
    
    /**
     * Get the dataset model definition
     * @param dataSet a I_DataSet
     * @return the model definition or null
     */
    public static ModelDefinition getModelDefinition(I_DataSet dataSet){
        try {
            // Like getModel, but returns the definition only. Failures are logged and give null,
            // which getAttributes and hasZCoordinate check.
            ModelDefinition modelDefinition = dataSet.getModelDefinition(MODEL_ID);
            return modelDefinition;
        }
        catch (Exception ex){
            Message.printError("AssetControls", ex, "Error while getting model definition.");
            return null;
        }
    }

    /**
     * Get the attribute set definition of the model definition
     * @param modelDef
     * @return the attribute set definition or null
     */
    public static AttributeSetDefinition getAttributeSetDefinition(ModelDefinition modelDef){
        // Looks up only the ATTRIBUTE_SET_ID set. A model whose attributes sit in a set with
        // another id gives null here.
        return modelDef.findAttributeSetId(ATTRIBUTE_SET_ID);        
    }
    
    /**
     * Get the attribute list of the selected dataset
     * @return the list of attributes
     */
    public static ArrayList<AttributeDefinition> getAttributes(I_DataSet dataSet) {
        try{
        // The list is filled by copying definitions one by one from the attribute set. Changing
        // the returned list does not change the set.
        ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        
        ModelDefinition model = getModelDefinition(dataSet);

        // A missing model, a missing attribute set or any exception all give null, never an empty
        // list, so callers must check for null.
        if(model == null){
            return null;
        }

        AttributeSetDefinition definition = getAttributeSetDefinition(model);
        
        if(definition == null){
            return null;
        }
        
        for (int i = 0; i < definition.size(); i++) {
            attributes.add(definition.get(i));
        }
        
        return attributes;
        }
        catch(Exception ex){
            return null;
        }
    }
    
    public static String[] getImporList(){
        // Returns the shared IMPORT_FORMATS array itself. Changes a caller makes to it also change
        // what later calls and getExportList see.
        return IMPORT_FORMATS;
    }
    
    public static String[] getExportList(){
        // When the current license type has export restrictions, only three formats are offered,
        // in a new array on each call. Otherwise export uses the full import list.
        if(Resources.hasExportRestrictions(Resources.getLicenseType())){            
            return new String []{"ovf", "ovt", "oxf"};
        }
        else{
            return IMPORT_FORMATS;
        }        
    }

    /**
     * Turns display text into an asset name by replacing every space with an underscore and then
     * lowercasing. For example, "My Asset 1" becomes "my_asset_1".
     */
    public static String getAssetName(String text) {
        String result = text.replace(" ", "_");
        return result.toLowerCase();
    }

    /**
     * Chains the dataset-level model lookup to the ATTRIBUTE_SET_ID lookup. getUserNameObjectId
     * calls it inside a try block that turns any exception into null.
     */
    public static AttributeSetDefinition getAttributeSetDefinition(I_DataSet dataSet) throws Exception{
        ModelDefinition model = getModelDefinition(dataSet);
        return AssetControls.getAttributeSetDefinition(model);
    }

    public static int getAssetObjectId(ModelDefinition model, SpatialInformationObject object, String assetObjectIdAttributeName) {

        // Reads the object-id attribute from the ATTRIBUTE_SET_ID set by that set's name. The
        // value is cast to Integer and unboxed, so the stored value must be an Integer.
        int id = ((Integer) object.getAttribute(model, getAttributeSetDefinition(model).getName(), assetObjectIdAttributeName)).intValue();

        return id;
    }

    public static int getAssetObjectId(ObjectWrapper objectWrapper, String assetObjectIdAttributeName) {
         // Takes the object and its model definition from the selection wrapper and reuses the
         // model-based overload.
         SpatialInformationObject object = objectWrapper.getObject();
        ModelDefinition model = objectWrapper.getModelDefinition();
        return AssetControls.getAssetObjectId(model, object, assetObjectIdAttributeName);
    }

    /**
     * Get the username of attribute
     * @param dataSet an Orbit dataset
     * @param attributeName a attribute name
     * @return the username of attribute
     */
    public static String getUserNameObjectId(I_DataSet dataSet, String attributeName) {
        // Null arguments give null at once. A missing set, a missing attribute or a thrown error
        // also give null, and only the thrown error is logged.
        if(dataSet == null || attributeName == null){
            return null;
        }

        try {
            AttributeSetDefinition attributeDef = getAttributeSetDefinition(dataSet);
            if(attributeDef == null){
                return null;
            }
            AttributeDefinition attributeDefinition = attributeDef.find(attributeName);
            if(attributeDefinition == null){
                return null;
            }
            return attributeDefinition.getUserName();
        } catch (Exception ex) {
            Message.printError("AssetControls", ex,"Error while get username of attribute 'Object ID'.");
            return null;
        }      
    }
    
    /**
     * Check if the dataset has Z coordinate 
     * @param dataSet
     * @return true if the dataset has Z coordinate
     */
    public static boolean hasZCoordinate(I_DataSet dataSet){
        if(dataSet == null){
            return false;
        }
        
        try {
            // No dataset, no model definition or an error all give false, so false does not mean
            // that a 2D model was confirmed.
            ModelDefinition model=getModelDefinition(dataSet);
            if(model == null){
                return false;
            }
            
            CoordinateModel coordinateModel = model.getCoordinateModel();
            
            // The answer comes from whether the coordinate model has a component named "z".
            return coordinateModel.hasComponent("z");
        }
        catch (Exception ex){
            Message.printError("AssetControls", ex, "Error while check the Z-coordinate");
            return false;
        }
    }
    
    public static CRSSpatialBounds getSpatialBounds(File file){
        try {
            // A null or missing file gives null without creating a client.
            if (file == null || file.exists() == false) {
                return null;
            }      
            // Opens a fresh client for this one lookup. The finally block closes it on every path,
            // including the return inside the try.
            I_OrbitClient client = OrbitClientFactory.create ();
            client.open ();
            try {
                CRSSpatialBounds shape = null;
                I_DataSet ds = client.openDataSet (file.getAbsolutePath ());
                if (ds != null) {
                    DataSetDescription description = ds.getDataSetDescription ();
                    String crs = description.getCRS ();
                    // Bounds are returned only together with the dataset's CRS. A dataset that
                    // opens but has no CRS, or a null dataset, gives null.
                    if (crs != null) {
                        shape = new CRSSpatialBounds (crs, ds.getBounds ());
                    }
                }
                return shape;
            }
            finally {
                client.close ();
            }
        }
        catch (Exception ex){
            Message.printError("AssetControls", ex, "Error while get spatial bounds.");
            return null;
        }
    }
    
    private static boolean isSystemAttributeName(String name){
        // The two named attributes are checked first, ignoring case, so they never count as system
        // attributes even if SystemAttributes would report them as such.
        if(name.equalsIgnoreCase(SystemAttributesNaming.AIM_REF_ID)){
            return false;
        }
        else if(name.equalsIgnoreCase(SystemAttributesNaming.AIM_ANNOTATION)){
            return false;
        }
        return  SystemAttributes.isSystemAttribute(name);
    }
    
    public static boolean isSystemAssetAttributeDefinition(AttributeDefinition attributeDefinition){
        return isSystemAttributeName(attributeDefinition.getName());
    }
    
    /**
     * Decides whether an attribute must be supplied by the user. When no table column name is
     * given, the default object-id name stands in for it.
     */
    public static boolean isRequiredAttribute(String attributeName, String tableColumnName){
        if(tableColumnName == null){
            tableColumnName = AssetControls.getDefaultAssetObjectIdAttributeName();   
            // The key column itself is never required. For example, with tableColumnName null and
            // attributeName equal to the default object-id name ignoring case, the result is
            // false.
            if(tableColumnName.equalsIgnoreCase(attributeName)){
                return false;
            }
        }
        else{
            if(tableColumnName.equalsIgnoreCase(attributeName)){
                return false;
            }
        }
        
        // System attributes, apart from the two excluded in isSystemAttributeName, are also not
        // required. Every other name gives true.
        if(isSystemAttributeName(attributeName)){
             return false;
        }
        
        return true;
    }
    
    public static ArrayList<AttributeDefinition> getRequiredAttributes(){        
        // Passes false to SystemAttributes. This and the three methods below only forward to
        // SystemAttributes for the given attribute set.
        return SystemAttributes.getSystemAttributeDefinitions(false);
    }
    
    public static String[] getRequiredAttributesToSave(AttributeSetDefinition attributeSetDefinition) {       
        return SystemAttributes.getSystemAttributesToSave(attributeSetDefinition);       
    }
    
    public static Object[] getRequiredValuesToSave(AttributeSetDefinition attributeSetDefinition) {
        return SystemAttributes.getSystemValuesToSave(attributeSetDefinition);        
    }    
    
    public static Object[][] getListRequiredValuesToSave(AttributeSetDefinition attributeSetDefinition) {
        return SystemAttributes.getListSystemValuesToSave(attributeSetDefinition);        
    }
    
    /**
     * Set the value of verify status attribute
     * @param applicationScope
     * @param status
     * @return True if the value is setted
     */
    private static boolean updateVerifyStatus(UIFDesktop applicationScope, String status){
        try {
            // Only the active object of the desktop's selection is updated. With no active object,
            // nothing is changed and false is returned.
            ObjectWrapper objectWrapper = applicationScope.getSelectedObjectList ().getActiveObject();
            if(objectWrapper == null){               
                 return false;
            } 
            
            ModelDefinition modelDef = objectWrapper.getModelDefinition ();

            // The status is written into the ATTRIBUTE_SET_ID set of the object's model. Without
            // that set, nothing is written.
            AttributeSetDefinition attributeSetDef = AssetControls.getAttributeSetDefinition(modelDef);
            if (attributeSetDef == null) {
                return false;
            }

            ObjectWrapper[] array = new ObjectWrapper[]{objectWrapper};

            // The object is wrapped in a one-element array so that it can be edited through a
            // named Transaction on the desktop's dataset editor.
            final Transaction transaction = new Transaction(applicationScope.getDataSetEditor(), "Change Verify Attributes", array);
            final UpdateList updateList = transaction.getUpdateList();
            for (int i = 0; i < updateList.size(); ++i) {
                final UpdateObject objectUpdator = updateList.get(i);
                final SpatialInformationObject object = objectUpdator.getUpdateableObject();
                // Writes the verify attributes into the object's first attribute set, index 0, and
                // marks the entry updated. The commit below is what applies the change.
                SystemAttributes.updateVerifyAttributes(attributeSetDef, object.getAttributeSetAt(0), status);
                objectUpdator.setUpdated();
            }
            transaction.commit();
            return true;
        }
        catch (Exception ex){
            // Any failure, including one during commit, is logged and reported as false.
            Message.printError("AssetControls", ex, "Error while updating verify attributes.");
            return false;
        }
       
    }

    /**
     * Set the date and the user of the last modified attributes
     * @param applicationScope
     */
    public static void updateLastModifiedDateAndUser(UIFDesktop applicationScope) {
        try {
            ObjectWrapper objectWrapper = applicationScope.getSelectedObjectList ().getActiveObject();
            if(objectWrapper == null){               
                 return;
            }                 
            ModelDefinition modelDef = objectWrapper.getModelDefinition ();

            AttributeSetDefinition attributeSetDef = AssetControls.getAttributeSetDefinition(modelDef);
            if (attributeSetDef == null) {
                return;
            }

            // SystemAttributes must allow a last-modified update on this attribute set. Otherwise
            // a warning is logged and the object is left unchanged.
            if(SystemAttributes.canUpdateLastModifiedAttributes(attributeSetDef) == false){ 
                Message.printWarning ("AssetControls", "Can't update the last modified attributes");      
                return;
            }

            ObjectWrapper[] array = new ObjectWrapper[]{objectWrapper};

            // Same transaction pattern as updateVerifyStatus: wrap the active object, update
            // attribute set 0 of each updateable object, mark it updated, then commit. Errors are
            // only logged, since this method returns nothing.
            final Transaction transaction = new Transaction(applicationScope.getDataSetEditor(), "Change Last Modified", array);
            final UpdateList updateList = transaction.getUpdateList();
            for (int i = 0; i < updateList.size(); ++i) {
                final UpdateObject objectUpdator = updateList.get(i);
                final SpatialInformationObject object = objectUpdator.getUpdateableObject();
                SystemAttributes.updateLastModifiedAttributes(attributeSetDef, object.getAttributeSetAt(0));
                objectUpdator.setUpdated();
            }
            transaction.commit();
        }
        catch (Exception ex){
            Message.printError("AssetControls", ex, "Error while updating last modified attributes.");            
        }
    }
    
  
    public static boolean canUpdateVerifyAttributes(AttributeSetDefinition attributeSetDef){
        return SystemAttributes.canUpdateVerifyAttributes(attributeSetDef);        
    }   

    /**
     * Get the value of the date and time of last modified attribute
     * @param dataSet
     * @return The date and time of last modified attribute
     */
    public static String getLastModifiedDate(I_DataSet dataSet) {
        // The model is read through getModel, and its own definition gives the attribute set. Any
        // missing step returns null before SystemAttributes is asked for the date.
        Model model = getModel(dataSet);
        if(model == null){
            return null;
        }

        ModelDefinition modelDef = model.getDefinition();
        if(modelDef == null){
            return null;
        }

        AttributeSetDefinition definition = getAttributeSetDefinition(modelDef);

        if(definition == null){
            return null;
        }

        return SystemAttributes.getLastModifiedDate(dataSet, model, definition);       
    }
    
    public static Date getCreatedDateTime(ModelDefinition modelDef, SpatialInformationObject object){
        // This getter and the three below all resolve the ATTRIBUTE_SET_ID set first, then pass
        // the model, the set and the object to the matching SystemAttributes reader.
        AttributeSetDefinition definition = getAttributeSetDefinition(modelDef);
        return SystemAttributes.getCreatedDateTime(modelDef, definition, object);     
    }
    
    public static Date getLastModifiedDateTime(ModelDefinition modelDef, SpatialInformationObject object){
        AttributeSetDefinition definition = getAttributeSetDefinition(modelDef);
        return SystemAttributes.getLastModifiedDateTime(modelDef, definition, object);     
    }
    
    public static Date getVerifyDateTime(ModelDefinition modelDef, SpatialInformationObject object){
        AttributeSetDefinition definition = getAttributeSetDefinition(modelDef);
        return SystemAttributes.getVerifyDateTime(modelDef, definition, object);      
    }
    
    public static String getVerifyStatus(ModelDefinition modelDef, SpatialInformationObject object){
        AttributeSetDefinition definition = getAttributeSetDefinition(modelDef);
        return SystemAttributes.getVerifyStatus(modelDef, definition, object);      
    }
    
    public static boolean isStatusAccepted(String status){
        // Status checks are exact and case-sensitive. Each setter below writes the same literal
        // that its checker compares with, so "accepted" written by setStatusAccepted passes
        // isStatusAccepted.
        return status.equals("accepted");
    }
    
    public static boolean setStatusAccepted(UIFDesktop uifdesktop){
        // Returns false when there is no active object, no attribute set or a failure, as reported
        // by updateVerifyStatus.
        return updateVerifyStatus(uifdesktop, "accepted");
    }
    
    public static boolean isStatusRejected(String status){
        return status.equals("rejected");
    }
    
    public static boolean setStatusRejected(UIFDesktop uifdesktop){
        return updateVerifyStatus(uifdesktop, "rejected");
    }
    
    public static boolean isStatusToReview(String status){
        return status.equals("review");
    }
    
    public static boolean setStatusToReview(UIFDesktop uifdesktop){
        return updateVerifyStatus(uifdesktop, "review");
    }
    
    /**
     * Get the list of projects of an asset
     */
    public static String getProjects(String []projects){
        // A null array gives an empty string rather than null.
        if(projects == null){
            return "";
        }
        
        String projectList = "";
        for (int i = 0; i < projects.length; i++) {
            String project = projects[i];
            
            // Null entries are skipped, so {"A", null, "B"} becomes "A, B".
            if(project == null){
                continue;
            }
            
            // The list is trimmed only for this emptiness test, so a blank first entry is replaced
            // by the next one. For example, {" ", "B"} becomes "B", not " , B".
            if(projectList.trim().length() == 0){
                projectList = project;
            }
            else{
                projectList = projectList + ", " + project;
            }            
        }
        return projectList;        
    }
}

/*
 * Serves the inventory module's requests: processRequest reads an integer code from slot 0 of the
 * request DataObject and unpacks the other slots by position. It passes them to TableManager,
 * AddRemoveUpdateTheme, ConnectionManager or the login and user services, then wraps each result
 * in a new DataObject for the ModuleReply. openModule has to run before any request, because it
 * stores the module context and settings map and builds the TableManager that most handlers use;
 * closeModule clears the context and settings again. File locations come from the settings keys
 * PATH.THEMES, PATHn.THEMES, PATH.DOCUMENTS and ODB.FILES, mostly passed through
 * Settings.replaceMetaMappings. Creating and updating a theme both change the themes.xml file
 * through TableManager first, and only then build a ModelDefinition shaped by the geometry label
 * POINT, AREA or LINE.
 */
package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.module.server.AbstractModuleServer;
import com.torvibex.app.edl.module.server.I_ModuleContext;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.server.AddRemoveUpdateTheme;
import com.torvibex.app.ext.inventory_suite.server.TableManager;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.app.ext.inventory_suite.thema.WorkspaceObject;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Files;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.RowFilter;

import java.io.File;
import java.util.ArrayList;

/**
 * The TorviBex Services respond to request from the TorviBex client
 * Each service defines a series of requests it can handle.
 */
public class InventorySuiteServer extends AbstractModuleServer {

    /**
     * Set by openModule and cleared by closeModule. Its service container is passed to nearly
     * every TableManager and AddRemoveUpdateTheme call, so a request that uses it outside that
     * window fails with a NullPointerException.
     */
    private I_ModuleContext moduleContext;
    /**
     * Settings map handed to openModule and read for every configured file location; closeModule
     * sets it back to null.
     */
    private DataObjectMap settings;
    /**
     * Built once in openModule from the settings. It holds the table, themes.xml and link-table
     * operations that the request handlers delegate to.
     */
    private TableManager tableManager;
    /**
     * Resolved from the service declaration in openModule; in the shown code it only feeds the
     * startup log line.
     */
    private ServiceDataPath dataPath;

    /**
     * The host creates the module with no arguments; all setup happens in openModule.
     */
    public InventorySuiteServer() {
    }

    /**
     * Stores the context and settings before building the TableManager, because TableManager is
     * constructed from those settings. Any exception is logged with a database-connection message
     * and rethrown, so the host sees the module fail to open. Fields assigned before the failing
     * step keep their values.
     */
    @Override
    public void openModule(I_ModuleContext moduleContext, DataObjectMap settings) throws Exception {
        try {
            this.moduleContext = moduleContext;
            this.settings = settings;

            dataPath = new ServiceDataPath(moduleContext.getServiceDeclaration());
            File path = dataPath.getPath();
            // A declaration without a data folder gives a null path, which only skips the log
            // line.
            if(path != null) {
                Message.print("InventorySuiteServer", "Service datapath : "+path.getPath());
            }

            Message.print("InventorySuiteServer", "Create Table-manager");
            tableManager = new TableManager(this.settings);
        } catch (Exception e) {
            Message.printError("InventorySuiteServer", e, "Error bij het maken van een connectie met de databank.");
            throw e;
        }
    }

    /**
     * Releases the context and settings only; tableManager and dataPath keep their values. A later
     * request that reads either cleared field hits a null.
     */
    @Override
    public void closeModule() throws Exception {
        settings = null;
        moduleContext = null;
    }

    @Override
    public String getModuleName() {
        return "Asset Inventory";
    }

    @Override
    public String getModuleDescription() {
        return "De module die de server van de inventarisatie suite beheert.";
    }

    /**
     * Returns the absolute path to the folder where the 'themes.xml' file is set.
     * @return Absolute path of the 'themes.xml' file.
     * @throws Exception Exception.
     */
    private String getThemesPath() throws Exception {
        // Unlike getThemesXmlLocation, this resolves the mapped PATH.THEMES value to a canonical
        // path, so relative parts and '..' segments are removed against the working directory.
        // getCanonicalPath throws an IOException when the path cannot be resolved.
        String path = Settings.replaceMetaMappings(settings.getString("PATH.THEMES"));
        File f = new File(path);
        return f.getCanonicalPath();
    }

    /**
     * Collects the numbered theme lists PATH1.THEMES, PATH2.THEMES and so on into a DataObject
     * indexed from 0, one String pair {name, canonical path} per existing file. The scan stops at
     * the first index whose mapped location is null, so the numbering must be continuous: with
     * PATH1 and PATH3 set but PATH2 absent, only PATH1 is read. An index whose file does not exist
     * is skipped but does not stop the scan.
     */
    private DataObject getThemeLists() throws Exception {
        ArrayList<String[]> lists = new ArrayList<>();
        String key,rootLocation,name;
        File f;
        int i = 1;
        while(true) {
            key = "PATH"+i+".THEMES";
            rootLocation = Settings.replaceMetaMappings(settings.getString(key,null));
            if(rootLocation == null) {
                break;
            }
            f = new File(rootLocation);
            if(f.exists()) {
                key = "PATH"+i+".NAME";
                // Without a PATHn.NAME key the list is named by its index, e.g. 'Theme list 3' for
                // i = 3.
                name = Settings.replaceMetaMappings(settings.getString(key,"Theme list "+i));
                lists.add(new String[]{name,f.getCanonicalPath()});
            }
            i++;
        }
        // Built after the scan because the DataObject is created with a fixed size equal to the
        // number of lists found.
        DataObject o = new DataObject(lists.size());
        for(i=0;i<lists.size();i++) {
            o.setArray(i,lists.get(i));
        }
        return o;
    }

    /**
     * Tells whether a file lies in the documents folder or in the folder of one of the theme lists,
     * the folders in which the client keeps the files of its objects.
     * @param file The file.
     * @return True when the file lies in one of these folders.
     * @throws Exception Exception.
     */
    private boolean isInDataFolder(File file) throws Exception {
        // The candidate is made absolute and normalized, so '.' and '..' segments are resolved
        // lexically before the comparison. For example '/data/docs/../etc/x' becomes '/data/etc/x'
        // and no longer lies under '/data/docs'. Symbolic links are not resolved by normalize.
        java.nio.file.Path path = file.toPath().toAbsolutePath().normalize();
        ArrayList<String> folders = new ArrayList<>();
        // The documents folder may be missing from the settings; a null entry in this list is
        // skipped in the loop below.
        folders.add(Settings.replaceMetaMappings(settings.getString("PATH.DOCUMENTS",null)));
        DataObject lists = getThemeLists();
        for(int i=0;i<lists.size();i++) {
            // For a theme list, the folder that counts is the parent of the list file, taken from
            // slot 1 of each {name, path} pair built by getThemeLists.
            folders.add(new File(((String[])lists.getArray(i))[1]).getParent());
        }
        for(String folder : folders) {
            // Path.startsWith compares whole name elements, not characters, so '/data/docs2/a'
            // does not count as lying under '/data/docs'.
            if(folder != null && path.startsWith(new File(folder).toPath().toAbsolutePath().normalize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the configured location of the 'themes.xml' file.
     * @return Location of the 'themes.xml' file.
     * @throws Exception Exception.
     */
    private String getThemesXmlLocation() throws Exception {
        // Returns the mapped value as configured, neither absolute nor canonical, and logs it;
        // callers check the result for null themselves.
        String path = Settings.replaceMetaMappings(settings.getString("PATH.THEMES"));
        Message.print("InventorySuiteServer", "Location File 'themes.xml' : "+path);
        return path;
    }

    /**
     * Stores every connection name from ConnectionManager as a single String array in slot 0 of a
     * one-slot DataObject. With no connections, that slot holds an empty array.
     */
    private static DataObject listConnections() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        String[] connections = ConnectionManager.list();
        for(int i=0;i<connections.length;i++) {
            list.add(connections[i]);
        }
        DataObject out = new DataObject(1);
        out.setArray(0,list.toArray(new String[0]));
        return out;
    }

    /**
     * Turns each workspace found through the service container into its DataObject form, one slot
     * per workspace in the order returned.
     */
    private DataObject getWorkspaces() throws Exception {
        WorkspaceObject[] workspaces = AddRemoveUpdateTheme.getWorkspaces(moduleContext.getServiceContainer());
        DataObject out = new DataObject(workspaces.length);
        for(int i=0;i<workspaces.length;i++) {
            out.setDataObject(i,workspaces[i].getDataObject());
        }
        return out;
    }

    /**
     * Unpacks a find-data request: slot 1 connection ID, 2 table name, 3 optional row filter, 4
     * theme, 5 a DataObject of numeric indices and 6 property names. It returns one nested
     * DataObject per row that TableManager.findData yields.
     */
    private DataObject findData(DataObject input) throws Exception {
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        // A null slot 3 means no filter, and TableManager then receives null.
        RowFilter rowFilter = input.isNull(3)?null:EDLUtils.getRowFilter(
                input.getDataObject(3));
        String thema = input.getString(4);
        DataObject bis = input.getDataObject(5);
        // The indices arrive as generic Number objects and are narrowed with intValue, so a value
        // such as 2.0 becomes 2. An element that is not a Number raises a ClassCastException.
        Object[] objects = bis.toArray();
        int[] indices = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            indices[i] = ((Number) objects[i]).intValue();
        }
        String[] propertyNames = (String[]) input.getArray(6);
        Object[][] dataObjects = tableManager.findData(moduleContext.getServiceContainer(),connectionID, tableName, rowFilter, thema,
                indices, propertyNames);
        int length = dataObjects.length;
        DataObject res = new DataObject(length);
        // Each row array becomes its own nested DataObject, so the client gets a two-level
        // structure of rows and their values.
        for (int i = 0; i < length; i++) {
            res.setDataObject(i, new DataObject(dataObjects[i]));
        }
        return res;
    }

    /**
     * Uses the same slots 1 to 3 as findData. TableManager.getPosition also receives the canonical
     * themes path, and each returned row is wrapped in a nested DataObject.
     */
    private DataObject getPositions(DataObject input) throws Exception {
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        RowFilter rowFilter = input.isNull(3)?null:EDLUtils.getRowFilter(
                input.getDataObject(3));
        Object[][] list = tableManager.getPosition(moduleContext.getServiceContainer(),connectionID,tableName,rowFilter,getThemesPath());
        int length = list.length;
        DataObject res = new DataObject(length);
        for (int i = 0; i < length; i++) {
            res.setDataObject(i, new DataObject(list[i]));
        }
        return res;
    }

    /**
     * Slot 3 here is the attribute ordinal as a string, so the optional row filter moves to slot 4
     * and the property names to slot 5.
     */
    private DataObject getAttributeRows(DataObject input) throws Exception {
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        String attributeOrdinal = input.getString(3);
        RowFilter rowFilter = input.isNull(4)?null:EDLUtils.getRowFilter(
                input.getDataObject(4));
        String[] propertyNames = (String[]) input.getArray(5);
        Object[][] list = tableManager.getAttributeRow(moduleContext.getServiceContainer(),connectionID,tableName,attributeOrdinal,rowFilter,propertyNames);
        int length = list.length;
        DataObject res = new DataObject(length);
        for (int i = 0; i < length; i++) {
            res.setDataObject(i, new DataObject(list[i]));
        }
        return res;
    }

    /**
     * Looks up photo and cyclorama rows through TableManager.findPhotosCyclos for the filtered
     * table, passing the canonical themes path. It returns one nested DataObject per row.
     */
    private DataObject findPhotos(DataObject input) throws Exception {
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        RowFilter rowFilter = input.isNull(3)?null:EDLUtils.getRowFilter(
                input.getDataObject(3));
        Object[][] list = tableManager.findPhotosCyclos(moduleContext.getServiceContainer(),
                 connectionID,tableName,rowFilter,getThemesPath());
        int length = list.length;
        DataObject res = new DataObject(length);
        for (int i = 0; i < length; i++) {
            res.setDataObject(i, new DataObject(list[i]));
        }
        return res;
    }

    /**
     * Like findPhotos, but slot 4 carries numeric indices, converted with intValue as in findData,
     * and the call goes to TableManager.findDocuments.
     */
    private DataObject findDocuments(DataObject input) throws Exception{
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        RowFilter rowFilter = input.isNull(3)?null:EDLUtils.getRowFilter(
                input.getDataObject(3));
        DataObject bis = input.getDataObject(4);
        Object[] objects = bis.toArray();
        int[] indices = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            indices[i] = ((Number) objects[i]).intValue();
        }
        Object[][] list = tableManager.findDocuments(moduleContext.getServiceContainer(),connectionID,tableName,rowFilter,indices,getThemesPath());
        int length = list.length;
        DataObject res = new DataObject(length);
        for (int i = 0; i < length; i++) {
            res.setDataObject(i, new DataObject(list[i]));
        }
        return res;
    }

    /**
     * Adds one document record built from the request. The reply is a one-slot DataObject holding
     * a null string, so the client learns of success only through the absence of an exception.
     */
    private DataObject addDocument(DataObject input) throws Exception{
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        // Only the first entry of the DataObject in slot 3 is used, and it must exist; its values
        // are copied in order into a plain Object array, and further entries are ignored.
        DataObject dao = input.getDataObject(3).getDataObject(0);
        Object[] vals = new Object[dao.size()];
        for(int i=0;i<vals.length;i++){
            vals[i] = dao.getObject(i);
        }
        tableManager.addDocument(moduleContext.getServiceContainer(),connectionID,tableName,vals);
        DataObject out = new DataObject(1);
        out.setString(0,null);
        return out;
    }

    /**
     * Reads the theme lists for the connection from the configured themes.xml location and returns
     * them as DataObjectMaps, one slot each.
     */
    private DataObject getAllThemes(DataObject input) throws Exception{
        String connectionID = input.getString(1);
        String themes_xml_path = getThemesXmlLocation();
        // Guards against a PATH.THEMES mapping that yields null, which would otherwise be passed
        // on to TableManager.
        if(themes_xml_path == null){
            throw new IllegalArgumentException("No Location found for File 'themes.xml'");
        }
        DataObjectMap[] themeLists = tableManager.getAllThemes(moduleContext.getServiceContainer(),connectionID,themes_xml_path);
        DataObject dos = new DataObject(themeLists.length);
        for(int i=0;i<themeLists.length;i++){
            dos.setDataObjectMap(i,themeLists[i]);
        }
        return dos;
    }

    /**
     * Creates a theme in steps whose order matters. It checks the templates folder, registers the
     * table in themes.xml, creates the database folder and builds a ModelDefinition for the
     * geometry label. It then registers theme and model through AddRemoveUpdateTheme and finally
     * creates the link tables. It returns false without changes when templates or the themes.xml
     * location is missing, or when TableManager.addTheme refuses the table. Later failures surface
     * as exceptions, and nothing here removes the themes.xml entry added earlier.
     */
    private boolean createTheme(String connectionID,String tableName,String metadata,String group,String label,String creator,String modifier,
                                String thema_source, String thema_style, String thema_category, String model_theme, Legend legend,
                                ArrayList<ThemaAttribuut> attributes,String remark, String dataBaseName, String note) throws Exception{
        // INIT FILE SYSTEM
        File home = this.getServiceDeclaration().getHomeDirectory();
        // The templates folder under the service home must exist. Its mapped path is also handed
        // on as the drawing path of the new theme.
        File templates = new File(home, "templates");
        if(!templates.exists()) {
            Message.printError("InventorySuiteServer", "No Location found for File 'templates'");
            return false;
        }
        String themes_xml_path = getThemesXmlLocation();
        if(themes_xml_path == null){
            Message.printError("InventorySuiteServer", "No Location found for File 'themes.xml'");
            return false;
        }
        // Registering in themes.xml comes first; a false result stops the creation before any
        // folder, model or database work is done.
        boolean isTableAdded = tableManager.addTheme(themes_xml_path,tableName);
        if(isTableAdded){
            // PARAMETERS
            String ogid = RequiredAttributes.OG_OBJ_ID;
            String permissions = "FULL_CONTROL";

            // Maak een folder aan voor het model/thema
            String pathModel = Settings.replaceMetaMappings(settings.getString("ODB.FILES"));
            // Each database gets its own folder under ODB.FILES. For example, ODB.FILES '/odb' and
            // database 'roads' give '/odb/roads', and the theme file becomes
            // '/odb/roads/<table>.odb'.
            String pathModelTheme = pathModel+"/"+dataBaseName;
            File modelTheme = new File(pathModelTheme);
            // mkdir creates only the last folder level, so the ODB.FILES root must already exist.
            if(!modelTheme.exists()){
                modelTheme.mkdir();
            }
            // Haal de ODB path op
            String odb_path = pathModelTheme + "/" + tableName+".odb";
            // Annotatietekening bij creatie thema
            String drawing_path = Settings.replaceMetaMappings(templates.getPath());

            // MODEL
            CoordinateModel coordinateModel;
            ModelDefinition newModel = null;
            // Parallel to attributes by index: entry i receives 0 or 255 in the loop below and is
            // passed on together with the model.
            int[] ATTRIBUTETYPES_ONEPARENT = new int[attributes.size()];
            // These stay null, and so does newModel, when the label is none of POINT, AREA or
            // LINE; they are then passed on to AddRemoveUpdateTheme.addTheme as null.
            String tableType  = null;
            String[] attributs = null;
            // Maak een model
            if(label.equals("POINT")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,1,0);

                // The attributeSet for the model
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                attributeSetDefinitions.setShouldHaveAttributeSets(true);
                int attribuutType;
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut attribuut = attributes.get(i);
                    String name = attribuut.getName();
                    String uname = attribuut.getUsername();
                    String expression = attribuut.getExpression();
                    AttributeValueList types = attribuut.getAttributeValueList();
                    AttributeValueListProvider types_provider = attribuut.getAllowedValuesProvider();
                    String type_str = attribuut.getType();
                    // The declared type is tested before the name, so an annotation attribute
                    // declared as double still gets 7. Only an annotation of another type reaches
                    // the AIM_ANNOTATION branch, where it gets 0 instead of 255.
                    if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                        attribuutType = 7;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                        attribuutType = 4;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                        attribuutType = 1;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(name.equals(RequiredAttributes.AIM_ANNOTATION)){
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else {
                        // Every other attribute gets type 8 and the value 255 in the parallel
                        // array.
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 255;
                    }

                    Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                    Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                    AttributeDefinition attribute = new AttributeDefinition(
                            name, null, attribuutType,
                            null);
                    // Annotation attributes get the 'annotations' content type, whichever branch
                    // above chose their type.
                    if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                        attribute.setContentType("annotations");
                    }
                    attribute.setUserName(uname);
                    attribute.setAllowedValues(types);
                    attribute.setAllowedValuesProvider(types_provider);

                    if(expression != null){
                        // Expressions are made to end in '()': 'length' becomes 'length()', while
                        // 'length()' stays as it is.
                        if(!expression.endsWith("()")){
                            expression += "()";
                        }
                        attribute.setExpression(expression);
                    }

                    attributeSetDefinitions.add(attribute);
                }
                // The attribute set is attached once, after all attributes are added, so the model
                // holds exactly one set.
                newModel.addAttributeSet(attributeSetDefinitions);
                // Aanmaken van een OrbitTabelle
                tableType = "PointXYZ";
                // Point themes use the PointXYZ table type; AREA and LINE below use SpatialCLOB
                // with their own OrbitSQL attribute lists.
                attributs = OrbitSQL.getPointAttributes();
            }
            else if(label.equals("AREA")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,6,2);

                // The attributeSet for the model
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                attributeSetDefinitions.setShouldHaveAttributeSets(true);
                int attribuutType;
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut attribuut = attributes.get(i);
                    String name = attribuut.getName();
                    String uname = attribuut.getUsername();
                    String expression = attribuut.getExpression();
                    AttributeValueList types = attribuut.getAttributeValueList();
                    AttributeValueListProvider types_provider = attribuut.getAllowedValuesProvider();
                    String type_str = attribuut.getType();
                    if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                        attribuutType = 7;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                        attribuutType = 4;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                        attribuutType = 1;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(name.equals(RequiredAttributes.AIM_ANNOTATION)){
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else {
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 255;
                    }

                    Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                    Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                    AttributeDefinition attribute = new AttributeDefinition(
                            name, null, attribuutType,
                            null);
                    if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                        attribute.setContentType("annotations");
                    }
                    attribute.setUserName(uname);
                    attribute.setAllowedValues(types);
                    attribute.setAllowedValuesProvider(types_provider);

                    if(expression != null){
                        if(!expression.endsWith("()")){
                            expression += "()";
                        }
                        attribute.setExpression(expression);
                    }

                    attributeSetDefinitions.add(attribute);
                }
                newModel.addAttributeSet(attributeSetDefinitions);
                // Aanmaken van een OrbitTabelle
                tableType = "SpatialCLOB";
                attributs = OrbitSQL.getAreaAttributes();
            }
            else if(label.equals("LINE")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,5,1);

                // The attributeSet for the model
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                attributeSetDefinitions.setShouldHaveAttributeSets(true);
                int attribuutType;
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut attribuut = attributes.get(i);
                    String name = attribuut.getName();
                    String uname = attribuut.getUsername();
                    String expression = attribuut.getExpression();
                    AttributeValueList types = attribuut.getAttributeValueList();
                    AttributeValueListProvider types_provider = attribuut.getAllowedValuesProvider();
                    String type_str = attribuut.getType();
                    if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                        attribuutType = 7;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                        attribuutType = 4;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(type_str.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                        attribuutType = 1;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else if(name.equals(RequiredAttributes.AIM_ANNOTATION)){
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 0;
                    }
                    else {
                        attribuutType = 8;
                        ATTRIBUTETYPES_ONEPARENT[i] = 255;
                    }

                    Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                    Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                    AttributeDefinition attribute = new AttributeDefinition(
                            name, null, attribuutType,
                            null);
                    if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                        attribute.setContentType("annotations");
                    }
                    attribute.setUserName(uname);
                    attribute.setAllowedValues(types);
                    attribute.setAllowedValuesProvider(types_provider);

                    if(expression != null){
                        if(!expression.endsWith("()")){
                            expression += "()";
                        }
                        attribute.setExpression(expression);
                    }

                    attributeSetDefinitions.add(attribute);
                }
                newModel.addAttributeSet(attributeSetDefinitions);
                // Aanmaken van een OrbitTabelle
                tableType = "SpatialCLOB";
                attributs = OrbitSQL.getLineAttributes();
            }
            // Voeg een thema toe de reeds bestaande Model
            AddRemoveUpdateTheme.addTheme(moduleContext.getServiceContainer(),connectionID,tableName,metadata,odb_path,
                    dataBaseName,group,newModel,ATTRIBUTETYPES_ONEPARENT,ogid,tableType,attributs,permissions,drawing_path,thema_source,thema_style,thema_category,model_theme,legend,creator,modifier,remark,note);
            // Creates the link tables for the new theme
            tableManager.createLinkTables(dataBaseName,moduleContext.getServiceContainer(),connectionID,tableName);

            // True means every step ran for the same tableName: the themes.xml entry, the model
            // registration and the link tables.
            return true;
        }
        else{
            // False here only reports that TableManager.addTheme refused the table; no folder or
            // database work was done by then.
            return false;
        }
    }

    /**
     * Decodes a create-theme request and returns a one-slot DataObject holding createTheme's
     * boolean. Slots 1 to 16 carry the connection, table name, metadata, workspace, geometry
     * label, creator, modifier, source, style, category, theme, legend, remark, database name and
     * note, with slot 2 skipped. Every slot from 17 on describes one attribute.
     */
    private DataObject addTheme(DataObject input) throws Exception {
        Message.print("InventorySuiteServer", "Add Theme");
        String connectionID  = input.getString(1);
        // index 2 is read but not used
        input.getString(2);
        String tableName     = input.getString(3);
        String metadata      = input.getString(4);
        // The workspace becomes the group argument of createTheme.
        String workspace     = input.getString(5);
        String label         = input.getString(6);
        String creator       = input.getString(7);
        String modifier      = input.getString(8);
        String model_source  = input.getString(9);
        String model_style   = input.getString(10);
        String model_category  = input.getString(11);
        String model_theme     = input.getString(12);
        // The legend slot may be empty. A value that is present must be a Legend, or the cast
        // throws a ClassCastException.
        I_DataObject legend_object = input.getIDataObject(13);
        Legend legend = null;
        if(legend_object != null){
            legend = (Legend)legend_object;
        }
        String remark = input.getString(14);
        String dataBaseName = input.getString(15);
        String note = input.getString(16);
        // Length attributes
        ArrayList<ThemaAttribuut> attributes = new ArrayList<>();
        // Attributes fill the tail of the request, so a request with exactly 17 slots creates a
        // theme with no attributes.
        for(int i=17;i<input.size();i++){
            attributes.add(new ThemaAttribuut(input.getDataObject(i)));
        }
        // CREATE THEME
        boolean result = createTheme(connectionID,tableName,metadata,workspace,label,creator,modifier,model_source,model_style,model_category,model_theme,legend,attributes,remark,dataBaseName,note);
        DataObject out = new DataObject(1);
        out.setBoolean(0, result);
        return out;
    }

    /**
     * Decodes an update request: slot 1 connection, 2 table, 3 new geometry label, 4 old label,
     * and attributes from slot 5 on. Once TableManager.updateTheme accepts the table in
     * themes.xml, it collects the attributes to delete and to add. It then rebuilds the full model
     * from every attribute not marked 'remove' and hands everything to
     * AddRemoveUpdateTheme.updateTheme. A refusal in themes.xml returns false before any database
     * or model work.
     */
    private DataObject updateTheme(DataObject input) throws Exception{
        Message.print("InventorySuiteServer", "Update Theme");
        String connectionID = input.getString(1);
        String tableName = input.getString(2);
        String label = input.getString(3);
        String labelOld = input.getString(4);
        // Length attributes
        ArrayList<ThemaAttribuut> attributes = new ArrayList<>();
        for(int i=5;i<input.size();i++){
            attributes.add(new ThemaAttribuut(input.getDataObject(i)));
        }
        String themes_xml_path = getThemesXmlLocation();
        if(themes_xml_path == null){
            throw new IllegalArgumentException("No Location found for File 'themes.xml'");
        }
        boolean isUpdated = tableManager.updateTheme(themes_xml_path,tableName);
        if(!isUpdated){
            DataObject out = new DataObject(1);
            out.setBoolean(0,false);
            return out;
        }
        else{
            // UPDATE THEME
            String databaseName = AddRemoveUpdateTheme.getDataBaseName(moduleContext.getServiceContainer(),connectionID,tableName);
            String groep  = AddRemoveUpdateTheme.getTableName(moduleContext.getServiceContainer(),connectionID,tableName);
            // VERWIJDER de attributen uit de databank
            ArrayList<String> dellAttribuuten = new ArrayList<>();
            ArrayList<AttributeDefinition> attrs = new ArrayList<>();
            ArrayList<Integer> ATTRIBUTETYPES = new ArrayList<>();
            int attribuutType;
            for(int i=0;i<attributes.size();i++){
                ThemaAttribuut ta = attributes.get(i);
                String name = ta.getName();
                // Required attributes never enter the delete or add lists, whatever their update
                // marker says.
                if(!InventorySuiteClient.isRequiredAttribute(name)){

                    String update = ta.getTypeAttribuut();

                    // Each attribute carries an update marker, and only 'remove' and 'add' are
                    // acted on here. An attribute with any other marker stays out of both lists
                    // but is still part of the rebuilt model below.
                    if(update.equals("remove")) {
                        dellAttribuuten.add(name);
                    }
                    else if(update.equals("add")) {
                        // Stored in ATTRIBUTETYPES at the same position as the definition in
                        // attrs: 0 for double, integer and boolean attributes, 255 for all others.
                        Integer ATTRIBUUTTYPE = 0;
                        String type = ta.getType();
                        if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                            attribuutType = 7;
                        }
                        else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                            attribuutType = 4;
                        }
                        else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                            attribuutType = 1;
                        }
                        else {
                            ATTRIBUUTTYPE = 255;
                            attribuutType = 8;
                        }

                        Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                        Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                        AttributeDefinition attribute = new AttributeDefinition(
                                name, null, attribuutType,
                                null);
                        attrs.add(attribute);
                        ATTRIBUTETYPES.add(ATTRIBUUTTYPE);
                    }
                }
            }
            // Haal de ODB path op
            String pathModel = Settings.replaceMetaMappings(settings.getString("ODB.FILES"));
            String pathModelTheme = pathModel+"/"+databaseName;
            File modelTheme = new File(pathModelTheme);
            String drawing_path;
            // The drawing file sits in the database folder when that folder exists and otherwise
            // directly in the ODB.FILES root, e.g. '/odb/roads/<table>.ord' or '/odb/<table>.ord'.
            if(modelTheme.exists()) {
                pathModel = pathModelTheme;
                drawing_path = pathModel + "/" + tableName+".ord";
            }
            else{
                drawing_path = pathModel + "/" + tableName+".ord";
            }

            // MODEL
            CoordinateModel coordinateModel;
            // As in createTheme, a label other than POINT, AREA or LINE leaves newModel null, and
            // it is passed on as null.
            ModelDefinition newModel = null;
            // Maak een model
            if(label.equals("POINT")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,1,0);
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut ta = attributes.get(i);
                    String update = ta.getTypeAttribuut();
                    // Attributes marked 'remove' are left out of the rebuilt model; all others,
                    // required and unchanged ones included, get the same type codes as in
                    // createTheme.
                    if(!update.equals("remove")){
                        String name = ta.getName();
                        String uname = ta.getUsername();
                        String expression = ta.getExpression();
                        AttributeValueList types = ta.getAttributeValueList();
                        AttributeValueListProvider types_provider = ta.getAllowedValuesProvider();
                        String type = ta.getType();
                        if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                            attribuutType = 7;
                        }
                        else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                            attribuutType = 4;
                        }
                        else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                            attribuutType = 1;
                        }
                        else {
                            attribuutType = 8;
                        }

                        Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                        Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                        AttributeDefinition attribute = new AttributeDefinition(
                                name, null, attribuutType,
                                null);
                        if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                            attribute.setContentType("annotations");
                        }
                        attribute.setUserName(uname);
                        attribute.setAllowedValues(types);
                        attribute.setAllowedValuesProvider(types_provider);

                        if(expression != null){
                            // The '()' suffix is added only when missing, the same rule as in
                            // createTheme.
                            attribute.setExpression(expression.endsWith("()")?expression:expression+"()");
                        }

                        attributeSetDefinitions.add(attribute);
                    }
                }
                newModel.addAttributeSet(attributeSetDefinitions);
            }
            else if(label.equals("AREA")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,6,2);
                // The attributeSet for the model
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut ta = attributes.get(i);
                    String update = ta.getTypeAttribuut();
                    if(update.equals("remove")){
                        continue;
                    }
                    String name = ta.getName();
                    String uname = ta.getUsername();
                    String expression = ta.getExpression();
                    AttributeValueList types = ta.getAttributeValueList();
                    AttributeValueListProvider types_provider = ta.getAllowedValuesProvider();
                    String type = ta.getType();
                    if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                        attribuutType = 7;
                    }
                    else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                        attribuutType = 4;
                    }
                    else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                        attribuutType = 1;
                    }
                    else {
                        attribuutType = 8;
                    }

                    Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                    Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                    AttributeDefinition attribute = new AttributeDefinition(
                            name, null, attribuutType,
                            null);
                    if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                        attribute.setContentType("annotations");
                    }
                    attribute.setUserName(uname);
                    attribute.setAllowedValues(types);
                    attribute.setAllowedValuesProvider(types_provider);

                    if(expression != null){
                        attribute.setExpression(expression.endsWith("()")?expression:expression+"()");
                    }

                    attributeSetDefinitions.add(attribute);
                }
                newModel.addAttributeSet(attributeSetDefinitions);
            }
            else if(label.equals("LINE")){
                coordinateModel = CoordinateModel.CM_3D;
                newModel = new ModelDefinition(InventorySuiteClient.MODEL_ID,InventorySuiteClient.MODEL_NAME,coordinateModel,5,1);

                // The attributeSet for the model
                AttributeSetDefinition attributeSetDefinitions = new AttributeSetDefinition(InventorySuiteClient.ATTRIBUTESET_ID,"Attributes");
                for(int i=0;i<attributes.size();i++){
                    ThemaAttribuut ta = attributes.get(i);
                    String update = ta.getTypeAttribuut();
                    if(update.equals("remove")){
                        continue;
                    }
                    String name = ta.getName();
                    String uname = ta.getUsername();
                    String expression = ta.getExpression();
                    AttributeValueList types = ta.getAttributeValueList();
                    AttributeValueListProvider types_provider = ta.getAllowedValuesProvider();
                    String type = ta.getType();
                    if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                        attribuutType = 7;
                    }
                    else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                        attribuutType = 4;
                    }
                    else if(type.equals(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                        attribuutType = 1;
                    }
                    else {
                        attribuutType = 8;
                    }

                    Message.print("InventorySuiteServer", i+". Type attribute : "+attribuutType);
                    Message.print("InventorySuiteServer", i+". Name attribute : "+name);
                    AttributeDefinition attribute = new AttributeDefinition(
                            name, null, attribuutType,
                            null);
                    if(RequiredAttributes.AIM_ANNOTATION.equals(name)){
                        attribute.setContentType("annotations");
                    }
                    attribute.setUserName(uname);
                    attribute.setAllowedValues(types);
                    attribute.setAllowedValuesProvider(types_provider);

                    if(expression != null){
                        attribute.setExpression(expression.endsWith("()")?expression:expression+"()");
                    }

                    attributeSetDefinitions.add(attribute);
                }
                newModel.addAttributeSet(attributeSetDefinitions);
            }
            // VERWIJDER de ATTRIBUTEN uit het model
            AddRemoveUpdateTheme.updateTheme(drawing_path,newModel,labelOld,databaseName,groep,dellAttribuuten.toArray(new String[0]),attrs, ATTRIBUTETYPES.toArray(new Integer[0]));
            DataObject out = new DataObject(1);
            // isUpdated is always true on this path, so the reply reports success once the update
            // call returned without an exception.
            out.setBoolean(0, isUpdated);
            return out;
        }
    }

    /**
     * Dispatches on the integer in slot 0, and each case reads its own fixed slot layout from slot
     * 1 on. Requests that return no data answer with a one-slot DataObject holding a null string
     * or a null array.
     */
    @Override
    public ModuleReply processRequest(ModuleRequest request) throws Exception {
        DataObject input = request.getDataObject();
        int userRequestID = input.getInt(0);
        switch (userRequestID) {
            case 3: { // find data
                return new ModuleReply(findData(input));
            }
            case 16: { // create theme
                return new ModuleReply(addTheme(input));
            }
            case 17: { // remove theme
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String label = input.getString(3);
                // The database name comes from the stored theme, so it is resolved before the
                // theme is removed anywhere.
                String dataBaseName = AddRemoveUpdateTheme.getDataBaseName(moduleContext.getServiceContainer(),connectionID,tableName);

                // Haal de ODB path op
                String rootODB = Settings.replaceMetaMappings(settings.getString("ODB.FILES"));
                String pathODB = rootODB+"/"+dataBaseName;
                File modelTheme = new File(pathODB);
                // The .odb file is taken from the database folder when that folder exists and
                // otherwise from the ODB.FILES root, the same fallback as the drawing path in
                // updateTheme.
                if(modelTheme.exists()){
                    pathODB = pathODB + "/" + tableName+".odb";
                }
                else{
                    pathODB = rootODB + "/" + tableName+".odb";
                }

                String themes_xml_path = getThemesXmlLocation();
                if(themes_xml_path == null){
                    throw new IllegalArgumentException("No Location found for File 'themes.xml'");
                }
                // The theme is removed from the database, and its link tables deleted, only after
                // the themes.xml removal succeeded; the reply carries that first result.
                boolean isRemoved = tableManager.removeTheme(themes_xml_path,tableName);
                if(isRemoved){
                    AddRemoveUpdateTheme.removeTheme(moduleContext.getServiceContainer(),connectionID,tableName,pathODB,dataBaseName,label);
                    tableManager.deleteLinkTables(dataBaseName,label);
                }
                DataObject out = new DataObject(1);
                out.setBoolean(0,isRemoved);
                return new ModuleReply(out);
            }
            case 18: { // update theme
                return new ModuleReply(updateTheme(input));
            }

            // Slots: 1 photo path, 2 connection, 3 table, 4 attribute ordinal, 5 object-ID
            // attribute name, 6 object ID, 7 clear flag, 8 and 9 x and y, 10 mirror, 11 angle, 12
            // passcode, 13 user name. All are passed unchanged to TableManager together with the
            // canonical themes path.
            case 0: { // set photo/cyclorama cut-out
                String photoPath = input.getString(1);
                String connectionID = input.getString(2);
                String tableName = input.getString(3);
                String attributeOrdinal = input.getString(4);
                String attributeNameObjID = input.getString(5);
                String objectID = input.getString(6);
                boolean isclear = input.getBoolean(7);
                double x = input.getDouble(8);
                double y = input.getDouble(9);
                String mirror = input.getString(10);
                String angle = input.getString(11);
                String passcode = input.getString(12);
                String username = input.getString(13);
                tableManager.setPhotoCycloUitsnede(moduleContext.getServiceContainer(),photoPath,connectionID,tableName,attributeOrdinal,attributeNameObjID,objectID,isclear,x,y,mirror,angle,passcode,username,getThemesPath());
                DataObject out = new DataObject(1);
                out.setArray(0,null);
                return new ModuleReply(out);
            }

            // Uses the slots of case 0 without the object-ID attribute name, so the object ID
            // moves to slot 5; the reply holds TableManager's boolean.
            case 1: { // is photo/cyclorama cut-out set
                String photoPath = input.getString(1);
                String connectionID = input.getString(2);
                String tableName = input.getString(3);
                String attributeOrdinal = input.getString(4);
                String objectID = input.getString(5);
                boolean isPSet = tableManager.getPhotoCycloUitsnede(moduleContext.getServiceContainer(),photoPath,connectionID,tableName,attributeOrdinal,objectID,getThemesPath());
                DataObject out = new DataObject(1);
                out.setBoolean(0,isPSet);
                return new ModuleReply(out);
            }

            // Removes the cut-out using the slot layout of case 1; the reply carries no data.
            case 2: { // remove photo/cyclorama cut-out
                String photoPath = input.getString(1);
                String connectionID = input.getString(2);
                String tableName = input.getString(3);
                String attributeOrdinal = input.getString(4);
                String objectID = input.getString(5);
                tableManager.removePhotoCycloUitsnede(moduleContext.getServiceContainer(),photoPath,connectionID,tableName,attributeOrdinal,objectID,getThemesPath());
                DataObject out = new DataObject(1);
                out.setArray(0,null);
                return new ModuleReply(out);
            }

            case 4: { // find photos/cycloramas
                return new ModuleReply(findPhotos(input));
            }

            case 5: { // documents folder
                // Returns the PATH.DOCUMENTS setting as stored, without replaceMetaMappings,
                // unlike the documents folder used in isInDataFolder.
                String path = settings.getString("PATH.DOCUMENTS");
                DataObject out = new DataObject(1);
                out.setString(0,path);
                return new ModuleReply(out);
            }

            case 6: { // find documents
                return new ModuleReply(findDocuments(input));
            }
            case 7: { // add document
                return new ModuleReply(addDocument(input));
            }
            // Slot 3 names the documents table and slot 4 the path of the single document to
            // delete for the object in slot 5.
            case 8: { // delete document
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String tableNameDOCS = input.getString(3);
                String pathDocument = input.getString(4);
                String objectID = input.getString(5);
                tableManager.deleteDocument(moduleContext.getServiceContainer(),connectionID,tableName,tableNameDOCS,pathDocument,objectID,getThemesPath());
                DataObject out = new DataObject(1);
                out.setString(0,null);
                return new ModuleReply(out);
            }
            // Same as case 8 but without a document path; deleteDocuments receives only the object
            // ID from slot 4.
            case 9: { // delete documents
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String tableNameDOCS = input.getString(3);
                String objectID = input.getString(4);
                tableManager.deleteDocuments(moduleContext.getServiceContainer(),connectionID,tableName,tableNameDOCS,objectID,getThemesPath());
                DataObject out = new DataObject(1);
                out.setString(0,null);
                return new ModuleReply(out);
            }

            case 10: { // positions
                return new ModuleReply(getPositions(input));
            }

            case 11: { // attribute rows
                return new ModuleReply(getAttributeRows(input));
            }

            case 12: { // update attribute row
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String attributeOrdinal = input.getString(3);
                RowFilter rowFilter = input.isNull(4)?null:EDLUtils.getRowFilter(
                        input.getDataObject(4));
                // Property names arrive as a generic Object array. System.arraycopy into a String
                // array throws an ArrayStoreException if any element is not a String.
                Object[] objects = input.getObjectArray(5);
                String[] propertyNames = new String[objects.length];
                System.arraycopy(objects,0,propertyNames,0,objects.length);
                // Values come from the DataObject in slot 6 in their sent order, so they line up
                // with the property names by position.
                Object[] values = input.getDataObject(6).toArray();
                tableManager.updateAttributeRow(moduleContext.getServiceContainer(),connectionID,tableName,attributeOrdinal,rowFilter,propertyNames,values);
                DataObject out = new DataObject(1);
                out.setArray(0,null);
                return new ModuleReply(out);
            }

            case 13: { // copy file
                String new_file = input.getString(1);
                String old_file = input.getString(2);
                File nf = new File(new_file);
                File of = new File(old_file);
                Message.print("InventorySuiteServer", "NEW file : "+nf.getPath());
                Message.print("InventorySuiteServer", "OLD file : "+of.getPath());
                // The new file must lie under the documents folder or a theme list folder. The
                // check runs before the copy, so a rejected request writes nothing.
                if(!isInDataFolder(nf)) {
                    throw new IllegalArgumentException("InventorySuiteServer : The file '"+nf.getPath()+"' is not in the documents folder or a theme list folder");
                }
                Files.copyFile(of,nf,null);
                DataObject out = new DataObject(1);
                out.setString(0,null);
                return new ModuleReply(out);
            }

            case 27: { // templates path
                // Points to the templates folder under the service home. The path is passed
                // through replaceMetaMappings but, unlike in createTheme, is not checked for
                // existence.
                File home = this.getServiceDeclaration().getHomeDirectory();
                File templates = new File(home, "templates");
                String path = Settings.replaceMetaMappings(templates.getPath());
                File tt = new File(path);
                String path_out = tt.getPath();
                DataObject out = new DataObject(1);
                out.setString(0,path_out);
                return new ModuleReply(out);
            }

            case 15: { // all themes
                return new ModuleReply(getAllThemes(input));
            }

            case 31: { // theme lists
                return new ModuleReply(getThemeLists());
            }

            case 24: { // themes path
                // Returns the canonical form from getThemesPath, not the raw mapped value that
                // getThemesXmlLocation gives.
                String path_out = getThemesPath();
                DataObject out = new DataObject(1);
                out.setString(0,path_out);
                return new ModuleReply(out);
            }

            case 22: { // ODB folder of a theme
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                // Returns the absolute, not canonical, path of the theme's database folder under
                // ODB.FILES, whether or not that folder exists.
                String dataBaseName = AddRemoveUpdateTheme.getDataBaseName(moduleContext.getServiceContainer(),connectionID,tableName);
                // Haal de ODB path op
                String pathODB = Settings.replaceMetaMappings(settings.getString("ODB.FILES"))+"/"+dataBaseName;
                File modelTheme = new File(pathODB);
                String path_out = modelTheme.getAbsolutePath();
                DataObject out = new DataObject(1);
                out.setString(0,path_out);
                return new ModuleReply(out);
            }
            case 23: { // ODB root folder
                // Haal de ODB path op
                File ODBfolder = new File(Settings.replaceMetaMappings(settings.getString("ODB.FILES")));

                // The ODB root is returned in canonical form, unlike the per-theme folder in case
                // 22.
                String path_out = ODBfolder.getCanonicalPath();
                DataObject out = new DataObject(1);
                out.setString(0,path_out);
                return new ModuleReply(out);
            }

            case 25: { // all connections
                return new ModuleReply(listConnections());
            }

            case 26: { // workspaces
                return new ModuleReply(getWorkspaces());
            }

            case 28:{ // check link tables
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                // Passes on TableManager's result for the theme's link tables as one boolean.
                boolean references = tableManager.checkLinkTables(moduleContext.getServiceContainer(),connectionID,tableName);
                DataObject out = new DataObject(1);
                out.setBoolean(0, references);
                return new ModuleReply(out);
            }

            case 30: { // is administrator
                String username = input.getString(1);
                // Both services are looked up by name. A missing service or an unknown user name
                // yields a reply with a null DataObject instead of false, so the client must
                // handle null separately.
                ILoginService loginService = (ILoginService)moduleContext.getServiceContainer().find("LoginService");
                if(loginService == null){
                    Message.printError("InventorySuiteServer", "Failed to find the 'LoginService' service");
                    return new ModuleReply((DataObject) null);
                }
                Login login = loginService.findLogin(username);
                if(login == null){
                    Message.printError("InventorySuiteServer", "Failed to find the login");
                    return new ModuleReply((DataObject) null);
                }
                IUserService us = (IUserService)moduleContext.getServiceContainer().find("UserService");
                if(us == null){
                    Message.printError("InventorySuiteServer", "Failed to find the 'UserService' service");
                    return new ModuleReply((DataObject) null);
                }
                // The check uses the name of the user linked to the login, which need not equal
                // the login name sent in slot 1.
                boolean isAdmin = us.isAdministrator(login.getUser().getName());
                DataObject out = new DataObject(1);
                out.setBoolean(0, isAdmin);
                return new ModuleReply(out);
            }

            case 21: { // update last modified date and user
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String label = input.getString(3);
                RowFilter rowFilter = input.isNull(4)?null:EDLUtils.getRowFilter(
                        input.getDataObject(4));
                String username = input.getString(5);
                String attr_date = input.getString(6);
                // The row filter from slot 4 may be null; the user name and attr_date strings from
                // slots 5 and 6 are passed unchanged, and the reply carries no data.
                tableManager.updateLastModifiedDateAndUser(moduleContext.getServiceContainer(),connectionID,tableName,label,rowFilter,username,attr_date);
                DataObject out = new DataObject(1);
                out.setArray(0,null);
                return new ModuleReply(out);
            }

            case 29: { // update verify attributes
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String attributeOrdinal = input.getString(3);
                RowFilter rowFilter = input.isNull(4)?null:EDLUtils.getRowFilter(
                        input.getDataObject(4));
                String uname = input.getString(5);
                String uid = input.getString(6);
                String pos = input.getString(7);
                // The strings in slots 5 to 7 are passed as they arrive, and the reply carries
                // TableManager's success flag.
                boolean success = tableManager.updateVerifyAttributes(moduleContext.getServiceContainer(),connectionID,tableName,attributeOrdinal,rowFilter,uname,uid,pos);
                DataObject out = new DataObject(1);
                out.setBoolean(0,success);
                return new ModuleReply(out);
            }

            case 20: { // z component
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String attributeOrdinal = input.getString(3);
                String geom = input.getString(4);
                String label = input.getString(5);
                // The geometry string and label go to TableManager, and its double result is
                // returned in a single slot.
                double zmin = tableManager.getZComponent(moduleContext.getServiceContainer(),connectionID,tableName,attributeOrdinal,geom,label);
                DataObject dobj = new DataObject(1);
                dobj.setDouble(0, zmin);
                return new ModuleReply(dobj);
            }

            case 19: { // remove all data
                String connectionID = input.getString(1);
                String tableName = input.getString(2);
                String label = input.getString(3);
                // TableManager also receives the canonical themes path, and the reply reports its
                // boolean result.
                boolean remove = tableManager.removeAllData(moduleContext.getServiceContainer(),connectionID,tableName,label,getThemesPath());
                DataObject out = new DataObject(1);
                out.setBoolean(0,remove);
                return new ModuleReply(out);
            }

            default:
                // Codes without a case here, such as 14, end the request with an exception rather
                // than an empty reply.
                throw new RuntimeException("InventorySuiteServer : Unsupported request type " + userRequestID);
        }
    }


    /**
     * Returns the context stored by openModule, or null before openModule runs and after
     * closeModule.
     */
    public I_ModuleContext getModuleContext(){
        return moduleContext;
    }

}

package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.thema.WorkspaceObject;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectedGroup;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.detection.util.snapshots.SnapshotsParameters;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds inventory themes from detected feature groups and acts as a listener for detection, data
 * sets, the data set list popup, theme inventory and view info events.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory,
        AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener,
        IThemeInventoryDownListener, ViewInfoListener, ActionListener {

    /** The MODEL_ID is by definition 1. */
    public static long MODEL_ID = 1L;

    /** The ATTRIBUTESET_ID is the default attribute set id. */
    public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;

    /** The list of required attributes. */
    private static String[] aimAttributeNames = {RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
            RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};

    /** The time stamp format. */
    public static final SimpleDateFormat TIMESTAMP_FORMAAT = AttributeContentTypes.DATETIME_FORMAT;

    /** The name of the AIM library for the theme. */
    public static String AIM_LIBRARY = "OGX_Abstracts";

    private static String[] documentExtensions = {"ovf", "shp", "gpx", "kml", "kmz", "ovt", "odb", "oxf"};

       private String extensionName;
       private ModuleServer moduleServer;
       private boolean initialized;
       private OVFManager ovfManager;
       private boolean localMode;

       /**
        * Creates a theme named after themeName and fills it with the objects of all detected
        * groups, either into a local file (localMode) or into the first available database and
        * workspace. The list must hold at least one group: get(0) on an empty list throws, and
        * like every other exception here it is only logged by the catch at the end, so the caller
        * gets no failure signal. A null list fails the same way.
        */
       public void createNewTheme(String themeName, final ArrayList<DetectedGroup> detectedGroups){

           try{          

               Message.print("InventorySuiteClient", "CREATE NEW THEME : "+themeName+" (use-file-formats = "+localMode+")");

               // Local mode writes the objects straight into the theme's ovf file through a
               // separate client. The other mode inserts rows into a database data set.
               if(localMode){

                   Message.print("InventorySuiteClient", "Number of detected groups : "+detectedGroups.size());

                   ArrayList targetAttributes = themaAttributesFromGroups(detectedGroups);

                   Message.print("InventorySuiteClient", "Number of target attributes : "+targetAttributes.size());

                   // Add required attributes
                   ArrayList themeAttributes = addRequiredAttributes(targetAttributes);

                   Message.print("InventorySuiteClient", "Number of theme attributes : "+themeAttributes.size());

                   // The geometry type and the model definition are taken from the first group
                   // only. All groups are expected to share that geometry type.
                   DetectedGroup gr0 = detectedGroups.get(0);
                   ModelDefinition modelDefinition0 = gr0.getModelDefinition();

                   String nThemeName = uniqueThemeName(themeName);

                   Message.print("InventorySuiteClient", "Theme name = "+nThemeName);

                   // The code, file name, work file and title all use the unique name. The file
                   // name is used again later to find the data set, so they must stay equal. The
                   // description keeps the name as requested.
                   String code = nThemeName;
                   String filename = nThemeName;
                   String workFile = nThemeName;
                   String titel = nThemeName;
                   // This text is compared below with "POINT", "LINE" and "AREA" to pick the
                   // import routine.
                   String geoType = SpatialObjectUtil.describeType(modelDefinition0.getSpatialObjectType());
                   String dbType = null;
                   String crs = "3395";
                   String omschrijving = themeName;
                   String icoon = "32_cir_blue_circle";
                   String library = AIM_LIBRARY;
                   String line_color = "255.204.204.0";
                   String fill_color = "255.204.204.0";
                   String line_style = null; // default line style
                   String dbName = null;
                   String dbSchema = null;

                   boolean ok_add = addTheme(code, filename, workFile, titel, geoType, dbType, crs, omschrijving, icoon,
                   library, line_color, fill_color, themeAttributes, line_style, dbName, dbSchema, null);

                   // Nothing has been opened or copied yet, so returning here leaves no partial
                   // state behind.
                   if(!ok_add){
                       Message.printError("InventorySuiteClient", "No theme added");
                       return;
                   }

                   // Open the theme
                   String fname = ovfManager.getOVFFile(filename);

                   Message.print("InventorySuiteClient", "The ovf file is : "+fname);

                   // This client is used only to write the new objects. It is closed once the
                   // models have been stored.
                   I_OrbitClient orbitClient = OrbitClientFactory.create();
                   orbitClient.open();
                   I_DataSet dataSet = orbitClient.openDataSet(fname);
                   Model model = dataSet.getModel(MODEL_ID);
                   ModelDefinition modelDefinition = model.getDefinition();
                   AttributeSetDefinition attSetDef = modelDefinition.findAttributeSetId(ATTRIBUTESET_ID);

                   // Ids start at 1 and keep counting across all groups, so they are unique within
                   // the theme. For groups of 3 and 2 objects, the ids are 1, 2, 3, then 4, 5. The
                   // same id is passed to copySnapshots, which ties the copied snapshots to the
                   // new object.
                   int idObject = 1;

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++)
                   {
                       DetectedGroup gr = detectedGroups.get(gi);
                       File imageryDir = gr.getImageryDir();

                       Message.print("InventorySuiteClient", "Imagery directory : "+imageryDir);

                       ArrayList detectedSnapshots = SnapshotsParameters.getDetectedSnapshots(imageryDir);

                       Message.print("InventorySuiteClient", "Number of detected snapshots : "+detectedSnapshots.size());

                       ArrayList objects = gr.getObjects();

                       Message.print("InventorySuiteClient", "Number of detected features : "+objects.size());

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++)
                       {
                           SpatialInformationObject object0 = (SpatialInformationObject) objects.get(oi);

                           SpatialObject spatialObject = object0.getSpatialObject();

                           Message.print("InventorySuiteClient", "Create new object");

                           // The detected geometry is wrapped in a new object under the sequential
                           // id, not under the detected object's own id.
                           SpatialInformationObject object = new SpatialInformationObject(idObject, spatialObject, null);

                           Message.print("InventorySuiteClient", "Create new attribute set");

                           // Create new attribute set
                           AttributeSet newAttSet = AttributeSet.createDefault(attSetDef, 0L);

                           Message.print("InventorySuiteClient", "Get detector list with detected feature");

                           // Detector values are keyed by name. Non-required attributes are
                           // matched through the function name of their parsed expression, not
                           // through the attribute name.
                           HashMap valueMap = DetectionAttributes.getDetectorList(gr.getModelDefinition(), object0);

                           Message.print("InventorySuiteClient", "Number of detector list : "+valueMap.size());

                           for(int i=0 ; i<attSetDef.size() ; i++)
                           {
                               boolean done = false;

                               AttributeDefinition ad = attSetDef.get(i);
                               String attributeName = ad.getName();

                               if(attributeName.equals(RequiredAttributes.OG_OBJ_ID))
                               {
                                   newAttSet.setObject(attSetDef, i, new Integer(idObject));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_ANNOTATION))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME))
                               {
                                   // Creation time and last modification time are formatted from
                                   // separate Date instances, so they can differ slightly.
                                   newAttSet.setObject(attSetDef, i, TIMESTAMP_FORMAAT.format(new Date()));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME))
                               {
                                   newAttSet.setObject(attSetDef, i, TIMESTAMP_FORMAAT.format(new Date()));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, Start.getUsername());
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_CREATE_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, Start.getUsername());
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_REF_ID))
                               {
                                   newAttSet.setObject(attSetDef, i, "0");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_DATE_TIME))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_STATUS))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }

                               if(done)
                               {
                                   Message.print("InventorySuiteClient", "Required attribute '"+attributeName+"' updated");
                               }
                               else
                               {
                                   Expression exp = ad.getParsedExpression();
                                   Message.print("InventorySuiteClient", "Expression = "+exp);
                                   // In local mode, attributes with no expression, function or
                                   // detector value are skipped. They keep whatever
                                   // AttributeSet.createDefault put there.
                                   if(exp == null)
                                   {
                                       Message.print("InventorySuiteClient", "No expression");
                                       continue;
                                   }

                                   AttributeFunction function = exp.getFunction();
                                   if(function == null)
                                   {
                                       Message.print("InventorySuiteClient", "No attribute function");
                                       continue;
                                   }

                                   String nm = function.getName();

                                   Message.print("InventorySuiteClient", "Name expression '"+nm+"'");

                                   Object value = valueMap.get(nm);

                                   Message.print("InventorySuiteClient", "'"+nm+"' --> attribute value '"+value+"'");

                                   if(value == null)
                                   {
                                       Message.print("InventorySuiteClient", "No detector value available");
                                       continue;
                                   }

                                   // A detector value is converted to the attribute type only when
                                   // it does not already fit that type.
                                   if(!ad.isTypeCompatible(value))
                                   {
                                       value = AttributeValue.convert(value, ad.getType(), null);
                                   }

                                   newAttSet.setObject(attSetDef, i, value);

                                   Message.print("InventorySuiteClient", "Apply the value '"+value+"' to attribute row");
                               }
                           }

                           Message.print("InventorySuiteClient", "Add new attribute set");
                           // Add the new attribute set to the object
                           object.addAttributeSet(newAttSet);

                           Message.print("InventorySuiteClient", "Add new object");
                           // Import the object
                           model.addNewObject(object, true);

                           // The snapshot key comes from the detector values. When it is null, no
                           // snapshots are copied, but the object is kept and the id still
                           // advances.
                           Object key = SnapshotsParameters.getIDObject(valueMap);

                           // Get snapshots
                           if(key != null)
                           {
                               copySnapshots(nThemeName, imageryDir, detectedSnapshots, key, idObject);
                           }
                           else
                           {
                               Message.printWarning("InventorySuiteClient", "No snapshot ID found!");
                           }

                           // The id advances for every object, with or without snapshots, so ids
                           // never repeat within a run.
                           idObject++;
                       }
                   }

                   // The model is written back once, after all groups have been imported.
                   dataSet.setModels(new Model[]{model}, true);

                   orbitClient.close();

                   // Update dataset list
                   openDataSet(fname);

                   // Return so the database path below does not run as well.
                   return;
               }

               // Database mode needs at least one database and one workspace. The theme always
               // goes to the first of each (see dbName and dbSchema below).
               String[] databaseNames = getListDatabases();
               if(databaseNames == null || databaseNames.length == 0) {
                    Message.printError("InventorySuiteClient", "No database available");
                    return;
               }
               WorkspaceObject[] ityWorkspaceObjects = getListWorkspaces();
               if(ityWorkspaceObjects == null || ityWorkspaceObjects.length == 0) {
                    Message.printError("InventorySuiteClient", "No workspace available");
                    return;
               }

               Message.print("InventorySuiteClient", "Number of detected groups : "+detectedGroups.size());

               ArrayList targetAttributes = themaAttributesFromGroups(detectedGroups);

               Message.print("InventorySuiteClient", "Number of target attributes : "+targetAttributes.size());

               // Add required attributes
               ArrayList themeAttributes = addRequiredAttributes(targetAttributes);

               Message.print("InventorySuiteClient", "Number of theme attributes : "+themeAttributes.size());

               DetectedGroup gr0 = detectedGroups.get(0);
               ModelDefinition modelDefinition0 = gr0.getModelDefinition();

               String nThemeName = uniqueThemeName(themeName);

               Message.print("InventorySuiteClient", "Theme name = "+nThemeName);

               String code = nThemeName;
               String filename = nThemeName;
               String workFile = nThemeName;
               String titel = nThemeName;
               String geoType = SpatialObjectUtil.describeType(modelDefinition0.getSpatialObjectType());
               String dbType = null;
               String crs = "3395";
               String omschrijving = themeName;
               String icoon = "32_cir_blue_circle";
               String library = AIM_LIBRARY;
               String line_color = "255.204.204.0";
               String fill_color = "255.204.204.0";
               String line_style = null; // default line style
               String dbName = databaseNames[0];
               String dbSchema = ityWorkspaceObjects[0].getName();

               boolean ok_add = addTheme(code, filename, workFile, titel, geoType, dbType, crs, omschrijving, icoon,
               library, line_color, fill_color, themeAttributes, line_style, dbName, dbSchema, null);

               if(!ok_add){
                   Message.printError("InventorySuiteClient", "No theme added");
                   return;
               }

               // Add data set
               addDataSet(filename);

               // Update themes in app client
               setThemes();

               // Open the theme
               I_DataSet dataSet = getOrbitClient().findDataSet(filename);
               Model model = dataSet.getModel(MODEL_ID);
               ModelDefinition modelDefinition = model.getDefinition();
               AttributeSetDefinition attSetDef = modelDefinition.findAttributeSetId(ATTRIBUTESET_ID);

               // Attribute names are collected in attribute set order, and row[i] below uses the
               // same index i. This keeps column names and row values aligned.
               ArrayList<String> list = new ArrayList<String>();
               for(int i=0 ; i<attSetDef.size() ; i++)
               {
                   AttributeDefinition ad = attSetDef.get(i);
                   String attributeName = ad.getName();
                   Message.print("InventorySuiteClient", "Attribute name : "+attributeName);
                   list.add(attributeName);
               }

               ArrayList<Object[]> rows = new ArrayList<Object[]>();

               int idObject = 1;
               for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                   DetectedGroup gr = detectedGroups.get(gi);
                   File imageryDir = gr.getImageryDir();

                   Message.print("InventorySuiteClient", "Imagery directory : "+imageryDir);

                   ArrayList detectedSnapshots = SnapshotsParameters.getDetectedSnapshots(imageryDir);

                   Message.print("InventorySuiteClient", "Number of detected snapshots : "+detectedSnapshots.size());

                   ArrayList objects = gr.getObjects();

                   Message.print("InventorySuiteClient", "Number of detected features : "+objects.size());

                   // Import the objects
                   for(int oi=0 ; oi<objects.size() ; oi++)
                   {
                       SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);

                       Message.print("InventorySuiteClient", "Get detector list with detected feature");

                       HashMap valueMap = DetectionAttributes.getDetectorList(gr.getModelDefinition(), object);

                       Message.print("InventorySuiteClient", "Number of detector list : "+valueMap.size());

                       // One slot per attribute in the set. Each slot is filled by a required
                       // value, a detector value or a type default.
                       Object[] row = new Object[attSetDef.size()];

                       for(int i=0 ; i<attSetDef.size() ; i++)
                       {
                           AttributeDefinition ad = attSetDef.get(i);
                           String attributeName0 = ad.getName();
                           String attributeName = attributeName0;

                           // A null value here means "not a required attribute" and sends the
                           // attribute down the expression path. If Start.getUsername() returns
                           // null, the user attributes are handled like ordinary attributes too.
                           Object value = null;

                           if(attributeName.equals(RequiredAttributes.OG_OBJ_ID))
                           {
                               value = new Integer(idObject);
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_ANNOTATION))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME))
                           {
                               value = TIMESTAMP_FORMAAT.format(new Date());
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME))
                           {
                               value = TIMESTAMP_FORMAAT.format(new Date());
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_USER))
                           {
                               value = Start.getUsername();
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_CREATE_USER))
                           {
                               value = Start.getUsername();
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_REF_ID))
                           {
                               value = "0";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_DATE_TIME))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_USER))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_STATUS))
                           {
                               value = "";
                           }

                           if(value != null)
                           {
                               Message.print("InventorySuiteClient", "Required attribute '"+attributeName0+"' updated with value '"+value+"'");
                               row[i] = value;
                           }
                           else{
                               Expression exp = ad.getParsedExpression();
                               Message.print("InventorySuiteClient", "Expression = "+exp);
                               if(exp == null){
                                   Message.print("InventorySuiteClient", "No expression");
                                   // In database mode every cell gets a value. A missing
                                   // expression, function or detector value yields the type
                                   // default rather than null, so each row keeps one entry per
                                   // attribute.
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               AttributeFunction function = exp.getFunction();
                               if(function == null){
                                   Message.print("InventorySuiteClient", "No attribute function");
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               String nm = function.getName();

                               Message.print("InventorySuiteClient", "Name expression '"+nm+"'");

                               value = valueMap.get(nm);

                               Message.print("InventorySuiteClient", "'"+nm+"' --> attribute value '"+value+"'");

                               if(value == null){
                                   Message.print("InventorySuiteClient", "No detector value available");
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               if(!ad.isTypeCompatible(value)){
                                   value = AttributeValue.convert(value, ad.getType(), null);
                               }

                               row[i] = value;

                               Message.print("InventorySuiteClient", "Apply the value '"+value+"' to attribute row");
                           }
                       }

                       Message.print("InventorySuiteClient", "Add attribute row");
                       rows.add(row);

                       Object key = SnapshotsParameters.getIDObject(valueMap);

                       // Get snapshots
                       if(key != null)
                       {
                           copySnapshots(nThemeName, imageryDir, detectedSnapshots, key, idObject);
                       }
                       else
                       {
                           Message.printWarning("InventorySuiteClient", "No snapshot ID found!");
                       }

                       idObject++;
                   }
               }

               // Rows and geometries are both built by walking the groups and their objects in the
               // same order, so data[k] and the k-th coordinate or path belong to the same object.
               // Any change to one walk must be made to the other.
               if(geoType.equals("POINT"))
               {
                   ArrayList<Coordinate> coords = new ArrayList<Coordinate>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           // Every object of every group must hold a SpatialPoint, because the
                           // type was taken from the first group only. Any other type throws
                           // ClassCastException, which is caught below. By then the theme has
                           // already been added and snapshots copied.
                           SpatialPoint spatialObject = (SpatialPoint)object.getSpatialObject();
                           // Only the first coordinate of each point is imported.
                           Coordinate coord = spatialObject.getCoordinate(0);
                           coords.add(coord);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   Coordinate[] coordinates = coords.toArray(new Coordinate[0]);

                   // Import the points
                   importObjectPoint(dataSet, attributeName, data, coordinates);
               }
               else if(geoType.equals("LINE"))
               {
                   ArrayList<SPath> paths = new ArrayList<SPath>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           SpatialLine spatialObject = (SpatialLine)object.getSpatialObject();
                           SPath path = spatialObject.getPath();
                           paths.add(path);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   SPath[] spaths = paths.toArray(new SPath[0]);

                   // Import the lines
                   importObjectLine(dataSet, attributeName, data, spaths);
               }
               else if(geoType.equals("AREA"))
               {
                   ArrayList<SPath> paths = new ArrayList<SPath>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           SpatialArea spatialObject = (SpatialArea)object.getSpatialObject();
                           SPath path = spatialObject.getPath();
                           paths.add(path);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   SPath[] spaths = paths.toArray(new SPath[0]);

                   // Import the areas
                   importObjectArea(dataSet, attributeName, data, spaths);
               }

           }
           catch(Exception e){
               Message.printError("InventorySuiteClient", e, "Error while creating new theme.");
           }
       }

       /**
        * Compares by identity and looks only at the direct children of the menu, so items inside
        * submenus are not found.
        */
       private static boolean containsMenuItem(final JPopupMenu menu, final JMenuItem menuItem){
           for(int i = 0, nb = menu.getComponentCount(); i < nb; i++){
               final Component component = menu.getComponent(i);
               if(component instanceof JMenuItem){
                   final JMenuItem item = (JMenuItem)component;
                   if(item == menuItem){
                       return true;
                   }
               }
           }
           return false;
       }
}

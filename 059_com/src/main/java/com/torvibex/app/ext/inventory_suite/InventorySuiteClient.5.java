package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.DocumentenPanel;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.stappen.InventoryObject;
import com.torvibex.app.ext.orbit.objects.AreaOperations;
import com.torvibex.app.ext.orbit.objects.LineOperations;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Bridges inventory objects and their datasets. An object is always identified by its OG_OBJ_ID
 * attribute in the attribute set named by getAttributeSetDefinitionName. Each edit follows the
 * same order: find the dataset, fit the geometry to the dataset's coordinate model, apply the
 * change, fire the change event, and in local mode save the dataset through the OVF manager.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener {

    /**
     * The EDL model id.
     */
    public static long    MODEL_ID             = 1;
    /**
     * The EDL attribute set Id.
     */
    public static long    ATTRIBUTESET_ID      = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;
    /**
     * These are the default attributes set mandatory for the model in EDL.
     */
    private static String[] aimAttributeNames   = new String[] { RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID };
    /**
     * These are the EDL attributes for recognising an inventory object.
     */
    private static String[] objectIdAttributeNames  = new String[] { RequiredAttributes.OG_OBJ_ID };

    /**
     * The extension name
     */
    private String          extensionName;
    
    /**
     * The class used to connect to the server.
     */
    private ModuleServer     moduleServer;

    /**
     * Management of dataset list
     */
    private I_ClientManager  clientManager;
    
    /**
     * The spatial object type.
     */
    private Integer        spatialObjectType;
  
    /**
     * True if boxes are displayed.
     */
    private boolean          initialized;
    
    /**
     * Dataset name for inventory.
     */
    private String         dataSetName;
    
    /**
     * DetailPanel manages the InventoryObject window.
     */
    private DetailPanel      detailPanel;
    
    /**
     * FotoPanel manages foto's in the inventory system.
     */
    private FotoPanel        fotoPanel;
    
    /**
     * DocumentenPanel manages all files in the inventory system.
     */
    private DocumentenPanel  documentenPanel;
    
    /**
     * PointCloudPanel manages all pointclouds' files in the inventory system.
     */
    private PointCloudPanel pointCloudPanel;
    
    /**
     * The OVF manager, used to save datasets locally.
     */
    private OVFManager ovfManager;
    
    /**
     * This variable is true in local mode.
     */
    private boolean localMode;
    
    /**
     * Imports point objects into the given dataset.
     *
     * @param ds The dataset to which importing
     * @param attributeNames The inventory attribute names
     * @param values The inventory attribute values
     * @param points The input coordinates
     */
    @Override
    public void importObjectPoint(I_DataSet ds, String[] attributeNames, Object[][] values, Coordinate[] points) throws Exception {
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        
        //validation of coordinates
        Coordinate[] newPoints = new Coordinate[points.length];
        // Without a Z component, new 2D coordinates holding only X and Y are built. With Z, the
        // caller's coordinate objects are passed on as they are, and only the array is new.
        if (md.getCoordinateModel().hasComponent("z")){

            for (int i = 0; i < points.length; i++) {
                newPoints[i] = points[i];
            }
        }
        else{
            for (int i = 0; i < points.length; i++) {
                newPoints[i] = new Coord2dDouble(points[i].getX(),points[i].getY());
            }
        }
        
        String attribsetName = getAttributeSetDefinitionName(md);

        PointOperations.addObjects(ds, MODEL_ID, attribsetName, attributeNames, null, objectIdAttributeNames, newPoints, values);

        // Listeners are notified before the local save, so the view shows the import even if the
        // save fails. In local mode every import is written out at once.
        ds.fireChangeEvent();
        if (localMode){
            
            // The dataset is saved by name, so the name must still resolve after the change event.
            ovfManager.saveDataSet(ds.getDataSetName());
        }
    }

    /**
     * Updates an object as an AREA in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param path The updated position
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectArea(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception {

        // An unknown dataset is an error here, whereas findObject returns null for it.
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        // For a 3D model the given path is converted in place, so the caller's SPath changes. For
        // 2D a separate path is built, and only the local reference is replaced.
        if(md.getCoordinateModel().hasComponent("z")){
            Message.print("InventorySuiteClient","Update object area : 3D-model");
            path.changeCoordinateModel(md.getCoordinateModel());
        }
        else{
            Message.print("InventorySuiteClient","Update object area : 2D-model");
            path = toTwoDimensionalPath(md.getCoordinateModel(),path);
        }
        String attribsetName = getAttributeSetDefinitionName(md);

        AreaOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, path);
        // The last-modified stamp is written only after the geometry update returned. If the
        // update throws, the stamp is left as it was.
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);
        
        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Updates an object as a LINE in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param path The updated position
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectLine(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception {

        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        if(md.getCoordinateModel().hasComponent("z")){
            Message.print("InventorySuiteClient","Update object line : 3D-model");
            path.changeCoordinateModel(md.getCoordinateModel());
        }
        else{
            Message.print("InventorySuiteClient","Update object line : 2D-model");
            path = toTwoDimensionalPath(md.getCoordinateModel(),path);
        }
        String attribsetName = getAttributeSetDefinitionName(md);

        LineOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, path);
        // The order matches the area update: geometry first, then the stamp, the change event and
        // the local save.
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);
        
        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Updates an object as a POINT in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param points The input coordinates
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectPoint(String theme, String dataSetName, String OG_OBJ_ID, Coordinate[] points) throws Exception {

        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        String attribsetName;
        String tablename = getTableNameByDataSetName(dataSetName);
        //update point with correct z-component.
        if (hasZComponent(dataSetName)){
            for (int i = 0; i < points.length; i++) {
                double zComponent = points[i].getZ();
                Message.print("InventorySuiteClient","Z-component is : " + zComponent);
                // A Z of exactly 0 is treated as missing and replaced by a looked-up value, so a
                // point that really lies at height 0 is also looked up again. The value comes from
                // the module server when online and from the local OVF data in local mode.
                if (zComponent == 0){
                    if (!localMode)
                        zComponent = getZComponent(tablename, theme, OG_OBJ_ID);
                    else{
                        // In local mode OG_OBJ_ID must parse as an int. Any other id throws
                        // NumberFormatException before any point is updated.
                        zComponent = OVFManager.getZComponent(ds, Integer.parseInt(OG_OBJ_ID));
                    }
                    Message.print("InventorySuiteClient","New Z-component is : " + zComponent);
                    // setZ writes into the caller's Coordinate objects, so the caller sees the
                    // corrected heights after this call.
                    points[i].setZ(zComponent);
                }
            }
            attribsetName = getAttributeSetDefinitionName(md);
            PointOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, points);
        }else {
            // Z is dropped here, so a 2D dataset never receives a third component.
            Coordinate[] newPoints = new Coordinate[points.length];
            for (int i = 0; i < points.length; i++) {
                Coordinate coordinate = points[i];
                newPoints[i] = new Coord2dDouble(coordinate.getX(),coordinate.getY());
            }
            attribsetName = getAttributeSetDefinitionName(md);

            PointOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, newPoints);
        }
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);

        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Checks if the dataset has a geometry component "Z".
     *
     * @param dataSetName The dataset name
     * @return Returns true if the geometry has a Z component
     */
    public boolean hasZComponent(String dataSetName) throws Exception{
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            // A missing dataset counts as having no Z, so callers take the 2D branch for it.
            return false;
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        if(md.getCoordinateModel().hasComponent("z"))
            return true;
        return false;
    }

    /**
     * Asks the ModuleServer for the correct Z-component per point
     *
     * @param tablename The table name
     * @param theme The theme name
     * @param OG_OBJ_ID The object id
     * @return Correct Z-component from ModuleServer
     */
    public double getZComponent(String tablename, String theme, String OG_OBJ_ID) throws Exception{

        final String userId = getServerLogin().getLoginId();
        // The request is positional, with six slots set by index. The reply carries the Z value as
        // a double in its slot 0.
        DataObject dobj = new DataObject(6);
            dobj.setInt(0, 20);		// actionKey
            dobj.setString(1, userId);	// login id
            dobj.setString(2, getDataSetNameByTheme(theme));
            dobj.setString(3, tablename);
            dobj.setString(4, theme);
            dobj.setString(5, OG_OBJ_ID);
            
        // The busy cursor is shown only while the blocking server call runs.
        CursorManager.setBusyCursor();

        dobj = moduleServer.process(getGemeenteNIS(), dobj);

        CursorManager.clearBusyCursor();

        //ZComponent
        return dobj.getDouble(0);
    }

    /**
     * Finds an object in the EDL.
     *
     * @param dataSetName The dataset
     * @param OG_OBJ_ID The unique identifier of the object
     * @return The object if found, null otherwise
     */
    public ObjectWrapper findObject(String dataSetName, String OG_OBJ_ID) throws Exception {

        /*
         * Little check up
         */
        if (dataSetName == null) {
            return null;
        }
        if (OG_OBJ_ID == null) {
            return null;
        }

        /*
         * Get the I_DataSet
         */
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            return null;
        }

        /*
         * Get the theme
         */
        String theme = getThemeByDataSetName(dataSetName);
        if (theme == null) {
            return null;
        }
        Message.printDebug("InventorySuiteClient", "findObject(" + dataSetName + "," + theme + "," + OG_OBJ_ID + ")");

        /*
         * API verwacht ModelDefinition voor finden
         */
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        String attribsetName = getAttributeSetDefinitionName(md);

        /*
         * Create an attributes array
         */
        Object[] attrs = new Object[] { OG_OBJ_ID };

        /*
         * Get the spatial object
         */
        int t = getSpatialObjectTypeByDataSetName(dataSetName);
        SpatialInformationObject obj = null;
        // The type codes are 1 for point, 6 for area and 5 for line. Any other value throws
        // instead of returning null. This includes the 0 given when the dataset has no model
        // definition.
        if (t == 1) {
            obj = PointOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else if (t == 6) {
            obj = AreaOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else if (t == 5) {
            obj = LineOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + t);
        }
    }

    /**
     * Get OG_OBJ_ID from an ObjectWrapper.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The ObjectWrapper where we want the OG_OBJ_ID.
     * @return Returns the OG_OBJ_ID as a String value. Return null if obj or OG_OBJ_ID is null.
     */
    public static String getOG_OBJ_ID(ModelDefinition md, ObjectWrapper obj) {
        // A null wrapper and a null id both give null. Otherwise the id is returned in its string
        // form.
        if (obj == null) {
            return null;
        }
        Object oid = getOG_OBJ_ID(md, obj.getObject());
        if (oid == null) {
            return null;
        }
        return oid.toString();
    }

    /**
     * Returns the name of the attribute set with id ATTRIBUTESET_ID in the ModelDefinition.
     *
     * @param md The ModelDefinition.
     * @return The name of that attribute set or "Attributes" if it is not found.
     */
    public static String getAttributeSetDefinitionName(ModelDefinition md) {
        // The name "Attributes" is used when no attribute set has ATTRIBUTESET_ID.
        AttributeSetDefinition dsd = md.findAttributeSetId(ATTRIBUTESET_ID);
        if (dsd == null) {
            return "Attributes";
        }
        return dsd.getName();
    }

    /**
     * Get OG_OBJ_ID from a SpatialInformationObject.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The SpatialInformationObject where we want the OG_OBJ_ID.
     * @return Returns the OG_OBJ_ID value, or null if obj or OG_OBJ_ID is null.
     */
    public static Object getOG_OBJ_ID(ModelDefinition md, SpatialInformationObject obj) {
        if (obj == null) {
            return null;
        }
        // The id is read from the attribute set named by getAttributeSetDefinitionName, so it
        // follows the same fallback name.
        Object oid = obj.getAttribute(md, getAttributeSetDefinitionName(md), RequiredAttributes.OG_OBJ_ID);
        if (oid == null) {
            return null;
        }
        return oid;
    }

    /**
     * Returns the value of the given attribute of a SpatialInformationObject.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The SpatialInformationObject
     * @param attributeName The attribute name
     * @return The attribute value
     */
    public static Object getAttributeValue(ModelDefinition md, SpatialInformationObject obj, String attributeName) {
        return obj.getAttribute(md, getAttributeSetDefinitionName(md), attributeName);
    }

    /**
     * Returns the user name of the OG_OBJ_ID attribute.
     *
     * @param md The ModelDefinition
     * @return The user name of the attribute, or the default one if it is not found
     */
    public static String getUsernameOG_OBJ_ID(ModelDefinition md) {
        // There are three fallbacks to the default name: no attribute set, no OG_OBJ_ID attribute
        // in it, or no user name on that attribute.
        String defaultName = SystemAttributesNaming.USERNAME_OG_OBJ_ID;
        AttributeSetDefinition dsd = md.findAttributeSetId(ATTRIBUTESET_ID);
        if (dsd == null) {
            return defaultName;
        }
        AttributeDefinition attributeDefinition = dsd.find(RequiredAttributes.OG_OBJ_ID);
        if (attributeDefinition == null) {
            return defaultName;
        }
        String userName = attributeDefinition.getUserName();
        if (userName == null) {
            userName = defaultName;
        }
        return userName;
    }

    /**
     * Returns the theme of the given object, if the object is found in its dataset.
     *
     * @param obj The ObjectWrapper
     * @return The theme name, or null if not found
     */
    private String getThemeByObject(ObjectWrapper obj) {
        if (obj == null) {
            return null;
        }
        try {
            String dataSetName = obj.getDataSetName();
            if (dataSetName == null) {
                return null;
            }
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }
            String theme = getThemeByDataSetName(dataSetName);
            if (theme == null) {
                return null;
            }
            ModelDefinition[] mds = ds.getModelDefinitions();
            if (mds == null || mds.length == 0) {
                return null;
            }
            // This uses the first model definition, not a lookup by MODEL_ID. The object's id is
            // read and the object is searched again, so a wrapper whose object is no longer in the
            // dataset gives null.
            ModelDefinition md = mds[0];
            String oid = getOG_OBJ_ID(md, obj);
            if (oid == null) {
                return null;
            }
            String attribsetName = getAttributeSetDefinitionName(md);
            int t = md.getSpatialObjectType();
            if (t == 1) {
                if (PointOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) == null) {
                    return null;
                }
                return theme;
            }
            if (t == 6) {
                if (AreaOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) == null) {
                    return null;
                }
                return theme;
            }
            if (t != 5) {
                return null;
            }
            if (LineOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) != null) {
                return theme;
            }
            return null;
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get theme by object.");
            return null;
        }
    }

    /**
     * Sets the labels of the panels.
     *
     * @param theme The theme name
     * @param label The label text
     */
    public void setLabels(String theme, String label) {
        // The panels show the theme's description, not the theme name itself.
        String description = getDescriptionByTheme(theme);
        fotoPanel.setLabelPanel(description, label);
        documentenPanel.setLabelPanel(description, label);
        detailPanel.setLabelPanel(description, label);
        pointCloudPanel.setLabelPanel(description, label);
    }

    /**
     * Enables or disables the popup menus of the panels.
     *
     * @param enabled True to enable the popup menus
     */
    public void setExtraFunctions(boolean enabled) {
        // Only these three panels are switched; detailPanel keeps its popup state.
        documentenPanel.setPopupMenu(enabled);
        fotoPanel.setPopupMenu(enabled);
        pointCloudPanel.setPopupMenu(enabled);
    }

    /**
     * Selects the dataset group of the inventory.
     */
    public void setDataSetGroupName() {
        String groupsName = getGroupsName();
        if (groupsName == null) {
            return;
        }
        clientManager.selectDataSetGroup(groupsName);
    }

    /**
     * Selects and shows the dataset of the given theme in the dataset list.
     *
     * @param theme The theme name
     */
    public void setDataSetInDataSetList(String theme) {
        // The dataSetName field is set even when the list or the item is missing, so it always
        // holds the dataset of the last requested theme.
        this.dataSetName = getDataSetNameByTheme(theme);
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        DataSetItem item = list.find(this.dataSetName);
        if (item == null) {
            return;
        }
        Message.print("InventorySuiteClient", "DataSetItem : " + item.getDataSetName());
        list.setSelected(item);
        item.setVisible(true);
        list.refreshDisplay();
    }

    /**
     * Fires a change event on the given dataset.
     *
     * @param dataSetName The dataset name
     * @throws Exception Throws exception
     */
    public void fireChangedDataSet(String dataSetName) throws Exception {
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ds.fireChangeEvent();
    }

    /**
     * Scrolls the dataset list to the top.
     */
    public void scrollToTop() {
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        list.scrollToTop();
    }

    /**
     * Selects and shows the dataset of the given theme in the dataset list,
     * if the theme belongs to one of the given descriptions.
     *
     * @param theme The theme name
     * @param descriptions The theme descriptions
     */
    public void setDataSetList(String theme, ArrayList<String> descriptions) {
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        // Every description whose theme equals the given one selects that dataset. If a matching
        // dataset is not in the list, the method returns without the final refresh.
        for (int i = 0; i < descriptions.size(); i++) {
            String themeByDescription = getThemeByDescription(descriptions.get(i));
            if (theme.equals(themeByDescription)) {
                this.dataSetName = getDataSetNameByTheme(themeByDescription);
                DataSetItem item = list.find(this.dataSetName);
                if (item == null) {
                    return;
                }
                Message.print("InventorySuiteClient", "DataSetItem : " + item.getDataSetName());
                list.setSelected(item);
                item.setVisible(true);
                list.refreshDisplay();
            }
        }
        list.refreshDisplay();
    }

    /**
     * Returns the boxes flag.
     *
     * @return Returns true if boxes are displayed.
     */
    public boolean hasBoxes() {
        return initialized;
    }

    /**
     * Returns the I_DataSet spatial object type.
     *
     * @return Returns 1 for point theme, 5 for line theme and 6 for area theme.
     */
    public int getSpatialObjectType() {
        // 0 means that no spatial object type has been set.
        if (spatialObjectType == null) {
            return 0;
        }
        return spatialObjectType;
    }

    /**
     * Returns the spatial object type.
     *
     * @param dataSetName The name of the dataset
     * @return The spatial object type of the dataset, or 0 if not found
     */
    public int getSpatialObjectTypeByDataSetName(String dataSetName) {
        // This gives 0 for an unknown dataset or one without a model definition.
        ModelDefinition md = getModelDefinition(dataSetName);
        if (md == null) {
            return 0;
        }
        return md.getSpatialObjectType();
    }

    /**
     * Returns the ModelDefinition of the dataset.
     *
     * @param dataSetName The name of the dataset
     * @return Returns the ModelDefinition of the given dataset
     */
    public ModelDefinition getModelDefinition(String dataSetName) {
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            return null;
        }
        return getModelDefinition(ds);
    }

    /**
     * Returns the ModelDefinition of the dataset.
     *
     * @param ds The I_DataSet
     * @return Returns the ModelDefinition of the given dataset
     */
    public static ModelDefinition getModelDefinition(I_DataSet ds) {
        // A null ds or an empty model definition array makes this throw. Both cases land in the
        // catch below, are logged and give null.
        try {
            ModelDefinition[] mds = ds.getModelDefinitions();
            if (mds == null) {
                return null;
            }
            return mds[0];
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get model definition.");
        }
        return null;
    }

    /**
     * Returns the Coordinate Reference System of the given dataset.
     *
     * @param dataSetName The name of the dataset
     * @return Returns the CRS of the given dataset
     */
    public String getCRSDataSetByDataSetName(String dataSetName) {
        // A missing dataset and any error while reading the description both give null.
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }
            return ds.getDataSetDescription().getCRS();
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get the CRS of the dataset.");
        }
        return null;
    }

    /**
     * Checks if the dataset has boxes or not.
     *
     * @param dataSetName The name of the dataset
     * @return Returns true if the given dataset has boxes
     */
    public boolean checkBoxes(String dataSetName) {
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return false;
            }
            // A missing dataset or any error counts as having no boxes.
            return ResourceUtils.isBoxDataSet(ds);
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while check boxes.");
        }
        return false;
    }

    /**
     * Get the default value of the given parameter name.
     *
     * @param dataSetName The name of the dataset
     * @param parameterName The name of the parameter
     * @return Default parameter value
     */
    public Object getDefaultParameterValue(String dataSetName, String parameterName) {
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }

            Legend legend = ds.getLegend();
            if (legend == null) {
                return null;
            }
            // Only the first legend setup is read. Any missing link from dataset to parameter
            // gives null rather than an error.
            LegendSetup ls = legend.get(0);
            if (ls == null) {
                return null;
            }
            ModifierSet mod = ls.getModifierSet();
            if (mod == null) {
                return null;
            }
            Renderer ren = ls.getRenderer();
            if (ren == null) {
                return null;
            }
            ParameterManager man = ren.getParameterManager();
            if (man == null) {
                return null;
            }
            ParameterDescription pd = man.find(parameterName);
            if (pd == null) {
                return null;
            }
            return mod.getDefaultValue(pd);
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get the default parameter value.");
        }
        return null;
    }

    /**
     * Gives all unique inventory objects ID that are in a SpatialInformationObject.
     *
     * @param md The ModelDefinition of the dataset
     * @param obj The SpatialInformationObject
     * @return Returns all objects values in an array
     */
    public Object[] getObject(ModelDefinition md, SpatialInformationObject obj) {
        // The array always has exactly one element, which is null when the object or its OG_OBJ_ID
        // is missing.
        Object[] result = new Object[1];
        result[0] = getOG_OBJ_ID(md, obj);
        return result;
    }

    /**
     * Removes an object from EDL.
     *
     * @param obj The object that must be removed
     * @return Returns true if the object is successfully removed
     */
    public boolean removeInventoryObject(InventoryObject obj) throws Exception {
        String dataSetName = obj.getDataSetName();
        String OG_OBJ_ID = obj.getObjId();
        return removeInventoryObject(dataSetName, OG_OBJ_ID);
    }
}

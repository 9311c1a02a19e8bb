package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.thema.WorkspaceObject;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.RowFilter;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The client answers most requests either through the server module or, when localMode is set,
 * from local XML and OVF files. updateVerifyAttributes, checkAdministratorRights and the odb-files
 * location always go to the server.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, ActionListener,
        AppExtension, I_ThemeProvider, IThemeInventoryDownListener, ViewInfoListener, I_DataSetListener, DataSetList.DataSetPopupListener, DetectionInventoryListener {
    public static long MODEL_ID = 1L;

    /**
     * The audit attributes (creation and last modification) of an inventory object.
     */
    private static String[] aimAttributeNames = {RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
            RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};

    private static String[] objectIdAttributeNames = {RequiredAttributes.OG_OBJ_ID};

    /**
     * This is the same formatter instance as AttributeContentTypes.DATETIME_FORMAT, not a copy, so
     * a change to its pattern applies to both.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAAT = AttributeContentTypes.DATETIME_FORMAT;

    private String label;

    /**
     * The client's server module.
     */
    private ModuleServer moduleServer;

    private String baseDirectory;
    private String basePath;
    private DataObjectMap[] themes;

    /**
     * The manager for the XML files.
     */
    private XMLManager xmlManager;

    /**
     * Manager for ".ovf" (Object Value Files)
     */
    private OVFManager ovfManager;

    /**
     * True when the client works in the local mode.
     */
    private boolean localMode;

    /**
     * The path to the themes.xml file.
     */
    private String applicationName;

    /**
     * The location of the odb-files.
     */
    private String menuLabel;

    public boolean addPointCloud(File file) {
        try {
            // The export target is the input path with its extension replaced by "opc".
            File ovfFile= new File(Files.replaceExtension(file.getAbsolutePath(),"opc"));

            return getDesktop().getViewingManager().exportToLocation(ovfFile.getPath());

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while export selection of the point cloud selection panel to location");
            return false;
        }
    }

    public String getPathDocuments() {
        return baseDirectory;
    }

    public String getPathFile(String filename) {
        // Before a themes.xml location is known, baseDirectory is null and the result starts with
        // "null/".
        return baseDirectory + "/" + filename;
    }

    /**
     * Function to convert the ovf-file name to a theme name.
     *
     * @param themename theme
     * @return String
     */
    public String getTheme(String themename) {
        // In remote mode names pass through unchanged. In local mode the argument is a file path
        // cut to its file name with every ".ovf" removed, e.g. "C:/inv/bomen.ovf" gives "bomen"
        // and "a.ovf.ovf" gives "a".
        if (themename == null) {
            return null;
        }

        if (!localMode) {
            return themename;
        }

        File tmpFile = new File(themename);
        themename = tmpFile.getName();
        String newThemeName = themename.replace(".ovf", "");
        return newThemeName;
    }

    /**
     * The first branch reads the folder of the cached themes.xml path and never asks the server,
     * so getPathThemesFileLocation must have filled applicationName first. A null path makes the
     * File constructor throw NullPointerException, which this method passes on.
     */
    public String getPathDocumentenInventarisaties() throws Exception {
        String result = null;

        if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
            return new File(applicationName).getParent();
        } else {

            DataObject obj = new DataObject(1);
            obj.setInt(0, 5);

            DataObject returnObj = null;

        /*
        * Calling the server to process the client request.
        */
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            result = returnObj.getString(0);

            // if it's a metapad so replace with the local path
            result = Settings.replaceMetaMappings(result);

            // A relative path from the server is made absolute against the working directory.
            File file = new File(result);
            return file.getAbsolutePath();
        }
    }

    public String getPathFiles(String extension) {
        String result = null;
        try {
            // In local mode the extension is not used; every extension gets the odb-files
            // location.
            if (!localMode) {
                DataObject obj = new DataObject(3);
                obj.setInt(0, 22);
                obj.setString(1, getServerLogin().getLoginId());
                obj.setString(2, extension);
                DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);
                result = returnObj.getString(0);
            } else {
                result = getPathODBFilesLocation();
            }
        } catch (Exception e) {
            // On failure the result stays null.
            Message.printError("InventorySuiteClient", e, "Error while get path files.");
        }
        return result;
    }

    /**
     * Returns the location of the odb-files, asking the server only the first time.
     */
    public String getPathODBFilesLocation() {
        // menuLabel doubles as the cache for this lookup. A failed call leaves it null, so the
        // next call asks the server again, while any returned value is kept for the lifetime of
        // the client.
        if (menuLabel == null) {
            try {
                DataObject obj = new DataObject(1);
                obj.setInt(0, 23);

                DataObject returnObj = null;
                returnObj = moduleServer.process(getGemeenteNIS(), obj);

                menuLabel = returnObj.getString(0);
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get path odb-files");
            }
        }
        return menuLabel;
    }

    /**
     * Returns the location of the themes.xml file, looking it up only the first time.
     */
    public String getPathThemesFileLocation() {
        // Same caching rule for applicationName: it is looked up again on every call until a
        // lookup succeeds.
        if (applicationName == null) {
            try {
                // Only this branch also moves baseDirectory; the server branch sets
                // applicationName alone.
                if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
                    ArrayList<String[]> list = getPathThemesFileLocations();
                    // An empty list, which getPathThemesFileLocations also returns after an error,
                    // leaves the path null, so the lookup is repeated next time.
                    if (list.size() > 0) {
                        // Each entry is a String array whose second element is the themes.xml
                        // path.
                        applicationName = list.get(0)[1];
                        Message.print("InventorySuiteClient", "Set new path to themes.xml : " + applicationName);

                        baseDirectory = new File(applicationName).getParent();

                        Message.print("InventorySuiteClient", "Set new path : " + baseDirectory);
                    }
                } else {
                    DataObject obj = new DataObject(1);
                    obj.setInt(0, 24);
                    DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

                    applicationName = returnObj.getString(0);
                }
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get path themes.xml");
            }
        }
        return applicationName;
    }

    /**
     * Sets a new location of the themes.xml file and reloads the themes.
     */
    public void setPathThemesFileLocation(String location) {
        // Any failure here or in setThemes is only logged; applicationName and baseDirectory keep
        // whatever values were already set before it.
        try {
            // Current object and theme are cleared before the switch, so nothing picked under the
            // previous themes.xml stays selected once the themes are reloaded.
            setObjectId(null, true);
            setObjectTheme(null);

            applicationName = location;

            Message.print("InventorySuiteClient", "Set new path to themes.xml : " + applicationName);

            baseDirectory = new File(applicationName).getParent();

            Message.print("InventorySuiteClient", "Set new path : " + baseDirectory);

            setThemes();

            Message.print("InventorySuiteClient", "Number of themes = " + themes.length);

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while set new path to themes.xml.");
        }
    }


    /**
     * Returns the known locations of themes.xml files, as given by the server.
     */
    public ArrayList<String[]> getPathThemesFileLocations() {
        try {
            ArrayList<String[]> array = new ArrayList<String[]>();

            DataObject obj = new DataObject(1);
            obj.setInt(0, 31);

            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            // Every slot of the reply is read as a String array. The result is never null; an
            // error yields an empty list.
            for (int i = 0; i < returnObj.size(); i++) {
                String[] s = (String[]) returnObj.getArray(i);
                array.add(s);
            }

            return array;
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get paths themes.xml");
            return new ArrayList<String[]>();
        }
    }

    public String[] getListDatabases() throws Exception {
        String[] list;

        DataObject obj = new DataObject(1);
        obj.setInt(0, 25);

        // The request is built in both modes but sent only remotely; local mode reads the list
        // from the XML files.
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            list = (String[]) returnObj.getArray(0);
        } else {
            list = xmlManager.getListDatabases();
        }

        return list;
    }

    public WorkspaceObject[] getListWorkspaces() throws Exception {
        ArrayList<WorkspaceObject> list = new ArrayList<WorkspaceObject>();

        // Local mode has no workspaces; the result is then an empty array, never null.
        if (!localMode) {
            DataObject obj = new DataObject(1);
            obj.setInt(0, 26);

            DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

            for (int i = 0; i < returnObj.size(); i++) {
                DataObject data = returnObj.getDataObject(i);
                WorkspaceObject work = new WorkspaceObject(data);
                list.add(work);
            }
        }
        return list.toArray(new WorkspaceObject[]{});
    }

    public boolean getFotosCyclosUitsnedes(String theme, String objid, String filename) throws Exception {
        String dataset = getDataSetNameByTheme(theme);
        boolean result = false;

        DataObject obj = new DataObject(6);
        obj.setInt(0, 1);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, theme);
        obj.setString(4, objid);
        obj.setString(5, filename);

        CursorManager.setBusyCursor();

        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            result = returnObj.getBoolean(0);
        } else {
            // Local mode looks photos up by bare theme name, so the theme path goes through
            // getTheme first.
            result = xmlManager.getPhotoCycloUitsnede(getTheme(theme), objid, filename);
        }

        CursorManager.clearBusyCursor();

        return result;
    }

    public Object[][] getPosition(String theme, RowFilter filter) throws Exception {
        Object[][] object = null;
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(4);
        obj.setInt(0, 10);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setDataObject(3, EDLUtils.getDataObject(filter));

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode ignores the request object and applies the filter directly to the XML
            // data.
            object = xmlManager.getPosition(filter);
        }

        Message.print("InventorySuiteClient", "Position : Number of objects = " + object.length);

        CursorManager.clearBusyCursor();

        return object;
    }

    /**
     * Returns the position of a single photo of an object, or null when not exactly one is found.
     */
    public Object[] getPosition(String theme, String objid, String filename) throws Exception {

        Message.print("InventorySuiteClient", "Get position : ");
        Message.print("InventorySuiteClient", "Restriction theme : " + theme);
        Message.print("InventorySuiteClient", "Restriction obj_id : " + objid);
        Message.print("InventorySuiteClient", "Restriction name : " + filename);

        RowFilter filter = new RowFilter();
        // isThemeInUse picks which of two photo attribute sets is restricted; both carry theme,
        // object id and name. The theme goes through getTheme, so local mode matches on the bare
        // name.
        if (!isThemeInUse(theme)) {
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME, new String[]{getTheme(theme)});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID, new String[]{objid});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_NAME, new String[]{filename});
        } else {
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME_2, new String[]{getTheme(theme)});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID_2, new String[]{objid});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_NAME_2, new String[]{filename});
        }

        Object[][] result = getPosition(theme, filter);

        // Zero matches and more than one match both give null.
        if (result.length == 1) {
            return result[0];
        }

        return null;
    }

    public static RowFilter getRowFilter(Integer[] obj_ids) throws Exception {
        RowFilter filter = new RowFilter();
        filter.addRestriction(RequiredAttributes.OG_OBJ_ID, obj_ids);
        return filter;
    }

    public RowFilter getRowFilterDocuments(String theme, Integer[] obj_ids) throws Exception {
        RowFilter filter = new RowFilter();
        // Unlike the photo filter, the theme is used here as given, not through getTheme.
        if (!isThemeInUse(theme)) {
            filter.addRestriction(RequiredAttributes.DOCUMENTS_THEME, new String[]{theme});
            filter.addRestriction(RequiredAttributes.DOCUMENTS_OBJ_ID, obj_ids);
        } else {
            filter.addRestriction(RequiredAttributes.DOCUMENTS_THEME_2, new String[]{theme});
            filter.addRestriction(RequiredAttributes.DOCUMENTS_OBJ_ID_2, obj_ids);
        }

        return filter;
    }

    public Object[][] getAttributenRij(String theme, String table, RowFilter filter, String[] attributes) throws Exception {
        Object[][] object = null;
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(6);
        obj.setInt(0, 11);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setArray(5, attributes);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode reads by dataset only; the table argument is not passed on.
            object = ovfManager.getAttributeRow(dataset, filter, attributes);
        }

        Message.print("InventorySuiteClient", "Get attribute : Number of objects = " + object.length);

        CursorManager.clearBusyCursor();
        return object;
    }

    /**
     * Returns the attribute row of a single object, or null when not exactly one is found.
     */
    public Object[] getAttributenRij(String table, String theme, String obj_id, String[] attributes) throws Exception {
        // Note the argument order table, theme, the reverse of the four-argument overload. obj_id
        // must parse as an integer, otherwise NumberFormatException is thrown before any request
        // is made.
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        Object[][] result = getAttributenRij(theme, table, filter, attributes);

        if (result.length == 1) {
            return result[0];
        }

        return null;
    }

    /**
     * Updates the attribute row of an object and stamps its last modification.
     */
    public void updateAttributenRij(String table, String theme, String obj_id, String[] attributes, Object[] object) throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(7);
        obj.setInt(0, 12);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setArray(5, attributes);
        obj.setDataObject(6, new DataObject(object));

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            moduleServer.process(getGemeenteNIS(), obj);
        } else {
            ovfManager.updateAttributeRow(dataset, filter, attributes, object);
        }

        // The stamp is a second, separate write; if the update throws, no stamp is written.
        updateLastModifiedStamp(dataset, theme, obj_id);

        CursorManager.clearBusyCursor();
    }

    private void updateLastModifiedStamp(String dataset, String theme, String obj_id) throws Exception {
        // The stamp goes to the table mapped from the dataset, not to the table the caller
        // updated.
        String table = getTableNameByDataSetName(dataset);
        Date date = new Date();

        // Stamps use the shared model datetime format, so they follow the same pattern as other
        // datetime attributes.
        updateLastModifiedDateAndUser(table, theme, obj_id, TIMESTAMP_FORMAAT.format(date), Start.getUsername());
    }

    public void updateLastModifiedDateAndUser(String table, String theme, String obj_id, String date, String user) throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(7);
        obj.setInt(0, 21);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setString(5, date);
        obj.setString(6, user);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            moduleServer.process(getGemeenteNIS(), obj);
        } else {
            // Local mode gets neither table nor object id separately; the filter alone picks the
            // row.
            ovfManager.updateLastModifiedDateAndUser(dataset, filter, date, user);
        }

        CursorManager.clearBusyCursor();
    }

    public boolean updateVerifyAttributes(String table, String theme, String obj_id, String verified_status,
                                          String verified_user, String verified_date)
            throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        // Always sent to the server, also in local mode; the first slot of the reply is the
        // result.
        DataObject obj = new DataObject(8);
        obj.setInt(0, 29);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setString(5, verified_status);
        obj.setString(6, verified_user);
        obj.setString(7, verified_date);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

        CursorManager.clearBusyCursor();

        return returnObj.getBoolean(0);
    }

    /**
     * Checks whether the user has administrator rights
     *
     * @return boolean
     */
    private boolean checkAdministratorRights() {
        try {
            DataObject obj = new DataObject(8);
            obj.setInt(0, 30);
            obj.setString(1, getServerLogin().getLoginId());
            DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

            // A null reply or any error counts as no administrator rights.
            if (returnObj == null) {
                return false;
            }

            return returnObj.getBoolean(0);

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while check the administrator rights");
            return false;
        }
    }

    /**
     * Returns the directory file of an object
     *
     * @return File
     */
    public File getObjectDocumenten(String theme, String objid, boolean clean) {
        File file = null;
        // Null is returned when basePath is unset or its canonical directory does not exist.
        if (basePath == null) {
            return null;
        }
        try {
            file = new File(basePath);
            String dir = file.getCanonicalPath();

            // the base directory must exist
            file = new File(dir);
            if (!file.exists()) {
                return null;
            }
            //return the file based on the objid
            dir = buildPath(objid);
            file = new File(dir);
            // With clean set, a missing object folder is created by mkdir, which makes only the
            // last level, so its parent must already exist; otherwise null is returned.
            if (clean && !file.exists()) {
                file.mkdir();
            }

            if (file.exists()) {
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get documents.");
        }
        return file;
    }

    /**
     * Finds the data matching the filter, on the server or in the local .ovf files
     */
    public Object[][] zoekData(String theme, RowFilter filter, String inventarisatie, int[] objects, String[] attributes) throws Exception {
        Message.print("InventorySuiteClient", "Find data");
        String dataset = getDataSetNameByTheme(theme);
        Object[][] object = null;

        /*
         * Creation of a message in the appropriate format.
         */
        DataObject obj = new DataObject(7);
        obj.setInt(0, 3);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setDataObject(3, EDLUtils.getDataObject(filter));
        obj.setString(4, inventarisatie);
        Integer[] o = new Integer[objects.length];
        for (int v = 0; v < objects.length; v++) {
            o[v] = new Integer(objects[v]);
        }
        obj.setDataObject(5, new DataObject(o));
        obj.setArray(6, attributes);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode uses only dataset, filter and attributes; inventarisatie and objects
            // reach the server only.
            object = ovfManager.findData(dataset, filter, attributes);
        }

        Message.print("InventorySuiteClient", "Data : Number of objects = " + object.length);
        CursorManager.clearBusyCursor();

        return object;
    }

    /**
     * Find the data of the given object ids in the table.
     */
    public Object[][] zoekInventarisatie(String table, String theme, Integer[] isNa, String[] attributen) throws Exception {
        // The table travels in the inventarisatie slot of zoekData, with no extra object ids.
        Object[][] data = zoekData(theme, getRowFilter(isNa), table, new int[]{}, attributen);
        return data;
    }

    /**
     * Get all objects from the attribute table.
     *
     * @return Object[][]
     */
    public Object[][] getAlleObjectenUitTabel(String theme, String[] attributen) {
        Object[][] data = null;

        String dataset = getDataSetNameByTheme(theme);

        // Null is returned whenever the dataset, its data set, its objects or, in remote mode, the
        // table name is missing, and after a logged error. A missing model definition also leaves
        // null.
        if (dataset == null) {
            return null;
        }

        if (localMode) // local mode
        {
            try {
                I_DataSet set = getOrbitClient().findDataSet(dataset);
                if (set == null) {
                    return null;
                }

                // MODEL_ID is public and not final, so a change anywhere alters which model is
                // read here.
                SpatialInformationObject[] objs = set.getObjects(MODEL_ID, new AttributeRestriction(1L), null);

                if (objs == null || objs.length == 0) {
                    return null;
                }

                ModelDefinition modelDef;
                modelDef = getModelDefinition(set);
                if (modelDef != null) {
                    ArrayList<Integer> values = new ArrayList<>();

                    for (int i = 0; i < objs.length; i++) {
                        values.add((Integer) getOG_OBJ_ID(modelDef, objs[i]));
                    }

                    // The table is null in local mode, where zoekData does not pass it on.
                    data = zoekInventarisatie(null, theme, values.toArray(new Integer[]{}), attributen);
                }
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error bij het ophalen van objecten uit dataset " + dataset);
            }
        } else // remote mode
        {
            // Remote mode differs only in needing a table name for the dataset.
            String table = getTableNameByDataSetName(dataset);

            if (table == null) {
                return null;
            }

            try {
                I_DataSet set = getOrbitClient().findDataSet(dataset);
                if (set == null) {
                    return null;
                }

                SpatialInformationObject[] objs = set.getObjects(MODEL_ID, new AttributeRestriction(1L), null);

                if (objs == null || objs.length == 0) {
                    return null;
                }

                ModelDefinition modelDef;
                modelDef = getModelDefinition(set);
                if (modelDef != null) {
                    ArrayList<Integer> values = new ArrayList<>();

                    for (int i = 0; i < objs.length; i++) {
                        values.add((Integer) getOG_OBJ_ID(modelDef, objs[i]));
                    }

                    data = zoekInventarisatie(table, theme, values.toArray(new Integer[]{}), attributen);
                }


            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get objects from dataset " + dataset);
            }
        }
        return data;
    }
}

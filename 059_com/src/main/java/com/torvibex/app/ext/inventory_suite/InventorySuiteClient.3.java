package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.client.GetThemeParameter;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationExtension;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationTool;
import com.torvibex.app.ext.inventory_suite.integration.PanoramaIntegration;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Inventory Suite.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite,I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider, DetectionInventoryListener,I_DataSetListener,DataSetList.DataSetPopupListener,IThemeInventoryDownListener,ViewInfoListener,ActionListener {
    private static String[] requiredAttributes = {RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
            RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};
    /**
     * Entries equal to this label are ignored by setObjectTheme.
     */
    public static String CHOOSE_THEME = Settings.getLanguage("inventarisatie_suite.choose", " - choose - ");
    private String textValue;
    private ModuleServer moduleServer;
    private DataObjectMap configuratie;
    private I_ClientManager clientManager;
    /**
     * Set from dataSetName in setObjectTheme. It is compared with the codes 1, 5 and 6 to decide
     * whether point, line or area items may be created or updated.
     */
    private Integer spatialObjectType;
    private boolean initialized;
    /**
     * objectId is the item set through setObjectId. selectedObjectId below follows the map
     * selection and may differ from it.
     */
    private String objectId;
    private ObjectWrapper objectWrapper;
    private String dataSetName;
    /**
     * Holds the CRS dataset name derived from dataSetName in setObjectTheme. It is the target CRS
     * for the coordinate transforms in the item methods without theme arguments, and a null value
     * blocks them.
     */
    private String activeDataSetName;
    private String objectTheme;
    private InventarisatiePanel inventarisatiePanel;
    private String basePath;
    private FotoPanel fotoPanel;
    private PointCloudPanel pointCloudPanel;
    private String selectedObjectId;
    private GPSPhotographyIntegrationTool gpsPhotographyTool;
    private GPSPhotographyIntegrationExtension gpsPhotographyExtension;
    private PanoramaIntegration panoramaIntegration;
    private String applicationName;

    public ArrayList<String> removeInvisibleDescriptions(ArrayList<String> orgDescriptions)
    {
        ArrayList<String> newDescriptions= new ArrayList<String>();
        String invisibleNewThema= getInvisibleForNewThema();

        // An empty setting returns the caller's list itself; otherwise a new list is built.
        // Callers must not rely on getting a fresh list.
        if (invisibleNewThema.length()==0)
        {
            return orgDescriptions;
        }
        // The setting is a comma-separated list of theme names. StringTokenizer drops empty tokens
        // and does not trim, so "A,,B" gives A and B. "A, B" gives "A" and " B", and " B" matches
        // no theme.
        StringTokenizer st = new StringTokenizer(invisibleNewThema, ",");
        ArrayList<String> themesInvisible= new ArrayList<String>();
        while(st.hasMoreTokens()) {
            themesInvisible.add(st.nextToken());
        }

        for (int i=0; i < orgDescriptions.size(); i++)
        {
            boolean descr_invisible=false;
            String descr=orgDescriptions.get(i);
            // Each description is mapped to its theme and dropped if that theme is listed exactly,
            // case included. Kept descriptions stay in their original order.
            String theme=this.getThemeByDescription(descr);

            for(int j=0; j<themesInvisible.size();j++) {
                if (theme.equals(themesInvisible.get(j)))
                {
                    descr_invisible=true;
                }
            }
            if (!descr_invisible) {
                newDescriptions.add(descr);
            }
        }
        return newDescriptions;
    }
    
    @Override
    public ViewportFunctionManager getViewportFunctionManager()
    {
        return getDesktop().getViewportFunctionManager();
    }   
    
    @Override
    public KeyboardManager getKeyboardManager()
    {
        return getViewportFunctionManager().getKeyboardManager();
    }

    @Override
    public void addActionToKeyboardManager(ToolAction action) {
        // Only actions with a mnemonic are registered with the keyboard manager. Removal uses the
        // same test, so add and remove stay symmetric.
        if(action.getMnemonic()!=null) {
            getKeyboardManager().add(action);
        }
    }

    @Override
    public void removeActionFromKeyboardManager(ToolAction action) {
         // Same mnemonic test as addActionToKeyboardManager, so only actions that could have been
         // added are removed.
         if(action.getMnemonic()!=null) {
            getKeyboardManager().remove(action);
        }
    }

    @Override
    public InventarisatiePanel getInventarisatiePanel() {
        return inventarisatiePanel;
    }

    @Override
    public DataObjectMap getConfiguratie() {
        return configuratie;
    }
    
    @Override
    public I_ClientManager getClientManager(){
        // Only a non-null client manager is cached. A null result is fetched again, with a
        // warning, on every call.
        if(clientManager==null){
            clientManager = getOrbitModuleClient().getClientManager();
            if (clientManager==null){
                Message.printWarning("InventorySuiteClient", "Client Manager is null");
                return null;
            }
            
        }
        return clientManager;
    }

    @Override
    public ObjectWrapper getObjectWrapper() {    
        return objectWrapper;
    }

    public void setObjectTheme(String theme) {
        if (theme!=null){
            // The placeholder entry of the theme chooser leaves all state untouched. A null theme,
            // by contrast, is applied and leaves basePath null.
            if (theme.equals(CHOOSE_THEME)){
                return;
            }
        }
        Message.print("InventorySuiteClient", "* Theme is '"+theme+"'");
        this.objectTheme = theme;
        // Each lookup below feeds on the one before. The theme gives dataSetName, and dataSetName
        // gives the spatial type, the checkBoxes result and the CRS dataset, so keep this order.
        dataSetName = getDataSetNameByTheme(theme);
        Message.print("InventorySuiteClient", "- DataSet is '"+dataSetName+"'");
        spatialObjectType = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "- Spatial type is '"+SpatialObjectUtil.describeType(spatialObjectType)+"'");
        initialized = checkBoxes(dataSetName);
        activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "- CRS dataset is '"+activeDataSetName+"'");
        basePath = null;
        if(theme!=null){
            String aime_theme=getTheme(theme);
            String name_theme=GetThemeParameter.getNameTheme(configuratie,applicationName,aime_theme);
            basePath = getPathFile(name_theme);
            File basePathFile = new File(basePath);
            if (!basePathFile.exists()){
                // mkdir creates only the last level of the path, so the parent of basePath must
                // already exist for the folder to appear.
                basePathFile.mkdir();
            }
            Message.print("InventorySuiteClient", "- Theme map ready with location : "+basePathFile.getPath());
        }
    }
    
    

    @Override
    public String getObjectTheme() {
        return objectTheme;
    }

    @Override
    public void setObjectId(String aimObjId,boolean focus) {
        try {
            Message.printDebug("InventorySuiteClient", "Set object-ID : " + aimObjId);
            objectId = aimObjId;
            if (objectId != null) {
                // The lookup uses the current dataSetName, so setObjectTheme must already have run
                // for the theme of this id. Otherwise the wrapper comes from whatever dataset was
                // set before, or is null.
                objectWrapper = findObject(dataSetName, objectId);
            } else {
                objectWrapper = null;
            }
            // The inner try keeps a failure in the panels or the map from skipping the three
            // setObjectChanged calls below. Only an error from findObject or from those calls
            // reaches the outer catch.
            try {
                if (objectId == null) {
                    clearPanels();
                    getClientManager().getQueryObjectList().replace(new ObjectWrapper[0]);
                    repaintMap();
                } else {
                    File basisDirectoriesInventarisatie = getObjectDocumenten(objectTheme, objectId, false);
                    fotoPanel.setDirectory(basisDirectoriesInventarisatie);
                    DetailPanel details = getDetailPanel();
                    details.getUpdatePanel().toonInventaris(objectTheme, objectId, focus);
                    
                    setDocumentList(objectTheme, objectId);
                    
                    File pointCloudDirectory = getPointCloudDirectory(basisDirectoriesInventarisatie);
                    pointCloudPanel.setDirectory(pointCloudDirectory);
                    setLabels(objectTheme, objectId + "");
                    if (objectWrapper != null) {
                        setPositieInventarisatie(objectWrapper.getObject());
                        setLijstMetFotosCyclos(objectTheme, objectId, objectWrapper.getObject());
                        // The query list is replaced only when the object was found. A non-null id
                        // with no matching object leaves the previous list in place.
                        getClientManager().getQueryObjectList().replace(new ObjectWrapper[]{objectWrapper});
                    }
                    repaintMap();
                }
            } catch (Exception ex) {
                Message.printError("InventorySuiteClient", ex, "Error while adjusting to selection.");
            }
            // These calls run whether or not the panel update above failed.
            gpsPhotographyTool.setObjectChanged();
            gpsPhotographyExtension.setObjectChanged();
            panoramaIntegration.setObjectChanged();
        }catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while set object id");
        }
    }

    @Override
    public void setSelectedObjectId(String aimObjId) {
        // Only the selection is recorded here. objectId, objectWrapper and the query list are left
        // as they are, and the detail panel is always asked to focus.
        selectedObjectId = aimObjId;
        try {
            if (selectedObjectId == null) {
                clearPanels();
                getClientManager().getQueryObjectList().replace(new ObjectWrapper[0]);
                repaintMap();
            } else {
                File basisDirectoriesInventarisatie = getObjectDocumenten(objectTheme, selectedObjectId, false);
                fotoPanel.setDirectory(basisDirectoriesInventarisatie);
                DetailPanel details = getDetailPanel();
                details.getUpdatePanel().toonInventaris(objectTheme, selectedObjectId, true);
                
                setDocumentList(objectTheme, selectedObjectId);              
                File pointCloudDirectory = getPointCloudDirectory(basisDirectoriesInventarisatie);
                pointCloudPanel.setDirectory(pointCloudDirectory);
                setLabels(objectTheme, selectedObjectId + "");    
          
                ObjectWrapper selectedWrapper = findObject(dataSetName, selectedObjectId);
                if (selectedWrapper != null) {
                    setPositieInventarisatie(selectedWrapper.getObject());
                    setLijstMetFotosCyclos(objectTheme, selectedObjectId, selectedWrapper.getObject());
                }
                repaintMap();
            }
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while adjusting to selection.");
        }
        // This is outside the try, so an exception from updateState reaches the caller. Errors
        // from the panel updates above are only logged.
        panoramaIntegration.updateState();
    }

    public PanoramaIntegration getPanoramaIntegration(){
        return this.panoramaIntegration;
    }
    
    @Override
    public String getSelectedObjectId() {
        // When the detail panel does not follow the map selection, the id set through setObjectId
        // is returned instead of the last selected id.
        if(!getDetailPanel().getListenToSelection()){
            return objectId;
        }
        return selectedObjectId;
    }

    @Override
    public void clearPanels() {
        getDetailPanel().clear();
        // clearPanels is the null-id path of setObjectId and setSelectedObjectId. Every panel
        // helper here is called with null.
        setDocumentList(null, null);
        setLabels(null, null);
        fotoPanel.setDirectory(null);
        pointCloudPanel.setDirectory(null);
        setLijstMetFotosCyclos(null, null, null);
    }

    @Override
    public String getObjId() {
        return objectId;
    }

    @Override
    public String getDataSetName() {
        return dataSetName;
    }


    /**
     * Transformeert een coordinaat van 1 CRS naar een andere CRS
     * @param sourceCRS -> CRS van coordinaat in Java/view/localView
     * @param source -> coordinaat
     * @param targetCRS -> CRS van coordinaat in DB
     * @return getransformeerde coordinaat, of null wanneer transformatie niet mogelijk is
     */
    public static Coordinate coordTo(String sourceCRS, Coordinate source, String targetCRS)
    {
        {
            // Returns null, not source, when the CRS pair cannot be transformed.
            Coordinate target=null;
            if (Transform.canTransform(sourceCRS, targetCRS)) {
                CRSTransform transform = new CRSTransform(sourceCRS, targetCRS);
                target = transform.transform(source);
            }
            return target;
        }    
    }    
        
    /**
     * Transformeert coordinaten van 1 CRS naar een andere CRS
     * @param sourceCRS -> CRS van coordinaten in Java/view/localView
     * @param source -> coordinaten
     * @param targetCRS -> CRS van coordinaten in DB
     * @return getransformeerde coordinaten, of de originele wanneer transformatie niet mogelijk is
     */
    public static Coordinate[] coordinatesTo(String sourceCRS, Coordinate[] source, String targetCRS) {
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            CRSTransform transform = new CRSTransform(sourceCRS, targetCRS);
            Coordinate[] transformed = new Coordinate[source.length];
            for (int i = 0; i < source.length; i++) {
                transformed[i] = transform.transform(source[i]);
            }
            return transformed;
        } else {
            // The input array itself is returned untransformed, and a caller sees no difference
            // from a successful call.
            return source;
        }
    }
    
    /**
     * Transformeert 1 punt van een sourceCRS naar WGS84
     * @param sourceCRS
     * @param source
     * @return getransformeerde coordinaat, of null wanneer transformatie niet mogelijk is
     */
    public static Coordinate coordToWGS(String sourceCRS, Coordinate source) {
        Coordinate target=null;
        // 4326 is the EPSG code for WGS84. An unsupported source CRS gives null rather than an
        // exception.
        if (Transform.canTransform(sourceCRS, "4326")) {
            CRSTransform transform = new CRSTransform(sourceCRS, "4326");
            target = transform.transform(source);
        }
        return target;
    }

    
    /**
     * Transformeert een contour van sourceCRS naar targetCRS
     * output is null wanneer transformatie niet mogelijk is
     * @param sourceCRS - CRS van contour (in java: view crs)
     * @param source - contour wat moet getransformeerd worden
     * @param targetCRS - CRS van contour (in database)
     * @return getransformeerde copy van contour
     */
    public static SPath contourTo(String sourceCRS, SPath source, String targetCRS)
    {
        // source must be non-null, because copy is called before the canTransform check. The
        // transform is applied to the copy, never to source itself.
        SPath target = source.copy(true);
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            CRSTransform crsTransform = new CRSTransform(sourceCRS, targetCRS);
            target.transform(crsTransform, false);
        } else {
           // Returning null here, unlike contourImport, lets the item methods reject a contour
           // that cannot be projected.
           target=null;
        }
        return target;
    }
    
    /** Transformeert een Coordinaat van WGS84 naar localView CRS
     * 
     * @param localCRS (contour Java/view)
     * @param source Coordinaat (WGS84)
     * @return Coordinaat (daarbij horende locale coordinaatstelsel van de view)
     */
    public static Coordinate coordWGSToView(String localCRS, Coordinate source)
    {
        String WGS_CRS = "4326";
        // Unlike coordToWGS, there is no canTransform check. What happens for an unsupported pair
        // is left to CRSTransform.
        CRSTransform transform = new CRSTransform(WGS_CRS, localCRS);
        return transform.transform(source);
    }
    
    /**
     * Transformeert het punt van de import crs naar tartgetCrs
     * Importing is assumed to be something going from the world outside torvibex. this can have any crs
     * @param importCrs - CRS of the point seen in the localView of orbit (calculated from X/Y) 
     * @param source - the point in the import file
     * @param targetCrs - CRS of the point seen in the database (database)
     * @return Coordinate
     */
    public static Coordinate coordImport(String importCrs, Coordinate source, String targetCrs)
    {

        // As in coordWGSToView, the transform is built without a canTransform check.
        CRSTransform transform = new CRSTransform(importCrs, targetCrs);
        return transform.transform(source);
    }
    
    /**
     * Transforms the polygon/multiline from the import crs to tartgetCrs
     * @param importCrs CRS of the polygon/multiline seen in the localView of orbit (calculated from X/Y)
     * @param source the imported polygon/multiline
     * @param targetCrs CRS of the inventory database(table) crs
     * @return SPath in the targetCrs system, or an untransformed copy when transformation is not possible
     */
    public SPath contourImport(String importCrs, SPath source, String targetCrs)
    {
        // Unlike contourTo, an unsupported CRS pair yields the copy still in importCrs. The caller
        // cannot tell from the result whether it was projected.
        SPath target=source.copy(true);
        if (Transform.canTransform(importCrs, targetCrs)) {
            CRSTransform transform = new CRSTransform(importCrs, targetCrs);
            target.transform(transform, false);
        }
        return target;
    }

    /**
     * Aanmaak van een inventarisatieitem binnen TorviBex databank met PUNT geometrie
     * @param sourceCRS is de CRS waarin de contour gecreeerd wordt in een plugin - is hetzelfde als Java/localView
     * @param itemPoint is de coordinaat
     * @param functionValues is een associatieve array (lijst) die als keys de functienaam heeft,
     * en als values de waarden
     * @return true wanneer het aanmaken lukt; bij mislukken wordt een Exception gegooid
     * @throws Exception
     */
    public boolean createItemPoint(String sourceCRS, Coordinate[] itemPoint, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create point item");
        // Only datasets with spatial type code 1 accept point items. A null activeDataSetName
        // means no CRS dataset was found for the theme. Both values come from setObjectTheme, so
        // it must have run first.
        if (spatialObjectType!=1)
        {
            throw new RuntimeException("Cannot create point item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        if (itemPointTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform coordinates from "+sourceCRS+" to "+activeDataSetName);
        }
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot create point item : No valid coordinates.");
        }

        //creatie nieuwe geometrie
        addObjectPoint(dataSetName, itemPointTransformed);

        //update functie-waardes
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created point item");
        return true;
    }

    /**
     * Moves the point of the current object; function values are not touched.
     */
    public boolean updateItemPoint(String sourceCRS, Coordinate[] itemPoint) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update point item");
        if (spatialObjectType!=1)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        if (itemPointTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform coordinates from "+sourceCRS+" to "+activeDataSetName);
        }
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot update point item : No valid coordinates.");
        }

        //update geometrie
        updateObjectPoint(objectTheme, dataSetName, objectId, itemPointTransformed);
       
        Message.print("InventorySuiteClient", "Updated point item");
        return true;
    }

    public boolean updateItemPoint(String sourceCRS, Coordinate[] itemPoint, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()

        Message.print("InventorySuiteClient", "Update point item");
        // This overload reads none of the selection fields. The local activeDataSetName and the
        // dataSetName parameter hide the fields, and no spatial type check is made, so the caller
        // must pass a point dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot update point item : No valid coordinates.");
        }

        //update geometrie
        updateObjectPoint(themeThema, dataSetName, idObject, itemPointTransformed);

        Message.print("InventorySuiteClient", "Updated point item");
        return true;
    }

    /**
     * Creation of inventory item with Line-Geometry. If creation failed, an exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @param functionValues - An associative list (LinkedHashMap) that has as key the name of the function,
     * and as value the value of the function for this gemetry 
     * @return true, This value will never be false: an Exception will be thrown instead
     * @throws Exception - depends on the specific error
     */
    public boolean createItemLine(String sourceCRS, SPath contour, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create line item");
        // Spatial type code 5 is the only code accepted for line items.
        if (spatialObjectType!=5)
        {
            throw new RuntimeException("Cannot create line item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create line item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create line item : No valid contour.");
        }

        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed==null) {
            throw new RuntimeException("Cannot create line item : No valid contour.");
        }    

        // and creation of the geometry in database
        addObjectLine(dataSetName, lineTransformed);

        // and finally the updating of the functions
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created line item");
        return true;
    }

    /**
     * Update Line-Geometry of inventory item. If failed, exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @return always true
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemLine(String sourceCRS, SPath contour) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update line item");
        // The same type 5 and CRS checks as createItemLine guard the update of the current object.
        if (spatialObjectType!=5)
        {
            throw new RuntimeException("Cannot update line item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update line item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }    

        // and projection to the crs from the database
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }    

        //update geometrie
        updateObjectLine(objectTheme, dataSetName, objectId, lineTransformed);

        Message.print("InventorySuiteClient", "Updated line item");
        return true;
    }

    /** Updating geometry of a line in a particular layer.
     *  It is possible that the dataset is from another type then the user might expect (point instead of a polygon for example).
     *  AiM will not check if the dataset is of the same type.
     *  AiM will not check if the crs directly from the database is the same as the input crs. 
     *  So, in every method that uses the updateItemLine method, it is the responsability of the calling side to take care of this.
     *  [every beginning of a plugin is a good moment to check this]
     * 
     * @param sourceCRS - CRS of the geometry that will be created here. This should be == the view/java CRS.
     * @param contour - the contour of the line
     * @param themeThema - The name of the theme
     * @param dataSetName - The name of the dataset relevant for this table in the database
     * @param idObject - AimObjID of the geometry that must be updated
     * @return true - the line has been updated succesfully
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemLine(String sourceCRS, SPath contour, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()

        Message.print("InventorySuiteClient", "Update line item");
        // Theme, dataset and id come from the arguments, not from the selection fields. No spatial
        // type check is made, so the caller must pass a line dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }

        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }

        //update geometrie
        updateObjectLine(themeThema, dataSetName, idObject, lineTransformed);

        Message.print("InventorySuiteClient", "Updated line item");
        return true;
    }

    /**
     * Creation of Polygon/Area inventory item. If creation failed, an exception is thrown.
     * @param sourceCRS - The CRS of the contour of the polygon (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @param functionValues - An associative list (LinkedHashMap) that has as key the name of the function,
     * and as value the value of the function for this gemetry in this feature
     * @return true, This value will never be false: an Exception will be thrown instead
     * @throws Exception - depends on the specific error
     */
    public boolean createItemArea(String sourceCRS, SPath contour, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create area item");
        // Spatial type code 6 is the only code accepted for area items.
        if (spatialObjectType!=6)
        {
            throw new RuntimeException("Cannot create area item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create area item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // close() changes the caller's contour in place, before contourTo makes its copy. The
            // caller therefore sees it closed even when the creation fails later.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }    
        
        //creatie nieuwe geometrie
        addObjectArea(dataSetName, lineTransformed);

        //update functie-waardes
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created area item");
        return true;
    }

    /**
     * Update Polygon/Area-Geometry of inventory item. If failed, exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @return always true
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemArea(String sourceCRS, SPath contour) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update area item");
        if (spatialObjectType!=6)
        {
            throw new RuntimeException("Cannot update area item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update area item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // As in createItemArea, the caller's contour is closed in place before it is
            // transformed.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update area item : No valid contour.");
        }    
        
        //update geometrie
        updateObjectArea(objectTheme, dataSetName, objectId, lineTransformed);

        Message.print("InventorySuiteClient", "Updated area item");
        return true;
    }

    /** Updating geometry of a polygon/area in a particular layer.
     *  It is possible that the dataset is from another type then the user might expect (point instead of a polygon for example).
     *  AiM will not check if the dataset is of the same type.
     *  AiM will not check if the crs directly from the database is the same as the input crs. 
     *  So, in every method that uses the updateItemArea method, it is the responsability of the calling side to take care of this.
     *  [every beginning of a plugin is a good moment to check this]
     * 
     * @param sourceCRS - CRS of the geometry that will be created here. This should be == the view/java CRS.
     * @param contour - the contour of the polygon
     * @param themeThema - The name of the theme
     * @param dataSetName - The name of the dataset relevant for this table in the database
     * @param idObject - AimObjID of the geometry that must be updated
     * @return true - the polygon has been updated succesfully
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemArea(String sourceCRS, SPath contour, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update area item");
        // Like the point and line overloads, theme, dataset and id come from the arguments. No
        // spatial type check is made, so the caller must pass an area dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }

        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // The caller's contour is closed in place here too, before the CRS check below can
            // fail.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update area item : No valid contour.");
        }    
        
        //update geometrie
        updateObjectArea(themeThema, dataSetName, idObject, lineTransformed);
          Message.print("InventorySuiteClient", "Updated area item");
        return true;
    }

}

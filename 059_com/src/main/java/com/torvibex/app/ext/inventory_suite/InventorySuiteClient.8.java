package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.app.ext.inventory_suite.overlay.DocumentPositie;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.Inventarisatie;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatieModel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.project.Document;
import com.torvibex.app.ext.inventory_suite.project.DocumentModel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.RowFilter;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the inventory suite. Shows inventory objects on the map and in its panels, and
 * forwards queries and document changes either to the server-side modules or, in local mode, to
 * XML files.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory,
        AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener,
        IThemeInventoryDownListener, ViewInfoListener, ActionListener {
	// Wizards
	public static String WIZARD_EDIT_INVENTORY_ITEM = "edit_inventory_item";
	
	public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;

	//Aim-fields
	private static String[] aimAttributeNames = { RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
			RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID };
	
	private static String[] objectIdAttributeNames = { RequiredAttributes.OG_OBJ_ID};

	/**
	 * Application in which the extension is loaded.
	 */
	private Application application;
	/**
	 * name of extension
	 */
	private String extensionName;
	/**
	 * the moduleServer provides the servers for the server-side-modules in EDL.
	 */
	private ModuleServer moduleServer;
	/**
	 * The resource-dataObjectMap.
	 */
	private DataObjectMap dataObjectMap;
	/**
	 * Manage the map.
	 */
	private I_ClientManager clientManager;
	/**
	 * unique name of dataset
	 */
	private String dataSetName;
	/** position of the selected inventory-object on the map */
	private Coordinate clickedCoordinate;
	/** documents with position on map */
	private ArrayList<DocumentPositie> documentPositions;

	/* PANELS */
	private DetailPanel detailPanel;
	private FotoPanel fotoPanel;
	private PointCloudPanel pointCloudPanel;

	/** all documents of selected object */
	private List<Document> documents;

	/* PARSERS */
	private XMLManager xmlManager;
	private OVFManager ovfManager;
	
	/**
	 * True routes every query and change to the XML manager; false sends them to the module
	 * server.
	 */
	private boolean localMode;
	
	/**
	 * Set an inventory-object in the project.
	 * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
	 * @param inventarisatie, inventory-object-to show.
	 * @param zoom, if true, zooms map to inventory-object.
	 */
    public void setInventarisatie(String theme, Inventarisatie inventarisatie, boolean zoom) {
    	try {
        	Message.print("InventorySuiteClient", "-Inventory-object : "+inventarisatie);
        	// A null object clears the detail labels, both media panels, the position, the photo
        	// list and the document list, then repaints. It returns before the selection step, so
        	// the map selection is left as it was.
        	if (inventarisatie == null) {
        		setLabels(null, null);
        		fotoPanel.setDirectory(null);
                pointCloudPanel.setDirectory(null);
        		setPositieInventarisatie(null);
                setLijstMetFotosCyclos(null, null, null);
                setDocumentList(null, null);
        		repaintMap();
        		return;
        	}
			Message.print("InventorySuiteClient", "Theme : "+theme);
			String dataSetName = getDataSetNameByTheme(theme);
			Message.print("InventorySuiteClient", "Name dataset : "+dataSetName);
			
			// OG_OBJ_ID must be present on the object. Its value is the key for the detail panel,
			// the document directory, the map lookup and the photo and document queries below.
			String id = inventarisatie.getField (RequiredAttributes.OG_OBJ_ID).toString ();
			Message.print("InventorySuiteClient", "Object id : "+id);
	       	
        	detailPanel.getUpdatePanel ().toonInventaris(theme, id, true);
			setLabels(theme, id);
		    File f = getObjectDocumenten(theme, id, false);
		    Message.print("InventorySuiteClient", "Directory with photos and cyclos : "+f);
            fotoPanel.setDirectory(f);
            
            // The point-cloud directory is derived from the photo/cyclo directory found above, so
            // the order of these two steps matters.
            File f2 = getPointCloudDirectory(f);
            Message.print("InventorySuiteClient", "Directory with point clouds : "+f2);
            pointCloudPanel.setDirectory(f2);
			
			ObjectWrapper objectToSelect = findObject(dataSetName, id);
			Message.print("InventorySuiteClient", "Object "+objectToSelect.toString());
			setPositieInventarisatie(objectToSelect.getObject());
			setLijstMetFotosCyclos(theme, id, objectToSelect.getObject());
			setDocumentList(theme, id);
			if (zoom) {
				if (objectToSelect != null) {
					ViewDefinition viewDefinition = clientManager.getViewport().getViewDefinition();
					if (viewDefinition.is2D()) {
						// Center the map on the object; keep the current scale when a system area is set
						String crs = objectToSelect.getDataSet().getDataSetDescription().getCRS();
						Coord2dDouble centroid = objectToSelect.getObject().getSpatialObject().getCentroid();
						// The centroid is in the dataset's CRS and is transformed to the view's
						// CRS before centring. Without this, the map would be centred on
						// coordinates from the wrong system.
						Coordinate coordinate = new CRSCoordinate(crs, centroid).transformTo(viewDefinition.getCRS())
								.getCoordinate();
						if (viewDefinition.hasSystemArea()) {
							viewDefinition.setPointSystemArea(coordinate.getX(), coordinate.getY(),
									viewDefinition.getScale(), viewDefinition.getOrientation());
						} else {
							// Without a system area, the fixed scale 0.0001 and orientation 0.0
							// are used, so any current rotation is reset.
							viewDefinition.setPointSystemArea(coordinate.getX(), coordinate.getY(), 0.0001, 0.0);
						}
						clientManager.getViewport().setViewDefinition(viewDefinition);
					} else {
						String crs = objectToSelect.getDataSet().getDataSetDescription().getCRS();
						SpatialBounds bounds = objectToSelect.getObject().getSpatialObject().getBounds();
						CRSSpatialBounds viewBounds = new CRSSpatialBounds(crs, bounds)
								.transformTo(viewDefinition.getCRS());
						ZoomBoundsAction.panToBounds(getDesktop(), viewBounds);
					}
				}
			}
			setDataSetInDataSetList(theme);
			DataSetEditor dataSetEditor = clientManager.getDataSetEditor();

	        ObjectList selectedObjects = dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects();
	        // The current selection is replaced, not extended, by the single object.
	        selectedObjects.replace(new ObjectWrapper[]{ objectToSelect});
	        
			repaintMap();
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while show inventory-object.");
		}  
    }
    /**
	 * Set a list of inventory-objects in the project.
	 * @param theme, theme of the inventory-objects = theme with datasourcecode = theme.
	 * @param inventarisaties, list of inventory-objects to show.
	 */
    public void setInventarisaties(String theme, ArrayList<Inventarisatie> inventarisaties) {
    	try {
        	Message.print("InventorySuiteClient", "-Inventory-objects : "+inventarisaties.size());
			Message.print("InventorySuiteClient", "Theme : "+theme);
			String dataSetName = getDataSetNameByTheme(theme);
			Message.print("InventorySuiteClient", "Name dataset : "+dataSetName);
			ArrayList<ObjectWrapper> objects = new ArrayList<ObjectWrapper>();
			for (int i=0;i<inventarisaties.size();i++){
				Inventarisatie inventarisatie = inventarisaties.get(i);
				String id = inventarisatie.getField (RequiredAttributes.OG_OBJ_ID).toString ();
				Message.print("InventorySuiteClient", "Object id : "+id);
	       	
				ObjectWrapper objectToSelect = findObject(dataSetName, id);
				Message.print("InventorySuiteClient", "Object "+objectToSelect);
				// Ids with no matching map object are skipped. The selection can therefore be
				// smaller than the input list, or empty.
				if (objectToSelect != null) objects.add(objectToSelect);
			}
			
			setDataSetInDataSetList(theme);
			DataSetEditor dataSetEditor = clientManager.getDataSetEditor();

	        ObjectList selectedObjects = dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects();
	        ObjectWrapper[] o = (ObjectWrapper[]) objects.toArray(new ObjectWrapper[0]);
	        Message.print("InventorySuiteClient", "Number of objects to show : "+o.length);
	        selectedObjects.replace(o);
	        // Zooms to the whole new selection rather than to a single object.
	        selectedObjects.zoomTo();
	        
			repaintMap();
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while show inventory-objects.");
		}  
    }
    /**
     * Repaint the map.
     */
    public void repaintMap(){
    		getApplication().getDesktop().getViewportComponent().render(true);
    }
    
    /**
     * Check if the selected inventory-object has a position on the map.
     * @return boolean, true if inventory-object has a position on the map. Otherwise, false.
     */
    public boolean hasPositieInventarisatie() {
    	// A position exists only after setPositieInventarisatie has been given a non-null object.
    	if (clickedCoordinate != null) return true;
    	return false;
    }
    /**
     * Set the position for an inventory-object on the map.
     * @param objectToSelect, inventory-object to position on the map.
     */
    public void setPositieInventarisatie(SpatialInformationObject objectToSelect) {
		try {
			if (objectToSelect == null) {
				clickedCoordinate = null;
				return;
			}
			// The centroid is stored in the dataset's CRS, without transformation.
			clickedCoordinate = objectToSelect.getSpatialObject().getCentroid();
		} catch (Exception e) {
            	Message.printError("InventorySuiteClient", e, "Error while set position of an inventory-object.");
		}  
    }
    
    /**
     * Search the photos for an inventory-object in a list of records of a table.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
     * @param filter, filter to retrieve a list of records of a table.
     * @return Object[][], array of records of the list of records of the table.
     * @throws Exception
     */
    public Object[][] zoekFotos(String theme, RowFilter filter) throws Exception {
		// Request layout for the module server: slot 0 holds request code 4, slot 1 the login id,
		// slot 2 the dataset name and slot 3 the row filter. Each request method in this class
		// sends its own code (4, 6, 7, 8, 9) and its own slot count.
		DataObject dataObjectModule = new DataObject(4);
		dataObjectModule.setInt(0, 4);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		dataObjectModule.setString(2, getDataSetNameByTheme(theme));
		dataObjectModule.setDataObject(3, EDLUtils.getDataObject(filter));
		
		CursorManager.setBusyCursor();
		Object[][] values = null;
		// In local mode the XML manager answers instead of the module server. Both paths return
		// one Object[] per record.
		if (!localMode){
			//Send the request to the server-side modules.
			DataObject dataObject = moduleServer.process(getGemeenteNIS(), dataObjectModule);
			// Each element of the response is itself a DataObject holding one record, flattened
			// here into a row.
			values = new Object[dataObject.size()][];
			
			for(int x = 0; x < values.length; x++) {
				values[x] = dataObject.getDataObject(x).toArray();
			}
		}else{
			values = xmlManager.findPhotosCyclos(filter);
		}
		
		Message.print("InventorySuiteClient", "Photos : Number of records = "+values.length);
		CursorManager.clearBusyCursor();
		return values;
	}
    
    /**
     * Get the documents of the selected inventory-object.
     * @return ArrayList<DocumentPositie>, documents of the selected inventory-object
     */
    public ArrayList<DocumentPositie> getLijstMetDocumenten() {
    	return documentPositions;
    }
    /**
     * Make a filter to retrieve the photos and cyclos of an inventory-object.
     * @param theme, theme of the inventory-object = tab with datasourcecode = theme.
     * @param id, OG_OBJ_ID of the inventory-object
     * @return RowFilter, filter that retrieve the photos and cyclos selected by theme and id.
     * @throws Exception
     */
    public RowFilter getRowFilterSnapshots(String theme, String id) throws Exception
	{
    	RowFilter filter = new RowFilter();
    	
    	// When isThemeInUse returns true, the filter uses the second pair of photo/cyclo
    	// attributes (theme and object id) instead of the first. The values are the same in both
    	// cases.
    	if (!isThemeInUse(theme)) {
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME, new String[] {getTheme(theme)});
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID, new String[] {id});
    	} else {
    		filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME_2, new String[] {getTheme(theme)});
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID_2, new String[] {id});
    	}
		return filter;
	}
    
    /**
     * Returns null when any lookup fails: no dataset name, no dataset, no theme, no model
     * definitions or no object id. Only the first model definition is used to read the object id.
     * Exceptions are logged and also give null.
     */
    private Object[][] getSnapshots(ObjectWrapper objectWrapper) {
    	Object[][] values = null;
    	if (objectWrapper == null) return null;
    	try {
	    	String dataSetName = objectWrapper.getDataSetName();
	    	if (dataSetName == null) return null;
			I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);
			
			if (dataSet == null) return null;

			String theme = getThemeByDataSetName(dataSetName);
			if (theme == null) return null;
			ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
			if (modelDefinitions == null || modelDefinitions.length == 0) return null;
			
			ModelDefinition def = modelDefinitions[0];		
			String id = getOG_OBJ_ID(def, objectWrapper);
			if (id == null) return null;
			RowFilter filter = getRowFilterSnapshots(theme, id);
	    	values = zoekFotos(theme, filter);
    	} catch(Exception e) {
    		Message.printError("InventorySuiteClient", e, "Error while get inventory-documents");
    	}
		return values;
    }

    /**
     * set the documents of the selected inventory-object in the project.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
     * @param id, OG_OBJ_ID of the selected inventory-object.
     * @param objectWrapper, spatial inventory-object
     */
    public void setLijstMetFotosCyclos(String theme, String id, SpatialInformationObject objectWrapper) {
    	try {
    		documentPositions = new ArrayList<DocumentPositie>(); 
    		if (objectWrapper == null) {
	    		documentPositions = null;
	    		return;
	    	}
	    	Object[][] values = zoekFotos(theme, getRowFilterSnapshots(theme, id));
	    	// An empty result sets documentPositions to null rather than to an empty list, so
	    	// getLijstMetDocumenten returns null both when no object is selected and when it has
	    	// no photos or cyclos. Callers must check for null.
	    	if (values.length == 0) {
	    		documentPositions = null;
	    		return;
	    	}
	    	for(int i = 0; i < values.length; i++) {
		    		// Each row is read by position: 0 document id, 1 orientation, 2 x, 3 y, 4
		    		// document name. Every one of these cells must be non-null, because toString
		    		// is called on each.
		    		String docId = values[i][0].toString();
		    		// 90 is passed as the default orientation, and 0 as the default for each
		    		// coordinate.
		    		double orientation = Numbers.getDouble(values[i][1].toString(), 90);
		    		double x = Numbers.getDouble(values[i][2].toString(), 0);
		    		double y = Numbers.getDouble(values[i][3].toString(), 0);
		    		Coord2dDouble coord = new Coord2dDouble(x,y);
		    		String docName = values[i][4].toString();
		    		DocumentPositie documentPositie = new DocumentPositie(docId, orientation, coord, docName);
		    		documentPositions.add(documentPositie);
	    	}
    	} catch(Exception e) {
    		Message.printError("InventorySuiteClient", e, "Error bij het ophalen van documenten.");
    	}
    }
    
	/**
	 * The link points to the annotation attribute of the attribute set with ATTRIBUTESET_ID, at
	 * index 0. findAttributeSetId must find that set, or getName fails.
	 */
	public AttributeLink getAttributeLink(ObjectWrapper objectWrapper) {
		DataSetEditor dataSetEditor = getClientManager().getDataSetEditor();
		
		//AttributeSetDefintion = set of attributes (equivalent to table)
		AttributeSetDefinition attributeSetDefinition = objectWrapper.getModelDefinition().findAttributeSetId(ATTRIBUTESET_ID);
		AttributeLink attributeLink = new AttributeLink(dataSetEditor.getOrbitClient(),
				objectWrapper.getDataSetName(),
				objectWrapper.getModelId(),
				objectWrapper.getObjectId(),
				attributeSetDefinition.getName(),
				RequiredAttributes.AIM_ANNOTATION,
				0);
		return attributeLink;
	}
	
	public String getInvisibleForNewThema() {
    	return dataObjectMap.getString("INVISIBLE.FOR.NEW.THEME", "");
    }
	public String getGroupsName() {
		return dataObjectMap.getString ("DATASETGROUPNAME", "Alles");
	}

	public String getExternalDatabase() {
		return dataObjectMap.getString ("EXTERNAL.DATABASE", "inventory");
    }
	
	public String getOrbitServerLocator() {
		// The configured locator, or its default placeholder, is passed through the settings meta
		// mappings before use.
		return Settings.replaceMetaMappings (dataObjectMap.getString ("ORBITSERVER.LOCATOR", "<DISPATCHERAGENT>"));
	}
	
	public String getOrbitServerUserName() {
		String userName = getApplication().getUserLoginName();
		
		String orbitServerUserName = dataObjectMap.getString ("ORBITSERVER.USERNAME", "<EDLUSERNAME>");
		
		// The <EDLUSERNAME> placeholder is replaced with the application's login name first; any
		// other meta mappings are resolved afterwards.
		orbitServerUserName = MetaMappings.replace(orbitServerUserName, "<EDLUSERNAME>", userName);
		return Settings.replaceMetaMappings(orbitServerUserName);
	}
	
	public String getOrbitServerPassword() {
		String userPassword = getApplication().getUserLoginPassword();

		String orbitServerPassword = dataObjectMap.getString ("ORBITSERVER.PASSWORD", "<EDLPASSWORD>");
		
		// Same two-step substitution as the user name, using the login password.
		orbitServerPassword = MetaMappings.replace(orbitServerPassword, "<EDLPASSWORD>", userPassword);
		return Settings.replaceMetaMappings(orbitServerPassword);
	}
	
	public String getOrbitServerGroupName() {
		String groupName = getApplication().getUserGroupLoginName();

		String orbitServerGroupName = dataObjectMap.getString ("ORBITSERVER.GROUPNAME", "<EDLGROUPNAME>");

		// Same two-step substitution, using the login group name.
		orbitServerGroupName = MetaMappings.replace(orbitServerGroupName, "<EDLGROUPNAME>", groupName);
		return Settings.replaceMetaMappings(orbitServerGroupName);
	}
	
	public Object[][] zoekDocumenten(String theme, String id, int[] documentIds) throws Exception {
        if (theme==null||id==null) return null;
        // The id must be numeric, because new Integer throws NumberFormatException otherwise. A
        // null theme or id returns null before any request is built.
        RowFilter filter = getRowFilterDocuments(getTheme(theme), new Integer[] {new Integer(id)});
		
		DataObject dataObjectModule = new DataObject(5);
		dataObjectModule.setInt(0, 6);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		dataObjectModule.setString(2, getDataSetNameByTheme(theme));
		dataObjectModule.setDataObject(3, EDLUtils.getDataObject(filter));
		
		// documentIds are boxed into slot 4. setDocumentList passes an empty array here.
		Integer[] ids = new Integer[documentIds.length];
		for(int i = 0; i < documentIds.length; i++) {
			ids[i] = new Integer(documentIds[i]);
		}
		dataObjectModule.setDataObject(4, new DataObject(ids));
		
		CursorManager.setBusyCursor();
		Object[][] values = null;
		if (!localMode){
			//Send the request to the server-side modules.
			
			DataObject dataObject = moduleServer.process(getGemeenteNIS(), dataObjectModule);
			values = new Object[dataObject.size()][];
			
			for(int x = 0; x < values.length; x++) {
				values[x] = dataObject.getDataObject(x).toArray();
			}
		}else{
			values = xmlManager.findDocuments(filter);
		}
		
		CursorManager.clearBusyCursor();
		return values;
    }

	public void addDocument(String theme, String id, Document document) throws Exception {
		DataObject dataObjectModule = new DataObject(4);
		dataObjectModule.setInt(0, 7);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setDataObject(3, document.getDataObject());
						
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			xmlManager.addDocument(document.getObject());
		}
		// The last-modified stamp is updated after the change in both server and local mode.
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    public void verwijderDocument(Document document) throws Exception {
    	// Theme, id and document id come from the document's own fields. Each must be non-null for
    	// toString to succeed.
    	String theme = document.getField (DocumentModel.THEME[0]).toString ();
        String id = document.getField (DocumentModel.ID[0]).toString ();
        String documentId = document.getField (DocumentModel.DOCUMENTID[0]).toString ();
        DataObject dataObjectModule = new DataObject(6);
		dataObjectModule.setInt(0, 8);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setString(3, theme);
		dataObjectModule.setString(4, id);
		dataObjectModule.setString(5, documentId);
		
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			// Locally the mapped theme from getTheme is used, while the server request carries the
			// theme as given.
			xmlManager.deleteDocument(getTheme(theme), id, documentId);
		}
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    public void removeDocuments(String theme, String id) throws Exception {
    	DataObject dataObjectModule = new DataObject(5);
		dataObjectModule.setInt(0, 9);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setString(3, theme);
		dataObjectModule.setString(4, id);
		
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			xmlManager.deleteDocuments(getTheme(theme), id);
		}
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    
    /**
     * Set documents in a document-list.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme
     * @param id, OG_OBJ_ID of the inventory-object
     */
    public void setDocumentList(String theme, String id){
    	try {
	        Object[][] values = zoekDocumenten(theme, id, new int[]{});
	        List<Document> list = new ArrayList<Document>();
	        // When zoekDocumenten returns null, the panel still receives an empty list, but the
	        // documents field keeps its previous value.
	        if (values != null) {
				for(int i = 0; i < values.length; i++) {
					DocumentModel model = new DocumentModel();
					list.add(new Document(model, values[i]));
				}
				documents = list;
			}
	        ArrayList<Document> listDocuments = (ArrayList<Document>) list;
			getInventarisatiePanel().getDocumentenPanel().changedDocumentList(listDocuments, id);
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while set list with documents.");
		}  
    }
    
	/**
	 * get list with documents
	 * @return List<Document>, document-list
	 */
    public List<Document> getDocumentList(){
    	return documents;
    }
    /**
	 * get ovf-manager = for parsing .ovf-files.
	 * @return OVFManager, ovf-manager = for parsing .ovf-files.
	 */
    public OVFManager getOVFManager(){
    	return ovfManager;
    }

	//Listeners
    
    /**
	 * Edit inventory-object.
	 */
	@Override
	public boolean newInventoryContour(String category, String id) {		
		try{
			Message.print("InventorySuiteClient", "--EDIT INVENTORY OBJECT--");
			Message.print("InventorySuiteClient", "Description : "+category);
			String theme = getThemeByDescription(category);
			Message.print("InventorySuiteClient", "Theme : "+theme);
			// An unknown description is the only case that returns false.
			if (theme==null) return false;
			setObjectTheme(theme);
			setObjectId(id, true);
			String hiddenAttributeNames = getAttributesHiddenByTheme(theme);
			Integer[] visibleAttributeWidths = getWidthsByTheme(theme);
			InventarisatieModel model = maakModelInventaris(theme, hiddenAttributeNames, visibleAttributeWidths);
			// The table name comes from the dataSetName field, not from the theme resolved above.
			String dataSetName = getTableNameByDataSetName(this.dataSetName);
			
			// The id from the listener must parse as an int. Otherwise the exception is logged in
			// the catch below.
			int OG_OBJ_ID = Integer.parseInt(id);
			Message.print("InventorySuiteClient", "- OBJ_ID : "+OG_OBJ_ID);
			Object[][] values = zoekData(theme, getRowFilter(new Integer[] {OG_OBJ_ID}), dataSetName, new int[] {}, model.getKolomNamen());
			Message.print("InventorySuiteClient", "- Number of objects : "+values.length);
			// Only the first returned row is shown, and the map always zooms to it.
			setInventarisatie(theme, new Inventarisatie(model, values[0]), true);
			activateWizard(WIZARD_EDIT_INVENTORY_ITEM);
		}catch(Exception ex){
			Message.printError("InventorySuiteClient", ex, "Error bij het zetten van een nieuw inventarisatie-object (Leegstand).");
			return true;
		}
		return true;
	}
	
	public ArrayList<String> getDescriptions(){
		ArrayList<String >descriptions = getListDescriptions();
		// Descriptions configured as invisible are filtered out of the full list.
		descriptions = removeInvisibleDescriptions(descriptions);
		return descriptions;
	}
}

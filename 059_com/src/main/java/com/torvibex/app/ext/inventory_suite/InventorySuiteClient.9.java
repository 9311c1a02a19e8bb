package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.orbitx.uif.datasetproperties.create.SymbolPreparation;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the inventory suite. Every theme operation either goes to the module server or,
 * when localMode is set, to the local OVF/XML managers, and the dataset-list items stay grouped
 * under "theme" in step with the theme list.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory,
		AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener,
		IThemeInventoryDownListener, ViewInfoListener, ActionListener {
	
	/** List with al the 'AIM'-attributes. */
	private static String[] aimAttributeNames	=	new String[] { RequiredAttributes.AIM_CREATE_DATE_TIME, 
																RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
																RequiredAttributes.AIM_LAST_MOD_USER,
																RequiredAttributes.AIM_CREATE_USER,
																RequiredAttributes.AIM_REF_ID };

	/** List with al the 'Open Geospatial'-attributes. */
	private static String[] objectIdAttributeNames	=	new String[] { RequiredAttributes.OG_OBJ_ID };

	/** Name of the extension. */
	private String extensionName;

	/** Used to send requests to the server. */
	private ModuleServer moduleServer;

	/** Used to read the properties. */
	private DataObjectMap dataObjectMap;
	
	/** Used to manage the datasets. */
	private I_ClientManager clientManager;
	
	private String activeDataSetName;

	/** Used to manage the data locally. */
	private XMLManager xmlManager;

	/**
	 * Used in local mode in place of the module server, for themes and for the dataset files.
	 */
	private OVFManager ovfManager;

	/** Flags that indicates if we work in local mode or not. */
	private boolean localMode;

	/**
	 * Returns the list with all the themes.
	 * Invisible themes are not returned.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemes() {
		// Get all the themes, and return them ...
		ArrayList<String> themes	=	removeInvisibleThemes(getListThemes());
		return themes;
	}

	/**
	 * Returns the list with all the themes.
	 * Invisible themes are also returned.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemesWithInvisibleThemes() {
		// Get all the themes, and return them ...
		ArrayList<String> themes	=	getListThemes();
		return themes;
	}

	/**
	 * Returns the list with all the description.
	 * Invisible themes are also returned.
	 * @return List with all the available descriptions.
	 */
	public ArrayList<String> getDescriptionsWithInvisibleDescriptions() {
		// Get all the descriptions, and return them ...
		ArrayList<String> descriptions	=	getListDescriptions();
		return descriptions;
	}

	/**
	 * Returns the list with all the themes of a certain type.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemesOfType(int spatialObjectType) {
		// Create the return-variable ...
		ArrayList<String> themes	=	new ArrayList<String>();

		// Determine the geometry-type of each of the themes ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		for (String theme : getThemes()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(theme);
			
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			// Themes whose dataset is not in the list, or whose dataset has no model definition,
			// are left out instead of failing the lookup.
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						themes.add(theme);
				}
			}
		}
		
		// Return the result...
		return themes;
	}
	
	/**
	 * Returns the list with all the descriptions of a certain type.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available descriptions.
	 */
	public ArrayList<String> getDescriptionsOfType(int spatialObjectType) {
		// Create the return-variable ...
		ArrayList<String> descriptions	=	new ArrayList<String>();

		// Determine the geometry-type of each of the descriptions ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		// A description is first mapped to its theme and then to its dataset name, before the same
		// type filter is applied.
		for (String description : getDescriptions()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(getThemeByDescription(description));
			
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						descriptions.add(description);
				}
			}
		}
		
		// Return the result...
		return descriptions;
	}

	/**
	 * Returns the list with all the descriptions of a certain type,
	 * including the invisible ones.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available descriptions.
	 */
	public List<String> getDescriptionsOfTypeWithInvisibleDescriptions(int spatialObjectType) {
		// Create the return-variable ...
		List<String> descriptions	=	new ArrayList<String>();

		// Determine the geometry-type of each of the descriptions ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		// Same filter as getDescriptionsOfType, but it starts from the list that includes the
		// invisible descriptions.
		for (String description : getDescriptionsWithInvisibleDescriptions()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(getThemeByDescription(description));
						
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						descriptions.add(description);
				}
			}
		}
		
		// Return the result...
		return descriptions;
	}

	/**
	 * Returns a list with all the available themes for which a dataset
	 * is currently in the dataset-list, sorted in the order of that list.
	 * @return List with al the themes.
	 * @throws Exception		Error during some operation ...
	 */
	public DataObjectMap[] getAllThemes() throws Exception {
		// We will send the login to reconize the user ...
		DataObject dataObject	=	null;
		// In remote mode, slot 0 carries the request code and slot 1 the login id, the same layout
		// the other server requests use. In local mode the themes come from the OVF manager
		// instead, and the filtering below is the same for both sources.
		if (localMode == false) {
			dataObject	=	new DataObject(2);
			dataObject.setInt(0, 15);
			dataObject.setString(1, getServerLogin().getLoginId());
	
			// Process the method ...
			dataObject	=	moduleServer.process(getGemeenteNIS(), dataObject);	
		}else {
			// We collect the data locally ...
			dataObject	=	ovfManager.getAllThemes();
		}

		// Get a list of all the available dataset-items ...
		List<DataSetItem> dataSetItems	=	getClientManager().getDataSetList().getItems();
		Message.print("InventorySuiteClient", "Number of dataset-items in the list : " + dataSetItems.size());
				
		// Get a filtered list of dataobject-maps ...
		DataObjectMap candidate	=	null;
		String dsName				=	null;
		ArrayList<DataObjectMap> themes	=	new ArrayList<DataObjectMap>();
		for (int i = 0; i < dataObject.size(); i++) {
			// Get the next candidate theme ...
			candidate	=	dataObject.getDataObjectMap(i);
			dsName		=	getParameterDataSet(candidate);
			
			// Is this a theme for which a dataset is currently in the list ...
			if (dsName != null) {
				// The inner loop stops at the first item not visible in the list, so only items
				// before that point can match a theme. A theme matching several such items is
				// added once per match.
				for (int j = 0; j < dataSetItems.size(); j++) {
					DataSetItem item				=	dataSetItems.get(j);
					String itemDSName				=	item.getDataSetName();
					
					// If this item is not visible, then we must leave the loop ...
					if (item.isVisibleInList() == false)
						break;
					
					if (dsName.equals(itemDSName) == true)
						themes.add(candidate);
					
				}
			}
		}
							
		Message.print("InventorySuiteClient", "* Number of themes : " + themes.size());
			
		// Go through all the available themes and the datasetitems ...
		ArrayList<DataObjectMap> themeList	=	new ArrayList<DataObjectMap>();	
		DataSetList dataSetList	=	clientManager.getDataSetList();
		DataSetItem dataSetItem	=	null;
		// This pass walks the dataset-list, so the returned array follows the list order, not the
		// order of the themes returned by the server or the local files. Each item takes at most
		// the first theme with its dataset name.
		for (int i = 0; i < dataSetList.size(); i++) {
			// Is this dataset-item currently in the list of available themes ...
			dataSetItem	=	dataSetItems.get(i);
			if (dataSetItem == null)
				continue;
				
			dsName	=	dataSetItem.getDataSetName();
			if (dsName == null)
				continue;
				
			// Within the list of data-objects, find the data-object where the dataset-name
			// attribute is equal to the dataset-name of the dataset-item ...
			boolean found	=	false;
			for (int j = 0; j < themes.size(); j++){
				// Get the current data-object ...
				candidate	=	themes.get(j);
		
				// Get the name of the dataset, for witch this theme is made ...
				String current_DSName = getParameterDataSet(candidate);
				if (current_DSName == null)
					continue;
			
				// Is this is the dataset of this theme, then we can break the loop ...
				if (current_DSName.equals(dsName) != false) {
					// Items that match a theme are moved into the "theme" group. The check after
					// the loop takes an item back out of that group when no theme matches it any
					// more, so both passes keep the grouping in step with the theme list.
					if (dataSetItem.isThemeItem() == false)
						dataSetItem.setGroupName("theme");
					
					themeList.add(candidate);
					found	=	true;
					break;
				}
			}
			
			// A dataset-item without a matching theme is no longer marked as theme ...
			if (found == false && dataSetItem.isThemeItem() == true)
				dataSetItem.setGroupName(null);
		}
		
		Message.print("InventorySuiteClient", "* Number of sort themes : " + themeList.size());
		return (DataObjectMap[])themeList.toArray(new DataObjectMap[0]);
	}

	/**
	 * Adds a theme (= dataset).
	 * @param description			Description of the theme.
	 * @param dsName				Name of the dataset.
	 * @param tableName				Name of the table.
	 * @param category				Category of the theme.
	 * @param period				Period when the theme was created.
	 * @param dataSetDescription	Description of the dataset.
	 * @param source				Source from were the theme originated.
	 * @param owner					Owner of the data.
	 * @param projection			Map projection.
	 * @param scale					Scale at witch sampling ocurs.
	 * @param copyrights			Copyrights, attached to the theme.
	 * @param paramGroupName		Type of the theme.
	 * @param attributes			List with the attributes.
	 * @param legend				File with the theme-legend.
	 * @param sortOrder				Order defining the sorting of the theme.
	 * @param metaDataShape			Name of the shapefile, from with the metadata was generated.
	 * @param symbolLibrary			Library used when no legend file is given.
	 * @return true of the theme has been added, false otherwise.
	 * @throws Exception		In case of some error.
	 */
	public boolean addTheme(String description, String dsName, 
							String tableName, String category, String period, DataSetDescription dataSetDescription,
							String source, String owner, String projection,
							String scale, String copyrights, String paramGroupName, ArrayList<ThemaAttribuut> attributes,
							String legend, String sortOrder, String metaDataShape, SymbolLibrary symbolLibrary) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Add Theme '" + description + "'");
		
		int attributeCount	=	attributes.size();

		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(17 + attributeCount);
		dataObject.setInt(0, 16);
		String username = getServerLogin().getLoginId();
		dataObject.setString(1, username);
		dataObject.setString(2, description);
		dataObject.setString(3, dsName);
		dataObject.setString(4, tableName);
		dataObject.setString(5, category);
		dataObject.setString(6, period);
		dataObject.setString(7, source);
		dataObject.setString(8, owner);
		dataObject.setString(9, projection);
		dataObject.setString(10, scale);
		dataObject.setString(11, copyrights);
		dataObject.setString(12, paramGroupName);
		Legend themeLegend;
		// A legend file, when given, takes precedence. Otherwise a legend is built from the symbol
		// library for this dataset name. Either way slot 13 always holds a legend object.
		if (legend!=null){
			themeLegend = LegendStore.readLegend(legend);
		}else{
			themeLegend = SymbolPreparation.getSymbolLegend(dsName, symbolLibrary);
		}
		dataObject.setIDataObject(13, themeLegend);
		dataObject.setString(14, extensionName);
		dataObject.setString(15, sortOrder);
		dataObject.setString(16, metaDataShape);
		
		
		// Walk through all the attributes and set the value ...
		for (int i = 0; i < attributeCount; i++) {
			ThemaAttribuut attribute	=	(ThemaAttribuut)attributes.get(i);
			dataObject.setDataObject(17 + i, attribute.getDataObject());
		}
		
		// Process the method ...
		CursorManager.setBusyCursor();
		boolean result	=	false;
		
		if(localMode == false){
			DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	reponse.getBoolean(0);
		}else{
			// The local branch receives the raw legend path and the dataset description. The
			// remote request never carries the dataset description.
			result = ovfManager.addTheme(username, description, dsName, tableName, category, period, dataSetDescription, source, owner, projection, scale, copyrights, paramGroupName, legend, attributes, extensionName, sortOrder, metaDataShape, symbolLibrary);
		}
		
		CursorManager.clearBusyCursor();
		
		// Return the result ...
		return result;
	}
	
	/**
	 * Removes a theme, based on the data-name and table-name.
	 * @param description	Description of the theme.
	 * @param dataName		Data-name.
	 * @param tableName		Table-name
	 * @return true if the theme was removed, false otherwise.	
	 * @throws Exception	In case of some error.
	 */
	public boolean removeTheme(String description, String dataName, String tableName) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Remove Theme '" + description + "'");
    	// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(4);
		dataObject.setInt(0, 17);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, dataName);
		dataObject.setString(3, tableName);
		
		// Process the method ...
		CursorManager.setBusyCursor();
		boolean result	=	false;
		// In local mode only the data-name is used; the table-name is ignored.
		if (localMode==false){
			DataObject response	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	response.getBoolean(0);
		}else {
			// We must remove the data locally ...
			result = ovfManager.removeTheme(dataName);
		}
		CursorManager.clearBusyCursor();
		
		// Return the result ...
		return result;
	}

	/**
	 * Removes a theme-information, based on the theme description.
	 * @param description	Description of the theme.
	 * @return true of the theme has been removed, false otherwise.
	 * @throws Exception	Error during the removal of the theme.
	 */
	public boolean removeTheme(String description) throws Exception {
		// First search for the name of the dataset ...
		String datasetName	=	getDataSetNameByTheme(description);
		// Both lookups must succeed, otherwise false is returned and no request is sent at all.
		if (datasetName == null)
			return false;
			
		// Then, search the name of the table, based on the dataset-name ...
		String tableName	=	getTableNameByDataSetName(datasetName);
		if (tableName == null)
			return false;
			
		// Remove the theme based on the information of the description, dataset-name and table-name ...
		Message.print("InventorySuiteClient", 
						"Remove theme with theme-name '" + description + 
						"', dataset-name '" + datasetName + 
						"' and table-name '" + tableName + "'");		
		return removeTheme(description, datasetName, tableName);
	}

	/**
	 * Update a theme.
	 * @param description			Description of the theme.
	 * @param dsName				Name of the data of the theme.
	 * @param tableName				Name of the table.
	 * @param attributes			List with al the attributes, including their size,
	 * 								type and aliases.
	 * @param legend				Legend of the theme.
	 * @return true when the theme has become sucessfully been updated, false otherwise.
	 * @throws Exception			Error during the update of the theme ...
	 */
	public boolean updateTheme(String description, String dsName, String tableName, 
							   ArrayList<ThemaAttribuut> attributes, String legend) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Update Theme '" + description + "'");
		
		int attributeCount	=	attributes.size();

		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(5 + attributeCount);
		dataObject.setInt(0, 18);
		dataObject.setString(1, getServerLogin().getLoginId());
		dataObject.setString(2, dsName);
		dataObject.setString(3, tableName);
		dataObject.setString(4, legend);
		
		// Walk through all the attributes and set the value ...
		for (int i = 0; i < attributeCount; i++) {
			ThemaAttribuut attribute	=	(ThemaAttribuut)attributes.get(i);
			dataObject.setDataObject(5 + i, attribute.getDataObject());
		}
		
		// Process the method ...
		CursorManager.setBusyCursor();
		// This method has no local branch, so the request always goes to the module server,
		// whatever the mode.
		DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
		
		CursorManager.clearBusyCursor();
		boolean result	=	reponse.getBoolean(0);
		return result;
	}

	/**
	 * Mark the dataset-item of the dataset as part of the "theme" group.
	 * @param ds		Dataset, related to the item.
	 */
	private void markAsTheme(I_DataSet ds) {
		// Get the dataset-item in the list ...
		DataSetItem item	=	getDesktop().getDataSetList().find(ds);
		// Datasets that are not shown in the desktop list are left as they are.
		if (item != null)
			item.setGroupName("theme");
	}
	
	/**
	 * Open a already exiting dataset.
	 * @param dsName		Name of the dataset to open.
	 */
	public I_DataSet openDataSet(String dsName) {
		try {
			// Try to open a dataset with the given name ...
			I_DataSet ds	=	getOrbitClient().openDataSet(dsName);
			// A null result and an exception are both logged and turned into a null return, so
			// callers only need to check for null.
			if (ds != null) {
				markAsTheme(ds);
				return ds;
			}
			
			// Error ...
			Message.printError("InventorySuiteClient", "Cannot open dataset '" + dsName + "'");		
			return null;
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while open dataset");			
			return null;
		}
	}

	/**
	 * Add a dataset that relates to a theme to the client-desktop.
	 * @param dsName		Name of the dataset.
	 */
	public void addDataSet(String dsName) {
		try {
			String theName		=	null;
			I_DataSet ds		=	null;
			// In remote mode the dataset is registered with the client manager under an "EOS"
			// location on the login's server. It is then looked up again, because addDataSet here
			// does not hand back the dataset.
			if (localMode == false) {
				// Add the dataset with the used name ...
				Message.print("InventorySuiteClient", "Add dataset with name " + dsName);
				DataSetDescription description	= new DataSetDescription(dsName);
				DataSetLocation addInfo			= new DataSetLocation("EOS", getServerLogin().getServerLocation(), null);
				clientManager.addDataSet(description, addInfo, null, null, null, null, true);
				
				// Get a reference to the dataset ...
				ds	=	getOrbitClient().findDataSet(dsName);
				// This exception is caught below and only logged, so a caller gets no signal that
				// the dataset could not be added.
				if (ds == null)
					throw new RuntimeException("Cannot find dataset '" + dsName + "'");

				// The item is put into the "theme" group before the change event is fired.
				markAsTheme(ds);
				ds.fireChangeEvent();
			}else {
				// Get the local file of the dataset ...
				theName	=	ovfManager.getOVFFile(dsName);
				
				// Open the dataset ...
				Message.print("InventorySuiteClient", "Add dataset with name " + theName);		
				openDataSet(theName);
			}
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while add dataset");
		}
	}

	/**
	 * Remove the dataset with the given name.
	 * @param dsName		Name of the dataset to remove.
	 */	
	public void removeDataSet(String dsName) {
		try {
			// Remote datasets are removed through the client manager, while local ones are only
			// closed on the client.
			if (localMode==false){
				Message.print("InventorySuiteClient", "Remove dataset with name " + dsName);
				clientManager.removeDataSet(dsName);
			}else{
				// Remove the dataset ...
				Message.print("InventorySuiteClient", "Remove dataset with name " + dsName);
				
				//Close the dataset
				getOrbitClient().closeDataSet(dsName);
			}
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while remove dataset");
		}
	}
	
	/**
	 * Remove all occurancesof data from the theme.
	 * @param dName		Theme-name, for which the data must be removed.
	 * @param tName		Name of the table.
	 * @return true if de data has been removed, false otherwise.
	 * @throws Exception	Error during removing of the theme.
	 */
	public boolean removeAllDataTheme(String dName, String tName) throws Exception {
		
		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(4);
		dataObject.setInt(0, 19);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, tName);
		dataObject.setString(3, dName);
		
		// Process the method ...
		DataObject response = null;
		boolean result = false;
		CursorManager.setBusyCursor();
		if(localMode==false){
			response	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	response.getBoolean(0);
		}else{
			xmlManager.removeAllData(dName);
		}
		CursorManager.clearBusyCursor();
		return result;
	}
	
	/**
	 * Retrieves the path of the template-folder from the server.
	 * @return Path of the template-folder.
	 * @throws Exception			In case of some error ...
	 */
	public String getTemplateFolder() throws Exception {
		// Initialize variable and send request
		DataObject dataObject = new DataObject(1);
		dataObject.setInt(0, 27);
		// There is no local branch, so the template folder is always taken from the module server.
		DataObject response = moduleServer.process(getGemeenteNIS(),dataObject);	
		
		// Get the path of the template-folder
		return response.getString(0);		
	}
	
	private boolean isThemeInUse(String theme) throws Exception {
		//initialize and create DataObject
		DataObject dataObject	=	new DataObject(3);
		dataObject.setInt(0, 28);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, getDataSetNameByTheme(theme));
		
		//local or remote
		if(localMode==false){
			//process the request
			DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
			//send the result
			return reponse.getBoolean(0);
		}else{
			return false;
		}
	}

	/**
	 * Remove all the data from the data-folder of a theme.
	 * @param theTheme		Theme for which the data-folder must be removed.
	 * @throws Exception	Error during the removal of the files.
	 */
	public void removeDataFolder(String theTheme) throws Exception {
		// Get the folder, where all the data-of the themes is stored ...
		String folder	=	getPathDocumentenInventarisaties();
		
		// Is the folder known ?
		File file		=	new File(folder);
		String path		=	file.getPath();
		// The folder name comes from getTheme applied to the given theme, and it sits under the
		// inventory documents path.
		String theme	=	path + "/" + getTheme(theTheme);
		
		// Does the folder exist ?
		file			=	new File(theme);
		Message.print("InventorySuiteClient", "Remove data folder : " + file.getPath());		
		if (file.exists() == true) {
			if (file.isDirectory() == true) {
				// Get a list of all the subfolder of the root ...
				File[] files	=	file.listFiles();
				// Deletion goes at most three levels below the theme folder. The return value of
				// File.delete is ignored, and java.io.File cannot delete a non-empty directory, so
				// deeper content leaves its parent folders, and the root, in place without any
				// error.
				for (int i = 0; i < files.length; i++) {
					// Do the same for all the sub-files and folders ...
					File current	=	files[i];
					if (current.isDirectory() == true) {
						// Get a list of all the sub files ...
						File[] theFiles	=	current.listFiles();
						for (int j = 0; j < theFiles.length; j++) {
							// Remove the files ...
							File theFile	=	theFiles[j];
							if (theFile.isDirectory() == true) {
								File[] theElements	=	theFile.listFiles();
								for (int k = 0; k < theElements.length; k++) {
									File theElement	=	theElements[k];
									
									if (theElement.exists() == true)
										theElement.delete();
								}
							}
							if (theFile.exists() == true)
								theFile.delete();
						}
					}
					if (current.exists() == true)
						current.delete();
				}
			}
			
			// Remove the root-folder ...
			file.delete();
		}
	}
	
	/**
	 * Returns a new list with the required attributes, followed by
	 * the given attributes.
	 * @param attributes		List of attributes to append after the required attributes.
	 * @return a new list with the required attributes and the given attributes.
	 */
	public static ArrayList<ThemaAttribuut> addRequiredAttributes(ArrayList<ThemaAttribuut> attributes) {		
		// Start with all the required attributes ...	
		ArrayList<ThemaAttribuut> attrList	=	new ArrayList<ThemaAttribuut>();
		// The ten required attributes always come first, in this fixed order, with the object id
		// first. The given attributes are appended after them in their own order. The input list
		// is left unchanged and nothing is deduplicated, so a required name passed in again
		// appears twice.
		attrList.add(new ThemaAttribuut(RequiredAttributes.OG_OBJ_ID, 
				SystemAttributesNaming.USERNAME_OG_OBJ_ID, 
				RequiredAttributes.ATTRIBUTE_TYPES_INTEGER,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(RequiredAttributes.AIM_CREATE_DATE_TIME,
				SystemAttributesNaming.USERNAME_AIM_CREATE_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_CREATE_USER,SystemAttributesNaming.USERNAME_AIM_CREATE_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_LAST_MOD_DATE_TIME,SystemAttributesNaming.USERNAME_AIM_LAST_MOD_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_LAST_MOD_USER,SystemAttributesNaming.USERNAME_AIM_LAST_MOD_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_REF_ID,SystemAttributesNaming.USERNAME_AIM_REF_ID, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_ANNOTATION,SystemAttributesNaming.USERNAME_AIM_ANNOTATION, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING, 
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_DATE_TIME, SystemAttributesNaming.USERNAME_AIM_VERIFY_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_USER, SystemAttributesNaming.USERNAME_AIM_VERIFY_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_STATUS, SystemAttributesNaming.USERNAME_AIM_VERIFY_STATUS, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		
		// Add the given attributes ...
		int count	=	attributes.size();
		for (int i = 0; i < count; i++)
			attrList.add((ThemaAttribuut)attributes.get(i));

		return attrList;
	}
	
	/**
	 * Checks the correctness of the 'Inventory'-bits of the model-definition.
	 * @param model			Model that must be checked for 'Inventory'-correctness.
	 * @return currently always false.
	 */
	public boolean checkInventory(ModelDefinition model) {
		// Get all the attributes of the model-definition ...
		for (int i = 0; i < model.getAttributeSetCount(); i++) {
			AttributeSetDefinition attrSet	=	model.getAttributeSet(i);
			for (int j = 0; j < attrSet.size(); j++) {
				AttributeDefinition attr	=	attrSet.get(j);
				String attributeName		=	attr.getName();
				if (attributeName.equals(RequiredAttributes.AIM_ANNOTATION) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.AIM_CREATE_USER) == true) {
					
				}
					
				if (attributeName.equals(RequiredAttributes.AIM_REF_ID) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.OG_OBJ_ID) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME) == true) {
					
				}
			}
		}
		
		return false;
	}

	/**
	 * Update the values in the temporaty model ...
	 * @param ds			Name of the dataset with the temporary model.
	 * @param attributes	List with the new values.
	 * @throws Exception	In case of some error.
	 */
	public void updateData(String ds, ArrayList<ThemaAttribuut> attributes) throws Exception {
		// Get the model, based on the name ...
		I_DataSet dataSet	=	getOrbitClient().findDataSet(ds);
		if (dataSet == null)
			return;
		
		// Get the model definition ...
		ModelDefinition model	=	getModelDefinition(dataSet);
		if (model == null)
			return;
			
		// Get all the attributes ...
		AttributeSetDefinition attrSet		=	model.getAttributeSet(0);
		// Only the first attribute set of the model is updated. For each model attribute, the
		// first new attribute with the same name supplies the user name.
		for (int i = 0; i < attrSet.size(); i++) {
			AttributeDefinition attr	=	attrSet.get(i);
			String attrName				=	attr.getName();
			boolean found				=	false;
			for (int j = 0; j < attributes.size(); j++) {
				ThemaAttribuut newAttr	=	(ThemaAttribuut)attributes.get(j);
				if (attrName.equals(newAttr.getName()) == false)
					continue;
					
				attr.setUserName(newAttr.getUsername());
				found	=	true;
				break;
			}
			
			// Only attributes without a new value get the annotation content-type ...
			if (found == false && RequiredAttributes.AIM_ANNOTATION.equals(attrName) == true)
				attr.setContentType("annotations");
		}
	}

	/**
	 * Check if the given name is not already in the
	 * list of reserved words.
	 * @param name		Name to test.
	 * @return true if the name is not already used, 
	 * 		   false otherwise.
	 */
	public boolean isNotUsedName (String name) {
		// Is this name already known as a reserved name ...
		String defaultPath	=	"<SYSTEMPATH>/ext/" + extensionName + "/reserved_words.txt";		
		// The "RESERVED.WORDS" property overrides the default file under the extension folder. The
		// path placeholders are resolved before reading, and the file is read again on every call.
		String path			=	dataObjectMap.getString(
										"RESERVED.WORDS", defaultPath);
								
		// Replace all the constants, inside the path ...
		path	=	Settings.replaceMetaMappings(path);
		
		// Get the list of reserved words ...
		List<String> reservedWords	=	RequiredAttributes.getReservedWords(path);
		
		// Is the name possible ...
		return NameControls.isNotUsedName(reservedWords, name);
	}	

	/**
	 * Checks the given attribute against the required attributes.
	 * @param attributeName		Name of the attribute.
	 * @return false if the attribute is a required attribute,
	 * 		   true otherwise.
	 */
	public static boolean isRequiredAttribute(String attributeName) {
		// Convert the name to lowercase, enabling a case-insensitive search ...
		String [] attributeNames	=	RequiredAttributes.REQUIRED_ATTRIBUTES;
		// The match is case-insensitive, so "Foo" and "FOO" count as the same name. A null name
		// throws a NullPointerException here.
		String name					=	attributeName.toLowerCase();

		// Go through all the required attributes ...
		for (int i = 0; i < attributeNames.length; i++) {
			String attrName	=	attributeNames[i];
			String current	=	attrName.toLowerCase();
			// The result is inverted compared with the method name: false means the name is one of
			// the required attributes.
			if (current.equalsIgnoreCase(name) != false)
				return false;
		}
		
		// Attribute is not a required attribute ...
		return true;
	}

}

package com.torvibex.app.ext.search;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.search.publics.Search;
import com.torvibex.app.ext.search.query.QueryConfiguration;
import com.torvibex.app.ext.search.query.QueryContext;
import com.torvibex.app.ext.search.query.QueryPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Extension that holds attribute queries. The query panels are added to the
 * search panel of the workspace.
 */

public final class SearchClient extends AbstractExtension
    implements Search, AppExtension {

	/**
	 * Set by createExtension; openExtension and createQueryPanel need it set first.
	 */
	private Application application;

	private String extensionName;
	private String extensionType;
	private UserLevel userLevel;
	private DataObjectMap dataObjectMap;
	private QueryPanel[] queryPanels;

	/**
	 * Create the shell, load the module.
	 */

	public void createExtension(Application application, I_Service service,
			String name, String version, String type, int userId,
			DataKey dataKey, Properties language) throws Exception {

		// construct an attribute query shell
		this.application = application;
		this.extensionName = name;
		this.extensionType = type;
		this.userLevel = new UserLevel(userId);

		// load the attribute query definition; the program gives none when it holds no queries
		this.dataObjectMap = (dataKey == null) ? new DataObjectMap() : new DataObjectMap(dataKey);

		// set the language
		Settings.addLanguage(language);

	}

	public void activateWizard(String action) {
		
	}

	public void closeExtension() throws Exception {
		
	}

	public String getExtensionName() {
		return extensionName;
	}

	public String getExtensionType() {
		return extensionType;
	}

	public void saveToWorkspace(String workspace, DataKey interfaceKey) {
		
	}

	public void loadFromWorkspace(String workspace, DataKey interfaceKey) {
		
	}

	public Object getComponent(String name) {
		return null;
	}

	// -----------------------------------------------------------------------
	//
	// start extension
	//
	// -----------------------------------------------------------------------

	/**
	 * Read all query configurations.
	 */

	private QueryConfiguration[] loadQueryConfigurations() {

		ArrayList queryConfigurations = new ArrayList();

		DataObjectMap dataObjectMap = null;

		// A missing QUERIES block is treated as empty, so zero configurations load and no error is
		// logged.
		if ((dataObjectMap = this.dataObjectMap.getDataObjectMap("QUERIES")) == null) {
			dataObjectMap = new DataObjectMap();
		}

		// load the query configurations
		DataObjectMap[] dataObjectMaps = EDLUtils.getDataObjectMaps(
				dataObjectMap, "QUERY");

		// Each QUERY entry is parsed on its own; a failing entry is logged and skipped, so the
		// others still load.
		for (int i = 0; i < dataObjectMaps.length; i++) {
			try {
				dataObjectMap = dataObjectMaps[i];

				// label of the query
				String label = dataObjectMap.getString("LABEL");

				// get the dataset name
				String dataSetName = dataObjectMap.getString("DATASET");
				// Meta mappings are resolved here, so the configuration holds the name later
				// passed to findDataSet.
				dataSetName = Settings.replaceMetaMappings(dataSetName);

				// get the model id
				String modelNameAsString = dataObjectMap.getString("MODEL");

				// MODEL must parse as a short (-32768 to 32767); "70000" throws
				// NumberFormatException and drops this entry.
				short modelId = Short.parseShort(modelNameAsString);

				// get the attributeset name
				String attributeSetName = dataObjectMap.getString("ATTRIBUTESET");

				// get the maximum number of records returned
				String maximumRecordsAsString = dataObjectMap.getString("MAXRECORDS");
				// MAXRECORDS must be a decimal int, or the whole entry is skipped.
				int maximumAttributeRecords = Integer
						.parseInt(maximumRecordsAsString);

				// get the columns to show
				String visible = dataObjectMap.getString("VISIBLE");

				// get the restrictable columns
				String restrictable = dataObjectMap.getString("RESTRICTABLE");

				// get the column widths
				String widths = dataObjectMap.getString("WIDTHS");

				// create the query configuration
				QueryConfiguration queryConfiguration = new QueryConfiguration(
						label, dataSetName, modelId, attributeSetName,
						maximumAttributeRecords, visible, restrictable, widths);

				queryConfigurations.add(queryConfiguration);

			} 
			catch (Exception e) {
				Message.printError("SearchClient", e,
					"Error while reading query configuration");
			}
		}

		// Order follows the QUERY entries, with skipped entries leaving no gaps.
		return (QueryConfiguration[]) queryConfigurations.toArray(new QueryConfiguration[0]);
	}

	/**
	 * Build the query panels for all query configurations.
	 */

	public void openExtension() throws Exception {

		// Order here decides the order in which panels are added to the search panel.
		ArrayList queryPanels = new ArrayList();

		// create all query configurations
		QueryConfiguration[] queryConfigurations = loadQueryConfigurations();
		
		Message.print("SearchClient", "Found "+queryConfigurations.length+" query configurations");

		// create all query panels
		for (int i = 0; i < queryConfigurations.length; i++) {
			// A null panel (dataset, model, attribute set or column not found) is left out
			// quietly; an exception is logged and only that configuration is lost.
			try {
				QueryPanel queryPanel = createQueryPanel(queryConfigurations[i]);
				if (queryPanel != null) {
					queryPanels.add(queryPanel);
				}
			} 
			catch (Exception e) {
				Message.printError("SearchClient", e,
					"Error bij het maken van een query panel");
			}
		}

		// attach all query panels to the main window
		this.queryPanels = (QueryPanel[]) queryPanels.toArray(new QueryPanel[0]);
		
		Message.print("SearchClient", "Adding "+this.queryPanels.length+" query panels");

		// Each panel is added under its configuration label; duplicate labels are passed on as
		// they are.
		for (int i = 0; i < this.queryPanels.length; i++) {
			QueryPanel queryPanel = this.queryPanels[i];
			
			Message.print("SearchClient", "Adding query panel '"+queryPanel.getContext().getConfiguration().getLabel()+"'");
			
			// get the search panel from the application workspace
			application.getWorkspace().getSearchPanel().addItem(
					queryPanel.getContext().getConfiguration().getLabel(),
					queryPanel.getComponent());
		}
	}

	public Application getEDLClient() {
		return application;
	}
	
	/**
	 * Create a new query panel for the specified configuration.
	 */
	
	private QueryPanel createQueryPanel(QueryConfiguration queryConfiguration)
			throws Exception {

		// search the first matching dataset
		String dataSetName = queryConfiguration.getDataSetName();
		
		// A dataset that cannot be found gives no panel rather than an exception.
		I_DataSet dataSet = this.application.getOrbitClient().findDataSet(dataSetName);

		if (dataSet == null) {
			Message.print("SearchClient", "Dataset '" + dataSetName + "' not found");
			return null;
		}

		// model in the dataset
		short modelId = queryConfiguration.getModelId();
		
		ModelDefinition modelDefinition = dataSet.getModelDefinition(modelId);

		if (modelDefinition == null) {
			Message.print("SearchClient", "Model "+modelId+" not found in dataset '" + dataSetName + "'");
			return null;
		}

		// set of attributes in the model
		String attributeSetName = queryConfiguration.getAttributeSetName();
		
		AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet(attributeSetName);

		if (attributeSetDefinition == null) {
			Message.print("SearchClient", "Attributeset '" + attributeSetName + "' not found in dataset '" + dataSetName + "'");
			return null;
		}

		// maximum number of records to return
		int maximumAttributeRecords = queryConfiguration.getMaximumAttributeRecords();
		
		// the list of visible columns
		String visible = queryConfiguration.getVisible();
		
		int[] visibleColumns;
		
		// An empty VISIBLE selects every column, e.g. size 4 gives indexes 0, 1, 2, 3.
		if (visible.length() == 0) {
			// take all columns
			visibleColumns = new int[attributeSetDefinition.size()];
			for (int i = 0; i < visibleColumns.length; i++) {
				visibleColumns[i] = i;
			}
		} else {
			// take only the specified columns
			String[] columnNames = Strings.split(visible, ",;");
			visibleColumns = new int[columnNames.length];
			for (int i = 0; i < visibleColumns.length; i++) {
				int column = attributeSetDefinition.indexOf(columnNames[i]);
				// One unknown column name drops the whole panel, without a log line.
				if (column < 0) {
					return null;
				}
				// Indexes keep the order of the names, so the configured order is the column order
				// passed on.
				visibleColumns[i] = column;
			}
		}
		
		// the list of restrictable columns
		String restrictable = queryConfiguration.getRestrictable();
		
		int[] restrictableColumns;
		
		// Same rule as VISIBLE: empty means every column may be restricted.
		if (restrictable.length() == 0) {
			// take all columns
			restrictableColumns = new int[attributeSetDefinition.size()];
			for (int i = 0; i < restrictableColumns.length; i++) {
				restrictableColumns[i] = i;
			}
		} else {
			// take only the specified columns
			String[] columnNames = Strings.split(restrictable, ",;");
			restrictableColumns = new int[columnNames.length];
			for (int i = 0; i < restrictableColumns.length; i++) {
				int column = attributeSetDefinition.indexOf(columnNames[i]);
				// One unknown column name drops the whole panel here as well.
				if (column < 0) {
					return null;
				}
				restrictableColumns[i] = column;
			}
		}
		
		// the list of column widths
		String widths = queryConfiguration.getWidths();
		
		// Stays null when WIDTHS is empty; QueryContext then gives every column a width of 50.
		int[] columnWidths = null;
		
		if (widths.length() > 0) {
			String[] widthAsString = Strings.split(widths, ",;");
			columnWidths = new int[widthAsString.length];
			for (int i = 0; i < columnWidths.length; i++) {
				// A non-numeric width throws; openExtension logs it and this panel is not built.
				columnWidths[i] = Integer.parseInt(widthAsString[i]);
			}
		}
		
		// the query context will hold all shared information
		ObjectList selectedObjects = application.getDesktop().getSelectedObjectList();
		
		// Both lists come from the desktop, so every query panel shares the same selected and
		// query lists.
		ObjectList queryObjects = application.getDesktop().getQueryObjectList();
		
		QueryContext queryContext = new QueryContext(queryConfiguration,
				dataSet, modelDefinition, attributeSetDefinition, maximumAttributeRecords,
				visibleColumns, restrictableColumns, columnWidths, selectedObjects, queryObjects);

		Message.print("SearchClient", "Created attribute query for '" + attributeSetDefinition.getName() 
				+ "' of model "+modelDefinition.getId()+" in dataset '"+ dataSet.getDataSetName() + "'");

		// create the query panel
		QueryPanel queryPanel = new QueryPanel(queryContext);
		
		return queryPanel;
	}
	
	

}

/*
 * Serves as the client side of a BI report extension. It keeps the application, the module service
 * connection and the configuration map that createExtension hands over, so that overload must run
 * before any helper that reads them. Helpers that talk to the service pack a DataObject with a
 * request code in slot 0 (0 for categories, 1 for system reports, 2 for table creation), call
 * process on the stored ModuleServer and unpack the reply. The category helpers turn configured
 * attributes into ObjectCategories through getCategory, and hasObjectCategories and
 * getValueObjectCategorie then search those lists. The translation helpers check for, or write, a
 * translations.xml file for each configured report whose show value matches a criterion.
 */
package com.torvibex.app.ext.bi_report;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.bi_report.client.ConfigurationReportBIXML;
import com.torvibex.app.ext.bi_report.client.ReportsBIXML;
import com.torvibex.app.ext.bi_report.model.AttributesReportBIXML;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.app.ext.bi_report.model.Category;
import com.torvibex.app.ext.bi_report.model.InsertRecord;
import com.torvibex.app.ext.bi_report.model.ObjectCategories;
import com.torvibex.app.ext.bi_report.model.SystemReport;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class BIReportClient extends AbstractExtension implements AppExtension
{

	private Application application;
	private String extensionName;
	private String extensionType;
	private ModuleServer moduleServer;
	/**
	 * Configuration map from createExtension. makeReportBI passes it on, and the translation
	 * helpers read the support-files folder and the report list from it.
	 */
	private DataObjectMap properties;
	private UserLevel userLevel;
	/**
	 * Filled on the first successful lookup in getClientManager and reused after that. It stays
	 * null until a lookup returns a manager.
	 */
	private I_ClientManager clientManager;

	public BIReportClient()
	{
	}

	/**
	 * Converts the framework's arguments into this class's own types and forwards them to the
	 * overload below. The module name becomes the extension name, and the argument order differs
	 * between the two overloads.
	 */
	@Override
	  public void createExtension(Application app, I_Service moduleServer, String moduleName, String moduleVersion, String moduleType, int ownerID, DataKey extensionID, Properties externalLanguages)
			  throws Exception
	  {
		// The program may open the extension without a module service or configuration.
		createExtension(moduleName, app, (moduleServer == null) ? null : new ModuleServer(moduleServer), moduleType, new UserLevel(ownerID),
				(extensionID == null) ? new DataObjectMap() : new DataObjectMap(extensionID), externalLanguages);
	  }
	/*
	 * -------------------------------------------------------------------
	 * implement AbstractExtension
	 * --------------------------------------------------------------------
	 */
	  public void createExtension(String extName, Application app, ModuleServer moduleServer, String moduleType, UserLevel owner, DataObjectMap configDir, Properties externalLanguages)
			  throws Exception
	  {
		// Every later call depends on these fields: request helpers use moduleServer and the
		// configuration helpers use properties.
		this.application = app;
		this.extensionName = extName;
		this.moduleServer = moduleServer;
		this.extensionType = moduleType;
		this.properties = configDir;
		this.userLevel = owner;

		// Registers the extra language texts through the static Settings class, not on this
		// instance.
		Settings.addLanguage(externalLanguages);
	  }

	@Override
	public void openExtension()  throws Exception {
        }

	public void addWizards(UserLevel owneID, WizardGroup root,
			WizardGroup openGroup, WizardGroup workFlowGroup) {
	}

	@Override
	  public void activateWizard(String wizardID)
	  {
	  }

	@Override
	public void closeExtension()  throws Exception
	  {
	  }

	@Override
	public String getExtensionName()
	  {
		return extensionName;
	  }

	@Override
	public String getExtensionType()
	  {
		return extensionType;
	  }

	@Override
	public void saveToWorkspace(String destinationDirectoryName, DataKey key)
	  {
	  }

	@Override
	public void loadFromWorkspace(String sourceDirectoryName, DataKey key)
	  {
	  }

	@Override
	public Object getComponent(String componentName)
	  {
		// No named components are exposed, so every name yields null.
		return null;
	  }

	public Application getApplicatie()
	{
		return application;
	}

	public DataObjectMap getProperties() {
		return properties;
	}

	/**
	 * Is dit BI XML rapport
	 * @return
	 */
	public static boolean isBIXML(DataObjectMap properties)
	{
		// Reads the nested REPORT_BI_XML map and its BI_XML entry, which defaults to "false". Only
		// the exact, case-sensitive text "true" counts, so "TRUE" or a missing map gives false.
		DataObjectMap dom = properties.getDataObjectMap("REPORT_BI_XML");
		if(dom==null)
			return false;
		String biXML = dom.getString("BI_XML", "false");
		if(biXML==null)
			return false;
		if(biXML.equals("true"))
			return true;
		return false;
	}

	/**
	 * Geef de orbit module client
	 * @return
	 */
	public I_OrbitModuleClient getOrbitClient() {
		// Looks the client up among the application's extensions by interface type. The result is
		// not cached here.
		I_OrbitModuleClient omc = application.findExtension(I_OrbitModuleClient.class);
		return omc;
	}

	public I_ClientManager getClientManager()
	{
		// Lazy lookup: the manager is fetched once and then reused. A null result is not stored,
		// so the next call asks getOrbitClient() again and logs the warning again.
		if(clientManager==null)
		{
			clientManager = getOrbitClient().getClientManager();
			if(clientManager==null)
			{
				Message.printWarning("BIReportClient", "Client Manager is null");
				return null;
			}
		}
		return clientManager;
	}

	/**
	 * Maak de BI XML rapporten aan.
	 */
	public ReportsBIXML makeReportBI(boolean all)
	{
		// Each call builds a new ReportsBIXML over the same configuration map, passing the flag
		// through unchanged.
		ReportsBIXML reportsBIXML = new ReportsBIXML(this, properties, all);

		return reportsBIXML;
	}

	/**
	 * Heb ik een categorieen attribuut?
	 * @param objectCategories
	 * @return
	 */
	public boolean hasObjectCategories(ArrayList<ObjectCategories> objectCategories, String value) throws Exception
	{
		ObjectCategories oc;
		// Linear scan comparing attribute names with exact, case-sensitive equals. An empty list
		// gives false.
		for(int i=0; i<objectCategories.size(); i++)
		{
			oc = objectCategories.get(i);
			String attName = oc.getAttributeName();
			if(attName.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Geef de waarde voor de categorieveld
	 * @param objectCategorie
	 * @param value
	 * @return
	 */
	public String getValueObjectCategorie(ObjectCategories objectCategorie, String value) throws Exception
	{
		ArrayList<Category> cat = objectCategorie.getCategories();
		Category c;
		// A null value is searched as the text "NULL". This is the same text queryCategories in
		// BIReportServer stores in place of null column values, so database nulls still resolve.
		if(value==null)
			value="NULL";
		// The first matching category wins. The result is null when no category equals the value.
		for(int i=0; i<cat.size(); i++)
		{
			c = cat.get(i);
			String categorie = c.getCategory();
			if(categorie.equals(value))
				return c.getCategoryField();
		}
		return null;
	}

	/**
	 * Geef de categorieen van de attributen terug.
	 * @param configBIXML
	 * @return
	 */
	public ArrayList<ObjectCategories> getObjectCategories(ConfigurationReportBIXML configBIXML) throws Exception
	{
		ArrayList<ObjectCategories> categories = new ArrayList<ObjectCategories>();
		ArrayList<AttributesReportBIXML> attributes = configBIXML.getAttributes();
		AttributesReportBIXML atts;
		for(int i=0; i<attributes.size(); i++)
		{
			atts = attributes.get(i);
			String tableName = atts.getTableName();
			String attName = atts.getAttributeName();
			// Attributes without a table name have nothing to query and are skipped.
			if(tableName==null || tableName.length()==0)
				continue;

			// The category column is the attribute name up to its last underscore, so
			// "AREA_CODE_NAME" gives "AREA_CODE". A name with no underscore makes lastIndexOf
			// return -1, and substring then throws.
			String attCategorie = attName.substring(0, attName.lastIndexOf("_"));
			// A null reply from the service drops the attribute instead of adding an empty entry.
			// The server sends null when the table does not exist.
			ArrayList<Category> categorie = getCategory(tableName, attCategorie, attName);
			if(categorie == null)
				continue;
			ObjectCategories oc = new ObjectCategories(attCategorie, attName, categorie);
			categories.add(oc);
		}

		return categories;
	}

	/**
	 * Geef de categorieen van de EC attributen terug.
	 * @param configBIXML
	 * @return
	 */
	public ArrayList<ObjectCategories> getObjectCategoriesEC(ConfigurationReportBIXML configBIXML) throws Exception
	{
		ArrayList<ObjectCategories> categories = new ArrayList<ObjectCategories>();
		ArrayList<AttributesReportBIXML> attributes = configBIXML.getAttributesEC();
		// Unlike getObjectCategories, this method allows a missing EC list and returns an empty
		// list for it.
		if(attributes == null)
			return categories;
		AttributesReportBIXML atts;
		for(int i=0; i<attributes.size(); i++)
		{
			atts = attributes.get(i);
			String tableName = atts.getTableName();
			String attName = atts.getAttributeName();
			if(tableName==null || tableName.length()==0)
				continue;

			String attCategorie = attName.substring(0, attName.lastIndexOf("_"));

			ArrayList<Category> categorie = getCategory(tableName, attCategorie, attName);
			if(categorie == null)
				continue;
			ObjectCategories oc = new ObjectCategories(attCategorie, attName, categorie);
			categories.add(oc);
		}

		return categories;
	}

	public ArrayList<Category> getCategory(String tableName, String categorieField, String categoryValue) throws Exception
	{
		// Request layout for code 0 is [0, table, first column, second column].
		// BIReportServer.queryCategories reads slots 1 to 3 and selects those two columns, so the
		// category prefix and the full attribute name are the columns fetched.
		DataObject data = new DataObject(4);
		data.setInt(0, 0);
		data.setString(1, tableName);
		data.setString(2, categorieField);
		data.setString(3, categoryValue);

		// Every helper passes 0 as the first argument. The server operation that runs is chosen by
		// slot 0 of the data, as BIReportServer.processRequest shows.
		DataObject categories = moduleServer.process(0, data);
		if (categories == null)
			return null;

		ArrayList<Category> cat = new ArrayList<Category>();
		// The reply holds one nested DataObject per table row, so a table with three rows yields
		// three Category objects in row order.
		for(int i=0; i<categories.size(); i++)
		{
			Category category = new Category(categories.getDataObject(i));
			cat.add(category);
		}
		return cat;
	}

	/**
	 * Sla de ingelezen XML systeem report lijst op in de database
	 */
	public boolean setSystemReports(ArrayList<SystemReport> reports) throws Exception
	{
		// Slot 0 carries request code 1 and the reports fill slots 1 to n, so the array is one
		// longer than the list. The server loop starts at index 1 to match. An empty list sends
		// only the code.
		DataObject data = new DataObject(reports.size()+1);
		data.setInt(0, 1);
		for(int i=0; i<reports.size(); i++)
		{
			SystemReport report = reports.get(i);
			data.setDataObject(i+1, report.getDataObject());
		}

		DataObject sReports = moduleServer.process(0, data);
		if (sReports == null)
			return false;
		// The server answers with one boolean slot: false when the system reports table does not
		// exist, true after all rows are inserted.
		return sReports.getBoolean(0);
	}

	public boolean createTable(String tableName, InsertRecord columns) throws Exception
	{
		// Request code 2, with the table name and the serialized InsertRecord. On the server, any
		// validation, parsing or SQL failure comes back as false rather than as an exception.
		DataObject data = new DataObject(3);
		data.setInt(0, 2);
		data.setString(1, tableName);
		data.setDataObject(2, columns.getDataObject());

		DataObject table = moduleServer.process(0, data);
		if (table == null)
			return false;
		return table.getBoolean(0);
	}

	public boolean hasTranslationXMLFiles(String criteria) throws Exception
	{
		boolean translationsExists = true;
		// Report folders live under the client support-files directory. For a report named "sales"
		// the checked path is <support>/sales/_SupportFiles/translations.xml.
		String supportFiles = properties.getString(BIParameters.PARAMETER_SUPPORT_FILES_CLIENT);
		DataObjectMap dom = properties.getDataObjectMap(BIParameters.PARAMETER_BI_REPORTS);
		DataObjectMap[] dataObjectMaps = EDLUtils.getDataObjectMaps(dom, BIParameters.PARAMETER_BI_REPORT);

		// Returns false at the first matching report whose file is missing. Reports with a
		// different show value are ignored, so when nothing matches the result is true.
		for(int i=0; i<dataObjectMaps.length; i++)
		{
			dom = dataObjectMaps[i];
			String report = dom.getString(BIParameters.PARAMETER_REPORT);
			String show = dom.getString(BIParameters.PARAMETER_SHOW);
			// The show value is compared exactly, so criteria must match the configured text,
			// including case.
			if(show.equals(criteria))
			{
				// Is er al een translations.xml file?
			    String fileName = supportFiles+"/"+report+"/_SupportFiles" + "/translations.xml";
			    File file = new File(fileName);
				if(!file.exists())
					return false;
			}
		}
		return translationsExists;
	}

	public void setTranslationXMLFiles(String criteria, DataKey dk) throws Exception
	{
		DataKey dataKey;
		// Selects reports and builds paths the same way as hasTranslationXMLFiles, but writes
		// files instead of checking them.
		String supportFiles = properties.getString(BIParameters.PARAMETER_SUPPORT_FILES_CLIENT);
		DataObjectMap dom = properties.getDataObjectMap(BIParameters.PARAMETER_BI_REPORTS);
		DataObjectMap[] dataObjectMaps = EDLUtils.getDataObjectMaps(dom, BIParameters.PARAMETER_BI_REPORT);
		for(int i=0; i<dataObjectMaps.length; i++)
		{
			dom = dataObjectMaps[i];
			String report = dom.getString(BIParameters.PARAMETER_REPORT);
			String show = dom.getString(BIParameters.PARAMETER_SHOW);
			if(show.equals(criteria))
			{
				// Is er al een translations.xml file? Indien niet, maak een aan.
				String fileName = supportFiles+"/"+report+"/_SupportFiles" + "/translations.xml";
				//translations.xml bestaat niet, kan geschreven worden.
			    File translationFiles = new File(fileName);
				// Existing files are never overwritten. Only missing ones are created, each
				// holding the single given DataKey.
				if(!translationFiles.exists())
				{
					dataKey = dk;

					File file = translationFiles;
					OutputStream out;
					try
					{
						// FileOutputStream does not create missing folders, so an absent
						// _SupportFiles directory ends in the catch below.
						out = new FileOutputStream(file);
						DataKeyStoreXML dataKeyStoreXML = new DataKeyStoreXML();
						dataKeyStoreXML.writeToStream(out, null, new DataKey[]{dataKey});
						out.flush();
						out.close();
					}
					catch (Exception e)
					{
						// A write failure is only logged, and the loop goes on to the next report.
						Message.print("BIReportClient", "Error while write file : "+file.getPath());
					}
				}
			}
		}
	}
}

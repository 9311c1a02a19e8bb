package com.torvibex.toolx.jdsa;

import com.torvibex.tool.Files;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Manage the global JDSA configuration.
 */
public class JDSAConfiguration {

	private List<DataSourceDriver> drivers = new ArrayList<DataSourceDriver>();
	private List<DataSource> dataSources = new ArrayList<DataSource>();
	private static JDSAConfiguration instance;
	/**
	 * Created on the first addListener; null means there is nobody to notify.
	 */
	private List<I_JDSAConfigurationListener> listeners;
	/**
	 * Set only when a file was actually read, and never reset to false.
	 */
	private boolean loaded;

	/**
	 * Get the only instance. (Singleton)
	 * @return
	 */
	public static JDSAConfiguration getInstance(){
		if (instance==null){
			synchronized (JDSAConfiguration.class) {
				if (instance==null){
					instance = new JDSAConfiguration();
				}
			}
		}
		return instance;
	}
	
	private JDSAConfiguration(){
		super();
	}
	
	public void addListener(I_JDSAConfigurationListener listener){
		if (listener==null) return;
		if (listeners==null){
			listeners = new ArrayList<>();
		}
		listeners.add(listener);
	}
	
	public void removeListener(I_JDSAConfigurationListener listener){
		if (listener==null) return;
		if (listeners!=null){
			listeners.remove(listener);
		}
	}
	
	/**
	 * True is the config is correctly loaded from file.
	 * @return
	 */
	public boolean isLoaded(){
		return loaded;
	}
	
	/**
	 * Load the connections file.
	 * @see Settings system.connectionsfile
	 * @throws Exception
	 */
	public void load() throws Exception{
		
		// Cleared before the file check, so a missing file leaves both lists empty rather than
		// keeping earlier entries.
		dataSources.clear();
		drivers.clear();

		String fileName = Settings.replaceMetaMappings(getConnectionsFile(false));

		if (new File(fileName).exists()){
			loadFrom(fileName);
			loaded = true;
		}
		
		// Listeners are told even when no file was found; an exception from loadFrom skips this
		// notification.
		notifyListeners(1, null, null, null, null);
	}

	/**
	 * Save the connections file.
	 * @throws Exception
	 */
	public void save() throws Exception {

		// Saving always targets the main connections file, even when load read a default under
		// <LIBPATH> or <SYSTEMPATH>.
		String fileName = Settings.replaceMetaMappings(getConnectionsFile(true));

		File file = new File (fileName);
		
		File parent = file.getParentFile();
		if (!parent.exists()){
			parent.mkdirs();
		}
		
		Document document = XMLDocuments.newDocument();
		Element connectionListElement = XMLDocuments.appendElement(document, "ConnectionList", null);

		// A fresh ConnectionList starts empty, so its appending setters act here as plain
		// assignment.
		ConnectionList connectionList = new ConnectionList();
		connectionList.setDrivers(drivers);
		connectionList.setDataSources(dataSources);

		DataKey dataKey = new DataKey("ConnectionList","");
		DataKeyWriter.addProperties(connectionList, dataKey);
		DataKeyStoreXML.appendToElement(connectionListElement,
				dataKey);

		XMLDocuments.writeDocument(document, fileName, true);
		Message.print("JDSAConfiguration", "Saved "+drivers.size()+" drivers and "+dataSources.size()+" datasource configurations.");
		
		Files.setGlobalWritable(file);
		
		// Type 8 matches no branch in notifyListeners, so saving fires no callback; listeners that
		// save on change therefore do not recurse.
		notifyListeners(8, null, null, null, null);
	}
	
	/**
	 * Set the drivers and data sources
	 * @param dataSources
	 * @param drivers
	 * @throws Exception
	 */
	public void save(DataSource[] dataSources, DataSourceDriver[] drivers) throws Exception {
		// A null array keeps that list as it is; an empty array clears it.
		if (dataSources!=null){
			this.dataSources.clear();
			for (DataSource dataSource:dataSources){
				this.dataSources.add(dataSource);
			}
		}
		if (drivers!=null){
			this.drivers.clear();
			for (DataSourceDriver dataSourceDriver:drivers){
				this.drivers.add(dataSourceDriver);
			}
		}
		
		save();
	}

	/**
	 * List drivers
	 * @return
	 */
	public DataSourceDriver[] listDrivers() {
		return drivers.toArray(new DataSourceDriver[0]);
	
	}

	/**
	 * Get the driver with the given name.
	 * @param name
	 * @return
	 */
	public DataSourceDriver getDriver(String name) {
		// Names match ignoring case; a null name matches nothing and yields null.
		for (DataSourceDriver driver:drivers){
			if (driver.getName().equalsIgnoreCase(name)){
				return driver;
			}
		}
		return null;
	}

	/**
	 * Add the given driver.
	 * @param driver
	 * @return
	 */
	public boolean addDriver(DataSourceDriver driver) {
		// Rejected when a driver with the same name in any case exists; listeners are told only on
		// success.
		if (getDriver(driver.getName())==null){
			drivers.add(driver);
			notifyListeners(5, null, null, driver, null);
			return true;
		}
		
		return false;
	}

	/**
	 * Update the given driver.
	 * @param name
	 * @param driver
	 * @return
	 */
	public boolean updateDriver(String name, DataSourceDriver driver) {

		DataSourceDriver existingDriver = getDriver(name);
		
		if (existingDriver!=null){
			int pos = drivers.indexOf(existingDriver);
			drivers.set(pos, new DataSourceDriver(driver));
			// Listeners receive the argument, not the instance stored in the list, and hear of the
			// driver before any data source is renamed.
			notifyListeners(6, null, null, existingDriver, driver);
			
			// The comparison is case-sensitive, so a change in case alone also renames the driver
			// in matching data sources.
			if (!existingDriver.getName().equals(driver.getName())){
				for (DataSource dataSource:dataSources){
					if (dataSource.getDriverName()!=null){
						// Only data sources whose driver name equals the old name exactly are
						// updated.
						if (dataSource.getDriverName().equals(existingDriver.getName())){
							DataSource updatedDataSource = new DataSource(dataSource);
							updatedDataSource.setDriverName(driver.getName());
							pos = dataSources.indexOf(dataSource);
							// set does not change the list's structure, so the surrounding
							// for-each iterator stays valid.
							dataSources.set(pos, updatedDataSource);
							notifyListeners(3, dataSource, updatedDataSource, null, null);
						}
					}
				}
			}
			
			return true;
		}
		
		return false;
	}

	public boolean deleteDriver(String name) {

		DataSourceDriver driver = getDriver(name);
		
		if (driver!=null){
			// Data sources that name this driver are left unchanged.
			drivers.remove(driver);
			notifyListeners(7, null, null,driver, null);
			return true;
		}
		
		return false;
	}

	/**
	 * List data sources
	 * @return
	 */
	public DataSource[] listDataSources() {
		return dataSources.toArray(new DataSource[0]);
	}

	/**
	 * Get the data source with the given name.
	 * @param name
	 * @return
	 */
	public DataSource getDataSource(String name) {
		for (DataSource dataSource:dataSources){
			if (dataSource.getName().equalsIgnoreCase(name)){
				return dataSource;
			}
		}
		return null;
	}
	
	/**
	 * Add a new data source.
	 * @param dataSource
	 * @return
	 */
	public boolean addDataSource(DataSource dataSource) {
		// Same name rule as addDriver: case-insensitive, and listeners are told only when added.
		if (getDataSource(dataSource.getName())==null){
			dataSources.add(dataSource);
			notifyListeners(2, dataSource, null, null, null);
			return true;
		}
		
		return false;
	}

	/**
	 * Update a data source.
	 * @param name
	 * @param dataSource
	 * @return
	 */
	public boolean updateDataSource(String name, DataSource dataSource) {
		DataSource original = getDataSource(name);
		
		if (original!=null){
			int pos = dataSources.indexOf(original);
			// The replacement keeps the original's position in the list.
			dataSources.set(pos, new DataSource(dataSource));
			notifyListeners(3, original, dataSource, null, null);
			return true;
		}
		
		return false;
	}

	/**
	 * delete a data source.
	 * @param name
	 * @return
	 */
	public boolean deleteDataSource(String name) {
		DataSource original = getDataSource(name);
		
		if (original!=null){
			dataSources.remove(original);
			notifyListeners(4, original, null, null, null);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Type codes: 1 loaded, 2 source added, 3 source updated, 4 source deleted, 5 driver added, 6
	 * driver updated, 7 driver deleted.
	 */
	private void notifyListeners(int type, DataSource original, DataSource next, DataSourceDriver orignialDriver, DataSourceDriver nextDriver) {
		if (listeners==null){
			return;
		}
		
		// A listener must not add or remove listeners while being notified, or the iteration
		// fails.
		for (I_JDSAConfigurationListener listener:listeners){
			try{
				if (type==1){
					listener.jdsaConfigurationLoaded(this);
				}else if (type==2){
					listener.jdsaDataSourceAdded(this, original);
				}else if (type==3){
					listener.jdsaDataSourceUpdated(this, original, next);
				}else if (type==4){
					listener.jdsaDataSourceDeleted(this, original);
				}else if (type==5){
					listener.jdsaDriverAdded(this, orignialDriver);
				}else if (type==6){
					listener.jdsaDriverUpdated(this, orignialDriver, nextDriver);
				}else if (type==7){
					listener.jdsaDriverDeleted(this, orignialDriver);
				}
			}catch (Exception e){
				Message.printError("JDSAConfiguration", e, "Error notifying listener : "+listener);
			}
		}
	}

	/**
	 * get the name of the connections file for the given mode (read/write)
	 * @param forSave
	 * @return
	 */
	private static String getConnectionsFile(boolean forSave) {
		// try to load the main connections file
		String main = Settings.replaceMetaMappings(Settings.get("system.connectionsfile", "<SYSTEMDATAPATH>/connections.xml"));

		// if the main file exists take it.
		if (new File(main).exists() || forSave){
			// For saving, the main path is returned whether or not it exists, so it can be
			// created.
			return main;
		}
		
		String fileName = main;

		if (new File(fileName).exists()){
			return fileName;
		}
		
		// if not check if there is a default configuration file in lib/system dir.
		fileName = Settings.replaceMetaMappings("<LIBPATH>/system/connections.xml");

		// if default file exists take it.
		if (new File(fileName).exists()){
			return fileName;
		}
		
		// fall back to the default file in system dir.
		fileName = Settings.replaceMetaMappings("<SYSTEMPATH>/system/connections.xml");
		
		// Returned even when it does not exist; load then reads nothing.
		return fileName;
	}

	/**
	 * Load a global connection file
	 * @param fileName
	 * @throws Exception
	 */
	private void loadFrom(String fileName) throws Exception {
		Message.print("JDSAConfiguration", "Loading '"+fileName+"'");
		Document document = XMLDocuments.readDocument(fileName);

		Node connectionListElement = XMLDocuments.getChild(document,
				"ConnectionList");

		// The XML element is turned back into a ConnectionList through its Source and Driver
		// properties.
		ConnectionList connectionList = (ConnectionList)DataKeyReader.create(DataKeyStoreXML.asDataKey(connectionListElement),ConnectionList.class.getCanonicalName());
		
		for (DataSource dataSource:connectionList.getDataSources()){
			dataSources.add(dataSource);
		}
		
		for (DataSourceDriver driver:connectionList.getDrivers()){
			drivers.add(driver);
		}
		
		Message.print("JDSAConfiguration", "Loaded "+drivers.size()+" drivers and "+dataSources.size()+" datasource configurations.");
	}

}

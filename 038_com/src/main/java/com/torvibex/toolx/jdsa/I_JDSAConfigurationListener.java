/*
 * JDSAConfiguration calls these methods on each registered listener after it changes its lists. It
 * wraps each call so that an exception from one listener is logged and the remaining listeners are
 * still notified.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;

/**
 * Listener for the global configuration
 */
public interface I_JDSAConfigurationListener {
	public void jdsaConfigurationLoaded(JDSAConfiguration jdsaConfiguration);
	
	public void jdsaDataSourceAdded(JDSAConfiguration jdsaConfiguration, DataSource dataSource);
	
	/**
	 * The old value is the entry that was replaced. The new value may be the caller's argument,
	 * while the list holds a copy of it.
	 */
	public void jdsaDataSourceUpdated(JDSAConfiguration jdsaConfiguration, DataSource oldDataSource, DataSource newDataSource);
	
	public void jdsaDataSourceDeleted(JDSAConfiguration jdsaConfiguration, DataSource dataSource);
	
	public void jdsaDriverAdded(JDSAConfiguration jdsaConfiguration, DataSourceDriver driver);
	
	public void jdsaDriverUpdated(JDSAConfiguration jdsaConfiguration, DataSourceDriver oldDriver, DataSourceDriver newDriver);
	
	public void jdsaDriverDeleted(JDSAConfiguration jdsaConfiguration, DataSourceDriver driver);
}

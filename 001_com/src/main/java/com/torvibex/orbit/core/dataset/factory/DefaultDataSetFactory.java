package com.torvibex.orbit.core.dataset.factory;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;

import java.util.Properties;

/**
 * Support for reading file formats.
 */
public final class DefaultDataSetFactory implements ADataSetFactory 
{
	public final DataSet openADataSet(
		Object plugin,
		Object parent,
		ResourcePool drivers,
		String resource,
		boolean problemsAsWarnings,
		Properties readOnlyAttributes) throws Exception {
		
		// Find the resource driver that should read the file.
		ResourceDriverInfo types[] =
			ResourceDriverManager.getResourceDriverInfo();
		// Every registered driver description is offered to findReadDriver. The chosen class is
		// then created by name, so it needs a public no-argument constructor.
		ResourceDriverInfo info =
			ResourceDriverManager.findReadDriver(types, resource);
		// A null return tells the caller the type is unsupported, as the interface documents, and
		// no exception is raised.
		if (info == null) {
			// Do not show an exception.
			return null;
		}

		// Construct an instance of the driver for the file format.
		ResourceDriver driver = (ResourceDriver) Class.forName(
			info.getClassName()).newInstance();

		// Open the resource for reading.
		Properties properties = readOnlyAttributes != null ? readOnlyAttributes : new Properties();
		driver.openResource(drivers, resource, properties);
		
		// Read in the memory data into a new data set.
		DataSet dataSet = driver.readResource(true);
		
		return dataSet;
	}
}

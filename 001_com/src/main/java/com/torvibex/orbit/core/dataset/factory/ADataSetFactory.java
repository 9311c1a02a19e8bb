package com.torvibex.orbit.core.dataset.factory;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;

import java.util.Properties;

/**
 * Data set factory.
 */
public interface ADataSetFactory 
{
	/**
	 * Read a resource, such as a file or directory of data, returning a
	 * DataSet object.
	 * @param plugin Own plugin object.
	 * @param parent Parent component.
	 * @param drivers Defined resource drivers.
	 * @param resource Resource file or directory.
	 * @param problemsAsWarnings What to do with problems/warnings. If true
	 * then problems are logged as warnings; otherwise they are errors.
	 * @param readOnlyAttributes Read-only attributes.
	 * @return Read data set, or null if file type is unsupported.
	 * @throws Exception If the file cannot be read.
	 */
	public DataSet openADataSet(
		Object plugin,
		Object parent,
		ResourcePool drivers,
		String resource,
		boolean problemsAsWarnings,
		Properties readOnlyAttributes) throws Exception;
}

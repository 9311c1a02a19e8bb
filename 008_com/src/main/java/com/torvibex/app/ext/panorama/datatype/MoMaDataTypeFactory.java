/*
 * Registers this class by name with DataTypeRegistry when the extension loads, then serves as the
 * factory for the "moma" data type. register and unregister add and remove the class name. canOpen
 * accepts names ending in ".moma". createInstance builds a MoMaDataType from the location,
 * properties and tool application.
 */
package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.datatype.DataTypeRegistry;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.network.I_ServiceProvider;

import java.util.Properties;

public final class MoMaDataTypeFactory implements DataTypeRegistry.Factory, Extension
{
	@Override
	public String getDescription()
	{
		return "Mapping extension to the orbit datatype API";
	}

	@Override
	public void register() throws Exception
	{
		DataTypeRegistry.addFactory(MoMaDataTypeFactory.class.getName());
	}

	@Override
	public void unregister() throws Exception
	{
		DataTypeRegistry.removeFactory(MoMaDataTypeFactory.class.getName());
	}

	@Override
	public String getDataTypeIdentifier()
	{
		return "moma";
	}

	@Override
	public boolean canOpen(String fileExtension)
	{
		// Case is folded before the suffix test, so "Run.MOMA" is accepted.
		return fileExtension.toLowerCase().endsWith(".moma");
	}

	@Override
	public DataType createInstance(DataSetLocation dataSetLocation, Properties properties, I_OrbitClient orbitClient, ToolApplication toolApplication, ServerLogin serverLogin, I_ServiceProvider serviceProvider) throws Exception
	{
		// The client, login and service provider are not handed on; the five trailing constructor
		// arguments are null.
		return new MoMaDataType(dataSetLocation, properties, toolApplication, null, null, null, null, null);
	}
}

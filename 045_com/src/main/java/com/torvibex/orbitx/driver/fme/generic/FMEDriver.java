package com.torvibex.orbitx.driver.fme.generic;

import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;
import COM.safe.fmeobjects.IFMEUniversalReader;
import COM.safe.fmeobjects.IFMEUniversalWriter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.driver.fme.common.FMECommonReader;
import com.torvibex.orbitx.driver.fme.common.FMECommonWriter;
import com.torvibex.orbitx.driver.fme.common.FMEDisplayAttributes;
import com.torvibex.orbitx.driver.fme.common.FMEFormat;
import com.torvibex.orbitx.driver.fme.common.FMELibrary;
import com.torvibex.orbitx.driver.fme.common.FMEModelHolder;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
* Driver that relies on the FME universal reader and writer.
*/
public final class FMEDriver
	implements ResourceDriver
{

	// Fields -------------------------------------------------------------------------------------

	/**
	* The context for this driver, see ResourceDriver.setContext for details
	*/
	private DataSet context;

	/**
	* The path of the resource
	*/
	private String resourcePath;

	/**
	* The properties of the resource
	*/
	private Properties properties;

	/**
	* Lock to avoid concurrent access to the resource
	*/
	private Object lock;

	/**
	* The dataset read from the resource, kept until the resource is closed
	*/
	private DataSet dataSet;

	/**
	* Create this driver
	*/
	public FMEDriver()
	{
		// Serialises readResource and closeResource, which both read and replace the cached
		// dataSet.
		super();
		lock = new Object();
	}

	// ResourceDriver functions -------------------------------------------------------------------

	/**
	* Get the context for this driver.
	* The context is defined by a dataset on which the resource is linked.
	*
	* @return null if no context was set (see setContext)
	*/
	public final DataSet getContext()
	{
		return context;
	}

	/**
	* Set the context on which the resource is linked.
	*
	* @param dataset Context dataset
	*/
	public final void setContext(DataSet dataset)
	{
		this.context = dataset;
	}

	/**
	* Get information about the formats supported by this driver.
	*/
	public final ResourceDriverInfo getDriverInfo()
		throws Exception
	{
		// Get FMEFormats available in a given FME installation
		FMEFormat formats[];
		// Without an FME installation the driver still registers, with an empty format list,
		// instead of failing.
		if (!FMELibrary.isFMEAvailable())
		{
			formats = new FMEFormat[0];
		}
		else
		{
			formats = FMECommonReader.getAvailableFormats();
		}

		// Create the resource format info data structures from the FMEFormat infos
		String filter;
		float readQ, writeQ;
		ArrayList<ResourceFormat> fmts = new ArrayList<ResourceFormat>();
		for (int i = 0; i < formats.length; i++)
		{
			// Get FME informations
			FMEFormat format = formats[i];
			String ext[] = format.getPrimaryFileExtensions();
			// Both the file filter and the settings keys are built from the first extension, so
			// formats without one are skipped.
			if (ext.length == 0)
				continue;

			// Build the file filter for this format
			filter = "*." + ext[0];

			// Get quality settings
			readQ = Numbers.getFloat(Settings.get("driver.fme." + ext[0] + ".read.quality"), 0.5f);
			writeQ = Numbers.getFloat(Settings.get("driver.fme." + ext[0] + ".write.quality"), 0.0f);
			Message.print("FMEDriver", "FME format '" + ext[0] + "' support: " +
				"read=" + readQ + ", write=" + writeQ);

			// OK, add this format for this driver
			fmts.add(new ResourceFormat(format.getFormatLongName(),
				"FME supported format", "", filter, readQ, writeQ,
				true, false, FormatProperties.createDefaultProperties()));
		}

		return new ResourceDriverInfo(FMEDriver.class.getName(),
			"FME Driver", "Example Vendor", Versions.CURRENT_VERSION,
			fmts.toArray(new ResourceFormat[0]));
	}

	/**
	* Open a file as a resource.
	*
	* @param pool the ResourcePool in which the resource has to be opened, must be null
	* @param path the path of the resource. Value of the string depends on format
	* @param properties properties of the resource. Value of the properties depend on format
	*/
	public final void openResource(ResourcePool pool, String path, Properties properties)
		throws Exception
	{
		// Opening only stores the path and properties. Nothing is read until readResource.
		if (pool != null)
			throw new RuntimeException("FMEDriver : Cannot open resource '" +
				path + "' from a resource pool");
		this.resourcePath = path;
		this.properties = properties;
	}

	/**
	* Close the dataset read from the resource, if any.
	*/
	public final void closeResource()
		throws Exception
	{
		synchronized (lock)
		{
			if (dataSet != null)
			{
				try
				{
					dataSet.close();
				}
				catch (Exception e)
				{
					Message.printError("FMEDriver", e, "Error while closing dataset");
				}
			}
			// Cleared even if close threw, so the next read always reloads from the file.
			dataSet = null;
		}
	}

	/**
	* Reset resource to its initial state.
	* <br>This closes the resource.
	*/
	public final void resetResource()
		throws Exception
	{
		closeResource();
	}

	/**
	* Does this resource supports dynamic reading ?
	* <br>If true, the read method is meant to copy the resource contents on the fly
	* and the function returns null.
	*
	* @see readResource
	*/
	public final boolean hasDynamicReading()
	{
		return false;
	}

	/**
	* Can this resource be read ?
	*/
	public final boolean canReadResource()
		throws Exception
	{
		return true;
	}

	/**
	* Transfert the resource to a dataset for a simple read.
	*
	* @param seq Unused
	*
	* @return The dataset read from the resource
	*/
	public final DataSet readResource(boolean seq)
		throws Exception
	{
		synchronized (lock)
		{
			// There is no partial reader, we buffer everything in memory
			if (dataSet == null)
			{
				// Create FME format infos
				String inputfile = resourcePath;
				FMEFormat format = findFormatForFile(inputfile);
				Message.print("FMEDriver", "Format is " + format);

				// Create FME session, open reader and extract data
				IFMESession session = FMECommonReader.createSession();
				IFMEUniversalReader reader = null;
				FMEModelHolder models[];
				Legend legend;
				try
				{
					IFMEStringArray params = session.createStringArray();
					Message.print("FMEDriver", "Using FME reader '" + format.getReaderWriterName() + "'");
					reader = session.createReader(format.getReaderWriterName(), false, params);
					// The array passed to createReader is disposed, and a fresh one is used for open.
					params.dispose();
					params = session.createStringArray();
					// Directory-based formats also receive "IDs" followed by the file name without
					// directory or extension.
					if (format.openReaderWithDirectory())
					{
						params.append("IDs");
						params.append(stripExtension(inputfile));
					}
					String s = format.getReaderOpenName(inputfile);
					Message.print("FMEDriver", "Opening '" + s + "'");
					reader.open(s, params);
					params.dispose();
					models = new FMEReader().readObjects(format, session, reader);
					// The legend is built from the read models before the reader and session are
					// released.
					legend = FMEDisplayAttributes.createLegend(models);
				}
				finally
				{
					try
					{
						if (reader != null)
							reader.close();
					}
					finally
					{
						session.dispose();
					}
				}

				// Create the memory dataset
				Model mss[] = new Model[models.length];
				for (int i = 0; i < models.length; i++)
					mss[i] = models[i].getModel();
				// The dataset is created with NO_EDITING permissions.
				dataSet = new MemoryDataSet(
					new DataSetDescription(inputfile), DataSetPermissions.NO_EDITING,
					mss, legend, inputfile, null, null);
			}
			return dataSet;
		}
	}

	/**
	* Can this resource write a dataset ?
	*/
	public final boolean canWriteResource()
		throws Exception
	{
		return true;
	}

	/**
	* Transfer the dataset to the resource, replacing previous value.
	*
	* @param dataset The DataSet to transfer
	* @param toc If true, nothing is written
	* @param taskMessage Unused
	*/
	public final void writeResource(DataSet dataset, boolean toc, StatusList taskMessage)
		throws Exception
	{
		// Configure the models that will be sent to the writer
		Model models[] = ModelMerger.createModels(dataset);
		Legend legend = dataset.getLegend();

		if (toc)
			return;

		// Clear the last dataset cache with the loaded content (if any)
		resetResource();

		// Create FME session
		IFMESession session = FMECommonReader.createSession();
		IFMEUniversalWriter writer = null;
		try
		{
			// Get FME format
			FMEFormat format = findFormatForFile(resourcePath);
			IFMEStringArray params = session.createStringArray();
			Message.print("FMEDriver", "Opening FME writer '" + format.getReaderWriterName() + "'");
			writer = session.createWriter(format.getReaderWriterName(), params);
			params.dispose();
			params = session.createStringArray();
			if (format.openWriterWithDirectory())
			{
				params.append("IDs");
				params.append(stripExtension(resourcePath));
			}
			// The name passed to open comes from the format and may differ from resourcePath.
			String s = format.getWriterOpenName(resourcePath);
			Message.print("FMEDriver", "Opening '" + s + "'");
			writer.open(s, params);
			params.dispose();

			// Write all the models
			FMECommonWriter.writeModels(models, legend, session, writer, null, true, true, true, true);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			finally
			{
				session.dispose();
			}
		}
	}

	// Private methods ----------------------------------------------------------------------------

	/**
	* Guess the correct reader/writer to use for this file.
	*
	* @param path The file path
	*/
	private static FMEFormat findFormatForFile(String path)
		throws Exception
	{
		// The first format with a matching primary extension wins, so the order of
		// getAvailableFormats decides between formats that share an extension. Throws when no
		// extension matches.
		FMEFormat formats[] = FMECommonReader.getAvailableFormats();
		for (int i = 0; i < formats.length; i++)
		{
			FMEFormat fmts = formats[i];
			String exts[] = fmts.getPrimaryFileExtensions();
			for (int j = 0; j < exts.length; j++)
				if (Pattern.matches(path, "*." + exts[j]))
					return fmts;
		}
		throw new RuntimeException("FMEDriver : No FME reader/writer has extension for file '" +
			path + "'");
	}

	/**
	* Strip path and extension from file name
	*/
	private static String stripExtension(String path)
	{
		File f = new File(path);
		String name = f.getName();
		// Cuts at the first dot after position 0. Example: "/data/roads.v2.dxf" gives "roads". A
		// name starting with a dot is kept whole.
		if (name.indexOf('.') > 0)
			name = name.substring(0, name.indexOf('.'));
		return name;
	}

}

package com.torvibex.orbitx.uif.dataseteditor.util;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.io.File;

/**
 * Saves data sets to vector files: a permanent copy chosen by the user, or a temporary file
 * that is removed when the program ends.
 */
public final class DataSetSave 
{

	/** The extension of the files written */
	private static final String EXTENSION = "ovf";

	private DataSetSave()
	{ }

	/**
	 * Save a copy of a data set to a file chosen by the user; an existing file is only replaced
	 * after the user agreed.
	 *
	 * @param dataSet the data set to save
	 * @param parent the component the file dialog is shown over (may be null)
	 * @return the saved data set, opened in the client of the source, or null when cancelled
	 */
	public static I_DataSet saveAs(I_DataSet dataSet, Component parent) throws Exception
	{ return saveAs(dataSet, parent, false); }

	/**
	 * Save a copy of a data set to a file chosen by the user.
	 *
	 * @param dataSet the data set to save
	 * @param parent the component the file dialog is shown over (may be null)
	 * @param overwrite true to replace an existing file without asking
	 * @return the saved data set, opened in the client of the source, or null when cancelled
	 */
	public static I_DataSet saveAs(I_DataSet dataSet, Component parent, boolean overwrite) throws Exception
	{
		String path = FileSelection.selectWriteDataset(null, parent, null, new String[] { EXTENSION }, null, overwrite);
		if (path == null)
			return null;

		/* The CRS and data type of the source go with the copy when it has them. */
		DataSetDescription description = new DataSetDescription(path);
		String sourceName = dataSet.getDataSetName();
		try
		{
			description.setCRS(DataSetCRS.getResourceCRS(sourceName));
			description.setDataType(ContentType.getDataType(sourceName));
		}
		catch (Exception ex)
		{ Message.print("DataSetSave", "No CRS or data type for '" + sourceName + "': " + ex.getMessage()); }

		Message.print("DataSetSave", "Saving '" + sourceName + "' as '" + path + "'");
		DataSetUnit.saveFile(path, description, dataSet.getModels());
		return open(dataSet.getOrbitClient(), path);
	}

	/**
	 * Save a data set unit to a temporary file, open it in the client of a dataset list and
	 * update the list.
	 *
	 * @return the opened data set
	 */
	public static I_DataSet saveTemporary(DataSetList list, DataSetUnit unit) throws Exception
	{
		I_DataSet dataSet = saveTemporary(list.getClient(), unit, unit.getDataSetName());
		list.update();
		return dataSet;
	}

	/**
	 * Save a data set unit to a temporary file and open it.
	 *
	 * @param client the client the data set is opened in
	 * @param unit the models and description to save
	 * @param name the name the temporary file starts with (may be empty)
	 * @return the opened data set
	 */
	public static I_DataSet saveTemporary(I_OrbitClient client, DataSetUnit unit, String name) throws Exception
	{
		String prefix = "orbit." + EXTENSION + ".";
		if (name != null && name.trim().length() > 0)
			prefix += name.trim().replaceAll("[^A-Za-z0-9_-]", "_") + ".";
		File file = File.createTempFile(prefix, "." + EXTENSION);
		// The writer creates the file itself.
		file.delete();
		file.deleteOnExit();

		Message.print("DataSetSave", "Saving temporary dataset '" + file.getPath() + "'");
		DataSetUnit.saveFile(file.getPath(), unit.getDataSetDescription(), unit.getModels());
		return open(client, file.getPath());
	}

	/** Return the data set of a path, opening it when the client does not have it yet. */
	private static I_DataSet open(I_OrbitClient client, String path) throws Exception
	{
		I_DataSet dataSet = client.findDataSet(path);
		if (dataSet == null)
			dataSet = client.openDataSet(path);
		return dataSet;
	}

}

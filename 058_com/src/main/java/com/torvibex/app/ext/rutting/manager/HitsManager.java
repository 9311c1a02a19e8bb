/*
 * Loads rutting results tied to a file and keeps them until cleared. createRuttingResults calls
 * the static loader, which derives the results file from the given file and opens it through the
 * client as a data set. The loader turns each point object of model 1 into a RuttingResult and
 * then closes the data set. getRuttingResults returns null before the first load and after clear.
 * The overlay image is loaded on first request and then reused.
 */
package com.torvibex.app.ext.rutting.manager;

import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.app.ext.rutting.model.RuttingResult;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;

public class HitsManager
{
	/**
	 * Source file from which RuttingDataType derives the path of the results data set.
	 */
	private File file;

	/**
	 * Null until createRuttingResults runs, and null again after clear.
	 */
	private ArrayList<RuttingResult> results;

	private Image overlayImage;

	public HitsManager(File file)
	{
		this.file = file;
	}

	public ArrayList<RuttingResult> getRuttingResults()
	{
		return this.results;
	}

	public void clear()
	{
		this.results = null;
	}

	public void createRuttingResults(I_OrbitClient client)
	{
		// The loader returns an empty list on every failure path, so after this call the cache is
		// not null.
		this.results = HitsManager.getListRuttingResults(client, this.file);
	}

	public static ArrayList<RuttingResult> getListRuttingResults(I_OrbitClient client, File file)
	{
		try
		{
			ArrayList<RuttingResult> list = new ArrayList<RuttingResult>();

			// When the derived results file does not exist, the empty list is returned rather than
			// null.
			File resultsFile = RuttingDataType.getResultsFile(file);

			if(resultsFile.exists())
			{
				I_DataSet dataSet = client.openDataSet(resultsFile.getPath());

				// The data set is closed only when the open call returned one. fillRuttingResults
				// catches its own exceptions, so a failure while reading objects still reaches the
				// close call.
				if(dataSet != null)
				{
					fillRuttingResults(dataSet, list);

					client.closeDataSet(resultsFile.getPath());
				}
			}

			return list;
		}
		catch(Exception e)
		{
			// Any exception from the file check, open or close yields a fresh empty list, so
			// callers never receive null.
			Message.printError("HitsManager", e, "Error while get list rutting results.");

			return new ArrayList<RuttingResult>();
		}
	}

	private static void fillRuttingResults(I_DataSet dataSet, ArrayList<RuttingResult> list)
	{
		try
		{
			String crs = dataSet.getDataSetDescription().getCRS();

			// Only the model with id 1 is read, and its default attribute set supplies every
			// attribute below.
			Model model = dataSet.getModel(1L);
			ModelDefinition modelDefinition = model.getDefinition();

			AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);

			// If one object fails, the catch below ends the whole loop. Results added before that
			// object stay in the list, so a partial list can come back without any signal other
			// than the logged error.
			for(int i = 0; i < model.getObjectCount(); i++)
			{
				SpatialInformationObject object = model.getObject(i);

				// Every object is expected to carry point geometry. Any other geometry throws
				// ClassCastException, which stops the loop.
				SpatialPoint spatialObject = (SpatialPoint) object.getSpatialObject();

				// The first vertex of the point is tagged with the data set's CRS so it can be
				// transformed later.
				CRSCoordinate coordinate = new CRSCoordinate(crs, spatialObject.getCoordinate(0));

				// The object id is the fallback. It is replaced only when the attribute set
				// defines an ID attribute.
				String id = "" + object.getObjectId();

				if(FeatureAttributes.hasAttributeDefinition(attributeSetDefinition, FeatureAttributes.ID_ATTRIBUTE))
				{
					id = FeatureAttributes.getAttributeValue(modelDefinition, attributeSetDefinition, FeatureAttributes.ID_ATTRIBUTE, object);
				}

				// Each numeric attribute is converted with 0.0 passed as the fallback value. The
				// same is done for both angle attributes.
				double area = Numbers.getDouble(FeatureAttributes.getAttributeValue(modelDefinition, attributeSetDefinition, FeatureAttributes.AREA_ATTRIBUTE, object), 0.0);

				double angleMinimum = Numbers.getDouble(FeatureAttributes.getAttributeValue(modelDefinition, attributeSetDefinition, FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE, object), 0.0);

				double angleMaximum = Numbers.getDouble(FeatureAttributes.getAttributeValue(modelDefinition, attributeSetDefinition, FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE, object), 0.0);

				list.add(new RuttingResult(id, area, angleMinimum, angleMaximum, coordinate));
			}
		}
		catch(Exception e)
		{
			Message.printError("HitsManager", e, "Error while get rutting results.");
		}					
	}

	public Image getImageOverlay()
	{
		// Loaded lazily on first call and cached for later calls.
		if(this.overlayImage == null)
		{
			this.overlayImage = Resources.getImage("vertex_handler_yellow.png");
		}

		return this.overlayImage;
	}
}

/*
 * Writes clash-detection results to point datasets on disk and reads them back: one shared
 * results.ovf in the analyze directory, one objects dataset per clearance type, and one points
 * dataset per cluster sequence. saveItems builds the per-type objects datasets first, then the
 * results dataset, then the points files. getClearanceObjects reverses this by scanning for
 * objects files and rebuilding ClearanceObject instances from their attributes and the matching
 * points file. Status and classification edits find an object by its sequence attribute and
 * rewrite that one value. Newly written datasets are opened, given model 1, filled, saved,
 * described in an .ord file when a CRS is known, and closed.
 */
package com.torvibex.app.ext.clash_detection.manager;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.execute.ExecuteClashDetection;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * The only state is the data type given to the constructor; the static methods work on the client
 * directly, while the instance methods open and close datasets through that data type.
 */
public class HitsManager
{
	/**
	 * Fixed name of the shared results dataset, resolved inside the analyze directory by each
	 * method that touches it.
	 */
	private static final String FILENAME_RESULT = "results.ovf";
	/**
	 * Clusters with more points than this are saved as an empty points dataset; e.g. 150000 points
	 * exceeds 100000, so writePointsDataSet clears the list and flags the object, and
	 * collectPoints later substitutes one point at the object's centre.
	 */
	private static final int MAX_POINTS_PER_CLUSTER = 100000;
	/**
	 * Public text constants for callers; "not defined" is the same text passed to the
	 * ClearanceObject constructor in getClearanceObjects.
	 */
	public static final String VALUE_NOT_DEFINED = "not defined";
	public static final String VALUE_FOLLOW_UP = "follow up";
	public static final String VALUE_OK = "ok";
	/**
	 * Supplies the per-type and analyze directories, the list of files to scan, and the open and
	 * close calls used for datasets.
	 */
	private ClashDetectionDataType clashDetectionDataType;

	public HitsManager(ClashDetectionDataType clashDetectionDataType)
	{
		this.clashDetectionDataType = clashDetectionDataType;
	}
	
	/**
	 * Opens results.ovf in the client only when the directory is set and the file exists; nothing
	 * is created here, so it shows results only after saveItems has written them.
	 */
	public static void openDataSets(I_OrbitClient orbitClient, File analyzeDirectory)
	{
		if( analyzeDirectory == null)
			return;
		
		try
		{
			File resultsFile =  new File(analyzeDirectory, FILENAME_RESULT);
			if( resultsFile.exists() == true)
			{
				orbitClient.openDataSet(resultsFile.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while open datasets" );
		}
	}
	
	/**
	 * Closes results.ovf only if the client already has it open, so with nothing open it does
	 * nothing; the absolute path is used for both lookup and close.
	 */
	public static void closeDataSets(I_OrbitClient orbitClient, File analyzeDirectory)
	{
		if( analyzeDirectory == null)
			return;
		
		try
		{
			File resultsFile =  new File(analyzeDirectory, FILENAME_RESULT);
			I_DataSet	dataSetResults = orbitClient.findDataSet(resultsFile.getAbsolutePath());
			if( dataSetResults != null)
				orbitClient.closeDataSet(resultsFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while close datasets" );
		}
	}
	
	/**
	 * Because the objects and results datasets are built before writePointsDataSet may clear an
	 * oversized point list, their count attribute keeps the original number of points. Each stage
	 * catches its own errors, so a failure in one stage does not stop the next.
	 */
	public void saveItems(ClearanceObject[] items, boolean isHits, boolean isNear, boolean isWatchlist)
	{
		String sFile;
		File objFile;
		
		// Each flag passes the whole array; createObjectsDataSet keeps only items whose type
		// matches the given type string.
		if( isHits == true)
			createObjectsDataSet("Hit", items);
		
		if( isNear == true)
			createObjectsDataSet("Near", items);
		
		if( isWatchlist == true)
			createObjectsDataSet("Watch", items);
		
		try
		{
			File analyzeDirectory = this.clashDetectionDataType.getAnalyzeDirectory();
			if( analyzeDirectory != null)
			{
				File resultsFile =  new File(analyzeDirectory, FILENAME_RESULT);
				// The results file is opened through the data type rather than the client and
				// closed again at the end of this block.
				I_DataSet dataSetObjects = this.clashDetectionDataType.openDataSet(resultsFile.getPath());
				if( dataSetObjects != null)
				{
					ModelDefinition modelDefinition = createModelDefinition();
					
					//Create AttributeeSetDefinition
					AttributeSetDefinition attributeSetDef = createAttributeSetDefinition();
					modelDefinition.addAttributeSet(attributeSetDef);
					
					// Create model
					Model model = Model.create(modelDefinition);
					// Model id 1 from createModelDefinition is the id later read back by
					// setAttributeValue, collectPoints and getClearanceObjects.
					dataSetObjects.setModels(new Model[] {model});
					
					// Overwritten for each item, so the .ord file gets the CRS of the last item;
					// with an empty array it stays null and writeOrdFile writes nothing.
					String dataSetCRS = null;
					for( int i=0; i < items.length; i++)
					{
						ClearanceObject item = items[i];
						
						String clearanceType = item.getType();
						String sequence = item.getSequence();
						// Stored as text, e.g. 0.25 becomes "0.25", which getClearanceObjects
						// parses back with Double.parseDouble.
						String distance = "" + item.getDistance();
						ArrayList<CloudPoint> pointsList = item.getList();
						dataSetCRS = item.getCRS();
						int numberOfPoints = pointsList.size();
						String status = item.getStatus();
						String clashcategory = "";
						if( item.getClassification() != null)
							clashcategory = item.getClassification();
						
						
						// Each object is represented by the centre of its spatial bounds;
						// collectPoints reuses this point when a cluster was saved without points.
						Coord3dDouble coordinate = item.getSpatialBounds().getCenter3D();
						
						SpatialPoint spatialPoint = SpatialPoint.create(modelDefinition.getCoordinateModel (), coordinate);
						// Object ids run from 1 to n in array order.
						SpatialInformationObject  spatialObject = new SpatialInformationObject(i+1, spatialPoint, null );
						
						// Create attribute-set for the object
						AttributeSet attributeSet = createAttributeSet(attributeSetDef, clearanceType, sequence, distance, numberOfPoints, status, clashcategory);
						spatialObject.addAttributeSet(attributeSet);
						
						// Add object to the model
						model.addObject(spatialObject, true);
					}
					
					dataSetObjects.save();
					writeOrdFile(resultsFile, dataSetCRS, modelDefinition, "Results Clash Detection");
					clashDetectionDataType.closeDataSet(resultsFile.getPath());
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while create results-dataset" );
		}
		
		// Points files go to the directory of each item's own type, named sequence plus
		// "_points.ovf", which is the name getClearanceObjects looks for next to the objects file.
		// Items without a sequence, or whose type has no directory, are skipped.
		for( int i=0; i < items.length; i++)
		{
			ClearanceObject item = items[i];
			String sequence = item.getSequence();
			if( sequence == null)
				continue;
			
			try
			{
				String type = item.getType();				
				File dir = clashDetectionDataType.getDirectory(type);
				if( dir == null)
					continue;
				
				sFile = dir.getPath() + "/" + sequence + "_points.ovf";
				objFile = new File(sFile);
				// An existing file is deleted first; if the delete fails, the old points file
				// stays as it is and nothing is written.
				if( objFile.exists() == true)
				{
					if( objFile.delete() == true)
					{
						writePointsDataSet(objFile, item);
					}
				}
				else
				{
					writePointsDataSet(objFile, item);
				}
			}
			catch(Exception e)
			{
				Message.printError("HitsManager", e, "Error during create points-file" );
			}
		}
	}
	
	/**
	 * Removes each regular file the data type lists, keeping .ops files unless deleteOpsFile is
	 * true. FileMonitor releases each file before deletion, and the result of each delete is only
	 * logged, so a file that could not be deleted does not raise an error.
	 */
	public void deleteAllFiles(boolean deleteOpsFile)
	{
		try
		{
			File[] files = this.clashDetectionDataType.getAllFiles();
			
			for( int i=0; i < files.length; i++)
			{
				File file = files[i];
				
				if( deleteOpsFile == false)
				{
					String fileName = file.getPath();
					if( fileName.endsWith(".ops") == true)
						continue;
				}
				
				// Directories in the list are passed over; only regular files are deleted.
				if( file.isFile() == true)
				{
					FileMonitor.releaseFile(file.getPath());
					boolean deleted = file.delete();
					Message.print("HitsManager", "-Delete file '" + file.getPath() + "' : " + deleted);
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while delete all files" );
		}
	}
	
	/**
	 * Deletes only files whose path ends in .ops, releasing each from FileMonitor first, and logs
	 * whether each delete succeeded.
	 */
	public void deleteOPSFiles()
	{
		try
		{
			File[] files = this.clashDetectionDataType.getAllFiles();
			
			for( int i=0; i < files.length; i++)
			{
				File file = files[i];
				
				String fileName = file.getPath();
				if( fileName.endsWith(".ops"))
				{
					FileMonitor.releaseFile(file.getPath());
					boolean deleted = file.delete();
					Message.print("HitsManager", "-Delete ops-file '" + file.getPath() + "' : " + deleted);
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while delete the ops-files" );
		}
	}
	
	/**
	 * Each dataset written here uses model id 1 with 3D coordinates; the readers fetch the model
	 * by id 1L, so the two must stay in step.
	 */
	private static ModelDefinition createModelDefinition()
	{
		long modelId = 1;
		CoordinateModel coordinateModel = CoordinateModel.CM_3D;
		return new ModelDefinition(modelId, "Model", coordinateModel, 1, 0);
	}
	
	/**
	 * Defines the "Attributes" set with six attributes, all filled with strings by
	 * createAttributeSet. getAttributeValue and setAttributeValue look up the set by the name
	 * "Attributes", and the attribute names are the keys used when reading and writing values.
	 */
	private static AttributeSetDefinition createAttributeSetDefinition()
	{
		AttributeSetDefinition attributeSetDef = new AttributeSetDefinition( AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		
		AttributeDefinition attributeDefinition = new AttributeDefinition("type", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		attributeDefinition = new AttributeDefinition("sequence", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		attributeDefinition = new AttributeDefinition("distance", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		attributeDefinition = new AttributeDefinition("count", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		attributeDefinition = new AttributeDefinition("status", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		attributeDefinition = new AttributeDefinition("classification", null, 8, null);
		attributeSetDef.add(attributeDefinition);
		
		return attributeSetDef;
	}
	
	private static AttributeSet createAttributeSet(AttributeSetDefinition attributeSetDef, 
			String type, String sequence, String distance, int numberOfPoints, String status,
			String classification)
	{
		// Values are placed by looking up each name's index, so the order of attributes in the
		// definition does not matter here.
		Object[] values = new Object[attributeSetDef.size()];
		AttributeSet attributeSet = new AttributeSet(attributeSetDef.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, values );
		
		int attributeIndex = attributeSetDef.indexOf("type");
		attributeSet.setObject(attributeSetDef, attributeIndex, type);
		
		attributeIndex = attributeSetDef.indexOf("sequence");
		attributeSet.setObject(attributeSetDef, attributeIndex, sequence);
		
		attributeIndex = attributeSetDef.indexOf("distance");
		attributeSet.setObject(attributeSetDef, attributeIndex, distance);
		
		attributeIndex = attributeSetDef.indexOf("count");
		// The point count is stored as text, e.g. 42 becomes "42".
		String sNumber = "" + numberOfPoints;
		attributeSet.setObject(attributeSetDef, attributeIndex, sNumber);
		
		attributeIndex = attributeSetDef.indexOf("status");
		attributeSet.setObject(attributeSetDef, attributeIndex, status);
		
		attributeIndex = attributeSetDef.indexOf("classification");
		attributeSet.setObject(attributeSetDef, attributeIndex, classification);
		
		return attributeSet;
	}
	
	/**
	 * Writes the .ord description at the dataset's path with its extension replaced by ord,
	 * recording the CRS and display name. Without a CRS no .ord file is written at all.
	 */
	private static void writeOrdFile(File file, String dataSetCRS, ModelDefinition modelDefinition, String userName) throws Exception
	{
		if( dataSetCRS == null)
			return;
		
		String sFileIndex = Files.replaceExtension(file.getPath(), "ord");
		DataSetDescription dataSetDescription = new DataSetDescription(file.getPath());
		dataSetDescription.setCRS(dataSetCRS);
		dataSetDescription.setUserName(userName);
		ResourceDescriptor.writeFile(sFileIndex, dataSetDescription, new ModelDefinition[]{modelDefinition});
	}
	
	/**
	 * Fills one objects dataset with only the items of the given type. Object ids come from each
	 * item's position in the full array, so ids can have gaps: for items Hit, Near, Hit, the Hit
	 * file gets ids 1 and 3.
	 */
	private void writeObjectsDataSet(File objectsFile, String clearanceType, ClearanceObject[] items)
	{
		try
		{
			I_DataSet dataSetObjects = clashDetectionDataType.openDataSet(objectsFile.getPath());
			if( dataSetObjects == null)
				return;
			
			ModelDefinition modelDefinition = createModelDefinition();
			
			//Create AttributeeSetDefinition
			AttributeSetDefinition attributeSetDef = createAttributeSetDefinition();
			modelDefinition.addAttributeSet(attributeSetDef);
			
			// Create model
			Model model = Model.create(modelDefinition);
			dataSetObjects.setModels(new Model[] {model});
			
			// As in saveItems, this holds the CRS of the last matching item and stays null if none
			// match, which skips the .ord file.
			String dataSetCRS = null;
			for( int i=0; i < items.length; i++)
			{
				ClearanceObject item = items[i];
				
				String clearanceType_ = item.getType();
				if( clearanceType_.equals(clearanceType) == false)
					continue;
				
				String sequence = item.getSequence();
				String distance = "" + item.getDistance();
				ArrayList<CloudPoint> pointsList = item.getList();
				dataSetCRS = item.getCRS();
				int numberOfPoints = pointsList.size();
				String status = item.getStatus();
				String clashcategory = "";
				if( item.getClassification() != null)
					clashcategory = item.getClassification();
				
				
				Coord3dDouble coordinate = item.getSpatialBounds().getCenter3D();
				
				SpatialPoint spatialPoint = SpatialPoint.create(modelDefinition.getCoordinateModel (), coordinate);
				SpatialInformationObject  spatialObject = new SpatialInformationObject(i+1, spatialPoint, null );
				
				// Create attribute-set for the object
				AttributeSet attributeSet = createAttributeSet(attributeSetDef, clearanceType_, sequence, distance, numberOfPoints, status, clashcategory);
				spatialObject.addAttributeSet(attributeSet);
				
				// Add object to the model
				model.addObject(spatialObject, true);
			}
			
			dataSetObjects.save();
			String userName = null;
			// Maps the type to the display name stored in the .ord file; any other type gets null.
			if( "Hit".equals(clearanceType) == true)
				userName = "Hits";
			else if( "Near".equals(clearanceType) == true)
				userName = "Near hits";
			else if( "Watch".equals(clearanceType) == true)
				userName = "Watch list";
			
			writeOrdFile(objectsFile, dataSetCRS, modelDefinition, userName);
			clashDetectionDataType.closeDataSet(objectsFile.getPath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while create object-dataset" );
		}
	}
	
	/**
	 * Builds the objects file path from the type's directory and the name returned by
	 * ExecuteClashDetection.getFileName, and returns without writing if either is missing.
	 */
	private void createObjectsDataSet(String clearanceType, ClearanceObject[] items)
	{
		String sFile;
		File objFile;
		
		try
		{
			File dir = clashDetectionDataType.getDirectory(clearanceType);
			if( dir == null)
				return;
			
			String clearanceampsName = ExecuteClashDetection.getFileName(clearanceType); 
			if( clearanceampsName == null)
				return;
			
			// String.replace swaps every ".ops" in the whole path, not only at the end; e.g. a
			// name "hits.ops" gives "hits_objects.ovf". writeStatus and writeClassification build
			// the same path, so the three must agree.
			sFile = dir.getPath() + "/" + clearanceampsName;
			
			// Update the ops-filename
			String objectsFileName = sFile.replace(".ops", "_objects.ovf");
			
			// Create the dataset
			objFile = new File(objectsFileName);
			// A file that cannot be deleted is left as it is, and no new dataset is written.
			if( objFile.exists() == true)
			{
				if( objFile.delete() == true)
				{
					writeObjectsDataSet( objFile, clearanceType, items);
				}
			}
			else
			{
				writeObjectsDataSet(objFile, clearanceType, items);
			}
		}
		catch(Exception e)
		{
			Message.printError("HitsManager", e, "Error during creating objects-dataset" );
		}
	}
	
	/**
	 * Writes one dataset of plain 3D points for a single cluster, with ids 1 to n and no
	 * attributes. Over MAX_POINTS_PER_CLUSTER, the list from getList is cleared and the dataset is
	 * saved empty; collectPoints treats an empty dataset as this case.
	 */
	private void writePointsDataSet(File pointsFile, ClearanceObject clearanceObject)
	{
		try
		{
			ArrayList<CloudPoint> pointsList = clearanceObject.getList();
			String dataSetCRS = clearanceObject.getCRS();
			 
			I_DataSet dataSetPoints = clashDetectionDataType.openDataSet(pointsFile.getPath());
			if( dataSetPoints == null)
				return;
			
			ModelDefinition modelDefinition = createModelDefinition();
			
			// Create model
			Model model = Model.create(modelDefinition);
			dataSetPoints.setModels(new Model[] {model});
			
			int numberOfPoints = pointsList.size();
			if( numberOfPoints <= HitsManager.MAX_POINTS_PER_CLUSTER)
			{
				for( int i=0; i < numberOfPoints; i++)
				{
					CloudPoint point = pointsList.get(i);
					Coord3dDouble coordinate = point.getOPoint3D().getCoordinate();
					
					SpatialPoint spatialPoint = SpatialPoint.create(modelDefinition.getCoordinateModel (), coordinate);
					SpatialInformationObject spatialObject = SpatialInformationObject.create(i+1, spatialPoint, null );
					
					// Add object to the model
					model.addObject(spatialObject, true);
				}
				
				clearanceObject.setMaximumIsReached(false);
			}
			else
			{
				Message.printWarning("HitsManager", "Maximum points for cluster is reached : " + numberOfPoints + " points (maximum is " + MAX_POINTS_PER_CLUSTER + ")");
				pointsList.clear();
				clearanceObject.setMaximumIsReached(true);
			}
			
			dataSetPoints.save();			
				
			// Write the ord-file
			if( dataSetCRS != null)
			{
				// Unlike writeOrdFile, an existing .ord file is removed first and no user name is
				// set.
				String sFileIndex = Files.replaceExtension(pointsFile.getPath(), "ord");
				File ordFile = new File(sFileIndex);
				if( ordFile.exists() == true)
					ordFile.delete();
				
				DataSetDescription dataSetDescription = new DataSetDescription(pointsFile.getPath());
				dataSetDescription.setCRS(dataSetCRS);
				ResourceDescriptor.writeFile(sFileIndex, dataSetDescription, new ModelDefinition[]{modelDefinition});
			}
				
			clashDetectionDataType.closeDataSet(pointsFile.getPath());
		}
		catch(Exception e)
		{
			Message.printError("HitsManager", e, "Error while create points-dataset" );
		}
	}
	
	/**
	 * Reads one named attribute from the first set of the "Attributes" definition and returns it
	 * as text, or null when the set or value is absent; callers treat null as a missing attribute.
	 */
	private static String getAttributeValue(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject spatialObject, String attributeName)
		throws Exception
	{
		AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
		AttributeSet[] attributeSets = spatialObject.getAttributeSets(dataSet, modelDefinition, attributeSetDefinition);
		if( ( attributeSets == null) || ( attributeSets.length == 0))
			return null;
		
		AttributeSet attributeSet = attributeSets[0];
		if( attributeSet == null)
			return null;
		
		Object valueObj = attributeSet.getObject(spatialObject, attributeSetDefinition, attributeName, null);
		if( valueObj == null)
			return null;
		
		String value = valueObj.toString();
		return value;
	}
	
	/**
	 * Scans model 1 in order and updates only the first object whose sequence equals the given
	 * one; with no match nothing changes. Callers save the dataset afterwards.
	 */
	private static void setAttributeValue(I_DataSet dataSet, String sequence, String attributeName, String value)
	throws Exception
	{
		Model model = dataSet.getModel(1L);
		if( model == null)
			return;
		
		int numberOfObjects = model.getObjectCount();
		for( int i=0; i < numberOfObjects; i++)
		{
			SpatialInformationObject spatialObject = model.getObject(i);
			ModelDefinition modelDefinition = model.getDefinition();
			
			// Check if sequence-value found
			String sequenceCurrent = getAttributeValue(dataSet, modelDefinition, spatialObject, "sequence");
			if( ( sequenceCurrent == null) || ( sequenceCurrent.equals(sequence) == false))
				continue;
			
			// Sequence found, set attribute-value
			AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
			AttributeSet[] attributeSets = spatialObject.getAttributeSets(dataSet, modelDefinition, attributeSetDefinition);
			// Once the sequence matches, the loop ends whether or not a value could be set.
			if( ( attributeSets == null) || ( attributeSets.length == 0))
				break;
			
			AttributeSet attributeSet = attributeSets[0];
			if( attributeSet == null)
				break;
			
			int indexClassification = attributeSetDefinition.indexOf(attributeName);
			attributeSet.setObject(attributeSetDefinition, indexClassification, value);
			break;
		}				
	}
	
	/**
	 * Updates the status of one object, found by sequence, in the per-type objects dataset. The
	 * path is built exactly as in createObjectsDataSet; if that file does not exist, nothing is
	 * created.
	 */
	public void writeStatus(String sequence, String status, String clearanceType)
	{
		try
		{
			File dir = clashDetectionDataType.getDirectory(clearanceType);
			if( dir == null)
				return;
			
			String clearanceampsName = ExecuteClashDetection.getFileName(clearanceType); 
			if( clearanceampsName == null)
				return;
			
			String sFile = dir.getPath() + "/" + clearanceampsName;
			
			// Update the ops-filename
			String objectsFileName = sFile.replace(".ops", "_objects.ovf");
			File objectsFile = new File(objectsFileName);
			if( objectsFile.exists() == false)
				return;
			
			I_DataSet dataSetObjects = clashDetectionDataType.openDataSet(objectsFile.getPath());
			if( dataSetObjects == null)
				return;
			
			setAttributeValue(dataSetObjects, sequence, "status", status);
			dataSetObjects.save();
			clashDetectionDataType.closeDataSet(objectsFile.getPath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while write status to the dataset" );
		}
	}
	
	/**
	 * Updates status in results.ovf. If the client already has the file open, that instance is
	 * changed, saved and left open; otherwise the file is opened through the data type, changed,
	 * saved and closed.
	 */
	public void writeStatusToResultsDataSet(I_OrbitClient orbitclient, File analyzeDirectory, String sequence, String status)
	{
		if( analyzeDirectory == null)
			return;
		
		try
		{
			File resultsFile =  new File(analyzeDirectory, FILENAME_RESULT);
			if( resultsFile.exists() == false)
				return;
			
			// If dataset is open, get dataset
			I_DataSet dataSetObjects = orbitclient.findDataSet(resultsFile.getAbsolutePath());
			if( dataSetObjects != null)
			{
				setAttributeValue(dataSetObjects, sequence, "status", status);
				dataSetObjects.save();
				return;
			}
			
			dataSetObjects = clashDetectionDataType.openDataSet(resultsFile.getPath());
			if( dataSetObjects == null)
				return;
			
			setAttributeValue(dataSetObjects, sequence, "status", status);
			dataSetObjects.save();
			clashDetectionDataType.closeDataSet(resultsFile.getPath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while write status to the results-dataset" );
		}
	}
	
	/**
	 * Same path building and lookup as writeStatus, but for the classification attribute.
	 */
	public void writeClassification(String sequence, String classification, String clearanceType)
	{
		try
		{
			File dir = clashDetectionDataType.getDirectory(clearanceType);
			if( dir == null)
				return;
			
			String clearanceampsName = ExecuteClashDetection.getFileName(clearanceType); 
			if( clearanceampsName == null)
				return;
			
			String sFile = dir.getPath() + "/" + clearanceampsName;
			
			// Update the ops-filename
			String objectsFileName = sFile.replace(".ops", "_objects.ovf");
			File objectsFile = new File(objectsFileName);
			if( objectsFile.exists() == false)
				return;
			
			I_DataSet dataSetObjects = clashDetectionDataType.openDataSet(objectsFile.getPath());
			if( dataSetObjects == null)
				return;
			
			setAttributeValue(dataSetObjects, sequence, "classification", classification);
			dataSetObjects.save();
			clashDetectionDataType.closeDataSet(objectsFile.getPath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while write classification to the dataset" );
		}
	}
	
	/**
	 * Same open-or-reuse handling as writeStatusToResultsDataSet, for the classification
	 * attribute.
	 */
	public void writeClassificationToResultsDataSet(I_OrbitClient orbitclient, File analyzeDirectory, String sequence,
			String classification)
	{
		if( analyzeDirectory == null)
			return;
		
		try
		{
			File resultsFile =  new File(analyzeDirectory, FILENAME_RESULT);
			if( resultsFile.exists() == false)
				return;
			
			// If dataset is open, get dataset
			I_DataSet dataSetObjects = orbitclient.findDataSet(resultsFile.getAbsolutePath());
			if( dataSetObjects != null)
			{
				setAttributeValue(dataSetObjects, sequence, "classification", classification);
				dataSetObjects.save();
				return;
			}
			
			dataSetObjects = clashDetectionDataType.openDataSet(resultsFile.getPath());
			if( dataSetObjects == null)
				return;
			
			setAttributeValue(dataSetObjects, sequence, "classification", classification);
			dataSetObjects.save();
			clashDetectionDataType.closeDataSet(resultsFile.getPath());
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Error while write classification to the results-dataset" );
		}
	}

	/**
	 * Appends the points stored in a points file to the clearance object and returns the file's
	 * CRS, or null when the dataset or model 1 is missing. The spatial point is the object's
	 * centre from the objects dataset and is used only when the points file is empty.
	 */
	private String collectPoints(File pointsFile, ClearanceObject clearanceObject, SpatialPoint spatialPoint) throws Exception
	{
		String dataSetCRS = null;
		
		I_DataSet dataSetPoints = clashDetectionDataType.openDataSet(pointsFile.getPath());
		if( dataSetPoints == null)
			return dataSetCRS;
		
		Model model = dataSetPoints.getModel(1L);
		if( model == null)
		{	
			clashDetectionDataType.closeDataSet(pointsFile.getPath());
			return dataSetCRS;
		}
		
		DataSetDescription dataSetDescription = dataSetPoints.getDataSetDescription();
		dataSetCRS = dataSetDescription.getCRS();
		
		int numberOfPoints = model.getObjectCount();
		// An empty points file is what writePointsDataSet saves for oversized clusters; e.g. a
		// cluster of 150000 points comes back as one point at its centre, with the maximum flag
		// set.
		if( numberOfPoints == 0)
		{
			// Maximum is reached, create a fake-point
			SpatialPoint spatialPointMaximum = spatialPoint;
			Coordinate spatialCoordinate = spatialPointMaximum.getCoordinate(0);
			CloudPoint tempPoint = new CloudPoint();
			tempPoint.clear();
			tempPoint.setX(spatialCoordinate.getX());
			tempPoint.setY(spatialCoordinate.getY());
			tempPoint.setZ(spatialCoordinate.getZ());
			
			clearanceObject.add(tempPoint);
			clearanceObject.setMaximumIsReached(true);
			
			clashDetectionDataType.closeDataSet(pointsFile.getPath());
			return dataSetCRS;
		}
		
		for( int i=0; i < numberOfPoints; i++)
		{
			SpatialInformationObject  spatialObject = model.getObject(i);
			SpatialObject spatialPointMaximum = spatialObject.getSpatialObject();
			
			Coordinate[] treeCoordinates = spatialPointMaximum.listCoordinates();
			// Only the first coordinate of each stored object is used, since writePointsDataSet
			// stores one point per object.
			Coordinate spatialCoordinate = treeCoordinates[0];
			CloudPoint tempPoint = new CloudPoint();
			tempPoint.clear();
			tempPoint.setX(spatialCoordinate.getX());
			tempPoint.setY(spatialCoordinate.getY());
			tempPoint.setZ(spatialCoordinate.getZ());
			
			clearanceObject.add(tempPoint);
		}
		
		clearanceObject.setMaximumIsReached(false);
		clashDetectionDataType.closeDataSet(pointsFile.getPath());
		
		return dataSetCRS;		
	}
	
	/**
	 * Rebuilds clearance objects from each file ending in "_objects.ovf" listed by the data type.
	 * Each object needs all six attributes and a points file named sequence plus "_points.ovf" in
	 * the same directory; objects missing any of these are logged and skipped. An exception, such
	 * as a distance that Double.parseDouble rejects, ends the whole scan, and the objects gathered
	 * so far are returned.
	 */
	public ClearanceObject[] getClearanceObjects()
	{
		ArrayList<ClearanceObject> itemsList = new ArrayList<ClearanceObject>();
		
		try
		{
			File[] files = this.clashDetectionDataType.getAllFiles();
			
			for( int i=0; i < files.length; i++)
			{
				File file = files[i];
				String fileName = file.getPath();
				if( fileName.endsWith("_objects.ovf") == false)
					continue;
				
				String clearanceFileName = file.getPath();
				// The objects file's directory is where saveItems wrote the points files for that
				// type.
				File clearanceFile = file.getParentFile();
				
				// Open the dataset
				I_DataSet dataSetObjects = this.clashDetectionDataType.openDataSet(clearanceFileName);
				if( dataSetObjects == null)
					continue;
				Model model = dataSetObjects.getModel(1L);
				
				if( model != null)
				{
					ModelDefinition modelDefinition = model.getDefinition();
					int numberOfObjects = model.getObjectCount();
					
					for( int j=0; j < numberOfObjects; j++)
					{
						SpatialInformationObject  spatialObject = model.getObject(j);
						
						String sequence = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "sequence");
						Message.print("HitsManager", "Sequence : " + sequence);
						if( sequence == null)
						{
							Message.printError("HitsManager", "No attribute 'sequence' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
						
						String pointsFileName = clearanceFile.getPath() + "/" + sequence + "_points.ovf";
						File pointsFile = new File(pointsFileName);
						if( pointsFile.exists() == false)
						{
							Message.printError("HitsManager", "No points dataset '" + pointsFile.getPath() + "' available");
							continue;
						}						
						
						String type = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "type");
						if( type == null)
						{
							Message.printError("HitsManager", "No attribute 'type' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
						
						String status = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "status");
						if( status == null)
						{
							Message.printError("HitsManager", "No attribute 'status' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
						
						String classification = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "classification");
						if( classification == null)
						{
							Message.printError("HitsManager", "No attribute 'classification' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
						
						String distance = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "distance");
						if( distance == null)
						{
							Message.printError("HitsManager", "No attribute 'distance' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
						
						String count = getAttributeValue(dataSetObjects, modelDefinition, spatialObject, "count");
						if( count == null)
						{
							Message.printError("HitsManager", "No attribute 'count' available for object-id '" + spatialObject.getObjectId() + "'");
							continue;
						}
										
						Message.print("HitsManager", "Number of cloud points : " + count);
						
						ClearanceObject clearanceObject = new ClearanceObject("not defined");
						clearanceObject.setSequence(sequence);
						
						Message.print("HitsManager", "Status : " + status);
						clearanceObject.setStatus(status);
						
						Message.print("HitsManager", "Classification : " + classification);
						clearanceObject.setClassification(classification);
						
						Message.print("HitsManager", "Type : " + type);
						clearanceObject.setType(type);

						Message.print("HitsManager", "Distance : " + distance);
						// Parses the text written in saveItems, e.g. "0.25" back to 0.25.
						clearanceObject.setDistance(Double.parseDouble(distance));
						
						clearanceObject.setOverlayColor(ControlPanel.getColorOverlay(type));
						
						// The cast holds for objects written by this class, which store a
						// SpatialPoint at the object centre.
						String dataSetCRS = collectPoints(pointsFile, clearanceObject, (SpatialPoint) spatialObject.getSpatialObject());
						clearanceObject.setCRS(dataSetCRS);
						
						int numberOfClouPoints = clearanceObject.getList().size();
						Message.print("HitsManager", "Number of points : " + numberOfClouPoints);
						
						itemsList.add(clearanceObject);
					}
				}
				
				// Closed after each file, including when model 1 is missing.
				this.clashDetectionDataType.closeDataSet(clearanceFileName);
			}
		}
		catch (Exception e)
		{
			Message.printError("HitsManager", e, "Get the list with clearance-objects" );
		}
		
		ClearanceObject[] items = new ClearanceObject[itemsList.size()];
		items = itemsList.toArray(items);
		return items;
	}
}

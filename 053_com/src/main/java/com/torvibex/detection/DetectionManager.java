package com.torvibex.detection;

import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class DetectionManager {

	/** Cached group id counters for all feature types */
	private static HashMap<String,Integer> cachedGroupCounters = null;
	/** Cached detected groups */
	private static HashMap<String,ArrayList<DetectedGroup>> groupsCache = new HashMap<String,ArrayList<DetectedGroup>>();
	/** Registered listeners */
	private static ArrayList<DetectionListener> listeners = new ArrayList<DetectionListener>();
	/** Connection to detection inventory */
	private static DetectionInventoryListener inventoryListener = null;
	
	/** Constant - name of selection file */
	private static String SELECTION_FILE_NAME = "selection.ops";
	
	/**
	 * Retrieve the private directory for the detection processing. Besides datasets and imagery,
	 * detection will also store temporarily files in this directory.
	 * 
	 * @return detection directory
	 */
	private static File getDetectionDirectory()
	{
		String dirName = Settings.replaceMetaMappings("<USERDATAPATH>");
		File dir = new File(dirName, "feature_detection");
		
		// mkdir creates only the last directory level, so the user data path must already exist.
		// Its result is not checked.
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}
	
	/**
	 * Retrieve a temporarily file of a specified name in the detection directory
	 * 
	 * @param fileName name of file
	 * @return file
	 */
	public static File getTemporarilyFileName(String fileName)
	{
		File detectionDir = DetectionManager.getDetectionDirectory();
		return new File(detectionDir, fileName);
	}
	
	/**
	 * Retrieve the dataset filename for a dataset with a given name. If the dataset does
	 * not exist yet, the returned filename may not be used for creating the new dataset 
	 * (only valid dataset filenames will be returned). 
	 * 
	 * @param datasetName name of dataset
	 * @return dataset filename
	 */
	private static File getDatasetFile(String datasetName)
	{
		File detectionDir = DetectionManager.getDetectionDirectory();
		String name = PropertiesUtils.getName(datasetName);
		
		// The dataset file, its "ord" and "ini" companions, and the dataset directory all share
		// the name from PropertiesUtils.getName. Renaming one breaks the link between them.
		return new File(detectionDir, name + ".ovf");
	}
	
	/**
	 * Retrieve the dataset directory for a dataset with a given name. Dataset directories
	 * can be created directly in order to store imagery data within them.
	 * 
	 * @param datasetName name of dataset
	 * @return dataset directory
	 */
	private static File getDatasetDirectory(String datasetName)
	{
		File detectionDir = DetectionManager.getDetectionDirectory();
		String name = PropertiesUtils.getName(datasetName);
		
		return new File(detectionDir, name);
	}
	
	/**
	 * Retrieve the group directory for a given group within a dataset directory. If the group directory
	 * does not exist, it may be created by using the returned directory value.
	 * 
	 * @param datasetName name of dataset
	 * @param groupID id of group
	 * @return group directory
	 */
	private static File getGroupDirectory(String datasetName,int groupID)
	{
		File datasetDir = DetectionManager.getDatasetDirectory(datasetName);
		
		// The group directory is named by the decimal group id, matching the directories created
		// by getNextAttachmentLocation.
		return new File(datasetDir,"" + groupID);
	}
	
	/**
	 * Get the current attachments of a given group in a dataset.
	 * 
	 * @param datasetName name of dataset
	 * @param groupID id of group
	 * @return list of attachments
	 */
	public static ArrayList<AttachmentObject> getAttachments(String datasetName,int groupID)
	{
		if (datasetName == null)
			return null;
		
		try {
			File groupDir = DetectionManager.getGroupDirectory(datasetName, groupID);
			
			if (!groupDir.exists())
				return null;
			
			// Attachments are read only through the "semi_automated" detector of this dataset.
			// Without that detector the result is null, just as when no group directory exists.
			FeatureDetector featureDetector = DetectorManager.findDetector(datasetName, "semi_automated");
			if (featureDetector == null)
				return null;
			
			return featureDetector.getAttachments(groupDir);
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get attachments.");
			return null;
		}
	}
	
	/**
	 * Get the selection file of a given group in a dataset. If the
	 * selection file does not exist, <i>null</i> is returned.
	 * 
	 * @param datasetName name of dataset
	 * @param groupID id of a group
	 * @return selection file
	 */
	public static File getSelectionFile(String datasetName,int groupID)
	{
		if (datasetName == null)
			return null;
		
		try {
			File groupDir = DetectionManager.getGroupDirectory(datasetName, groupID);
			
			if (!groupDir.exists())
				return null;

			// Only the fixed name "selection.ops" inside the group directory is checked. A missing
			// group directory or file both give null.
			File selectionFile = new File(groupDir,SELECTION_FILE_NAME);
			if (selectionFile.exists())
				return selectionFile;
			
			return null;
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get selection file.");
			return null;
		}
	}
	
	/**
	 * Get the selection image filename by using the selection filename.
	 * 
	 * @param selectionFile file of selection
	 * @return filename of selection image
	 */
	public static String getImageSelectionFile(String selectionFile)
	{
		if (selectionFile == null)
			return null;
		
		try {
			// The image file sits next to the selection file with the extension replaced. For
			// example, ".../5/selection.ops" becomes ".../5/selection.jpg".
			return Files.replaceExtension(selectionFile, "jpg");
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get image selection file.");
			return null;
		}
	}
	
	/**
	 * Get the pointcloud filename by using the selection filename.
	 * 
	 * @param selectionFile file of selection
	 * @return filename of pointcloud
	 */
	public static String getPointCloudFile(String selectionFile)
	{
		if (selectionFile == null)
			return null;
		
		try {
			// The point cloud uses the same base name with the "opc" extension. For example,
			// ".../5/selection.ops" becomes ".../5/selection.opc".
			return Files.replaceExtension(selectionFile, "opc");
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get pointcloud file.");
			return null;
		}
	}
	
	/**
	 * Adds the connection of a given detection listener.
	 * 
	 * @param listener listener
	 */
	public static void addDetectionListener(DetectionListener listener)
	{
		if (listener == null)
			return;
		
		synchronized(DetectionManager.listeners) 
		{
			// add connection, if it does not already exist
			if (!DetectionManager.listeners.contains(listener)) {
				DetectionManager.listeners.add(listener);
			}
		}
	}
	
	/**
	 * Remove the connection of a given detection listener.
	 * 
	 * @param listener listener
	 */
	public static void removeDetectionListener(DetectionListener listener)
	{
		if (listener == null)
			return;
		
		synchronized(DetectionManager.listeners) 
		{
			DetectionManager.listeners.remove(listener);
		}
	}
	
	/**
	 * Notify all listeners that detected features of a dataset have been changed.
	 * 
	 * @param datasetName dataset name
	 */
	private static void notifyFeaturesChanged(String datasetName)
	{
		// The lock is held while callbacks run, so another thread adding or removing a listener
		// waits until the notification is finished.
		synchronized(DetectionManager.listeners) 
		{
	        for (int l=0; l<DetectionManager.listeners.size(); l++) {
	        	DetectionListener listener = DetectionManager.listeners.get(l);
	        	listener.changeDetectedFeatures(datasetName);
	        }
	    }
	}
	
	/**
	 * Notify all listeners to show and select a given detected group of a dataset.
	 * 
	 * @param datasetName dataset name
	 * @param groupID group id
	 */
	private static void notifyGroupShown(String datasetName,int groupID)
	{
		synchronized(DetectionManager.listeners) 
		{
	        for (int l=0; l<DetectionManager.listeners.size(); l++) {
	        	DetectionListener listener = DetectionManager.listeners.get(l);
	        	listener.showDetectedGroup(datasetName, groupID);
	        }
	    }
	}
	
	/**
	 * Set the connection of a detection inventory listener. This current 
	 * connection will bind the detection module to the module inventory.
	 * 
	 * @param newListener new listener
	 */
	public static void setDetectionInventoryListener(DetectionInventoryListener newListener)
	{
		if (newListener == null)
			return;
		
		// A null argument is ignored. Use clearDetectionInventoryListener to disconnect.
		DetectionManager.inventoryListener = newListener;
	}
	
	/**
	 * Remove the connection to a detection inventory listener.
	 */
	public static void clearDetectionInventoryListener()
	{
		DetectionManager.inventoryListener = null;
	}
	
	/**
	 * Checks if an inventory listener is connected. This means that
	 * the feature detection is started from the module inventory.
	 * 
	 * @return has listener?
	 */
	public static boolean hasDetectionInventoryListener()
	{
		if (DetectionManager.inventoryListener != null)
			return true;
		return false;
	}
	
	/**
	 * Create a new theme for the given detected groups.
	 * 
	 * @param datasetName dataset name
	 * @param detectedGroups detected groups
	 */
	public static void createNewTheme(String datasetName,ArrayList<DetectedGroup> detectedGroups)
	{
		// Without an inventory listener no theme is created, and nothing reports that to the
		// caller.
		if (DetectionManager.inventoryListener == null)
			return;
		
		DetectionManager.inventoryListener.createNewTheme(datasetName, detectedGroups);
	}

	/**
	 * Create an information object (detected feature) for the given detected
	 * data, which will be part of a given model. The new object will be assigned
	 * to a specified group within this model.
	 * 
	 * @param model model
	 * @param spatialObject spatial object
	 * @param groupID group id
	 * @param detectorValue detector value
	 * @return new information object
	 */
	private static SpatialInformationObject createInformationObject(Model model,SpatialObject spatialObject,Integer groupID,Object detectorValue)
	{
		AttributeSetDefinition definition = model.getDefinition().findAttributeSet("Attributes");
		// The id is one above the model's current maximum. It is computed for each object right
		// before that object is added, so objects added one after another get consecutive ids.
		long newObjectID = model.getMaxObjectId() + 1;
		
		Date now = new Date();
		String datetime = AttributeContentTypes.DATETIME_FORMAT.format(now);
		
		return SpatialInformationObject.create(newObjectID,
					spatialObject,
					AttributeSet.create(definition,0,
							new Object[] {(int)groupID,datetime,detectorValue}, 
						true));
	}
	
	/**
	 * Get the id of a detected group, out of a property map. If this 
	 * property map does not contain any group information, -1 is 
	 * returned for this property.
	 * 
	 * @param properties property map
	 * @return group id
	 */
	public static int getGroupId(Map<String,Object> properties)
	{
		if (properties == null)
			return -1;
		
		int groupID = -1;
		Object value = properties.get("detector.group_id");
		if (value != null) {
			// A present value must be an Integer, or the cast throws a ClassCastException that is
			// not caught here. A missing key gives -1.
			groupID = (int) value;
		}
		Message.print("DetectionManager", "Group id = " + groupID);

		return groupID;
	}
	
	/**
	 * Checks if the given detected feature is an attachment.
	 * 
	 * @param feature detected feature
	 * @return is attachment?
	 */
	public static boolean isAttachment(DetectedFeature feature)
	{
		return DetectionManager.isAttachment(feature.getProperties());
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is an attachment.
	 * 
	 * @param properties property map
	 * @return is attachment?
	 */ 
	public static boolean isAttachment(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isAttachment = false;
		Object value = properties.get("poleattachments.is_attachment");
		if (value != null) {
			// A present value must be a Boolean, or the cast throws. A missing key or a null map
			// gives false. The line checks below follow the same rule.
			isAttachment = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is Attachment? " + isAttachment);
		return isAttachment;
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is a center line.
	 * 
	 * @param properties property map
	 * @return is center line?
	 */ 
	public static boolean isCenterLine(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isCenterLine = false;
		Object value = properties.get("detector.center_line");
		if (value != null) {
			isCenterLine = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is center line? " + isCenterLine);
		return isCenterLine;
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is a left line.
	 * 
	 * @param properties property map
	 * @return is left line?
	 */ 
	public static boolean isLeftLine(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isLeftLine = false;
		Object value = properties.get("detector.left_line");
		if (value != null) {
			isLeftLine = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is left line? " + isLeftLine);
		return isLeftLine;
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is a right line.
	 * 
	 * @param properties property map
	 * @return is right line?
	 */ 
	public static boolean isRightLine(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isRightLine = false;
		Object value = properties.get("detector.right_line");
		if (value != null) {
			isRightLine = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is right line? " + isRightLine);
		return isRightLine;
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is a top line.
	 * 
	 * @param properties property map
	 * @return is top line?
	 */ 
	public static boolean isTopLine(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isTopLine = false;
		Object value = properties.get("detector.top_line");
		if (value != null) {
			isTopLine = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is top line? " + isTopLine);
		return isTopLine;
	}
	
	/**
	 * Checks if the detected feature, which is represented by the given property
	 * map, is a bottom line.
	 * 
	 * @param properties property map
	 * @return is bottom line?
	 */ 
	public static boolean isBottomLine(Map<String,Object> properties)
	{
		if (properties == null)
			return false;
		
		boolean isBottomLine = false;
		Object value = properties.get("detector.bottom_line");
		if (value != null) {
			isBottomLine = (boolean) value;
		}
		
		Message.print("DetectionManager", "Is bottom line? " + isBottomLine);
		return isBottomLine;
	}
	
	/**
	 * Add the given features to the assigned models of the dataset. Before adding the
	 * features, perform the reprojection of the geometries to a new CRS.
	 * 
	 * @param models models
	 * @param features features
	 * @param crs CRS of new dataset
	 * @param groupID group id
	 */
	private static void addFeaturesToModels(Model[] models,ArrayList<DetectedFeature> features,
			String crs,Integer groupID)
	{
		for (int i=0; i<features.size(); i++) {			
			DetectedFeature feature = features.get(i);
			
			// Skip attachments
			if (DetectionManager.isAttachment(feature))
				continue;

			SpatialInformationObject spatialObject = feature.getObject();
			ModelDefinition modelDefinition = feature.getModel();
			// The detector value is read with the feature's own model definition and its
			// untransformed object, before reprojection.
			Object detectorValue = DetectionAttributes.getDetectorValue(modelDefinition,spatialObject);

			// transform all object coordinates of the detected object to a new CRS
			SpatialObject originalObject = spatialObject.getSpatialObject();
			SpatialObject objectToAdd = originalObject.transformCRS(feature.getObjectCRS(), crs);
			
			// the model is chosen by the type of the untransformed object
			if (originalObject instanceof SpatialPoint)
			{
				// add point to point model
				SpatialInformationObject newObject = DetectionManager.createInformationObject(models[0], objectToAdd, groupID, detectorValue);
				models[0].addNewObject(newObject, true);
			}
			else if (originalObject instanceof SpatialLine)
			{
				// add line to line model
				SpatialInformationObject newObject = DetectionManager.createInformationObject(models[1], objectToAdd, groupID, detectorValue);
				models[1].addNewObject(newObject, true);
			}
			else if (originalObject instanceof SpatialArea)
			{
				// add area to area model
				SpatialInformationObject newObject = DetectionManager.createInformationObject(models[2], objectToAdd, groupID, detectorValue);
				models[2].addNewObject(newObject, true);
			}
		}
	}
	
	/**
	 * Remove the first pair in the given property set, which contains the same given
	 * location of imagery. Notice that one imagery location (value in property pair)
	 * can only be associated with one group (key in property pair).
	 * 
	 * @param properties property set
	 * @param imageryLocation imagery source location
	 */
	private static void removeDuplicateLocation(Properties properties,String imageryLocation)
	{
		if (properties == null || imageryLocation == null)
			return;
		
		// start query, until a matching imagery location has been found 
		Set<Object> keys = properties.keySet();
		// Properties is a Hashtable, and its key set iterator fails if the map changes during
		// iteration. The loop therefore breaks right after remove(). Because of the break, only
		// the first matching entry is dropped. Every value must be a String, or the cast throws.
		for (Object key : keys)
		{
			String value = (String) properties.get(key);
			if (imageryLocation.equals(value))
			{
				Message.print("DetectionManager", "Remove '" + value + "' for group-ID '" + key + 
						"', because same imagery location.");
				properties.remove(key);
				break;
			}
		}
	}
	
	/**
	 * Add a list of features to a dataset with a given name. Before adding the 
	 * imagery location, remove a duplicate imagery location from the associated 
	 * properties map. Finally, add the given imagery location to the properties map.
	 * 
	 * @param datasetName dataset name
	 * @param features features
	 * @param groupID group id
	 * @param imageryLocation imagery source location
	 */
	private static void addFeaturesToDataset(String datasetName,ArrayList<DetectedFeature> features,
			Integer groupID,String imageryLocation)
	{
		try {
			Message.print("DetectionManager", "Add features to dataset");
	
			// in the current implementation, the destination CRS is always
			// EPSG code 3395 (WGS 84 / World Mercator)
			String crs = "3395";
			
			// Use a file in the detection directory to store the features
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			// Open orbit client and open or create the dataset, with 3 models of different
			// information object types (point, line and areas).
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			try {
			
			I_DataSet dataset = null;
			// An existing file is assumed to already hold the three point, line and area models.
			// Only a new file gets its models built here.
			if (datasetFile.exists())
			{
				// Open the dataset (use existing models, in which new
				// spatial information objects will be added to)
				dataset = client.openDataSet(datasetFile.getAbsolutePath());		
				Model[] models = dataset.getModels();
				
				// Add all features of a group to the given models by the CRS
				DetectionManager.addFeaturesToModels(models, features, crs, groupID);
				
				// Update the dataset, so that new changes get stored in the file
				dataset.save();
			}
			else
			{
				// Open the dataset, which is currently empty
				dataset = client.openDataSet(datasetFile.getAbsolutePath());
	
				AttributeSetDefinition adef = DetectionAttributes.getFullAttributeSetDefinition();

				// Create definitions for the point, line and area model
				ModelDefinition pointModelDef = null;
				ModelDefinition lineModelDef = null;
				ModelDefinition areaModelDef = null;
	
				Model[] models = new Model[3];
				pointModelDef = ModelDefinition.create(1,
						"Model",
						CoordinateModel.CM_3D,
						1,0,new AttributeSetDefinition[]{adef});
				pointModelDef.setUserName("Model Point");
				models[0] = Model.create(pointModelDef);
	
				lineModelDef = ModelDefinition.create(2,
						"Model",
						CoordinateModel.CM_3D,
						5,1,new AttributeSetDefinition[]{adef});
				lineModelDef.setUserName("Model Line");
				models[1] = Model.create(lineModelDef);
				
				areaModelDef = ModelDefinition.create(3,
						"Model",
						CoordinateModel.CM_3D,
						6,2,new AttributeSetDefinition[]{adef});
				areaModelDef.setUserName("Model Area");
				models[2] = Model.create(areaModelDef);
	
				// Add all features of a group to the given models by the CRS
				DetectionManager.addFeaturesToModels(models, features, crs, groupID);
				
				// Now add the models to the dataset, so the information objects can
				// be written to the models
				dataset.setModels(models);
					
				// Save the dataset model into a file
				dataset.save();
				
				// If not already exists, write an additional ord file for displaying 
				// this dataset with different renderer options.
				String ordFile = Files.replaceExtension(datasetFile.getPath(),"ord");
				File ordJavaFile = new File(ordFile);
				// The display definition file is written only once. If it already exists it is
				// kept, even for a newly created dataset.
				if (!ordJavaFile.exists())
				{  // write the display definition file
					DataSetDescription desc = new DataSetDescription(datasetFile.getPath());
					desc.setCRS(crs);
					ResourceDescriptor.writeFile(ordFile, desc, dataset.getModelDefinitions());
				}
			}
			} finally {
				client.close();
			}

			// Without an imagery location the features stay saved, but the INI file is left
			// untouched, so this group has no imagery directory.
			if (imageryLocation == null)
				return;

			// Write also the imagery location to an additional INI file, which maps
			// the group ids of all detected groups to their imagery locations
			String iniFile = Files.replaceExtension(datasetFile.getPath(),"ini");
			File iniJavaFile = new File(iniFile);
			
			if (iniJavaFile.exists()) 
			{
				// Remove any duplicates of imagery locations in existing INI file
				Properties properties = Resources.getProperties(iniFile);
				DetectionManager.removeDuplicateLocation(properties,imageryLocation);
				
				// Use existing INI file (with a new reference from the group id to the imagery location)
				properties.put("" + groupID, imageryLocation);
				Resources.setProperties(iniFile, properties, "Detection");
			}
			else
			{
				// Create new INI file (with a first reference from the group id to the imagery location)
				Properties properties = new Properties();
				properties.put("" + groupID, imageryLocation);
				Resources.setProperties(iniFile, properties, "Detection");
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while add features to dataset.");
		}
	}
	
	/**
	 * Remove all features with the given group id from the corresponding
	 * dataset. After removing the features, remove the entry of the given
	 * group from the additional INI file.
	 * 
	 * @param datasetName dataset name
	 * @param groupID group id
	 */
	private static void removeGroupFromDataset(String datasetName,int groupID)
	{
		try {
			Message.print("DetectionManager", "Remove group from dataset (group-ID = " + groupID + ")");

			// Check if the dataset file exists
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				Model[] models = dataset.getModels();
			
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					
					ArrayList<Long> changeList = new ArrayList<Long>();
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);
						int gid = DetectionAttributes.getGroupID(model.getDefinition(),object);
						
						// find all object ids, which have the same group id
						if (groupID == gid)
							changeList.add(new Long(object.getObjectId()));
					}
					
					// remove all selected objects, which have the same group id
					if (changeList.size() > 0)
					{
						long[] ids = new long[changeList.size()];
						for (int i=0; i<ids.length; i++)
							ids[i] = changeList.get(i).longValue();
						RemoveObjects change = new RemoveObjects(model.getId(),ids);
						
						dataset.change(DataSetChangeList.fromChange(change), true);
					}
				}
				
				// Save and close the dataset
				dataset.save();				
				} finally {
					client.close();
				}
				
				// Remove all entries with the given group id
				String iniFile = Files.replaceExtension(datasetFile.getPath(),"ini");
				File iniJavaFile = new File(iniFile);
				if (iniJavaFile.exists())
				{
					Properties properties = Resources.getProperties(iniFile);
					// This is the same string key form written by addFeaturesToDataset.
					properties.remove("" + groupID);
					Resources.setProperties(iniFile, properties, "Detection");
				}
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while remove group from dataset.");
		}
	}
	
	/**
	 * Remove all features with the given object id and group id from 
	 * the corresponding dataset.
	 * 
	 * @param datasetName dataset name
	 * @param groupID group id
	 * @param objectID object id
	 */
	private static void removeFeatureFromDataset(String datasetName,int groupID,long objectID)
	{
		try {
			Message.print("DetectionManager", "Remove feature from dataset (group-ID = " + groupID +
					", object-ID = " + objectID + ")");

			// Check if the dataset file exists
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				Model[] models = dataset.getModels();
			
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					
					ArrayList<Long> changeList = new ArrayList<Long>();
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);

						// find all object ids, which have the same object id and group id
						if (object.getObjectId() == objectID)
						{	
							int gid = DetectionAttributes.getGroupID(model.getDefinition(),object);
							if (groupID == gid) {
								changeList.add(new Long(object.getObjectId()));
							}
						}
					}
					
					// remove all selected objects, which have the same object id and group id
					if (changeList.size() > 0)
					{
						long[] ids = new long[changeList.size()];
						for (int i=0; i<ids.length; i++)
							ids[i] = changeList.get(i).longValue();
						RemoveObjects change = new RemoveObjects(model.getId(),ids);
						
						dataset.change(DataSetChangeList.fromChange(change), true);
					}
				}
				
				// Save and close the dataset
				dataset.save();				
				} finally {
					client.close();
				}
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while remove feature from dataset.");
		}
	}
	
	/**
	 * Set the associated directory for a given group which contains imagery of the detected features.
	 * <br><br>
	 * The directory of the group is reset first; it is only set again, if the group has a
	 * stored imagery location which exists.
	 * 
	 * @param datasetName dataset name
	 * @param group group, which will be updated
	 */
	public static void setImageryDirectory(String datasetName,DetectedGroup group)
	{
		try {
			// The directory is cleared first, so a group whose INI entry or directory has gone
			// ends up with none instead of a stale value.
			group.setImageryDir(null);
			
			File datasetFile = DetectionManager.getDatasetFile(datasetName);		
			if (datasetFile.exists())
			{
				String iniFile = Files.replaceExtension(datasetFile.getPath(),"ini");
				Object value;
				File groupDir;
				
				if (!new File(iniFile).exists())
					return;
				
				Properties properties = Resources.getProperties(iniFile);
				if ((value = properties.get("" + group.getGroupId())) != null)
				{
					// The stored value is used as a path only if it still exists on disk.
					if ((groupDir = new File("" + value)).exists()) {
						group.setImageryDir(groupDir);
					}
				}
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while set imagery directory.");
		}
	}
	
	/**
	 * Set the associated directories for a given array of detected groups, by using their imagery
	 * locations. This method can be seen as a faster alternative to "setImageryDirectory", since
	 * the properties hashmap will only be loaded once from the disk. 
	 * 
	 * @param datasetName dataset name
	 * @param groupsToFill groups, which will be updated
	 */
	public static void setImageryDirectories(String datasetName,ArrayList<DetectedGroup> groupsToFill)
	{
		try {
			File datasetFile = DetectionManager.getDatasetFile(datasetName);		
			if (datasetFile.exists())
			{
				String iniFile = Files.replaceExtension(datasetFile.getPath(),"ini");
				Object value;
				File groupDir;
				
				if (!new File(iniFile).exists())
					return;
				
				Properties properties = Resources.getProperties(iniFile);
				for (int i=0; i<groupsToFill.size(); i++)
				{
					DetectedGroup group = groupsToFill.get(i);
					// Each group is reset before lookup, for the same reason as in
					// setImageryDirectory. Groups are left unchanged only when the dataset or INI
					// file is missing, because the method returns earlier.
					group.setImageryDir(null);
					
					if ((value = properties.get("" + group.getGroupId())) != null)
					{
						if ((groupDir = new File("" + value)).exists()) {
							group.setImageryDir(groupDir);
						}
					}
				}
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while set imagery directories.");
		}
	}
	
	/**
	 * Finds the detected group object with a given id within a list of group objects. 
	 * 
	 * @param groupID  id of group
	 * @param groups groups
	 * @return found group object or <i>null</i> (if id could not be found)
	 */
	private static DetectedGroup findGroup(int groupID,ArrayList<DetectedGroup> groups)
	{
		for (int i=0; i<groups.size(); i++)
		{
			DetectedGroup group = groups.get(i);
			if (groupID == group.getGroupId())
				return group;
		}
		return null;
	}
	
	/**
	 * Checks if the dataset still holds features of a given group. If the dataset
	 * could not be read, the group is treated as still having features.
	 * 
	 * @param datasetName dataset name
	 * @param groupID id of group
	 * @return has features?
	 */
	private static boolean groupHasFeatures(String datasetName,int groupID)
	{
		ArrayList<DetectedGroup> groups = DetectionManager.loadDetectedGroups(datasetName);
		return groups == null || DetectionManager.findGroup(groupID, groups) != null;
	}
	
	/**
	 * Load a list of detected groups out of a dataset with a given name. Inside of each detected group, 
	 * a list of all associated features are stored.
	 * 
	 * @param datasetName dataset name
	 * @return list of detected groups, which are part of the detection dataset
	 */
	private static ArrayList<DetectedGroup> loadDetectedGroups(String datasetName)
	{
		try {
			Message.print("DetectionManager", "Get features from dataset");
			
			ArrayList<DetectedGroup> groups = new ArrayList<DetectedGroup>();			
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
						
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				
				Model[] models = dataset.getModels();
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					ModelDefinition modelDefinition = model.getDefinition();
					
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);
						int groupID = DetectionAttributes.getGroupID(modelDefinition,object);
						
						// Groups are collected across all three models. A group is created from
						// the first object found with its id. Its created date and model
						// definition come from that object, even if later objects sit in other
						// models.
						DetectedGroup group = DetectionManager.findGroup(groupID, groups);
						if (group != null)
						{
							group.addObject(object);
						}
						else
						{
							String createdDate = DetectionAttributes.getCreatedDate(modelDefinition,object);
							group = new DetectedGroup(groupID,createdDate,modelDefinition);
							group.addObject(object);
							groups.add(group);
						}
					}
				}
				
				} finally {
					// Close the client
					client.close();
				}
			}
			// A missing dataset file gives an empty list. Only an exception gives null.
			return groups;
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get features from dataset.");
			return null;
		}
	}
	
	/**
	 * Complete the group id counter map with starting values. It will be filled from the content
	 * of the datasets of all feature types, which are ready to use as preset configuration.
	 * 
	 * @return group id counter map
	 */
	private static HashMap<String,Integer> fillGroupCounter()
	{
		HashMap<String,Integer> groupCounters = new HashMap<String,Integer>();
		
		try {
			// A single client is reused for all feature types, so each dataset is closed on its
			// own before the next feature type is read.
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			try {
			
			for (int i=0; i<DetectorManager.FEATURETYPES.length; i++)
			{
				String datasetName = DetectorManager.FEATURETYPES[i];
				// The counter starts at 1, so the first group of a dataset always gets id 1.
				int groupCounter = 1;
				
				if (DetectorManager.readyToUseAsPresetConfiguration(datasetName))
				{
					File datasetFile = DetectionManager.getDatasetFile(datasetName);
					
					if (datasetFile.exists())
					{
						I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
						Model[] models = dataset.getModels();
						
						for (int m=0; m<models.length; m++)
						{
							Model model = models[m];
							ModelDefinition modelDefinition = model.getDefinition();
							
							for (int i2=0; i2<model.getObjectCount(); i2++)
							{
								SpatialInformationObject object = model.getObject(i2);
								// The counter ends one above the highest group id found in any of
								// the three models. For example, objects with group ids 3 and 7
								// give a counter of 8. A dataset with no objects, or no dataset
								// file, keeps the start value 1.
								int groupID = DetectionAttributes.getGroupID(modelDefinition,object);
								
								// Store the next group id counter
								if (groupCounter <= groupID)
									groupCounter = groupID + 1;
							}			
						}
						
						// Close the dataset
						client.closeDataSet(datasetFile.getAbsolutePath());
					}
					// Only feature types that are ready to use as a preset configuration get an
					// entry. Callers fall back to 1 for the others.
					groupCounters.put(datasetName,groupCounter);
				}
			}
			} finally {
				client.close();
			}
		} catch (Exception ex) {
			// On an error the map holds only the feature types read so far. The caller caches this
			// map, so any missing types fall back to group id 1 until the program restarts.
			Message.printError("DetectionManager", ex, "Error while fill in the group counter.");
		}
		return groupCounters;
	}
	
	/**
	 * Retrieve the spatial bounds of all detected objects with a given dataset and a given
	 * group id. The resulting bounds will be extended about 10% of their current size. 
	 * 
	 * @param datasetName dataset name
	 * @param groupID group id
	 * @return spatial bounds
	 */
	private static CRSSpatialBounds getBoundsOfGroup(String datasetName,int groupID)
	{
		try {
			SpatialBounds bounds = new SpatialBounds();
			Message.print("DetectionManager", "Get bounds of detected group (group-ID = " + groupID + ")");

			// Check if the dataset file exists
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				Model[] models = dataset.getModels();
			
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);
						int gid = DetectionAttributes.getGroupID(model.getDefinition(),object);
						
						// add all object bounds, which have the same group id to the resulting bounds
						if (groupID == gid)
							bounds.add(object.getSpatialObjectBounds());
					}
				}
				
				// Save and close the dataset
				dataset.save();				
				} finally {
					client.close();
				}
			}
			
			// The bounds are widened by 10% of their size, so a single point or flat object still
			// gives an area with some extent.
			bounds.extendFraction(0.1, true);
			// Stored geometry is always in code 3395, as written by addFeaturesToDataset, so that
			// code is attached to the bounds.
			return new CRSSpatialBounds("3395",bounds);
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get bounds detected group.");
			return null;
		}
	}
	
	/**
	 * Retrieve the spatial bounds of a detected object with a given dataset, group id and object id.
	 * The resulting bounds will be extended about 10% of their current size. 
	 * 
	 * @param datasetName dataset name
	 * @param groupID group id
	 * @param objectID object id
	 * @return spatial bounds
	 */
	private static CRSSpatialBounds getBoundsOfFeature(String datasetName,int groupID,long objectID)
	{
		try {
			SpatialBounds bounds = new SpatialBounds();
			Message.print("DetectionManager", "Get bounds of detected feature (group-ID = " + groupID +
					", object-ID = " + objectID + ")");

			// Check if the dataset file exists
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				Model[] models = dataset.getModels();
			
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					
					for (int i=0; i<model.getObjectCount(); i++)
					{
						SpatialInformationObject object = model.getObject(i);

						// add all object bounds, which have the same object id and group id to the resulting bounds
						if (object.getObjectId() == objectID)
						{
							int gid = DetectionAttributes.getGroupID(model.getDefinition(),object);
							if (groupID == gid) {
								bounds.add(object.getSpatialObjectBounds());
							}
						}
					}
				}
				
				// Save and close the dataset
				dataset.save();				
				} finally {
					client.close();
				}
			}
			
			bounds.extendFraction(0.1, true);
			return new CRSSpatialBounds("3395",bounds);
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while get bounds detected feature.");
			return null;
		}
	}
	
	/**
	 * Add a list of features to a given dataset. When doing so, automatically assign a
	 * new group id and an imagery location to the features. Finally notify all listeners
	 * and show the new group. 
	 * 
	 * @param datasetName dataset name
	 * @param newFeatures new features
	 * @param imageryLocation imagery source location
	 */
	public static void addDetectedFeatures(String datasetName,ArrayList<DetectedFeature> newFeatures,
			String imageryLocation)
	{
		// An empty feature list returns before a group id is taken, so no counter value is used
		// up.
		if (datasetName == null || newFeatures.size() == 0)
			return;
		
		// Update group id counter
		if (DetectionManager.cachedGroupCounters == null)
			DetectionManager.cachedGroupCounters = DetectionManager.fillGroupCounter();
		
		// The counter holds the next unused group id for this dataset. When the dataset has no
		// counter entry, for example because it is not ready to use as a preset configuration, the
		// new group gets id 1.
		Integer groupID = DetectionManager.cachedGroupCounters.get(datasetName);
		if (groupID == null)
			groupID = 1;
			
		// group id will be constant starting from 'groupID'-value
		DetectionManager.addFeaturesToDataset(datasetName,newFeatures, groupID, imageryLocation);
		
		// store next group id in increment the counter by one
		Integer nextGroupID = new Integer(groupID.intValue() + 1);
		// The counter is only advanced after the features are written. If the counter was 5, this
		// group gets id 5 and the next call gets 6. It advances even when addFeaturesToDataset
		// logged an error, because that method catches its own exceptions.
		DetectionManager.cachedGroupCounters.put(datasetName,nextGroupID);

		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
		// A new group is both announced as a change and shown. Removals only announce the change.
		DetectionManager.notifyGroupShown(datasetName, groupID.intValue());
	}
	
	/**
	 * Remove all features from a given dataset. This functionallity is currently 
	 * used for clearing all detected features prior to a new detection.
	 * 
	 * @param datasetName dataset name
	 */
	public static void removeAllDetectedGroups(String datasetName)
	{
		if (datasetName == null)
			return;
		
		try {
			Message.print("DetectionManager", "Remove all groups from dataset");

			// Check if the dataset file exists
			File datasetFile = DetectionManager.getDatasetFile(datasetName);
			
			if (datasetFile.exists())
			{
				I_OrbitClient client = OrbitClientFactory.create();
				client.open();
				try {
				
				// Open the dataset
				I_DataSet dataset = client.openDataSet(datasetFile.getAbsolutePath());
				
				// Clear all objects of the models of this dataset
				Model[] models = dataset.getModels();
					
				for (int m=0; m<models.length; m++)
				{
					Model model = models[m];
					// Models are emptied but kept, so the next add finds the existing file and
					// reuses its three models. The group counter is not reset.
					model.clearObjects();
				}
					
				// Save and close the dataset
				dataset.save();				
				} finally {
					client.close();
				}
				
				// Clear additional information of the dataset in the INI file
				String iniFile = Files.replaceExtension(datasetFile.getPath(),"ini");
				File iniJavaFile = new File(iniFile);
				if (iniJavaFile.exists())
				{
					Properties properties = Resources.getProperties(iniFile);
					// The INI file is kept but written back empty, so later adds take the path for
					// an existing file.
					properties.clear();
					Resources.setProperties(iniFile, properties, "Detection");
				}
			}
		} catch (Exception ex) {
			Message.printError("DetectionManager", ex, "Error while remove all groups from dataset.");
		}
		
		// Remove the directory of this dataset
		File groupDir = DetectionManager.getDatasetDirectory(datasetName);
		if (groupDir.exists())
			Files.deleteFile(groupDir, true);
		
		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
	}
	
	/**
	 * Remove a list of selected groups from a given dataset. In doing so, remove the given
	 * group ids, within the associated groups column, from the dataset entries.
	 * 
	 * @param datasetName dataset name
	 * @param selectedGroups selected groups
	 */
	public static void removeDetectedGroups(String datasetName,ArrayList<DetectedGroup> selectedGroups)
	{
		// Each group is removed with its own open, save and close of the dataset. The cache is
		// reset and listeners are notified only once at the end.
		if (datasetName == null || selectedGroups == null || selectedGroups.size() == 0)
			return;
		
		// Remove all entries with the given group id
		for (int i=0; i<selectedGroups.size(); i++)
		{
			int groupID = selectedGroups.get(i).getGroupId();
			DetectionManager.removeGroupFromDataset(datasetName,groupID);
			
			// Remove group directory
			File groupDir = DetectionManager.getGroupDirectory(datasetName,groupID);
			if (groupDir.exists())
				Files.deleteFile(groupDir, true);
		}
		
		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
	}
	
	/**
	 * Remove a selected groups from a given dataset. In doing so, remove the given
	 * group id, within the associated groups column, from the dataset entries.
	 * 
	 * @param datasetName dataset name
	 * @param selectedGroup selected group
	 */
	public static void removeDetectedGroup(String datasetName,DetectedGroup selectedGroup)
	{
		if (datasetName == null || selectedGroup == null)
			return;
		
		// Remove all entries with the given group id
		int groupID = selectedGroup.getGroupId();
		DetectionManager.removeGroupFromDataset(datasetName,groupID);
		
		// Remove group directory
		File groupDir = DetectionManager.getGroupDirectory(datasetName,groupID);
		if (groupDir.exists())
			Files.deleteFile(groupDir, true);
		
		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
	}
	
	/**
	 * Remove a list of selected features from a given detected group within a given dataset. 
	 * In doing so, remove the given object id, in combination with the given group id, 
	 * within the associated groups column, from the dataset entries.
	 * 
	 * @param datasetName dataset name
	 * @param selectedGroup selected group
	 * @param selectedObjects selected objects
	 */
	public static void removeDetectedFeatures(String datasetName,DetectedGroup selectedGroup,ArrayList<SpatialInformationObject> selectedObjects)
	{
		if (datasetName == null || selectedGroup == null || 
			selectedObjects == null || selectedObjects.size() == 0)
			return;
		
		// Remove all selected object entries with the given group id
		for (int i=0; i<selectedObjects.size(); i++)
		{
			int groupID = selectedGroup.getGroupId();
			DetectionManager.removeFeatureFromDataset(datasetName,groupID,selectedObjects.get(i).getObjectId());
			
			// Remove group directory, once the group has no features left
			File groupDir = DetectionManager.getGroupDirectory(datasetName,groupID);
			if (groupDir.exists() && !DetectionManager.groupHasFeatures(datasetName, groupID))
				Files.deleteFile(groupDir, true);
		}
		
		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
	}
	
	/**
	 * Remove a selected feature from a given detected group within a given dataset. In doing 
	 * so, remove the given object id, in combination with the given group id, within the 
	 * associated groups column, from the dataset entries.
	 * 
	 * @param datasetName dataset name
	 * @param selectedGroup selected group
	 * @param selectedObject selected object
	 */
	public static void removeDetectedFeature(String datasetName,DetectedGroup selectedGroup,SpatialInformationObject selectedObject)
	{
		if (datasetName == null || selectedGroup == null || selectedObject == null)
			return;
		
		// Remove selected object entry with the given group id
		int groupID = selectedGroup.getGroupId();
		DetectionManager.removeFeatureFromDataset(datasetName,groupID,selectedObject.getObjectId());
		
		// Remove group directory, once the group has no features left
		File groupDir = DetectionManager.getGroupDirectory(datasetName,groupID);
		if (groupDir.exists() && !DetectionManager.groupHasFeatures(datasetName, groupID))
			Files.deleteFile(groupDir, true);
		
		// Reset and notify all listeners, which have cached detected groups
		DetectionManager.groupsCache.remove(datasetName);
		DetectionManager.notifyFeaturesChanged(datasetName);
	}
	
	/**
	 * Retrieve the spatial bounds of a given detected group within a given dataset. 
	 * The resulting bounds will be extended about 10% of their current size. 
	 * 
	 * @param datasetName dataset name
	 * @param group group
	 * @return spatial bounds
	 */
	public static CRSSpatialBounds getBoundsDetectedGroup(String datasetName,DetectedGroup group)
	{
		if (datasetName == null || group == null)
			return null;
		
		return DetectionManager.getBoundsOfGroup(datasetName, group.getGroupId());
	}
	
	/**
	 * Retrieve the spatial bounds of a given detected feature within a given dataset. 
	 * The resulting bounds will be extended about 10% of their current size. 
	 * 
	 * @param datasetName dataset name
	 * @param group group
	 * @param object object
	 * @return spatial bounds
	 */
	public static CRSSpatialBounds getBoundsDetectedFeature(String datasetName,DetectedGroup group,
			SpatialInformationObject object)
	{
		if (datasetName == null || group == null || object == null)
			return null;
		
		return DetectionManager.getBoundsOfFeature(datasetName, group.getGroupId(), 
				object.getObjectId());
	}
	
	/**
	 * Retrieve the spatial bounds of a detected attachment. The resulting bounds 
	 * will be extended about 10% of their current size. 
	 * 
	 * @param attachment attachment
	 * @return spatial bounds
	 */
	public static CRSSpatialBounds getBoundsDetectedAttachment(AttachmentObject attachment)
	{
		if (attachment == null)
			return null;
		
		SpatialBounds bounds = new SpatialBounds();
		Message.print("DetectionManager", "Get bounds of detected attachment (attachment-ID = "
				+ attachment.getId() + ")");
		
		// in case of this implementation, simply the coordinates of the attachment
		// have to be added...
		bounds.addCoordinate(attachment.getCoordinate("3395"));
		
		// extend the already determined bounds, to avoid problems with same coordinates
		bounds.extendFraction(0.1, true);
		return new CRSSpatialBounds("3395",bounds);
	}
	
	/**
	 * Retrieve all detected groups of a given dataset. If the requested
	 * detected groups are not cached, the groups are loaded from the 
	 * corresponding dataset and are cached subsequently.
	 * 
	 * @param datasetName dataset name
	 * @return detected groups
	 */
	public static ArrayList<DetectedGroup> getDetectedGroups(String datasetName)
	{
		if (datasetName == null)
			return null;
		
		// The cached list itself is returned. Changes a caller makes to it are seen by later
		// callers until the entry is removed by an add or remove call.
		ArrayList<DetectedGroup> groups = DetectionManager.groupsCache.get(datasetName);
		if (groups != null)
			return groups;
			
		groups = DetectionManager.loadDetectedGroups(datasetName);
		// A failed load returns null. That null is stored, but a null lookup is not treated as a
		// cache hit, so the next call loads again.
		DetectionManager.groupsCache.put(datasetName,groups);
		
		return groups;
	}
	
	/**
	 * Retrieve the location for the next capture of attachment(s). The result is the
	 * directory of the next detected group, which will be created if it does not exist.
	 * 
	 * @param datasetName dataset name
	 * @return next attachment location
	 */
	public static String getNextAttachmentLocation(String datasetName)
	{
		// This reads the same counter value that the next addDetectedFeatures call will use as its
		// group id. The directory created here is therefore the one getGroupDirectory later
		// returns for that group. The counter is not advanced here.
		if (DetectionManager.cachedGroupCounters == null)
			DetectionManager.cachedGroupCounters = DetectionManager.fillGroupCounter();
		
		Integer groupCounter = DetectionManager.cachedGroupCounters.get(datasetName);
		if (groupCounter == null)
			groupCounter = 1;
		
		File dataDir = DetectionManager.getDatasetDirectory(datasetName);
		if (!dataDir.exists())
			dataDir.mkdir();
		
		// The directory name is the decimal group id, matching getGroupDirectory. For example,
		// counter 5 gives "<dataset dir>/5".
		File groupDir = new File(dataDir,"" + groupCounter);
		if (!groupDir.exists())
			groupDir.mkdir();
		
		return groupDir.getAbsolutePath();
	}
	
	/**
	 * Retrieve the full filename of the selection file, which is located in the
	 * directory of the next detected group of the given dataset.
	 * 
	 * @param datasetName dataset name
	 * @return next selection filename
	 */
	public static String getNextSelectionFileLocation(String datasetName)
	{
		// Uses the same next-group counter as getNextAttachmentLocation, so both paths point into
		// the same group directory.
		if (DetectionManager.cachedGroupCounters == null)
			DetectionManager.cachedGroupCounters = DetectionManager.fillGroupCounter();
		
		Integer groupCounter = DetectionManager.cachedGroupCounters.get(datasetName);
		if (groupCounter == null)
			groupCounter = 1;
		
		File dataDir = DetectionManager.getDatasetDirectory(datasetName);
		if (!dataDir.exists())
			dataDir.mkdir();
		
		File groupDir = new File(dataDir,"" + groupCounter);
		if (!groupDir.exists())
			groupDir.mkdir();
		
		File selectionFile = new File(groupDir,DetectionManager.SELECTION_FILE_NAME);
		return selectionFile.getAbsolutePath();
	}
	
}

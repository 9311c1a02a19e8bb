/*
 * Imports, deletes, lists and carries over the blur and erase zone files that sit beside project
 * photo images. Boxes come from insight files or from generic CSV or XML files. Each box's image
 * is resolved to an AnnotateImageObject, either through the Panorama and Planar data sets of a
 * local project or straight from its path. Zones are collected per image, and the first blur or
 * erase type found is then used to save them all. Deletion and listing walk every object of both
 * data sets, block by block. Registered BlurringListener instances share one static list; they are
 * told after deleting, importing or reprocessing, and may name photos whose files must be kept.
 */
package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager.BlurType;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager.EraseType;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.detection.detector.pixels.PixelGenericImport;
import com.torvibex.detection.detector.pixels.PixelUtil;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Static-only helper. The listener list is its only shared state, and every add, remove and
 * notification walk synchronizes on that list itself.
 */
public final class BlurEraseActions
{
	/**
	 * Registered listeners in registration order. addBlurringListener refuses duplicates, so each
	 * listener is called once per notification.
	 */
	private static ArrayList<BlurringListener> listeners;
	
	/**
	 * Filled once when the class loads, so the list is never null when the methods below lock on
	 * it.
	 */
	static
	{
		listeners = new ArrayList<BlurringListener>();
	}
	
	/**
	 * Reports whether at least one listener is registered. It reads the size without taking the
	 * list's lock.
	 */
	public static boolean hasBlurringListeners()
	{
		if (listeners.size() > 0)
			return true;
		
		return false;
	}
	/**
	 * Ignores null and keeps the list free of duplicates, using equals through contains.
	 */
	public static void addBlurringListener(BlurringListener listener)
	{
		if (listener == null)
			return;
		
		synchronized(listeners)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}
	/**
	 * Null is ignored. Removing a listener that was never registered leaves the list unchanged, as
	 * ArrayList.remove does.
	 */
	public static void removeBlurringListener(BlurringListener listener)
	{
		if (listener == null)
			return;
		
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns the orbit keys of the photos whose files must not be deleted,
	 * taken from the first listener that supplies such a list.
	 */
	private static ArrayList<String> collectIgnoredDeletePhotoKeys(Project project)
	{
		// The lock is held while each listener builds its list, so registration from another
		// thread waits until this returns. A listener returning an empty but non-null list still
		// ends the search.
		synchronized(listeners)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				BlurringListener listener = listeners.get(i);
				ArrayList<String> ignoredList;
				
				if ((ignoredList = listener.getIgnoreDeletePhotoList(project)) != null)
					return ignoredList;
			}
		}
		
		// With no listeners, or only null answers, an empty list comes back, so callers can call
		// contains without a null check.
		return new ArrayList<String>();
	}
	/**
	 * Calls every listener in order under the list's lock. An exception from one listener stops
	 * the walk and reaches the caller; for deleteAllFiles that means its catch returns null.
	 */
	private static void notifyAfterDeletingFiles(Project project, boolean doDeleteBlurringFiles, ProgressMonitor progress)
	{
		synchronized(listeners)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				BlurringListener listener = listeners.get(i);
				listener.setExtensionAfterDeletingFiles(project, doDeleteBlurringFiles, progress);
			}
		}
	}
	/**
	 * Passes the same list of images to every listener after imported zones are saved.
	 * saveBlurBoxes and saveEraseBoxes call it; the counting variants do not.
	 */
	private static void notifyAfterImportingFiles(Project project, ArrayList<AnnotateImageObject> objects, ProgressMonitor progress)
	{
		synchronized(listeners)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				BlurringListener listener = listeners.get(i);
				listener.setExtensionAfterImportingFiles(project, objects, progress);
			}
		}
	}
	/**
	 * Used only by refreshOverviewDataSet, with the images found to have a blur or erase file
	 * beside them.
	 */
	private static void notifyAfterReprocessing(Project project, ArrayList<AnnotateImageObject> objects, ProgressMonitor progress)
	{
		synchronized(listeners)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				BlurringListener listener = listeners.get(i);
				listener.setExtensionAfterReprocessing(project, objects, progress);
			}
		}
	}
	
	/**
	 * Turns two opposite corners into a Rectangle: corners (10, 20) and (50, 80) give x 10, y 20,
	 * width 40, height 60. The corner order is not checked, so a max below its min yields a
	 * negative width or height.
	 */
	private static Rectangle rectangleFromCorners(int x1, int y1, int x2, int y2)
	{
		Rectangle rectangle = new Rectangle(x1, y1, x2 - x1, y2 - y1);
		return rectangle;
	}
	/**
	 * Walks every object of one data set and handles each image file name the project type gives
	 * it. When doDeleteBlurringFiles is true it deletes every existing blur file; otherwise it
	 * deletes every existing erase file. Photos whose orbit key is in ignoredDeletePhotoList keep
	 * their file. Returns one AnnotatedDataSetObject per deleted file, or null when the data set
	 * is missing or the project type is not a LocalProject.
	 */
	private static ArrayList<AnnotatedDataSetObject> deleteFilesOfType(Project project, String dataSetTypeName, I_DataSet dataSet, boolean doDeleteBlurringFiles, ArrayList<String> ignoredDeletePhotoList, ProgressMonitor progress) throws Exception
	{
		if (dataSet == null)
			return null;
		
		ProjectType type;
		
		// Only LocalProject types resolve image files here. Any other type returns null, which
		// deleteAllFiles treats as nothing to add.
		if (!((type = project.getType()) instanceof LocalProject))
			return null;
		
		String crsName = dataSet.getDataSetDescription().getCRS();
		ArrayList<AnnotatedDataSetObject> blurringObjects = new ArrayList<AnnotatedDataSetObject>();
		// The counter runs over all model definitions of this data set, matching the task length
		// taken from getObjectCount. Each call starts a new task from zero.
		long counter = 0;
		long max = dataSet.getObjectCount();
		
		if (progress != null)
			progress.newTask("Delete files", 0.0, max);
		
		ModelDefinition[] modelDefs = dataSet.getModelDefinitions();
		
		for (ModelDefinition modelDef : modelDefs)
		{
			// One iterator per model definition; blocks are read with nextBlock until it returns
			// null.
			ModelIterator iterator = dataSet.getModel(modelDef.getId(), null, true, true, null);
			try
			{
			Model model;
		
			while ((model = iterator.nextBlock()) != null)
			{
				for (int i = 0; i < model.getObjectCount(); i++)
				{
					if (progress != null)
					{
						// The position is set before counting, so the first object reports 0 and
						// the last reports max - 1.
						progress.position(counter);
						counter++;
					}
					
					SpatialInformationObject object = model.getObject(i);
					ObjectWrapper wrapper = new ObjectWrapper(dataSet, modelDef, object);
					String[] imageFiles;
					
					// A null array means the object has no image files for this data set type, and
					// the object is skipped. Each listed file is handled on its own.
					if ((imageFiles = type.getPhotoImageFileNames(wrapper, dataSetTypeName)) != null)
					{
						for (int j = 0; j < imageFiles.length; j++)
						{
							File imageFile = new File(imageFiles[j]);
							
							// Photo key, camera name and orbit key depend only on the object, not
							// on the file, so they are the same for every file in the array.
							String photoKey = project.getPhotoName(wrapper);
							String cameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
							String orbitKey = PixelUtil.getOrbitKey(cameraName, photoKey);
							
							// The flag picks one kind only: blur files when true, erase files when
							// false. The other kind is left untouched.
							if (doDeleteBlurringFiles)
							{
								BlurType[] blurTypes;
								
								// Every blur type for this image path is checked, so one image may
								// give several deleted files and several result objects.
								if ((blurTypes = BlurManager.getBlurTypes(imageFile.getPath())) != null)
								{
									for (int k = 0; k < blurTypes.length; k++)
									{
										BlurType blurType = blurTypes[k];
										String blurFileName = blurType.getBlurFileName(imageFile.getPath());
										File blurFile = new File(blurFileName);
										
										if (blurFile.exists())
										{
											// The ignore list holds orbit keys built with
											// PixelUtil.getOrbitKey from camera name and photo
											// key, so the same key must be built here for contains
											// to match.
											if (!ignoredDeletePhotoList.contains(orbitKey))
											{
												// A result object is added for each type whose file
												// existed and was not kept, right after the delete
												// call.
												Files.deleteFile(blurFile, false);
												
												// The coordinate is read from the photo object in
												// the CRS named by the data set description.
												CRSCoordinate coord = AnnotatedDataSet.getPhotoCoord(crsName, wrapper.getObject());
												AnnotatedDataSetObject blurObj = new AnnotatedDataSetObject(photoKey, cameraName, coord, 1);
												blurringObjects.add(blurObj);
											}
											else
											{
												// the file is kept, but its blur zones are cleared
												
												CRSCoordinate coord = AnnotatedDataSet.getPhotoCoord(crsName, wrapper.getObject());
												ArrayList<BlurZone> blurZones = new ArrayList<BlurZone>();
												
												// The return value of saveZones2 is ignored, so kept
												// photos add nothing to the returned list.
												blurType.saveZones2(photoKey, cameraName, imageFile.getPath(), coord, blurZones, false);
											}
										}
									}
								}
							}
							else
							{
								EraseType[] eraseTypes;
								
								// Same as the blur branch, but with the EraseManager types and
								// erase file names.
								if ((eraseTypes = EraseManager.getEraseTypes(imageFile.getPath())) != null)
								{
									for (int k = 0; k < eraseTypes.length; k++)
									{
										EraseType eraseType = eraseTypes[k];
										String eraseFileName = eraseType.getEraseFileName(imageFile.getPath());
										File eraseFile = new File(eraseFileName);
										
										if (eraseFile.exists())
										{
											// Only deleted files produce a result object, so the
											// caller's list counts deletions, not kept photos.
											if (!ignoredDeletePhotoList.contains(orbitKey))
											{
												Files.deleteFile(eraseFile, false);
												
												CRSCoordinate coord = AnnotatedDataSet.getPhotoCoord(crsName, wrapper.getObject());
												AnnotatedDataSetObject eraseObj = new AnnotatedDataSetObject(photoKey, cameraName, coord, 1);
												blurringObjects.add(eraseObj);
											}
											else
											{
												// the file is kept, but its erase zones are cleared
												
												CRSCoordinate coord = AnnotatedDataSet.getPhotoCoord(crsName, wrapper.getObject());
												ArrayList<EraseZone> eraseZones = new ArrayList<EraseZone>();
												
												eraseType.saveZones2(photoKey, cameraName, imageFile.getPath(), coord, eraseZones, false);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			}
			finally
			{
				// Each model definition opens its own iterator, closed once its last block has
				// been read or reading has failed.
				iterator.close();
			}
		}
		
		// Empty when nothing was deleted; null comes only from the early returns.
		return blurringObjects;
	}
	/**
	 * Deletes blur or erase files across the Panorama and then the Planar data set, then notifies
	 * listeners. Returns the combined deletion objects, or null for a null project. If any step
	 * throws, it also returns null; files already deleted stay deleted and listeners are not told.
	 */
	public static ArrayList<AnnotatedDataSetObject> deleteAllFiles(Project project, boolean doDeleteBlurringFiles, ProgressMonitor progress)
	{
		try
		{
			Message.print("BlurEraseActions", "Start deleting all files of a certain type");
			
			if (project == null)
				return null;
			
			// Asked once for both data sets, so listeners are queried a single time per call.
			ArrayList<String> ignoredDeletePhotoList = collectIgnoredDeletePhotoKeys(project);
			
			Message.print("BlurEraseActions", "Number of orbit keys to ignore deleting files : " + ignoredDeletePhotoList.size());
	
			// Data sets are fetched by type name; a missing one comes back to deleteFilesOfType as
			// null and yields no objects.
			I_DataSet panoramaSet = project.getDataSet("Panorama");
			I_DataSet planarSet = project.getDataSet("Planar");
			
			ArrayList<AnnotatedDataSetObject> blurringObjects = new ArrayList<AnnotatedDataSetObject>();
			ArrayList<AnnotatedDataSetObject> objs;
			
			// A null result, from a missing data set or a non-local project, adds nothing. Both
			// data sets are still tried.
			if ((objs = deleteFilesOfType(project, "Panorama", panoramaSet, doDeleteBlurringFiles, ignoredDeletePhotoList, progress)) != null)
				blurringObjects.addAll(objs);
			if ((objs = deleteFilesOfType(project, "Planar", planarSet, doDeleteBlurringFiles, ignoredDeletePhotoList, progress)) != null)
				blurringObjects.addAll(objs);
			
			// Listeners are told even when no file was deleted.
			notifyAfterDeletingFiles(project, doDeleteBlurringFiles, progress);
			
			Message.print("BlurEraseActions", "Delete all files of a certain type is done");
			
			return blurringObjects;
		}
		catch (Exception e)
		{
			Message.printError("BlurEraseActions", e, "Error while delete all files.");
			return null;
		}
	}
	
	/**
	 * Lists the objects of one data set whose first image file has at least one existing blur or
	 * erase file beside it. Each such object yields one AnnotateImageObject holding its orbit key,
	 * photo key, camera name, file name and wrapper, with no dimension. Returns null for a missing
	 * data set or a non-local project type.
	 */
	private static ArrayList<AnnotateImageObject> findAnnotatedImagesWithFiles(Project project, String dataSetTypeName, I_DataSet dataSet, ProgressMonitor progress) throws Exception
	{
		if (dataSet == null)
			return null;
		
		ProjectType type;
		
		if (!((type = project.getType()) instanceof LocalProject))
			return null;
		
		ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
		long counter = 0;
		long max = dataSet.getObjectCount();
		
		if (progress != null)
			progress.newTask("Check files", 0.0, max);
		
		ModelDefinition[] modelDefs = dataSet.getModelDefinitions();
		
		for (ModelDefinition modelDef : modelDefs)
		{
			ModelIterator iterator = dataSet.getModel(modelDef.getId(), null, true, true, null);
			try
			{
			Model model;
		
			while ((model = iterator.nextBlock()) != null)
			{
				for (int i = 0; i < model.getObjectCount(); i++)
				{
					if (progress != null)
					{
						progress.position(counter);
						counter++;
					}
					
					SpatialInformationObject object = model.getObject(i);
					ObjectWrapper wrapper = new ObjectWrapper(dataSet, modelDef, object);
					String[] fileNames;
					
					if ((fileNames = type.getPhotoImageFileNames(wrapper, dataSetTypeName)) != null)
					{
						// An empty array is skipped as well, since the checks below read index 0.
						if (fileNames.length == 0)
							continue;
						
						boolean blurFound = false;
						boolean eraseFound = false;
						
						// Only the first image file is checked; further file names of the same
						// object are ignored.
						String photoFileName = fileNames[0];
						
						BlurType[] blurTypes;
						
						if ((blurTypes = BlurManager.getBlurTypes(photoFileName)) != null)
						{							
							// The loop keeps going after a hit, so every type is probed; the flag
							// only records whether any file exists.
							for (int i2 = 0; i2 < blurTypes.length; i2++)
							{
								BlurType blurType = blurTypes[i2];
								String blurFileName = blurType.getBlurFileName(photoFileName);
								
								if (FileSystem.exists(blurFileName))
								{
									blurFound = true;
								}
							}
						}
							
						EraseType[] eraseTypes;
						
						if ((eraseTypes = EraseManager.getEraseTypes(photoFileName)) != null)
						{
							for (int i2 = 0; i2 < eraseTypes.length; i2++)
							{
								EraseType eraseType = eraseTypes[i2];
								String eraseFileName = eraseType.getEraseFileName(photoFileName);
								
								if (FileSystem.exists(eraseFileName))
								{
									eraseFound = true;
								}
							}
						}
						
						// An image with both kinds of file is still added once.
						if (blurFound || eraseFound)
						{
							String photoKey = project.getPhotoName(wrapper);
							String cameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
							String orbitKey = PixelUtil.getOrbitKey(cameraName, photoKey);
							AnnotateImageObject annotateObj = new AnnotateImageObject(orbitKey, photoKey, cameraName, photoFileName, wrapper, (Dimension)null);
							
							annotateObjects.add(annotateObj);
						}
					}
				}
			}
			
			}
			finally
			{
				iterator.close();
			}
		}
		
		return annotateObjects;
	}
	/**
	 * Rebuilds the list of images that carry blur or erase files over both data sets and hands it
	 * to listeners through notifyAfterReprocessing. Returns that list, or null for a null project.
	 * If anything throws before or during notification, it also returns null.
	 */
	public static ArrayList<AnnotateImageObject> refreshOverviewDataSet(Project project, ProgressMonitor progress)
	{
		try
		{
			Message.print("BlurEraseActions", "Start refreshing overview dataset");
			
			if (project == null)
				return null;
	
			I_DataSet panoramaSet = project.getDataSet("Panorama");
			I_DataSet planarSet = project.getDataSet("Planar");
			
			ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
			ArrayList<AnnotateImageObject> photoObjects;
			
			// Panorama results come first in the list, followed by Planar results.
			if ((photoObjects = findAnnotatedImagesWithFiles(project, "Panorama", panoramaSet, progress)) != null)
				annotateObjects.addAll(photoObjects);
			if ((photoObjects = findAnnotatedImagesWithFiles(project, "Planar", planarSet, progress)) != null)
				annotateObjects.addAll(photoObjects);
			
			notifyAfterReprocessing(project, annotateObjects, progress);
			
			Message.print("BlurEraseActions", "Refreshing overview dataset is done");
			
			return annotateObjects;
		}
		catch (Exception e)
		{
			Message.printError("BlurEraseActions", e, "Error while refreshing overview dataset.");
			return null;
		}
	}
	/**
	 * Linear search with sameOrbitKey. The import loops use it to gather all boxes of one image
	 * onto a single object, so the cost grows with the number of images already found.
	 */
	private static AnnotateImageObject findByOrbitKey(ArrayList<AnnotateImageObject> annotateObjects, String orbitKey)
	{
		for (int i = 0; i < annotateObjects.size(); i++)
		{
			AnnotateImageObject annotateObject = annotateObjects.get(i);
			
			if (annotateObject.sameOrbitKey(orbitKey))
				return annotateObject;
		}
		
		return null;
	}
	/**
	 * Finds the first object whose FILE_NAME attribute equals orbitFileName and whose project
	 * image is a PhotoImageFile. When a camera name is given, CAMERA_NAME must match too. The
	 * result carries the PhotoImage itself, with the first of its file names as the photo file.
	 * Returns null for a missing data set, a non-local project or no match.
	 */
	private static AnnotateImageObject findImageByFileName(Project project, I_DataSet dataSet, String orbitKey, String orbitFileName, String orbitCameraName) throws Exception
	{
		if (dataSet == null)
			return null;
		
		ProjectType type;
		
		if (!((type = project.getType()) instanceof LocalProject))
			return null;
			
		ModelDefinition[] modelDefs = dataSet.getModelDefinitions();
		
		for (ModelDefinition modelDef : modelDefs)
		{
			// A fresh restriction is built per model definition from that model's id, and both
			// attribute items go into the same restriction.
			AttributeRestriction restriction = new AttributeRestriction(modelDef.getId());
			String attributesName = "Attributes";
			String attributeName = PhotoAttributes.FILE_NAME.getName();
			AttributeRestrictionItem item = new AttributeRestrictionItem(attributesName, attributeName, new Object[] { orbitFileName }, false);
			restriction.add(item);
			
			if (orbitCameraName != null)
			{
				String attributeName2 = PhotoAttributes.CAMERA_NAME.getName();
				AttributeRestrictionItem item2 = new AttributeRestrictionItem(attributesName, attributeName2, new Object[] { orbitCameraName }, false);
				restriction.add(item2);
			}
			
			ObjectHolder[] holders;
			
			if ((holders = dataSet.findObjects(restriction)) != null)
			{
				for (int i = 0; i < holders.length; i++)
				{
					ObjectWrapper wrapper = ObjectWrapper.fromHolder(dataSet, holders[i]);
					
					// A missing camera name is taken from the first holder and then kept for later
					// holders in this and following model definitions. A later match therefore
					// carries that first camera name.
					if (orbitCameraName == null)
						orbitCameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
					
					PhotoImage image;
					
					// Holders whose image is missing or not a PhotoImageFile are passed over, and
					// the search continues.
					if ((image = type.getPhotoImage(null, wrapper, null, null, null, null)) != null)
					{
						if (image instanceof PhotoImageFile)
						{
							PhotoImageFile imageFile = (PhotoImageFile)image;
							String photoFileName = imageFile.getFileNames()[0];
	
							AnnotateImageObject annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, orbitCameraName, photoFileName, wrapper, image);
							return annotateObj;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the data set object for an insight box's image path. When orbitCameraLinkLocations is
	 * not empty, the parent folder of the path with a trailing slash selects a camera name from
	 * it. The file name part of the path is then matched against FILE_NAME, plus CAMERA_NAME when
	 * a name is known. The first object whose image file has the same format as the path wins.
	 */
	private static AnnotateImageObject findImageByPath(Project project, String dataSetTypeName, I_DataSet dataSet, HashMap<String, String> orbitCameraLinkLocations, String orbitKey, boolean isBlur, Dimension imageSize) throws Exception
	{
		if (dataSet == null)
			return null;
		
		ProjectType type;
		
		if (!((type = project.getType()) instanceof LocalProject))
			return null;
		
		// The parent path plus "/" must equal a map key exactly; unlike resolveImageFromPath, no
		// prefix match is tried.
		String orbitLocation = FileSystem.getParentFile(orbitKey) + "/";
		String orbitCameraName = null;
		
		// With an empty map no camera filter is used, and the camera name comes from the matched
		// object instead.
		if (orbitCameraLinkLocations.size() > 0)
		{
			if ((orbitCameraName = orbitCameraLinkLocations.get(orbitLocation)) == null)
			{
				Message.printWarning("BlurEraseActions", "No 'camera name' found for 'orbit camera link' location : " + orbitLocation);
				return null;
			}
		}
		
		String orbitFileName = FileSystem.getName(orbitKey, false);
		ModelDefinition[] modelDefs = dataSet.getModelDefinitions();
		
		for (ModelDefinition modelDef : modelDefs)
		{
			AttributeRestriction restriction = new AttributeRestriction(modelDef.getId());
			String attributesName = "Attributes";
			
			if (orbitCameraName != null)
			{
				String attributeName2 = PhotoAttributes.CAMERA_NAME.getName();
				AttributeRestrictionItem item2 = new AttributeRestrictionItem(attributesName, attributeName2, new Object[] { orbitCameraName }, false);
				restriction.add(item2);
			}
			
			String attributeName = PhotoAttributes.FILE_NAME.getName();
			AttributeRestrictionItem item = new AttributeRestrictionItem(attributesName, attributeName, new Object[] { orbitFileName }, false);
			restriction.add(item);
			
			ObjectHolder[] holders;
			
			if ((holders = dataSet.findObjects(restriction)) != null)
			{
				for (int i = 0; i < holders.length; i++)
				{
					ObjectWrapper wrapper = ObjectWrapper.fromHolder(dataSet, holders[i]);
					
					// Callers pass the import's absolute-pixel flag as isBlur. When it is true the
					// object gets no dimension. Otherwise it gets imageSize, or the object's
					// PhotoImage when imageSize is null.
					if (isBlur)
					{
						String[] imageFiles;
						
						if ((imageFiles = type.getPhotoImageFileNames(wrapper, dataSetTypeName)) != null)
						{
							if (imageFiles.length > 0)
							{
								String photoFileName = imageFiles[0];
								
								// A format mismatch only logs a warning and moves to the next
								// holder, so a later object with the same file name can still
								// match.
								if (PixelGenericImport.sameImageFormat(orbitKey, photoFileName))
								{
									if (orbitCameraName == null)
										orbitCameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
									
									AnnotateImageObject annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, orbitCameraName, photoFileName, wrapper, (Dimension)null);
									return annotateObj;
								}
								else
								{
									Message.printWarning("BlurEraseActions", "Image format is not the same " + orbitKey + " --> " + photoFileName);
								}
							}
						}
					}
					else
					{
						// With a known original size the image need not be opened, and the same
						// size is given to every image found this way.
						if (imageSize != null)
						{
							String[] imageFiles;
							
							if ((imageFiles = type.getPhotoImageFileNames(wrapper, dataSetTypeName)) != null)
							{
								if (imageFiles.length > 0)
								{
									String photoFileName = imageFiles[0];
									
									if (PixelGenericImport.sameImageFormat(orbitKey, photoFileName))
									{
										if (orbitCameraName == null)
											orbitCameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
										
										AnnotateImageObject annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, orbitCameraName, photoFileName, wrapper, imageSize);
										return annotateObj;
									}
									else
									{
										Message.printWarning("BlurEraseActions", "Image format is not the same " + orbitKey + " --> " + photoFileName);
									}
								}
							}
						}
						else
						{
							// Without a size, the project image is fetched so the object can carry
							// it. Only PhotoImageFile images qualify.
							PhotoImage image;
							
							if ((image = type.getPhotoImage(null, wrapper, null, null, null, null)) != null)
							{
								if (image instanceof PhotoImageFile)
								{
									PhotoImageFile imageFile = (PhotoImageFile)image;
									String photoFileName = imageFile.getFileNames()[0];
									
									if (PixelGenericImport.sameImageFormat(orbitKey, photoFileName))
									{
										if (orbitCameraName == null)
											orbitCameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());
										
										AnnotateImageObject annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, orbitCameraName, photoFileName, wrapper, image);
										return annotateObj;
									}
									else
									{
										Message.printWarning("BlurEraseActions", "Image format is not the same " + orbitKey + " --> " + photoFileName);
									}
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	/**
	 * Resolves an insight image path straight to a file on disk, without looking in any data set.
	 * With no link locations, the path itself must exist. Otherwise, the longest location that
	 * prefixes the path gives a camera name, and the rest of the path is looked up under that
	 * camera's original directory, as returned by MappingUtil.checkLinkDirectory. The result has
	 * no camera name and no wrapper.
	 */
	private static AnnotateImageObject resolveImageFromPath(Project project, HashMap<String, String> orbitCameraLinkLocations, String orbitKey, boolean isBlur, Dimension imageSize) throws Exception
	{
		ProjectType type;
		
		if (!((type = project.getType()) instanceof LocalProject))
			return null;
        
        String orbitImagePath;
        
        // An empty map means the key is already a usable file path and is used as the image path
        // unchanged.
        if (orbitCameraLinkLocations.size() == 0)
        {
			if (!FileSystem.exists(orbitKey))
			{
				Message.printWarning("BlurEraseActions", "Image path not exists!");
				return null;
			}
			
			orbitImagePath = orbitKey;
        }
        else
        {
        	String prefix = null;
        	String orbitCameraName = null;
        	
        	for (String location : orbitCameraLinkLocations.keySet())
        	{
        		// When several locations are prefixes of the key, the longest one wins.
        		if (orbitKey.startsWith(location) && (prefix == null || location.length() > prefix.length()))
        		{
        			prefix = location;
        			orbitCameraName = orbitCameraLinkLocations.getOrDefault(location, null);
        		}
        	}
        	
        	// No location is a prefix of the key, so the box cannot be tied to a camera and is
        	// dropped.
        	if (orbitCameraName == null)
        	{
        		Message.printWarning("BlurEraseActions", "Camera directory not found!");
        		return null;
        	}
        	
			// The camera name from the map is also used as a folder name under the project
			// directory.
			File cameraDirectory = new File(project.getProjectDirectory(), orbitCameraName + "/original");
			File linkDirectory;
			
			// checkLinkDirectory is called with false. The directory it returns, not
			// cameraDirectory, is the base for the relative path.
			if (!(linkDirectory = MappingUtil.checkLinkDirectory(cameraDirectory, false)).exists())
			{
				Message.printWarning("BlurEraseActions", "Original directory not found!");
				return null;
			}
			
			// Only the leading prefix is removed. With prefix "d/cam1/" and key "d/cam1/run/a.jpg"
			// the relative path is "run/a.jpg", which is looked up inside the camera's original
			// directory.
			String relativePath = orbitKey.substring(prefix.length());
			File originalFile;
			
			if (!(originalFile = new File(linkDirectory, relativePath)).exists())
			{
				Message.printWarning("BlurEraseActions", "Image file not exists!");
				return null;
			}
			
			orbitImagePath = originalFile.getAbsolutePath();
        }
        
    	if (orbitImagePath == null)
    	{
			Message.printWarning("BlurEraseActions", "Orbit image path not found!");
			return null;
    	}
    		
    	String orbitFileName = FileSystem.getName(orbitImagePath, false);
    	AnnotateImageObject annotateObj = null;
		
	    // As in findImageByPath, callers pass the absolute-pixel flag here: true leaves the
	    // dimension null, false needs one.
	    if (isBlur)
	    {
	    	annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, (String)null, orbitImagePath, (ObjectWrapper)null, (Dimension)null);
	    }
	    else
	    {
			// The project's original image size is preferred. Only when it is null is the size
			// read from the image file, and a failure to read it drops this box.
			if (imageSize == null)
			{
				if ((imageSize = PhotoImageFile.getImageSize(orbitImagePath)) == null)
				{
					Message.printWarning("BlurEraseActions", "Image dimension not found!");
					return null;
				}
			}
			
	    	annotateObj = new AnnotateImageObject(orbitKey, orbitFileName, (String)null, orbitImagePath, (ObjectWrapper)null, imageSize);
	    }
	    
	    return annotateObj;
	}
	/**
	 * Each call adds one more zone, so boxes for the same image accumulate on one object until
	 * saving.
	 */
	private static void applyBlurRectangle(AnnotateImageObject annotateObj, Rectangle rectangle)
	{
		BlurZone blurZone = new BlurZone(rectangle);
		annotateObj.addBlurZone(blurZone);
	}
	private static void applyEraseRectangle(AnnotateImageObject annotateObj, Rectangle rectangle)
	{
		EraseZone eraseZone = new EraseZone(rectangle);
		annotateObj.addEraseZone(eraseZone);
	}
	/**
	 * Saves the collected blur zones of every image with the single blur type chosen during
	 * import. Each non-null result of saveZones2 is added to blurringObjects, and listeners are
	 * notified afterwards. With a null type nothing is saved, an error is logged, listeners are
	 * not called and blurringObjects stays as it was.
	 */
	private static void saveBlurBoxes(Project project, BlurType blurType, boolean deleteExisting, ArrayList<AnnotateImageObject> annotateObjects, ArrayList<AnnotatedDataSetObject> blurringObjects, ProgressMonitor progress) throws Exception
	{
		if (blurType != null)
		{
			int size = annotateObjects.size();
			
			if (progress != null)
				progress.newTask("Save boxes", 0, size);
			
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				AnnotateImageObject annotateObj = annotateObjects.get(i);
				AnnotatedDataSetObject blurringObj;
				
				// Each image's zones are saved with its orbit file name, camera name, photo file
				// and photo coordinate; deleteExisting is passed through unchanged.
				if ((blurringObj = blurType.saveZones2(annotateObj.getOrbitFileName(), annotateObj.getOrbitCameraName(), annotateObj.getPhotoFileName(), annotateObj.getPhotoCoordinate(), annotateObj.getBlurZones(), deleteExisting)) != null)
					blurringObjects.add(blurringObj);
			}
			
			notifyAfterImportingFiles(project, annotateObjects, progress);
		}
		else
		{
			Message.printError("BlurEraseActions", "No blur type found!");
		}
	}
	/**
	 * Same loop as saveBlurBoxes, but using the saveZones2 overload that takes only the photo file
	 * and zones and returns a count. Only positive counts are summed, and listeners are not
	 * notified. Returns 0 when the type is null.
	 */
	private static int countSavedBlurBoxes(BlurType blurType, boolean deleteExisting, ArrayList<AnnotateImageObject> annotateObjects, ProgressMonitor progress) throws Exception
	{
		int blurBoxes = 0;
		
		if (blurType != null)
		{
			int size = annotateObjects.size();
			
			if (progress != null)
				progress.newTask("Save boxes", 0, size);
			
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				AnnotateImageObject annotateObj = annotateObjects.get(i);
				int numBlurBoxes;
				
				// Counts of 3, 0 and 2 for three images give a total of 5.
				if ((numBlurBoxes = blurType.saveZones2(annotateObj.getPhotoFileName(), annotateObj.getBlurZones(), deleteExisting)) > 0)
					blurBoxes += numBlurBoxes;
			}
		}
		else
		{
			Message.printError("BlurEraseActions", "No blur type found!");
		}
		
		return blurBoxes;
	}
	/**
	 * Erase counterpart of saveBlurBoxes, using getEraseZones and the erase type.
	 */
	private static void saveEraseBoxes(Project project, EraseType eraseType, boolean deleteExisting, ArrayList<AnnotateImageObject> annotateObjects, ArrayList<AnnotatedDataSetObject> blurringObjects, ProgressMonitor progress) throws Exception
	{
		if (eraseType != null)
		{
			int size = annotateObjects.size();
			
			if (progress != null)
				progress.newTask("Save boxes", 0, size);
			
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				AnnotateImageObject annotateObj = annotateObjects.get(i);
				AnnotatedDataSetObject blurringObj;
				
				if ((blurringObj = eraseType.saveZones2(annotateObj.getOrbitFileName(), annotateObj.getOrbitCameraName(), annotateObj.getPhotoFileName(), annotateObj.getPhotoCoordinate(), annotateObj.getEraseZones(), deleteExisting)) != null)
					blurringObjects.add(blurringObj);
			}
			
			notifyAfterImportingFiles(project, annotateObjects, progress);
		}
		else
		{
			Message.printError("BlurEraseActions", "No erase type found!");
		}
	}
	/**
	 * Erase counterpart of countSavedBlurBoxes, summing only positive counts.
	 */
	private static int countSavedEraseBoxes(EraseType eraseType, boolean deleteExisting, ArrayList<AnnotateImageObject> annotateObjects, ProgressMonitor progress) throws Exception
	{
		int eraseBoxes = 0;
		
		if (eraseType != null)
		{
			int size = annotateObjects.size();
			
			if (progress != null)
				progress.newTask("Save boxes", 0, size);
			
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				AnnotateImageObject annotateObj = annotateObjects.get(i);
				int numEraseBoxes;
				
				if ((numEraseBoxes = eraseType.saveZones2(annotateObj.getPhotoFileName(), annotateObj.getEraseZones(), deleteExisting)) > 0)
					eraseBoxes += numEraseBoxes;
			}
		}
		else
		{
			Message.printError("BlurEraseActions", "No erase type found!");
		}
		
		return eraseBoxes;
	}
	/**
	 * Imports 2D boxes from an insight file as blur or erase zones. Boxes are read with
	 * InsightUtil.read2DBoxes and grouped per image path. Each new path is looked up first in the
	 * Panorama and then in the Planar data set through findImageByPath. Returns the saved
	 * AnnotatedDataSetObjects, or null for a null project, an empty or unreadable box file, no
	 * usable blur or erase type, or any exception.
	 */
	public static ArrayList<AnnotatedDataSetObject> import2DBoxesWithInsightFile(Project project, boolean isBlur, boolean deleteExisting, String fileName, ProgressMonitor progress)
	{
		try
		{
			if (isBlur)
				Message.print("BlurEraseActions", "Import 2D blur boxes with insight file : " + fileName);
			else
				Message.print("BlurEraseActions", "Import 2D erase boxes with insight file : " + fileName);
			
			if (deleteExisting)
				Message.print("BlurEraseActions", "Add 2D boxes");
			else
				Message.print("BlurEraseActions", "Replace 2D boxes");
			
			if (project == null)
				return null;
			
			Message.print("BlurEraseActions", "Mapping Resource for importing 2D boxes = " + project.getProjectFileName());
			
			ArrayList<Insight2DBox> boxes;
		
			// An unreadable file (null) and a file with no boxes are both treated as nothing to
			// import.
			if ((boxes = InsightUtil.read2DBoxes(fileName, progress)) == null || boxes.size() == 0)
				return null;
			
			int size = boxes.size();
			
			Message.print("BlurEraseActions", "Number of 2D boxes = " + size);
			
			File projectDirectory = project.getProjectDirectory();
			// Link locations map a folder of insight image paths to a camera name. An empty map
			// means paths are matched by file name alone.
			HashMap<String, String> orbitCameraLinkLocations = MappingUtil.getOrbitCameraLinkLocations(projectDirectory, fileName);
			
			Message.print("BlurEraseActions", "Number of 'orbit camera link' locations = " + orbitCameraLinkLocations.size());
			
			// Passed to findImageByPath. It may be null, in which case each photo supplies its own
			// image.
			Dimension imageSize = project.getOriginalImageSize();
			
			Message.print("BlurEraseActions", "Image dimension = " + imageSize);
			
			// Decides whether box coordinates need a photo dimension. It is passed as the isBlur
			// argument of findImageByPath, which skips the dimension when it is true.
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(projectDirectory, false);
			
			Message.print("BlurEraseActions", "Absolute pixel values? --> " + absolutePixelValues);
			
			I_DataSet panoramaSet = project.getDataSet("Panorama");
			I_DataSet planarSet = project.getDataSet("Planar");
			
			BlurType blurType = null;
			EraseType eraseType = null;
			ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
			
			if (progress != null)
				progress.newTask("Calculate boxes", 0, size);
		
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				Insight2DBox box = boxes.get(i);
				String orbitImagePath = box.getImagePath();
				AnnotateImageObject annotateObj;
				
				// first try to find this image among the images handled before
				
				if ((annotateObj = findByOrbitKey(annotateObjects, orbitImagePath)) != null)
				{
					// The insight box computes its pixel rectangle from the object's photo
					// dimension, which is null when absolute pixel values are in use.
					Rectangle rectangle = box.getPixelRectangle(annotateObj.getPhotoDimension());
					
					if (isBlur)
						applyBlurRectangle(annotateObj, rectangle);
					else
						applyEraseRectangle(annotateObj, rectangle);
				}
				else
				{
					// search
					
					if ((annotateObj = findImageByPath(project, "Panorama", panoramaSet, orbitCameraLinkLocations, orbitImagePath, absolutePixelValues, imageSize)) == null)
						annotateObj = findImageByPath(project, "Planar", planarSet, orbitCameraLinkLocations, orbitImagePath, absolutePixelValues, imageSize);
					
					// Boxes whose image is not found are dropped without a warning here;
					// findImageByPath logs its own warnings.
					if (annotateObj != null)
					{
						String photoFileName = annotateObj.getPhotoFileName();
						
						if (isBlur)
						{
							// The type is fixed by the first image found and reused for every
							// later image. If that first image has no type, the whole import stops
							// with null and nothing is saved.
							if (blurType == null)
							{
								Message.print("BlurEraseActions", "Try to get blur type for photo filename : " + photoFileName);
								
								if ((blurType = BlurManager.getFirstBlurType(photoFileName)) == null)
								{
									Message.printError("BlurEraseActions", "No blur type found!");
									return null;
								}
							}
						}
						else
						{
							if (eraseType == null)
							{
								Message.print("BlurEraseActions", "Try to get erase type for photo filename : " + photoFileName);
								
								if ((eraseType = EraseManager.getFirstEraseType(photoFileName)) == null)
								{
									Message.printError("BlurEraseActions", "No erase type found!");
									return null;
								}
							}
						}
						
						Rectangle rectangle = box.getPixelRectangle(annotateObj.getPhotoDimension());
						
						if (isBlur)
							applyBlurRectangle(annotateObj, rectangle);
						else
							applyEraseRectangle(annotateObj, rectangle);
						
						// Added only after its first rectangle is on it, so findByOrbitKey never
						// returns an object without zones here.
						annotateObjects.add(annotateObj);
					}
				}
			}
			
			Message.print("BlurEraseActions", "Number of photo images with 2D boxes : " + annotateObjects.size());
			
			ArrayList<AnnotatedDataSetObject> blurringObjects = new ArrayList<AnnotatedDataSetObject>();

			// If no image was found, the type is still null and the save helper only logs an
			// error, so an empty list is returned.
			if (isBlur)
				saveBlurBoxes(project, blurType, deleteExisting, annotateObjects, blurringObjects, progress);
			else
				saveEraseBoxes(project, eraseType, deleteExisting, annotateObjects, blurringObjects, progress);

			Message.print("BlurEraseActions", "Import 2D boxes are done");
			
			return blurringObjects;
		}
		catch (Exception e)
		{
			Message.printError("BlurEraseActions", e, "Error while importing 2D boxes with insight file.");
			return null;
		}
	}
	/**
	 * Variant that resolves images from their paths with resolveImageFromPath, reads link
	 * locations with getOrbitCameraLinkLocations2, and returns the number of saved boxes instead
	 * of objects. Returns -1 for a null project, an empty box file, a missing type or an
	 * exception, and 0 when no image was found. Listeners are not notified.
	 */
	public static int import2DBoxesWithInsightFile2(Project project, boolean isBlur, boolean deleteExisting, String fileName, ProgressMonitor progress)
	{
		try
		{
			if (isBlur)
				Message.print("BlurEraseActions", "Import 2D blur boxes with insight file : " + fileName);
			else
				Message.print("BlurEraseActions", "Import 2D erase boxes with insight file : " + fileName);
			
			if (deleteExisting)
				Message.print("BlurEraseActions", "Add 2D boxes");
			else
				Message.print("BlurEraseActions", "Replace 2D boxes");
			
			if (project == null)
				return -1;
			
			Message.print("BlurEraseActions", "Mapping Resource for importing 2D boxes = " + project.getProjectFileName());
			
			ArrayList<Insight2DBox> boxes;
		
			if ((boxes = InsightUtil.read2DBoxes(fileName, progress)) == null || boxes.size() == 0)
				return -1;
			
			int size = boxes.size();
			
			Message.print("BlurEraseActions", "Number of 2D boxes = " + size);
			
			File projectDirectory = project.getProjectDirectory();
			// Keys are folder prefixes that resolveImageFromPath matches with startsWith, taking
			// the longest one.
			HashMap<String, String> orbitCameraLinkLocations = MappingUtil.getOrbitCameraLinkLocations2(projectDirectory, fileName);
			
			Message.print("BlurEraseActions", "Number of 'orbit camera link' locations = " + orbitCameraLinkLocations.size());
			
			Dimension imageSize = project.getOriginalImageSize();
			
			Message.print("BlurEraseActions", "Image dimension = " + imageSize);
			
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(projectDirectory, false);
			
			Message.print("BlurEraseActions", "Absolute pixel values? --> " + absolutePixelValues);
			
			BlurType blurType = null;
			EraseType eraseType = null;
			ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
			
			if (progress != null)
				progress.newTask("Calculate boxes", 0, size);
		
			for (int i = 0; i < size; i++)
			{
				if (progress != null)
					progress.position(i);
				
				Insight2DBox box = boxes.get(i);
				String orbitImagePath = box.getImagePath();
				AnnotateImageObject annotateObj;
				
				// first try to find this image among the images handled before
				
				if ((annotateObj = findByOrbitKey(annotateObjects, orbitImagePath)) != null)
				{
					// Later boxes of an already resolved path are added to the same object, using
					// the dimension chosen when it was first resolved.
					Rectangle rectangle = box.getPixelRectangle(annotateObj.getPhotoDimension());
					
					if (isBlur)
						applyBlurRectangle(annotateObj, rectangle);
					else
						applyEraseRectangle(annotateObj, rectangle);
				}
				else
				{
					// resolve the image directly from its path, without searching the data sets
					
					if ((annotateObj = resolveImageFromPath(project, orbitCameraLinkLocations, orbitImagePath, absolutePixelValues, imageSize)) != null)
					{
						// Resolved objects have no camera name or wrapper, and with absolute
						// values no dimension. Their photo file name is the resolved path on disk.
						String photoFileName = annotateObj.getPhotoFileName();
						
						if (isBlur)
						{
							if (blurType == null)
							{
								Message.print("BlurEraseActions", "Try to get blur type for photo filename : " + photoFileName);
								
								if ((blurType = BlurManager.getFirstBlurType(photoFileName)) == null)
								{
									Message.printError("BlurEraseActions", "No blur type found!");
									return -1;
								}
							}
						}
						else
						{
							if (eraseType == null)
							{
								Message.print("BlurEraseActions", "Try to get erase type for photo filename : " + photoFileName);
								
								if ((eraseType = EraseManager.getFirstEraseType(photoFileName)) == null)
								{
									Message.printError("BlurEraseActions", "No erase type found!");
									return -1;
								}
							}
						}
						
						Rectangle rectangle = box.getPixelRectangle(annotateObj.getPhotoDimension());
						
						if (isBlur)
							applyBlurRectangle(annotateObj, rectangle);
						else
							applyEraseRectangle(annotateObj, rectangle);
						
						annotateObjects.add(annotateObj);
					}
				}
			}
			
			Message.print("BlurEraseActions", "Number of photo images with 2D boxes : " + annotateObjects.size());
			
			int savedBoxes;

			// Only the count comes back; the saved zone files hold the zones themselves.
			if (isBlur)
				savedBoxes = countSavedBlurBoxes(blurType, deleteExisting, annotateObjects, progress);
			else
				savedBoxes = countSavedEraseBoxes(eraseType, deleteExisting, annotateObjects, progress);

			Message.print("BlurEraseActions", "Import 2D boxes are done");
			
			return savedBoxes;
		}
		catch (Exception e)
		{
			Message.printError("BlurEraseActions", e, "Error while importing 2D boxes with insight file.");
			return -1;
		}
	}
	/**
	 * Imports boxes from a CSV file. With headers, required columns are picked by name, read as
	 * doubles and turned into pixels by PixelGenericImport.getX and getY using the photo
	 * dimension. Without headers, required column indexes are read as integers and used as pixels
	 * directly. Rows are grouped per orbit key, images are looked up by file name in Panorama then
	 * Planar, and zones are saved as in the insight import. Returns null on any failure.
	 */
	private static ArrayList<AnnotatedDataSetObject> importCsvBoxes(Project project, boolean isBlur, boolean deleteExisting, String fileName, ProgressMonitor progress)
	{
		// Declared outside the try so the catch can close whatever is still open.
		I_Table table = null;
		I_QueryResult tblResult = null;
		
		try
		{
			if (isBlur)
				Message.print("BlurEraseActions", "Import 2D blur boxes with generic CSV file : " + fileName);
			else
				Message.print("BlurEraseActions", "Import 2D erase boxes with generic CSV file : " + fileName);
			
			if (deleteExisting)
				Message.print("BlurEraseActions", "Add 2D boxes");
			else
				Message.print("BlurEraseActions", "Replace 2D boxes");
			
			File csvFile = new File(fileName);
			
			if (project == null)
			{
				Message.printWarning("BlurEraseActions", "No run!");
				return null;
			}
			
			Message.print("BlurEraseActions", "Mapping Resource for importing 2D boxes = " + project.getProjectFileName());
	
			// A table that cannot be opened ends the import before any header check or data set
			// lookup.
			if ((table = TableManager.openReadTable(csvFile.getAbsolutePath())) == null)
			{
				Message.printWarning("BlurEraseActions", "Can't open local file!");
				return null;
			}
			
			// Read with true here, while the insight imports pass false. The flag feeds
			// PixelGenericImport.getX and getY in the header branch.
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(project.getProjectDirectory(), true);
			
			Message.print("BlurEraseActions", "Absolute pixel values? --> " + absolutePixelValues);

			I_DataSet panoramaSet = project.getDataSet("Panorama");
			I_DataSet planarSet = project.getDataSet("Planar");
			
			BlurType blurType = null;
			EraseType eraseType = null;
			ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
			
			// check
			
			boolean hasHeaders = PixelGenericImport.hasLocalFileHeaders(csvFile);
			
			Message.print("BlurEraseActions", "Has headers? " + hasHeaders);
			
			if (hasHeaders)
			{
				String[] columnNames;
				
				// Each early return in this branch closes the table itself, since no query result
				// is open yet.
				if ((columnNames = PixelGenericImport.getColumnNames(table)) == null || columnNames.length == 0)
				{
					Message.printWarning("BlurEraseActions", "No column names!");
					table.close();
					return null;
				}
				
				String[] requiredColumnNames;
	
				// The returned names decide which columns the query keeps, and their count decides
				// how each row is parsed.
				if ((requiredColumnNames = PixelGenericImport.hasRequiredColumnNames(1, columnNames, csvFile)) == null)
				{
					Message.printWarning("BlurEraseActions", "No required column names!");
					table.close();
					return null;
				}
				
				int requiredNum = requiredColumnNames.length;
				
				Message.print("BlurEraseActions", "Number of required column names = " + requiredNum);
				
				for (int i = 0; i < requiredNum; i++)
				{
					Message.print("BlurEraseActions", "Required column name = " +requiredColumnNames[i]);
				}			
				
				if (progress != null)
					progress.newIndeterminateTask("Calculate boxes");
				
				// Columns come back in the order of requiredColumnNames and are read with 1-based
				// getString indexes.
				tblResult = table.query(0, new ColumnFilter(requiredColumnNames), null, null);
				
				while (tblResult.next())
				{
					String orbitKey = null;
					String orbitCameraName = null;
					
					double minX = -1;
					double minY = -1;
					double maxX = -1;
					double maxY = -1;
					
					// Five columns mean key and four corners; six put a camera name second. Any
					// other count leaves the key null, so every row is skipped with a warning.
					if (requiredNum == 5)
					{
						orbitKey = tblResult.getString(1);
						// Unparsable values become -1 and are rejected below, just like negative
						// coordinates.
						minX = Numbers.getDouble(tblResult.getString(2), -1);
						minY = Numbers.getDouble(tblResult.getString(3), -1);
						maxX = Numbers.getDouble(tblResult.getString(4), -1);
						maxY = Numbers.getDouble(tblResult.getString(5), -1);
					}
					else if (requiredNum == 6)
					{
						orbitKey = tblResult.getString(1);
						orbitCameraName = tblResult.getString(2);
						minX = Numbers.getDouble(tblResult.getString(3), -1);
						minY = Numbers.getDouble(tblResult.getString(4), -1);
						maxX = Numbers.getDouble(tblResult.getString(5), -1);
						maxY = Numbers.getDouble(tblResult.getString(6), -1);
					}
					
					// Each failed check skips only this row; the rest of the file is still read.
					if (orbitKey == null)
					{
						Message.printWarning("BlurEraseActions", "No orbit filename!");
						continue;
					}
					if (minX < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-x!");
						continue;
					}
					if (minY < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-y!");
						continue;
					}
					if (maxX < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-x!");
						continue;
					}
					if (maxY < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-y!");
						continue;
					}
					
					// The camera name, possibly null, is joined with the file key by
					// PixelUtil.getOrbitKey, so the same file under two cameras gives two separate
					// images.
					String fullOrbitKey = PixelUtil.getOrbitKey(orbitCameraName, orbitKey);
					AnnotateImageObject annotateObj;
					
					// first try to find this image among the images handled before
					
					if ((annotateObj = findByOrbitKey(annotateObjects, fullOrbitKey)) != null)
					{
						// All four corner values are converted with this image's dimension before
						// the rectangle is built from them.
						Rectangle rectangle = rectangleFromCorners(PixelGenericImport.getX(absolutePixelValues, minX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, minY, annotateObj.getPhotoDimension()), PixelGenericImport.getX(absolutePixelValues, maxX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, maxY, annotateObj.getPhotoDimension()));
						
						if (isBlur)
							applyBlurRectangle(annotateObj, rectangle);
						else
							applyEraseRectangle(annotateObj, rectangle);
					}
					else
					{
						// The CSV key is the file name to match, while fullOrbitKey is only stored
						// on the result for later grouping.
						if ((annotateObj = findImageByFileName(project, panoramaSet, fullOrbitKey, orbitKey, orbitCameraName)) == null)
							annotateObj = findImageByFileName(project, planarSet, fullOrbitKey, orbitKey, orbitCameraName);
						
						if (annotateObj != null)
						{
							String photoFileName = annotateObj.getPhotoFileName();
							
							if (isBlur)
							{
								if (blurType == null)
								{
									Message.print("BlurEraseActions", "Try to get blur type for photo filename : " + photoFileName);
									
									if ((blurType = BlurManager.getFirstBlurType(photoFileName)) == null)
									{
										Message.printError("BlurEraseActions", "No blur type found!");
										// On this abort the query result, the progress task and
										// the table are all closed before returning, because the
										// catch is not reached.
										tblResult.close();
										
										if (progress != null)
											progress.finishTask();
										
										table.close();
										
										return null;
									}
								}
							}
							else
							{
								if (eraseType == null)
								{
									Message.print("BlurEraseActions", "Try to get erase type for photo filename : " + photoFileName);
									
									if ((eraseType = EraseManager.getFirstEraseType(photoFileName)) == null)
									{
										Message.printError("BlurEraseActions", "No erase type found!");
										tblResult.close();
										
										if (progress != null)
											progress.finishTask();
										
										table.close();
										
										return null;
									}
								}
							}
							
							Rectangle rectangle = rectangleFromCorners(PixelGenericImport.getX(absolutePixelValues, minX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, minY, annotateObj.getPhotoDimension()), PixelGenericImport.getX(absolutePixelValues, maxX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, maxY, annotateObj.getPhotoDimension()));
							
							if (isBlur)
								applyBlurRectangle(annotateObj, rectangle);
							else
								applyEraseRectangle(annotateObj, rectangle);
							
							annotateObjects.add(annotateObj);
						}
						else
						{
							Message.printWarning("BlurEraseActions", "No annotate image object!");
						}
					}
				}
				
				// Closed before the shared table close below; the progress task ends here in both
				// branches.
				tblResult.close();
				
				if (progress != null)
					progress.finishTask();
			}
			else
			{
				// check
				
				int[] requiredColumnIndexes;
				
				// Without headers, fixed column positions come from this helper, and their count
				// plays the same role as requiredNum above.
				if ((requiredColumnIndexes = PixelGenericImport.hasRequiredColumnIndexes(1, csvFile)) == null)
				{
					Message.printWarning("BlurEraseActions", "No required column indexes!");
					table.close();
					return null;
				}
				
				int requiredNum = requiredColumnIndexes.length;
				
				Message.print("BlurEraseActions", "Number of required column indexes = " + requiredNum);
				
				for (int i = 0; i < requiredNum; i++)
				{
					Message.print("BlurEraseActions", "Required column index = " + requiredColumnIndexes[i]);
				}
				
				if (progress != null)
					progress.newIndeterminateTask("Calculate boxes");
				
				// get values
				
				tblResult = table.query(0, null, null, null);
				
				while (tblResult.next())
				{
					String orbitKey = null;
					String orbitCameraName = null;
					
					int minX = -1;
					int minY = -1;
					int maxX = -1;
					int maxY = -1;
					
					if (requiredNum == 5)
					{
						// Indexes from the helper are 0-based and getString is 1-based, hence the
						// +1: index 2 reads column 3.
						orbitKey = tblResult.getString(requiredColumnIndexes[0] + 1);
						// Headerless coordinates are parsed as integers and later used unchanged
						// as pixels, with no absolute-value conversion.
						minX = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[1] + 1), -1);
						minY = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[2] + 1), -1);
						maxX = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[3] + 1), -1);
						maxY = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[4] + 1), -1);
					}
					else if (requiredNum == 6)
					{
						orbitKey = tblResult.getString(requiredColumnIndexes[0] + 1);
						orbitCameraName = tblResult.getString(requiredColumnIndexes[1] + 1);
						minX = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[2] + 1), -1);
						minY = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[3] + 1), -1);
						maxX = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[4] + 1), -1);
						maxY = Numbers.getInteger(tblResult.getString(requiredColumnIndexes[5] + 1), -1);
					}
					
					if (orbitKey == null)
					{
						Message.printWarning("BlurEraseActions", "No orbit filename!");
						continue;
					}
					if (minX < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-x!");
						continue;
					}
					if (minY < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-y!");
						continue;
					}
					if (maxX < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-x!");
						continue;
					}
					if (maxY < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-y!");
						continue;
					}
					
					String fullOrbitKey = PixelUtil.getOrbitKey(orbitCameraName, orbitKey);
					AnnotateImageObject annotateObj;
					
					// first try to find this image among the images handled before
					
					if ((annotateObj = findByOrbitKey(annotateObjects, fullOrbitKey)) != null)
					{
						// Raw integers go straight into the rectangle; for example, 100, 40, 160,
						// 90 give width 60 and height 50.
						Rectangle rectangle = rectangleFromCorners(minX, minY, maxX, maxY);
						
						if (isBlur)
							applyBlurRectangle(annotateObj, rectangle);
						else
							applyEraseRectangle(annotateObj, rectangle);
					}
					else
					{
						if ((annotateObj = findImageByFileName(project, panoramaSet, fullOrbitKey, orbitKey, orbitCameraName)) == null)
							annotateObj = findImageByFileName(project, planarSet, fullOrbitKey, orbitKey, orbitCameraName);
						
						if (annotateObj != null)
						{
							String photoFileName = annotateObj.getPhotoFileName();
							
							if (isBlur)
							{
								if (blurType == null)
								{
									Message.print("BlurEraseActions", "Try to get blur type for photo filename : " + photoFileName);
									
									if ((blurType = BlurManager.getFirstBlurType(photoFileName)) == null)
									{
										Message.printError("BlurEraseActions", "No blur type found!");
										tblResult.close();
										
										if (progress != null)
											progress.finishTask();
										
										table.close();
										
										return null;
									}
								}
							}
							else
							{
								if (eraseType == null)
								{
									Message.print("BlurEraseActions", "Try to get erase type for photo filename : " + photoFileName);
									
									if ((eraseType = EraseManager.getFirstEraseType(photoFileName)) == null)
									{
										Message.printError("BlurEraseActions", "No erase type found!");
										tblResult.close();
										
										if (progress != null)
											progress.finishTask();
										
										table.close();
										
										return null;
									}
								}
							}
								
							Rectangle rectangle = rectangleFromCorners(minX, minY, maxX, maxY);
							
							if (isBlur)
								applyBlurRectangle(annotateObj, rectangle);
							else
								applyEraseRectangle(annotateObj, rectangle);
							
							annotateObjects.add(annotateObj);
						}
						else
						{
							Message.printWarning("BlurEraseActions", "No annotate image object!");
						}
					}
				}
				
				tblResult.close();
				
				if (progress != null)
					progress.finishTask();
			}
			
			// Closed on the normal path and then cleared, so an exception while saving does not
			// close them again in the catch.
			table.close();
			table = null;
			tblResult = null;
			
			Message.print("BlurEraseActions", "Number of photo images with 2D boxes : " + annotateObjects.size());
			
			ArrayList<AnnotatedDataSetObject> blurringObjects = new ArrayList<AnnotatedDataSetObject>();

			if (isBlur)
				saveBlurBoxes(project, blurType, deleteExisting, annotateObjects, blurringObjects, progress);
			else
				saveEraseBoxes(project, eraseType, deleteExisting, annotateObjects, blurringObjects, progress);
			
			Message.print("BlurEraseActions", "Import 2D boxes are done");
			
			return blurringObjects;
		}
		catch (Exception e)
		{
			// Each close has its own try, so a failure closing the query result still lets the
			// table be closed.
			Message.printError("BlurEraseActions", e, "Error while importing 2D boxes with generic csv file.");
			
			try
			{
				if (tblResult != null)
					tblResult.close();
			}
			catch (Exception e2)
			{
				Message.printError("BlurEraseActions", e2, "Error while closing csv query result.");
			}
			try
			{
				if (table != null)
					table.close();
			}
			catch (Exception e2)
			{
				Message.printError("BlurEraseActions", e2, "Error while closing csv file.");
			}
			
			return null;
		}	
	}
	/**
	 * Imports boxes from an XML file described by a separate import config, found with
	 * PixelGenericImport.getImportFile. The config properties give the node paths and the way to
	 * find main elements and their elements. Each element yields a key, an optional camera name
	 * and four coordinates, handled as in the CSV header branch. Returns null on any failure.
	 */
	private static ArrayList<AnnotatedDataSetObject> importXmlBoxes(Project project, boolean isBlur, boolean deleteExisting, String fileName, ProgressMonitor progress)
	{
		try
		{
			if (isBlur)
				Message.print("BlurEraseActions", "Import 2D blur boxes with generic XML file : " + fileName);
			else
				Message.print("BlurEraseActions", "Import 2D erase boxes with generic XML file : " + fileName);
			
			if (deleteExisting)
				Message.print("BlurEraseActions", "Add 2D boxes");
			else
				Message.print("BlurEraseActions", "Replace 2D boxes");
			
			File xmlFile = new File(fileName);
			
			if (project == null)
			{
				Message.printWarning("BlurEraseActions", "No run!");
				return null;
			}
			
			Message.print("BlurEraseActions", "Mapping Resource for importing 2D boxes = " + project.getProjectFileName());
			
			File importFile;
			
			// Without its config file the XML cannot be read at all, so the import stops before
			// opening it.
			if ((importFile = PixelGenericImport.getImportFile(xmlFile)) == null)
			{
				Message.printWarning("BlurEraseActions", "Can't found import-config-file for local XML file : " + xmlFile.getAbsolutePath());
				return null;
			}
			
			Message.print("BlurEraseActions", "Read the import-config-file : " + importFile.getAbsolutePath());
			
			Properties props;
			
			if ((props = Resources.getProperties(importFile.getAbsolutePath())) == null)
			{
				Message.printWarning("BlurEraseActions", "Can't read import properties!");
				return null;
			}
			
			Message.print("BlurEraseActions", "Import properties = " + props.toString());
			
			String[] nodePaths;
			
			// The node paths play the role of required columns: five or six of them decide how
			// each element is parsed.
			if ((nodePaths = PixelGenericImport.getNodePaths(1, props, true)) == null)
			{
				Message.printWarning("BlurEraseActions", "Can't read node paths!");
				return null;
			}
			
			int requiredNum = nodePaths.length;
				
			Message.print("BlurEraseActions", "Number of node paths = " + requiredNum);
			
			for (int i = 0; i < requiredNum; i++)
			{
				Message.print("BlurEraseActions", "Node path = " + nodePaths[i]);
			}
			
			DataKey keyRoot;
			
			// The whole XML file is read into a DataKey tree. keyRoot is also handed to
			// getStringValue2 for each string value.
			if ((keyRoot = DataKeyStore.readFile2(xmlFile.getPath())) == null)
			{
				Message.printWarning("BlurEraseActions", "Can't read xml file!");
				return null;
			}
			
			DataKey[] mainElements;
			
			// Without configured main elements the root itself becomes the only main element, and
			// its elements are scanned.
			if ((mainElements = PixelGenericImport.getMainElements(props, keyRoot)) == null)
			{
				Message.printWarning("BlurEraseActions", "No 'main elements' found! --> set root element");
				mainElements = new DataKey[] { keyRoot };
			}

			Message.print("BlurEraseActions", "Number of 'main elements' = " + mainElements.length);
					
			// The same true argument as the CSV import, so coordinates are converted the same way.
			boolean absolutePixelValues = MappingUtil.absolutePixelValues(project.getProjectDirectory(), true);
			
			Message.print("BlurEraseActions", "Absolute pixel values? --> " + absolutePixelValues);
		
			I_DataSet panoramaSet = project.getDataSet("Panorama");
			I_DataSet planarSet = project.getDataSet("Planar");
			
			BlurType blurType = null;
			EraseType eraseType = null;
			ArrayList<AnnotateImageObject> annotateObjects = new ArrayList<AnnotateImageObject>();
			
			for (int k = 0; k < mainElements.length; k++)
			{
				DataKey key = mainElements[k];
				DataKey[] elements;
				
				// A main element without elements is skipped with a warning; the others are still
				// read.
				if ((elements = PixelGenericImport.getElements(props, key)) == null)
				{
					Message.printWarning("BlurEraseActions", "No elements found!");
					continue;
				}
				
				for (int i = 0; i < elements.length; i++)
				{
					// key is reused for the current element, since the main element is not needed
					// once its elements are fetched.
					key = elements[i];		
					String orbitKey = null;
					String orbitCameraName = null;	
					double minX = -1;
					double minY = -1;
					double maxX = -1;
					double maxY = -1;
						
					// Missing or negative values come back as -1 and the element is skipped. With
					// a path count other than five or six, every element is skipped.
					if (requiredNum == 5)
					{
						orbitKey = PixelGenericImport.getStringValue2(key, nodePaths[0], keyRoot, null);
						minX = PixelGenericImport.getDoubleValue(key, nodePaths[1], -1);
						minY = PixelGenericImport.getDoubleValue(key, nodePaths[2], -1);
						maxX = PixelGenericImport.getDoubleValue(key, nodePaths[3], -1);
						maxY = PixelGenericImport.getDoubleValue(key, nodePaths[4], -1);
					}
					else if (requiredNum == 6)
					{
						orbitKey = PixelGenericImport.getStringValue2(key, nodePaths[0], keyRoot, null);
						orbitCameraName = PixelGenericImport.getStringValue2(key, nodePaths[1], keyRoot, null);
						minX = PixelGenericImport.getDoubleValue(key, nodePaths[2], -1);
						minY = PixelGenericImport.getDoubleValue(key, nodePaths[3], -1);
						maxX = PixelGenericImport.getDoubleValue(key, nodePaths[4], -1);
						maxY = PixelGenericImport.getDoubleValue(key, nodePaths[5], -1);
					}
			
					if (orbitKey == null)
					{
						Message.printWarning("BlurEraseActions", "No orbit-filename on node-path!");
						continue;
					}
					if (minX < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-x on node-path!");
						continue;
					}
					if (minY < 0)
					{
						Message.printWarning("BlurEraseActions", "No min-y on node-path!");
						continue;
					}
					if (maxX < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-x on node-path!");
						continue;
					}
					if (maxY < 0)
					{
						Message.printWarning("BlurEraseActions", "No max-y on node-path!");
						continue;
					}
					
					Message.print("BlurEraseActions", "Has element : " + orbitKey);
					
					// The key is built as in the CSV import, so grouping and lookup behave the
					// same.
					String fullOrbitKey = PixelUtil.getOrbitKey(orbitCameraName, orbitKey);
					AnnotateImageObject annotateObj;
					
					// first try to find this image among the images handled before
					
					if ((annotateObj = findByOrbitKey(annotateObjects, fullOrbitKey)) != null)
					{
						Rectangle rectangle = rectangleFromCorners(PixelGenericImport.getX(absolutePixelValues, minX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, minY, annotateObj.getPhotoDimension()), PixelGenericImport.getX(absolutePixelValues, maxX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, maxY, annotateObj.getPhotoDimension()));
						
						if (isBlur)
							applyBlurRectangle(annotateObj, rectangle);
						else
							applyEraseRectangle(annotateObj, rectangle);
					}
					else
					{
						if ((annotateObj = findImageByFileName(project, panoramaSet, fullOrbitKey, orbitKey, orbitCameraName)) == null)
							annotateObj = findImageByFileName(project, planarSet, fullOrbitKey, orbitKey, orbitCameraName);
					
						if (annotateObj != null)
						{
							String photoFileName = annotateObj.getPhotoFileName();
								
							if (isBlur)
							{
								if (blurType == null)
								{
									Message.print("BlurEraseActions", "Try to get blur type for photo filename : " + photoFileName);
									
									if ((blurType = BlurManager.getFirstBlurType(photoFileName)) == null)
									{
										// Unlike the CSV import there is no table to close here;
										// only the progress task is ended.
										Message.printError("BlurEraseActions", "No blur type found!");
										
										if (progress != null)
											progress.finishTask();
										
										return null;
									}
								}
							}
							else
							{
								if (eraseType == null)
								{
									Message.print("BlurEraseActions", "Try to get erase type for photo filename : " + photoFileName);
									
									if ((eraseType = EraseManager.getFirstEraseType(photoFileName)) == null)
									{
										Message.printError("BlurEraseActions", "No erase type found!");
										
										if (progress != null)
											progress.finishTask();
										
										return null;
									}
								}
							}
							
							Rectangle rectangle = rectangleFromCorners(PixelGenericImport.getX(absolutePixelValues, minX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, minY, annotateObj.getPhotoDimension()), PixelGenericImport.getX(absolutePixelValues, maxX, annotateObj.getPhotoDimension()), PixelGenericImport.getY(absolutePixelValues, maxY, annotateObj.getPhotoDimension()));
							
							if (isBlur)
								applyBlurRectangle(annotateObj, rectangle);
							else
								applyEraseRectangle(annotateObj, rectangle);
							
							annotateObjects.add(annotateObj);
						}
						else
						{
							Message.printWarning("BlurEraseActions", "No annotate image object!");
						}
					}
				}
			}
					
			Message.print("BlurEraseActions", "Number of photo images with 2D boxes : " + annotateObjects.size());
					
			ArrayList<AnnotatedDataSetObject> blurringObjects = new ArrayList<AnnotatedDataSetObject>();
					
			// As in the other imports, a type that is still null means no image was found, and an
			// empty list is returned.
			if (isBlur)
				saveBlurBoxes(project, blurType, deleteExisting, annotateObjects, blurringObjects, progress);
			else
				saveEraseBoxes(project, eraseType, deleteExisting, annotateObjects, blurringObjects, progress);
				
			Message.print("BlurEraseActions", "Import 2D boxes are done");
				
			return blurringObjects;
		}
		catch (Exception e)
		{
			Message.printError("BlurEraseActions", e, "Error while importing 2D boxes with generic xml file.");
			return null;
		}	
	}
	/**
	 * Chooses the importer by file suffix. endsWith is case-sensitive, so "boxes.CSV" or any other
	 * suffix returns null, as does a null name.
	 */
	public static ArrayList<AnnotatedDataSetObject> import2DBoxesWithGenericFile(Project project, boolean isBlur, boolean deleteExisting, String fileName, ProgressMonitor progress)
	{
		if (fileName == null)
			return null;
		
		if (fileName.endsWith(".csv"))
			return importCsvBoxes(project, isBlur, deleteExisting, fileName, progress);
		if (fileName.endsWith(".xml"))
			return importXmlBoxes(project, isBlur, deleteExisting, fileName, progress);
		
		return null;
	}
	
	/**
	 * Reproject a rectangle between 2 panorama projections
	 */
	private static Rectangle reprojectRectangle(Rectangle rectangle, PhotoProjection sourcePanoramaProjection, PhotoProjection targetPanoramaProjection)
	{
		// A Rectangle's max values are x + width and y + height, so a box at (10, 20) sized 40 by
		// 60 gives corners (10, 20) and (50, 80).
		double v1x = rectangle.getMinX(), v1y = rectangle.getMinY();
		double v2x = rectangle.getMaxX(), v2y = rectangle.getMaxY();
		
		// Each corner is turned into a direction by the source projection, moved to a world point
		// by adding the source position, and then projected into the target as a pixel.
		OPoint3D worldPointN = OPoint3D.create();
		BufferPixelPosition pixelPosition;
		
		// top-left
		
		sourcePanoramaProjection.getDirectionWorld(0, v1x, v1y, worldPointN);
		worldPointN._add(sourcePanoramaProjection.getPosition());
		pixelPosition = BufferPixelPosition.create();
		// A fresh point and pixel position are used per corner, so one corner's result cannot leak
		// into the next.
		targetPanoramaProjection.getPixelPositionWorld(worldPointN, pixelPosition, true);
		int minX = pixelPosition.ix;
		int minY = pixelPosition.iy;

		// top-right
		
		worldPointN = OPoint3D.create();
		sourcePanoramaProjection.getDirectionWorld(0, v2x, v1y, worldPointN);
		worldPointN._add(sourcePanoramaProjection.getPosition());
		pixelPosition = BufferPixelPosition.create();
		targetPanoramaProjection.getPixelPositionWorld(worldPointN, pixelPosition, true);
		int maxX = pixelPosition.ix;
		// The new box spans the extremes of the four projected corners: the top edge from the two
		// top corners, the right edge from the two right corners, and likewise for the others.
		minY = Math.min(minY, pixelPosition.iy);

		// bottom-right
		
		worldPointN = OPoint3D.create();
		sourcePanoramaProjection.getDirectionWorld(0, v2x, v2y, worldPointN);
		worldPointN._add(sourcePanoramaProjection.getPosition());
		pixelPosition = BufferPixelPosition.create();
		targetPanoramaProjection.getPixelPositionWorld(worldPointN, pixelPosition, true);
		maxX = Math.max(maxX, pixelPosition.ix);
		int maxY = pixelPosition.iy;

		// bottom-left
			
		worldPointN = OPoint3D.create();
		sourcePanoramaProjection.getDirectionWorld(0, v1x, v2y, worldPointN);
		worldPointN._add(sourcePanoramaProjection.getPosition());	
		pixelPosition = BufferPixelPosition.create();
		targetPanoramaProjection.getPixelPositionWorld(worldPointN, pixelPosition, true);
		minX = Math.min(minX, pixelPosition.ix);
		maxY = Math.max(maxY, pixelPosition.iy);
			
		Rectangle newRectangle = new Rectangle(minX, minY, maxX - minX, maxY - minY);

		return newRectangle;
	}

	/**
	 * Carries the blur and erase zones of one panorama image to another by reprojecting each zone
	 * rectangle between the two projections. Only the first blur type and the first erase type of
	 * the source are used. A kind is skipped when the source has no such file or the target
	 * already has one, so existing target files are never overwritten.
	 */
	public static void writeBlurringPanorama(String sourceFileName, String targetFileName, PhotoProjection sourcePanoramaProjection, PhotoProjection targetPanoramaProjection) throws Exception
	{
		BlurType blurType;
		
		if ((blurType = BlurManager.getFirstBlurType(sourceFileName)) != null)
		{
			String oldBlurFileName = blurType.getBlurFileName(sourceFileName);
			File oldBlurFile = new File(oldBlurFileName);
		
			if (oldBlurFile.exists())
			{
				String newBlurFileName = blurType.getBlurFileName(targetFileName);
				File newBlurFile = new File(newBlurFileName);

				if (!newBlurFile.exists())
				{
					// Zones are read through the source image's name and saved under the target
					// file name with saveZones.
					ArrayList<BlurZone> oldBlurZones = blurType.getZones(sourceFileName);
					ArrayList<BlurZone> newBlurZones = new ArrayList<BlurZone>();
				
					for (int i = 0; i < oldBlurZones.size(); i++)
					{
						BlurZone oldBlurZone = oldBlurZones.get(i);
						Rectangle oldRectangle = oldBlurZone.getRectangle();
						Rectangle newRectangle = reprojectRectangle(oldRectangle, sourcePanoramaProjection, targetPanoramaProjection);
						BlurZone newBlurZone = new BlurZone(newRectangle);
					
						newBlurZones.add(newBlurZone);
					}
				
					blurType.saveZones(targetFileName, newBlurZones);
				}
			}
		}
		
		EraseType eraseType;
		
		// Erase zones follow the same steps, independently of whether blur zones were written.
		if ((eraseType = EraseManager.getFirstEraseType(sourceFileName)) != null)
		{
			String oldEraseFileName = eraseType.getEraseFileName(sourceFileName);
			File oldEraseFile = new File(oldEraseFileName);
		
			if (oldEraseFile.exists())
			{
				String newEraseFileName = eraseType.getEraseFileName(targetFileName);
				File newEraseFile = new File(newEraseFileName);

				if (!newEraseFile.exists())
				{
					ArrayList<EraseZone> oldEraseZones = eraseType.getZones(sourceFileName);
					ArrayList<EraseZone> newEraseZones = new ArrayList<EraseZone>();
				
					for (int i = 0; i < oldEraseZones.size(); i++)
					{
						EraseZone oldEraseZone = oldEraseZones.get(i);
						Rectangle oldRectangle = oldEraseZone.getRectangle();
						Rectangle newRectangle = reprojectRectangle(oldRectangle, sourcePanoramaProjection, targetPanoramaProjection);
						EraseZone newEraseZone = new EraseZone(newRectangle);
					
						newEraseZones.add(newEraseZone);
					}
				
					eraseType.saveZones(targetFileName, newEraseZones);
				}
			}
		}
	}
	
	/**
	 * Planar counterpart: zone files are copied unchanged rather than reprojected. The same rules
	 * apply: only the first type is used, the source file must exist, and the target file must be
	 * absent.
	 */
	public static void writeBlurringPlanar(String sourceFileName, String targetFileName) throws Exception
	{
		BlurType blurType;
		
		if ((blurType = BlurManager.getFirstBlurType(sourceFileName)) != null)
		{
			String oldBlurFileName = blurType.getBlurFileName(sourceFileName);
			File oldBlurFile = new File(oldBlurFileName);
		
			if (oldBlurFile.exists())
			{
				String newBlurFileName = blurType.getBlurFileName(targetFileName);
				File newBlurFile = new File(newBlurFileName);

				if (!newBlurFile.exists())
				{
					// Passing the target's own blur file name keeps the copy where the blur type
					// expects it for the target image.
					Files.copyFile(oldBlurFile, newBlurFile, null);
				}
			}
		}
		
		EraseType eraseType;
		
		// Erase files are handled after blur files and independently of them.
		if ((eraseType = EraseManager.getFirstEraseType(sourceFileName)) != null)
		{
			String oldEraseFileName = eraseType.getEraseFileName(sourceFileName);
			File oldEraseFile = new File(oldEraseFileName);
		
			if (oldEraseFile.exists())
			{
				String newEraseFileName = eraseType.getEraseFileName(targetFileName);
				File newEraseFile = new File(newEraseFileName);

				if (!newEraseFile.exists())
				{
					Files.copyFile(oldEraseFile, newEraseFile, null);
				}
			}
		}
	}
}

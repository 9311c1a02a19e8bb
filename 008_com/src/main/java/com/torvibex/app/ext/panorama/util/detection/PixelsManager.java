package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.model.ImagePixelConfig;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.app.ext.panorama.util.detection.publics.ImagePixelListener;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

/**
 * ImagePixel manager.
 */
public final class PixelsManager {
	
	/*
	 * Listeners.
	 */
	private static ArrayList<ImagePixelListener> imagePixelListeners = new ArrayList<ImagePixelListener>();

	
	/**
	 * 
	 * Verify whether listeners exist or not.
	 * 
	 * @return True if some exist, and false otherwise.
	 */
	public static boolean hasImagePixelListeners() {
		if (imagePixelListeners.size()>0) return true;
		return false;
	}
	
	/**
	 * Add listener.
	 */
	public static void addImagePixelListener(final ImagePixelListener listener) {
		if (listener == null) return;
		// A listener already in the list is not added again, so it is notified only once per call.
		synchronized (imagePixelListeners) {
			if (!imagePixelListeners.contains(listener)) imagePixelListeners.add(listener);
		}
	}
	
	/**
	 * Remove listener.
	 */
	public static void removeImagePixelListener(final ImagePixelListener listener) {
		// Null is ignored, and removing a listener that is not registered has no effect.
		if (listener == null) return;
		synchronized (imagePixelListeners) {
			imagePixelListeners.remove(listener);
		}
	}
	
	/**
	 * Update Pixel extensions after having deleted or imported image files.
	 */
	public static void setExtensionAfterDeletingOrImportingFiles(
			final Project project,
			final ProgressMonitor pm) {
		// Listeners run while the list's lock is held, so add and remove calls from other threads
		// wait until every listener has finished.
		synchronized (imagePixelListeners) {
			Message.print("PixelsManager", "Number of image pixel listeners : " 
					+ imagePixelListeners.size());
			for (int i=0; i<imagePixelListeners.size(); i++) {
				final ImagePixelListener listener = imagePixelListeners.get(i);
				listener.setExtensionAfterDeletingOrImportingFiles(project, pm);
			}
		}
	}
	
	/*
	 * Copy ImagePixel config file to directory, if it has none yet.
	 */
	private static void copyImagePixelConfigFile(
			final String imagePixelConfigFile1, 
			final File directory) throws Exception {
		// An existing config file in the target directory is never overwritten; the copy happens
		// only when none is found there.
		final String directoryPath = directory.getPath();
		final String imagePixelConfigFile2 = ImagePixelManager.hasImagePixelConfig(directoryPath);
		if (imagePixelConfigFile2 == null) {
			// A missing target directory only logs a warning, but a failing copy throws out of
			// this method and stops the caller's loop.
			if (FileSystem.exists(directoryPath)) /* If directory exists */ {
				final String newImagePixelConfigFile = ImagePixelManager.getImagePixelConfigFile(directoryPath);
				Message.print("PixelsManager", "Copy ImagePixel config file from " 
						+ imagePixelConfigFile1 + " to " + newImagePixelConfigFile);
				FileSystem.copyFile(imagePixelConfigFile1, newImagePixelConfigFile);
			} else /* If directory not exists */ { 
				Message.printWarning("PixelsManager", 
						"No ImagePixel config file copied because target directory not exists : "
						+ directoryPath);
			}
		}
	}
	
	/**
	 * Copy ImagePixel config file of the annotations directory
	 * into all image subdirectories.
	 * 
	 * @param project, project where we import.
	 * @param directory, where we import file.
	 */
	public static void setImagePixelConfigFiles(
			final Project project,
			final File directory) throws Exception {
		// Variables.
		if (project == null) return;
		// The source config must sit in the "annotations" folder under directory; without one, no
		// image directory receives a copy.
		final File annotationsDirectory = new File(directory, "annotations");
		final String imagePixelConfigFile1 = 
			ImagePixelManager.hasImagePixelConfig(annotationsDirectory.getPath());
		
		// Get subfolders.
		if (imagePixelConfigFile1 != null) {
			final File[] imageSubDirectories = ImageDirManager.getImageSubDirectoriesFast(project);
			for (int index1=0; index1<imageSubDirectories.length; index1++) {
				// Each image subdirectory goes through MappingUtil.checkLinkDirectory before
				// copying, and its subfolders are taken from the resulting directory, one level
				// deep only.
				File theDirectory = MappingUtil.checkLinkDirectory(
						imageSubDirectories[index1], false);
				copyImagePixelConfigFile(imagePixelConfigFile1, theDirectory);
				final File[] subDirectories = ImageDirManager
						.getSubFoldersInImageSubdirectory(theDirectory);
				for (int index2=0; index2<subDirectories.length; index2++) {
					// The same variable is reused for each subfolder of the current image
					// subdirectory.
					theDirectory = subDirectories[index2];
					copyImagePixelConfigFile(imagePixelConfigFile1, theDirectory);
				}
			}
		}
	}
	
	/**
	 * Copy ImagePixel config file for different image files in common directory. 
	 *
	 * @param sourcePath, file whose directory holds the config file.
	 * @param targetPath, file whose directory receives the config file.
	 */
	public static void setImagePixelConfigFile(
			final String sourcePath,
			final String targetPath) throws Exception {
		// The target directory is checked first, so when it already has a config the source
		// directory is never looked up.
		final String targetDirPath = FileSystem.getParentFile(targetPath);
		if (!hasImagePixelConfig(targetDirPath)) {
			final String dirPath = FileSystem.getParentFile(sourcePath);
			final String imagePixelConfigFile = ImagePixelManager.hasImagePixelConfig(dirPath);
			if (imagePixelConfigFile == null) {
				Message.printWarning("PixelsManager", 
						"No ImagePixel config file found next original file " + sourcePath + "!");
				return;
			}
			if (FileSystem.exists(targetDirPath)) /* If directory exists */ {
				final String newImagePixelConfigFile = ImagePixelManager.getImagePixelConfigFile(targetDirPath);
				Message.print("PixelsManager", "Copy ImagePixel config file from " 
						+ imagePixelConfigFile + " to " + newImagePixelConfigFile);
				FileSystem.copyFile(imagePixelConfigFile, newImagePixelConfigFile);
			} else /* If directory not exists */ { 
				Message.printWarning("PixelsManager", 
						"No ImagePixel config file copied because target directory not exists : "
						+ targetDirPath);
			}
		}
	}
	
	/**
	 * Delete pixel files.
	 * 
	 * @param project, project.
	 */
	public static int deletePixelFiles(final Project project, 
			final ProgressMonitor pm) {
		return ImagePixelDelete.deletePixelFiles(project, pm);
	}
	
	/**
	 * Delete pixel files in processed directory.
	 * 
	 * @param project, project.
	 */
	public static int deletePixelFilesInProcessedDirectory(final Project project, 
			final ProgressMonitor pm) {
		return ImagePixelDelete.deletePixelFilesInProcessedDirectory(project, pm);
	}
	
	/**
	 * Delete xml file in directory corresponding to configured filename.
	 * 
	 * @param imagePath, full path of image file.
	 */
	private static AnnotatedDataSetObject deleteImageXmlFile(
			final Project project,
			final String orbitFileName,
			final String orbitCameraName,
			final String imagePath,
			final CRSCoordinate coordinate) {
		// The XML file must exist and be deleted before the original is touched; if it is missing
		// or the delete fails, null is returned and the original is left as it is.
		if (imagePath == null) return null;
		try {
			// Delete xml file.
			final String xmlPath = ImagePixelUtils.getImageXmlFile(imagePath);
			if (!FileSystem.exists(xmlPath)) return null;
			final boolean isDeleted = FileSystem.deleteFile(xmlPath);
			if (!isDeleted) return null;
			
			// Delete original.
			deleteOriginal(project, orbitFileName, orbitCameraName, imagePath);
			
			// Update overview dataset.
			return new AnnotatedDataSetObject(orbitFileName, orbitCameraName, coordinate, 1);
		} catch (Exception e) {
			// Any exception, including one thrown by deleteOriginal after the XML file is already
			// gone, ends here and gives null, so null does not prove the XML file still exists.
			Message.printError("PixelsManager",
					e, "Error while delete xml file with image filename.");
			return null;
		}
	}
	
	/**
	 * Delete image files in directory.
	 * 
	 * @param imageAnnotationItem
	 */
	public static AnnotatedDataSetObject deleteXmlFile(
			final Project project,
			final ImageAnnotationItem imageAnnotationItem) {
		// A null item gives null without touching any file.
		if (imageAnnotationItem == null) return null;
		return deleteImageXmlFile(project, imageAnnotationItem.getOrbitFileName(), 
				imageAnnotationItem.getOrbitCameraName(), imageAnnotationItem.getImagePath(), 
				imageAnnotationItem.getImageCoordinate());
	}
	
	/**
	 * Delete image files in directory.
	 * 
	 * @param imageAnnotationItems
	 */
	public static ArrayList<AnnotatedDataSetObject> deleteAllXmlFiles(
			final Project project,
			final ArrayList<ImageAnnotationItem> imageAnnotationItems,
			final ProgressMonitor pm) {
		// A null list gives null, while an empty list gives an empty result.
		if (imageAnnotationItems == null) return null;
		final int numberOfImageAnnotationItems = imageAnnotationItems.size();
		// The monitor is optional; with one, positions run from 0 to size - 1 while the message
		// shows 1-based numbers, such as "Delete files 1/5".
		if (pm != null) pm.newTask("Delete files", 0, numberOfImageAnnotationItems);
		final ArrayList<AnnotatedDataSetObject> objects = new ArrayList<AnnotatedDataSetObject>();
		for (int index=0; index<numberOfImageAnnotationItems; index++) {
			if (pm != null) {
				pm.positionWithMessage(index, "Delete files " 
					+ (index + 1) + "/" + numberOfImageAnnotationItems);
			}
			final ImageAnnotationItem imageAnnotationItem = imageAnnotationItems.get(index);
			final AnnotatedDataSetObject object = deleteXmlFile(project, imageAnnotationItem);
			// Items whose deletion failed are left out, so the result can be shorter than the
			// input, for example 2 entries for 5 items when 3 deletions fail.
			if (object != null) objects.add(object);
		}
		return objects;
	}
	
	/*
	 *  Get all items from dataset.
	 */
	private static void collectPixelObjectsFromDataSet(
			final Project project, 
			final String detectionDirectoryName,
			final I_DataSet dataSet,
			final ArrayList<AnnotatedDataSetObject> objects,
			final ProgressMonitor pm) throws Exception {
		// Variables.
		if (dataSet == null) return;
		// Only LocalProject types are collected; for any other type the list is left unchanged.
		// Project is not null-checked here, so callers must pass a non-null project.
		final ProjectType projectType = project.getType();
		if (!(projectType instanceof LocalProject)) return;
		
		/* Metadata projection. */
		final String crs = dataSet.getDataSetDescription().getCRS();
		// The counter advances only when a monitor is given, and LIMIT counts every object in the
		// dataset across all model definitions. Because each dataset starts a new task, progress
		// restarts from 0 between the Panorama and Planar datasets.
		long cpt = 0;
		final long LIMIT = dataSet.getObjectCount();
		if (pm != null) pm.newTask("Get pixel files", 0, LIMIT);
		
		// For each collection in selected dataset.
		final ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
		for (final ModelDefinition modelDefinition : modelDefinitions) {
			// For each model in collection.
			final ModelIterator iter = dataSet.getModel(modelDefinition.getId(), 
					null, true, true, null);
			Model m;
			try {
			while ((m = iter.nextBlock()) != null) {
				// For each photo in model.
				for (int i = 0; i < m.getObjectCount(); i++) {
					if (pm != null) {
						pm.position(cpt);
						cpt++;
					}
					// Get image filename.
					final SpatialInformationObject spatialInformationObject = m.getObject(i);
					final ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, 
							modelDefinition, spatialInformationObject);
					final String[] annotationFilenames = projectType.getPhotoImageFileNames(
							objectWrapper, detectionDirectoryName);
					if (annotationFilenames != null) {
						for (int j=0; j<annotationFilenames.length; j++) {
							final String annotationFilename = annotationFilenames[j];
							// Files that do not exist are skipped. A photo with several existing
							// files can add several entries, one for each file that yields a
							// detection object.
							if(FileSystem.exists(annotationFilename)) {
								final String orbitFileName = project.getPhotoName(objectWrapper);
								if (orbitFileName != null) {
									// Create a new item.
									final String orbitCameraName = PhotoProject.getCameraName(
											objectWrapper.asDataSetObject());
									final PixelDetectionObject item = findPixelDetectionObject(
										orbitFileName, orbitCameraName, annotationFilename);
									// Only files for which a detection object is found are added,
									// each carrying its own count of pixel objects.
									if (item != null) {
										final CRSCoordinate coordinate = 
												AnnotatedDataSet.getPhotoCoord(crs, objectWrapper.getObject());
										final int numberOfPixelObjects = item.getNumberOfPixelObjects();
										final AnnotatedDataSetObject object = new AnnotatedDataSetObject(
												orbitFileName, orbitCameraName, coordinate, numberOfPixelObjects);
										objects.add(object);
									}
								}
							}
						}
					}
				}
			}
			} finally {
			// Closed once every block of this model definition has been read, or when an error stops the reading.
			iter.close();
			}
		}
	}

	/**
	 * Get items.
	 * 
	 * @param project, project.
	 * @return ArrayList<AnnotatedDataSetObject> or empty lists if no items have been found.
	 */
	public static ArrayList<AnnotatedDataSetObject> 
			getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(
			final Project project,
			final ProgressMonitor pm) {
		// Any error throws away the entries gathered so far and returns a fresh empty list; the
		// busy cursor is cleared on both the normal and the error path.
		try {
			final ArrayList<AnnotatedDataSetObject> objects = new ArrayList<AnnotatedDataSetObject>();
			// A null project gives an empty list without changing the cursor.
			if (project == null) return objects;
			CursorManager.setBusyCursor();
			
			/* Collect from panorama and planar datasets. */
			final I_DataSet panoramaDataSet = project.getDataSet("Panorama");
			// Panorama entries are collected before Planar ones, so they come first in the result.
			collectPixelObjectsFromDataSet(project, "Panorama", 
					panoramaDataSet, objects, pm);
			final I_DataSet planarDataSet = project.getDataSet("Planar");
			collectPixelObjectsFromDataSet(project, "Planar", 
					planarDataSet, objects, pm);
			
			CursorManager.clearBusyCursor();
			return objects;
		} catch (Exception e) {
			Message.printError("PixelsManager",
					e, "Error while get annotated dataset objects.");
			CursorManager.clearBusyCursor();
			return new ArrayList<AnnotatedDataSetObject>();
		}
	}
	
	/**
	 * Verify whether an ImagePixel config file exists in directory.
	 * 
	 * @param directoryPath, full path of directory.
	 * @return True if config file exists, or false otherwise.
	 */
	public static boolean hasImagePixelConfig(final String directoryPath) {
		final String imagePixelConfigFile = ImagePixelManager.hasImagePixelConfig(directoryPath);
		if (imagePixelConfigFile != null) return true;
		return false;
	}

	/**
	 * Find item of image file.
	 * 
	 * @param orbitFilename Photo name/ID
	 *        orbitCameraName Camera name
	 *        imagePath, full path of image file.
	 * @return pixelDetectionObject or null.
	 */
	public static PixelDetectionObject findPixelDetectionObject(
			final String orbitFilename,
			final String orbitCameraName,
			final String imagePath) {
		// Unlike getPixelDetectionObject, this never creates an object and returns null when none
		// is found.
		return ImagePixelReader.findPixelDetectionObject(
				false, orbitFilename, orbitCameraName, imagePath, null, false);
	}
	
	/**
	 * Get item of image file, create a new one if none is found.
	 * 
	 * @param orbitFilename Photo name/ID
	 *        orbitCameraName Camera name
	 *        imagePath, full path of image file.
	 * @return pixelDetectionObject.
	 */
	public static PixelDetectionObject getPixelDetectionObject(
			final String orbitFilename,
			final String orbitCameraName,
			final String imagePath,
			final CRSCoordinate imageCoordinate) {
		// Lookup comes first; a new object is created only when none is found, so this method
		// never returns null from the lookup path.
		PixelDetectionObject pixelDetectionObject = ImagePixelReader.findPixelDetectionObject(
				false, orbitFilename, orbitCameraName, imagePath, imageCoordinate, false);
		if (pixelDetectionObject == null) {
			pixelDetectionObject = ImagePixelReader.createNewPixelDetectionObject(
					orbitFilename, orbitCameraName, imagePath, imageCoordinate);
		}
		return pixelDetectionObject;
	}
	
	/**
	 * Get items of the project image files.
	 * 
	 * @param project, project.
	 * @return pixelDetectionObjects.
	 */
	public static PixelDetectionObject[] getPixelDetectionObjectsWithImageFiles(
			final boolean readNames,
			final Project project,
			final int mapZoomLevel) {
		return ImagePixelReader.getPixelDetectionObjects(readNames, project, mapZoomLevel);
	}
	
	/**
	 * Create new item.
	 */
	public static PixelDetectionObject getNewPixelDetectionObject(
			final String orbitFilename,
			final String orbitCameraName,
			final String imagePath,
			final CRSCoordinate imageCoordinate) {
		return ImagePixelReader.createNewPixelDetectionObject(
			orbitFilename, orbitCameraName, imagePath, imageCoordinate);
	}
	
	/**
	 * Find configuration file.
	 * 
	 * @param imagePath, full path of image file.
	 * @return imagePixelConfig Configuration file.
	 */
	public static ImagePixelConfig findImagePixelConfig(final String imagePath) {
		// The config is looked up in the image file's directory, not next to the image name
		// itself.
		final String dir = FileSystem.getParentFile(imagePath);
		return ImagePixelReader.findImagePixelConfigWithDir(dir);
	}
	
	/*
	 * Find attributes of configuration file.
	 * 
	 * @param imagePath, full path of image file.
	 * @return attributes.
	 */
	private static ArrayList<String> findImagePixelAttributes(final String imagePath) {
		final ImagePixelConfig imagePixelConfig = findImagePixelConfig(imagePath);
		// Without a config the attributes are an empty list, not null, so callers can add them as
		// they are.
		if (imagePixelConfig == null) return new ArrayList<String>();
		return imagePixelConfig.getAttributes();
	}
	
	/*
	 * Find tags of configuration file.
	 * 
	 * @param imagePath, full path of image file.
	 * @return tags.
	 */
	private static String findImagePixelTags(final String imagePath) {
		final ImagePixelConfig imagePixelConfig = findImagePixelConfig(imagePath);
		// Without a config the tags are null.
		if (imagePixelConfig == null) return null;
		return imagePixelConfig.getTags();
	}
	
	/**
	 * Clear configuration files.
	 */
	public static void clearImagePixelConfigs() {
		ImagePixelUtils.clearImagePixelConfigs();
	}

	/**
	 * Delete pixels.
	 *
	 * @param pixelDetectionObject, pixel objects.
	 */
	public static AnnotatedDataSetObject deletePixelObjects(
			final Project project,
			final PixelDetectionObject pixelDetectionObject) {
		// The object must not be null, since its fields are read before any check.
		final AnnotatedDataSetObject object = deleteImageXmlFile(
				project,
				pixelDetectionObject.getOrbitFileName(),
				pixelDetectionObject.getOrbitCameraName(),
				pixelDetectionObject.getImageFileName(),
				pixelDetectionObject.getImageCoordinate());
		// A null result means nothing was deleted or an error was logged, so no message is
		// printed.
		if (object != null) Message.print("PixelsManager", "The xml file is deleted.");
		return object;
	}
	
	/**
	 * Save pixels.
	 *
	 * @param pixelDetectionObject, pixel objects.
	 * @param, pixelRectangles, rectangles.
	 * @param, pixelCoordinates, coordinates.
	 * @param, pixelLines, lines.
	 * @param, pixelAreas, areas.
	 */
	public static AnnotatedDataSetObject savePixelObjects(
			final PixelDetectionObject pixelDetectionObject,
			final PixelDetectionRectangle[] pixelRectangles,
			final PixelDetectionCoordinate[] pixelCoordinates,
			final PixelDetectionLine[] pixelLines,
			final PixelDetectionArea[] pixelAreas) {
		// Clearing first means the object ends up holding exactly the four arrays passed in;
		// anything it held before and that is not in them is dropped before the write.
		pixelDetectionObject.clearAll();
		pixelDetectionObject.setPixelRectangles(pixelRectangles);
		pixelDetectionObject.setPixelCoordinates(pixelCoordinates);
		pixelDetectionObject.setPixelLines(pixelLines);
		pixelDetectionObject.setPixelAreas(pixelAreas);
		final AnnotatedDataSetObject object = 
			ImagePixelWriter.writePixelDetectionObject(true, pixelDetectionObject);
		// Writing passes true as the first flag; a null result leaves the message unprinted.
		if (object != null) Message.print("PixelsManager", "The xml file is written.");
		return object;
	}
	
	/**
	 * Check original file.
	 */
	public static void checkOriginal(
			final Project project,
			final PixelDetectionObject pixelDetectionObject) {
		ImagePixelOptimize.checkOriginal(project, pixelDetectionObject);
	}
	
	/**
	 * Delete original.
	 * 
	 * @param imagePath, full path of image file.
	 */
	public static void deleteOriginal(
			final Project project,
			final String orbitFilename,
			final String orbitCameraName,
			final String imagePath) {
		ImagePixelOptimize.deleteOriginal(project, orbitFilename, orbitCameraName, imagePath);
	}
	
	/**
	 * Import pixel objects with local xml insights file.
	 *
	 * @param project, project.
	 * @param fileName, filename.
	 */
	public static ArrayList<AnnotatedDataSetObject> 
		importPixelBoxesWithInsightsFile(
			final boolean isAsset,
			final Project project,
			final String fileName,
			final ProgressMonitor pm) {
		return ImagePixelImport.importPixelBoxesWithLocalXmlFile(isAsset, project, fileName, pm);
	}
	
	/**
	 * Import pixel objects with local xml insights file2.
	 *
	 * @param project, project.
	 * @param fileName, file to read.
	 */
	public static int 
		importPixelBoxesWithInsightsFile2(
			final boolean isAsset,
			final Project project,
			final String fileName,
			final ProgressMonitor pm) {
		return ImagePixelImport.importPixelBoxesWithLocalXmlFile2(isAsset, project, fileName, pm);
	}
	
	/**
	 * Import pixel objects with asset snapshots.
	 *
	 * @param project, project.
	 * @param assetSnapshots, asset snapshots to import.
	 */
	public static int 
		importPixelBoxesWithAssetSnapshots(
			final boolean isAsset,
			final Project project,
			final ArrayList<AssetSnapshot> assetSnapshots,
			final ProgressMonitor pm) {
		return ImagePixelImport.importPixelBoxesWithAssetSnapshots(
				isAsset, project, assetSnapshots, pm);
	}
	
	/**
	 * Import pixel objects with generic file.
	 *
	 * @param project, project.
	 * @param fileName, file to read.
	 * @return objects List of annotated dataset objects.
	 */
	public static ArrayList<AnnotatedDataSetObject> 
		importPixelObjectsWithGenericFile(
			final boolean isCSV,
			final Project project,
			final String fileName,
			final ProgressMonitor pm) {
		return ImagePixelImport.importPixelObjects(isCSV, project, fileName, pm);
	}
	
	/**
	 * Get pixel detection objects already imported.
	 * 
	 * @param project, project.
	 * @param fileName, file to read.
	 * @return pixel detection objects.
	 */
	public static PixelDetectionObject[] getPixelDetectionObjectsFromPixelsNotConvertedFile(
			final Project project,
			final int total,
			final String fileName,
			final boolean toProcessed) {
		return ImagePixelImport.getPixelDetectionObjectsFromPixelsNotConvertedFile(
				project, total, fileName, toProcessed);
	}
	
	/**
	 * Get photo list from pixels_not_converted file.
	 */
	public static ArrayList<String> getListFromPixelsNotConvertedFile(
			final String fileName) {
		return ImagePixelImport.getListFromPixelsNotConvertedFile(fileName);
	}
	
	/**
	 * Export pixel objects files.
	 *
	 * @param project, project.
	 * @param fileName, file to write.
	 * @param imageAnnotationItems, image annotation items. 
	 * @return -1 if no file name is given,
	 *          0 for unknown file format,
	 *          otherwise the result of the export.
	 */
	public static int exportAllPixelObjectsFiles(
			final Project project,
			final String fileName,
			final ArrayList<ImageAnnotationItem> imageAnnotationItems) {
		// The suffix test is case-sensitive, so "data.CSV" is not matched and falls through to 0.
		if (fileName == null) return -1;
		if (fileName.endsWith(".csv")) {
			return ImagePixelExport.exportAllPixelObjectsFilesToCSV(
					project, fileName, imageAnnotationItems);
		}
		if (fileName.endsWith(".xml")) {
			return ImagePixelExport.exportAllPixelObjectsFilesToXML(
					project, fileName, imageAnnotationItems);
		}
		// Reached for any name that ends in neither ".csv" nor ".xml".
		return 0;
	}
	
	/**
	 * Create a new detection coordinate.
	 * 
	 * @param imagePath, full path of image file.
	 * @param cd, coordinate defined.
	 * @param tags, defines item.
	 * @return pixelCoord, new coordinate.
	 */
	public static PixelDetectionCoordinate createPixelDetectionCoordinate(
			final String imagePath, 
			final Coord2dDouble cd,
			final String tags) {
		// Config attributes are added first, then the config's name tags, then the caller's tags.
		// The config is looked up once for attributes and again for name tags.
		final PixelDetectionCoordinate pixelCoord = new PixelDetectionCoordinate(cd);
		pixelCoord.addAttributes(findImagePixelAttributes(imagePath));
		pixelCoord.setNameTags(findImagePixelTags(imagePath));
		pixelCoord.setTags(tags);
		return pixelCoord;
	}
	
	/**
	 * Create a new detection rectangle.
	 * 
	 * @param imagePath, full path of image file.
	 * @param rect, rectangle defined.
	 * @param tags, defines item.
	 * @return pixelRect, new rectangle.
	 */
	public static PixelDetectionRectangle createPixelDetectionRectangle(
			final String imagePath, 
			final Rectangle2D.Double rect,
			final String tags) {
		// Built in the same order as a coordinate: config attributes, then config name tags, then
		// the caller's tags.
		final PixelDetectionRectangle pixelRect = new PixelDetectionRectangle(rect);
		pixelRect.addAttributes(findImagePixelAttributes(imagePath));
		pixelRect.setNameTags(findImagePixelTags(imagePath));
		pixelRect.setTags(tags);
		return pixelRect;
	}
	
	/**
	 * Create a new detection line.
	 * 
	 * @param imagePath, full path of image file.
	 * @param pathLine, points list of the line defined.
	 * @param tags, defines item.
	 * @return pixelLine, new line.
	 */
	public static PixelDetectionLine createPixelDetectionLine(
			final String imagePath, 
			final SPath pathLine,
			final String tags) {
		// Built in the same order as a coordinate: config attributes, then config name tags, then
		// the caller's tags.
		final PixelDetectionLine pixelLine = new PixelDetectionLine(pathLine);
		pixelLine.addAttributes(findImagePixelAttributes(imagePath));
		pixelLine.setNameTags(findImagePixelTags(imagePath));
		pixelLine.setTags(tags);
		return pixelLine;
	}
	
	/**
	 * Create a new detection area.
	 * 
	 * @param imagePath, full path of image file.
	 * @param pathArea, points list of the area defined.
	 * @param tags, defines item.
	 * @return pixelArea, new area.
	 */
	public static PixelDetectionArea createPixelDetectionArea(
			final String imagePath, 
			final SPath pathArea,
			final String tags) {
		// Built in the same order as a coordinate: config attributes, then config name tags, then
		// the caller's tags.
		final PixelDetectionArea pixelArea = new PixelDetectionArea(pathArea);
		pixelArea.addAttributes(findImagePixelAttributes(imagePath));
		pixelArea.setNameTags(findImagePixelTags(imagePath));
		pixelArea.setTags(tags);
		return pixelArea;
	}

	/**
	 * Optimize files.
	 * 
	 * @param project, project.
	 * @param objectWrapper, object with photo id.
	 * @param orbitFilename Photo name/ID
	 * @param orbitCameraName Camera name of photo
	 * @param projectionBefore, photo projection prior to modification.
	 * @param projectionAfter, photo projection after modification.
	 */
	public static void optimizeFiles(
			final Project project,
			final ObjectWrapper objectWrapper,
			final String orbitFilename,
			final String orbitCameraName,
			final PhotoProjection projectionBefore,
			final PhotoProjection projectionAfter) {
		ImagePixelOptimize.optimizeFiles(
				project, objectWrapper, orbitFilename, orbitCameraName, projectionBefore, projectionAfter);
	}
}

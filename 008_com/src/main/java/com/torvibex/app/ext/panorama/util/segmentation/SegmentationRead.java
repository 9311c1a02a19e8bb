package com.torvibex.app.ext.panorama.util.segmentation;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers that find segmentation files beside the images of the "Panorama" and "Planar" data sets.
 */
final class SegmentationRead {

	/**
	 * Add annotated dataset objects in data set in list.
	 *
	 * @param project          The project.
	 * @param panoramaType The panorama type. Can be Panorama or Planar.
	 * @param dataSet          The data set.
	 * @param annotatedDataSetObjects  The list of annotated objects.
	 * @param monitor The monitor.
	 */
	private static void addAnnotatedDataSetObjects(Project project, String panoramaType,
			I_DataSet dataSet, ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects, ProgressMonitor monitor) throws Exception {

		// A missing data set or a non-local project adds nothing.
		if (dataSet == null) {
			return;
		}
		ProjectType projectType = project.getType();
		if (!(projectType instanceof LocalProject)) {
			return;
		}

		// CRS
		String CRS = dataSet.getDataSetDescription().getCRS();

		//Progress
		long i = 0;
		// The progress total is the object count of the whole data set. The counter i keeps rising
		// across all models.
		long size = dataSet.getObjectCount();
		if (monitor != null) {
			monitor.newTask("Check segmentation files", 0, size);
		}

		//For each model in the data set
		ModelDefinition[] models = dataSet.getModelDefinitions();
		for (ModelDefinition model : models) {
			//Secondly, for each object in the model
			ModelIterator iterator = dataSet.getModel(model.getId(), null/*restrictions*/, true/*fetchJoinLinks*/, true/*loadSpatialIndex*/, null/*monitor*/);
			Model m;
			try {
			while ((m = iterator.nextBlock()) != null) {
				for (int j = 0; j < m.getObjectCount(); j++) {
					//Advance
					if (monitor != null) {
						monitor.position(i++);
					}

					//Get object wrapper
					SpatialInformationObject object = m.getObject(j);
					ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, model, object);

					//Get image file name
					String[] imageFileNames = projectType.getPhotoImageFileNames(objectWrapper, panoramaType);

					//Check image file names
					if (imageFileNames == null) {
						continue;
					}

					//Check each image file
					for (int k = 0; k < imageFileNames.length; k++) {
						String imageFileName = imageFileNames[k];

						//Check if the next directory of the image contains segmentation files
						if (!FileSystem.exists(imageFileName)) {
							continue;
						}
						String photoName = project.getPhotoName(objectWrapper);
						if (photoName == null) {
							continue;
						}
						// A null config list is passed, so no config files are collected here.
						ArrayList<File> segmentationFiles = SegmentationUtils.getSegmentationFilesNextImageFile(imageFileName, null);
						if (segmentationFiles.size() > 0) {
							String cameraName = PhotoProject.getCameraName(objectWrapper.asDataSetObject());

							//Get coordinate
							CRSCoordinate coord = AnnotatedDataSet.getPhotoCoord(CRS, objectWrapper.getObject());

							//Create parameter
							String tableName = "segmentation";
							// n is the number of segmentation files beside this image. Every entry
							// uses the fixed table name "segmentation".
							int n = segmentationFiles.size();
							AnnotatedDataSetObject annotatedDataSetObject = new AnnotatedDataSetObject(photoName, cameraName,
									tableName, coord, n);
							annotatedDataSetObjects.add(annotatedDataSetObject);
						}
					}
				}
			}
			} finally {
				iterator.close();
			}
		}
	}

	/**
	 * Get list of annotated object related to the segmentation files.
	 * This method is called when the overview dataset of the annotated panorama project is refreshed.
	 *
	 * @param project The project
	 * @param monitor The monitor.
	 * @return List of annotated objects.
	 */
	protected static ArrayList<AnnotatedDataSetObject> getAnnotatedDataSetObjectsWhenRefreshOverviewDataSet(Project project,
			ProgressMonitor monitor) {

		//Return empty list
		ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects = new ArrayList<AnnotatedDataSetObject>();

		// The busy cursor is set after the null check, so the early return needs no clearing. It
		// is cleared on both the success and the error path.
		try {

			//Check project
			if (project == null) {
				return annotatedDataSetObjects;
			}

			//Set busy cursor
			CursorManager.setBusyCursor();

			//Add annotated dataset objects in Panorama and Planar data set
			String panoramaType = "Panorama";
			// Panorama objects are added first, then Planar objects, into the same list.
			I_DataSet dataSet = project.getDataSet(panoramaType);
			addAnnotatedDataSetObjects(project, panoramaType, dataSet, annotatedDataSetObjects, monitor);

			panoramaType = "Planar";
			dataSet = project.getDataSet(panoramaType);
			addAnnotatedDataSetObjects(project, panoramaType, dataSet, annotatedDataSetObjects, monitor);

			//Clear busy cursor
			CursorManager.clearBusyCursor();
		} catch (Exception e) {
			Message.printError("SegmentationRead", e, "Error while get annotated dataset objects.");

			//Clear busy cursor
			CursorManager.clearBusyCursor();
			// On error the partial results are discarded and an empty list is returned.
			return new ArrayList<AnnotatedDataSetObject>();
		}

		return annotatedDataSetObjects;
	}

	/**
	 * Add image segmentations in data set in list.
	 *
	 * @param project          The project.
	 * @param panoramaType The panorama type. Can be Panorama or Planar.
	 * @param dataSet          The data set.
	 * @param imageSegmentations The list of image segmentations.
	 * @param segmentationConfigFiles The previous segmentation configurations files.
	 */
	private static void addImageSegmentations(Project project, String panoramaType,
			I_DataSet dataSet, ArrayList<ImageSegmentation> imageSegmentations, ArrayList<String> segmentationConfigFiles) throws Exception {

		if (dataSet == null) {
			return;
		}
		ProjectType projectType = project.getType();
		if (!(projectType instanceof LocalProject)) {
			return;
		}

		//For each model in the data set
		ModelDefinition[] models = dataSet.getModelDefinitions();
		for (ModelDefinition model : models) {

			//Secondly, for each object in the model
			ModelIterator iterator = dataSet.getModel(model.getId(), null/*restrictions*/, true/*fetchJoinLinks*/, true/*loadSpatialIndex*/, null/*monitor*/);
			Model m;
			try {
			while ((m = iterator.nextBlock()) != null) {
				for (int j = 0; j < m.getObjectCount(); j++) {
					//Get object wrapper
					SpatialInformationObject object = m.getObject(j);
					ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, model, object);

					//Get image file name
					String[] imageFileNames = projectType.getPhotoImageFileNames(objectWrapper, panoramaType);

					//Check image file names
					if (imageFileNames == null) {
						continue;
					}

					//Check each image file
					for (int k = 0; k < imageFileNames.length; k++) {
						String imageFileName = imageFileNames[k];

						//Check if the next directory of the image contains segmentation files
						if (!FileSystem.exists(imageFileName)) {
							continue;
						}
						// Config files found here are added to the caller's list.
						ArrayList<File> segmentationFiles = SegmentationUtils.getSegmentationFilesNextImageFile(imageFileName, segmentationConfigFiles);
						if (segmentationFiles.size() > 0) {
							// Get photo image file
							PhotoImage photoImage = projectType.getPhotoImage(null/*project*/,
									objectWrapper/*photoWrapper*/,
									null/*imageTypeName*/,
									null/*realColor*/,
									null/*restrictions*/,
									null/*monitor*/);
							if (photoImage == null) {
								Message.printError("SegmentationRead", "No photo-image found for photo-name : " + objectWrapper.toString());
								continue;
							}
							PhotoProjection im = photoImage.getProjection();
							Message.print("SegmentationRead","Add image segmentation to the list");

							//Create image segmentation
							String[] segmentationFileNames = new String[segmentationFiles.size()];
							for (int l = 0; l < segmentationFiles.size(); l++) {
								segmentationFileNames[l] = segmentationFiles.get(l).getPath();
							}
							// There is one ImageSegmentation per image file, holding its
							// projection and the paths of all its segmentation files.
							ImageSegmentation imageSegmentation = new ImageSegmentation(im, segmentationFileNames);
							imageSegmentations.add(imageSegmentation);
						}
					}
				}
			}
			} finally {
				iterator.close();
			}
		}
	}

	/**
	 * Get image segmentations only if there are segmentations files next to the image files.
	 *
	 * @param project The project
	 * @return Image segmentations in an array or null if error.
	 */
	protected static ImageSegmentation[] getImageSegmentationsWithImageFiles(Project project, ArrayList<String> segmentationConfigFiles) {

		try {
			Message.print("SegmentationRead", "Get image segmentations next to the image files");
			ArrayList<ImageSegmentation> imageSegmentations = new ArrayList<>();

			//Check project
			if (project == null) {
				Message.printWarning("SegmentationRead", "No run!");
				return imageSegmentations.toArray(new ImageSegmentation[0]);
			}

			//Add image segmentations in Panorama and Planar data set
			String panoramaType = "Panorama";
			I_DataSet dataSet = project.getDataSet(panoramaType);
			addImageSegmentations(project, panoramaType, dataSet, imageSegmentations, segmentationConfigFiles);

			panoramaType = "Planar";
			dataSet = project.getDataSet(panoramaType);
			addImageSegmentations(project, panoramaType, dataSet, imageSegmentations, segmentationConfigFiles);

			return imageSegmentations.toArray(new ImageSegmentation[0]);
		} catch (Exception e) {
			Message.printError("SegmentationRead", e, "Error while get list with image segmentations (next to the image).");
		}

		return null;
	}
}
